package uk.ac.sytero.fxlibraryapp;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.widget.TextView;

/**
 * The settings: surname, barcode, theme and push-notice choices, kept in the default
 * SharedPreferences. An ERROR_MESSAGE extra from another screen is shown above the list.
 */
public class PrefsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setAppTheme(this);
		setContentView(R.layout.activity_prefs);
		addPreferencesFromResource(R.xml.pref_general);
		String errormessage = getIntent().getStringExtra("ERROR_MESSAGE");
		if (errormessage != null) {
			((TextView) findViewById(R.id.PreftextMessage)).setText(errormessage);
		}
	}
}
