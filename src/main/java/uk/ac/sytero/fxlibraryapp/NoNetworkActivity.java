package uk.ac.sytero.fxlibraryapp;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shown when a screen finds no network, or with the ERROR_MESSAGE extra that a caller sends.
 */
public class NoNetworkActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setAppTheme(this);
		setContentView(R.layout.activity_no_network);
		String errormessage = getIntent().getStringExtra("ERROR_MESSAGE");
		if (errormessage != null) {
			((TextView) findViewById(R.id.NoNetTextMessage)).setText(errormessage);
		}
	}
}
