package uk.ac.sytero.fxlibraryapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Site screen whose only action dials the number below.
 */
public class TremoughActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView so the layout inflates with it.
		Utils.setAppTheme(this);
		setContentView(R.layout.activity_tremough);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.tremough, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_home:
			Intent menu = new Intent(this, MainActivity.class);
			startActivity(menu);
			return true;
		case android.R.id.home:
            // This is called when the Home (Up) button is pressed
            // in the action bar.
            // Use NavUtils in the Support Package to ensure proper
			// navigation up.
            NavUtils.navigateUpFromSameTask(this);
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	public void telTremRec(View view) {
		String phoneNumber = "01632960400";
		String dial = "tel:" + phoneNumber.trim();
		// ACTION_DIAL fills in the dialler without placing the call, so no call permission is
		// needed.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(dial));
		startActivity(intent);
	}
}
