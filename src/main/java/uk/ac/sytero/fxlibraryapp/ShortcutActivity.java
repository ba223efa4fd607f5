/*
 * Shows a screen of shortcuts whose click handlers each take the clicked View. The handlers open
 * web pages through ACTION_VIEW, prefill the dialler or an email, or start TremoughActivity and
 * WoodlaneActivity. onCreate applies the stored theme before inflating the layout, then hides the
 * two phone rows when the device reports no phone type or no line number. The options menu offers
 * a jump to MainActivity and Up navigation to the parent activity.
 */
package uk.ac.sytero.fxlibraryapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class ShortcutActivity extends Activity {
	
	/**
	 * Reused for each phone row in turn, so after onCreate it holds at most the last view looked
	 * up; nothing else reads it.
	 */
	protected TextView textViewlabel;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme has to be set before setContentView, because views inflated earlier would not
		// pick up its styles.
		Utils.setAppTheme(this);
		setContentView(R.layout.activity_shortcut);

		// hide the phone links when the device cannot make calls
		if (((TelephonyManager) this.getBaseContext().getSystemService(
                Context.TELEPHONY_SERVICE)).getPhoneType() ==
                TelephonyManager.PHONE_TYPE_NONE
                || ((TelephonyManager) this.getBaseContext().getSystemService(
                        Context.TELEPHONY_SERVICE)).getLine1Number() == null) {

			// View.GONE removes the rows from layout as well as hiding them, so no blank gap is
			// left where the phone links were.
			textViewlabel = (TextView) findViewById(R.id.telTremLib);
			textViewlabel.setVisibility(View.GONE);

			textViewlabel = (TextView) findViewById(R.id.telWoodLib);
			textViewlabel.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.shortcut, menu);
		// Returning true is what makes the inflated menu appear.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_home:
			// This starts a new MainActivity on top of the stack, whereas Up below goes to the
			// parent declared for this activity and clears the activities above it.
			Intent menu = new Intent(ShortcutActivity.this, MainActivity.class);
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
			// Any id not handled here goes to the superclass.
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * The system resolves ACTION_VIEW with an http(s) Uri to a browser; if no app can handle it,
	 * startActivity throws ActivityNotFoundException.
	 */
	public void goFalWebsite(View view) {
		Uri uri = Uri.parse("http://www.university.example/");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void goLearningspace(View view) {
		Uri uri = Uri.parse("http://learning.university.example/");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void goOnlinepayments(View view) {
		Uri uri = Uri.parse("https://payments.university.example/");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	public void browseOPAC(View view) {
		Uri uri = Uri.parse("http://catalogue.university.example/");
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * ACTION_DIAL only opens the dialler with the number filled in and places no call, so the app
	 * needs no call permission.
	 */
	public void telTremLib(View view) {
		String phoneNumber = "01632960441";
		String dial = "tel:" + phoneNumber.trim();
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(dial));
		startActivity(intent);

	}

	/**
	 * EXTRA_EMAIL must be a String array. createChooser shows the app picker with the given title
	 * each time instead of using a saved default.
	 */
	public void emailTremLib(View view) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[] { "library@university.example" });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT,
				"Message from Library Android App");
		intent.putExtra(android.content.Intent.EXTRA_TEXT, "Hello Library");
		startActivity(Intent.createChooser(intent, "Send mail..."));

	}

	public void telWoodLib(View view) {
		String phoneNumber = "01632960815";
		String dial = "tel:" + phoneNumber.trim();
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse(dial));
		startActivity(intent);
	}

	/**
	 * These handlers use explicit intents, so each always opens that one activity, which applies
	 * the theme and offers its own dial button.
	 */
	public void goTremRec(View view) {
		Intent intent = new Intent(this, TremoughActivity.class);
		startActivity(intent);

	}

	public void goWoodRec(View view) {
		Intent intent = new Intent(this, WoodlaneActivity.class);
		startActivity(intent);
	}
}
