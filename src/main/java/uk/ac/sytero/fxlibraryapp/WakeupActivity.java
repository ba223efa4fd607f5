package uk.ac.sytero.fxlibraryapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import uk.ac.sytero.fxlibraryapp.service.UpdateService;

/*
 * Glue code to fire off UpdateService as a Service
 * Populates no UI
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class WakeupActivity extends Activity {
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// UpdateService is started and the activity finishes at once, so nothing is shown and the
		// service does not depend on this activity.
		startService(new Intent(WakeupActivity.this, UpdateService.class));
		finish();

	}
}
