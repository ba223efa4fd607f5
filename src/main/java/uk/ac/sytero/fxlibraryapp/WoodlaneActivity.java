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
public class WoodlaneActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be applied before setContentView, or the layout inflates without it.
		Utils.setAppTheme(this);
		setContentView(R.layout.activity_woodlane);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.woodlane, menu);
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
	            // Use NavUtils in the Support Package to ensure proper navigation up.
                NavUtils.navigateUpFromSameTask(this);
	            return true;   
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	public void telWoodRec(View view) {
		String phoneNumber = "01632960077";
		String dial = "tel:" + phoneNumber.trim();
		// ACTION_DIAL opens the dialler with the number filled in but does not call, so no call
		// permission is required.
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(dial));
		startActivity(intent);
	}
}
