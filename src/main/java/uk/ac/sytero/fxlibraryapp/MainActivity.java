package uk.ac.sytero.fxlibraryapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * The start: links to each screen with the reader saved in the settings, which it opens when no
 * reader is saved, and schedules the due-date poll at the interval saved by
 * SetNotificationsActivity.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setAppTheme(this);
		setContentView(R.layout.activity_main);
		// The start has no parent to go up to.
		getActionBar().setDisplayHomeAsUpEnabled(false);
		schedulePoll();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String surname = prefs.getString("SURNAME", "SURNAME").trim();
		String barcode = prefs.getString("BARCODE", "BARCODE").trim();
		if (surname.equals("SURNAME") || surname.equals("") || barcode.equals("BARCODE")
				|| barcode.equals("")) {
			startActivity(new Intent(this, PrefsActivity.class));
		}
	}

	/**
	 * INTERVAL 1 polls every hour, 2 every 12 hours, 3 every day and 4 every week. The interval is
	 * the request code, so an alarm already set at the saved interval is kept and one set at
	 * another is replaced.
	 */
	private void schedulePoll() {
		int interval = getSharedPreferences("myPrefs", MODE_PRIVATE).getInt("INTERVAL", 1);
		Intent poll = new Intent(this, MyAlarmManager.class);
		if (PendingIntent.getBroadcast(this, interval, poll, PendingIntent.FLAG_NO_CREATE) != null) {
			return;
		}
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		for (int i = 1; i <= 4; i++) {
			PendingIntent old = PendingIntent.getBroadcast(this, i, poll, PendingIntent.FLAG_NO_CREATE);
			if (old != null) {
				am.cancel(old);
				old.cancel();
			}
		}
		long period;
		switch (interval) {
		case 2: period = AlarmManager.INTERVAL_HALF_DAY;
			break;
		case 3: period = AlarmManager.INTERVAL_DAY;
			break;
		case 4: period = 7 * AlarmManager.INTERVAL_DAY;
			break;
		default: period = AlarmManager.INTERVAL_HOUR;
			break;
		}
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + period, period,
				PendingIntent.getBroadcast(this, interval, poll, 0));
	}

	// An intent for a screen that reads the reader under the SURNAME and BARCODE extras
	private Intent readerIntent(Class<?> screen) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		Intent intent = new Intent(this, screen);
		intent.putExtra("SURNAME", prefs.getString("SURNAME", "SURNAME"));
		intent.putExtra("BARCODE", prefs.getString("BARCODE", "BARCODE"));
		return intent;
	}

	public void getMyItems(View view) {
		startActivity(readerIntent(DisplayActivity.class).putExtra(DisplayActivity.DUE_FLAG, "ALL"));
	}

	public void getDueItems(View view) {
		startActivity(readerIntent(DisplayActivity.class).putExtra(DisplayActivity.DUE_FLAG, "DUE"));
	}

	public void getRenewals(View view) {
		startActivity(readerIntent(RenewActivity.class));
	}

	public void getReadyRequests(View view) {
		startActivity(readerIntent(RequestsActivity.class).putExtra("PENDING", "READY"));
	}

	public void getPendingRequests(View view) {
		startActivity(readerIntent(RequestsActivity.class).putExtra("PENDING", "PENDING"));
	}

	public void getFines(View view) {
		startActivity(readerIntent(FineActivity.class));
	}

	public void getHistory(View view) {
		startActivity(readerIntent(CircHistoryActivity.class));
	}

	public void getSavedList(View view) {
		startActivity(readerIntent(SavedListActivity.class));
	}

	public void getScan(View view) {
		startActivity(new Intent(this, CameraActivity.class));
	}

	public void getShortcuts(View view) {
		startActivity(new Intent(this, ShortcutActivity.class));
	}

	public void getNotifications(View view) {
		startActivity(new Intent(this, SetNotificationsActivity.class));
	}

	public void getSettings(View view) {
		startActivity(new Intent(this, PrefsActivity.class));
	}
}
