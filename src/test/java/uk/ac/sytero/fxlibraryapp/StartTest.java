/*
 * Tests MainActivity in three cases. With no saved reader it sends the user to settings. With one,
 * each link starts its screen with the extras that screen reads. It also schedules a repeating
 * alarm for MyAlarmManager at the interval saved by the notice screen, which the tests read
 * through the shadow AlarmManager via TestSupport.alarms().
 */
package uk.ac.sytero.fxlibraryapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.sytero.fxlibraryapp.TestSupport.BARCODE;
import static uk.ac.sytero.fxlibraryapp.TestSupport.SURNAME;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: its links, the settings when no reader is saved, and the poll it schedules. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void withoutAReaderTheStartOpensTheSettings() {
		// No reader is saved in a fresh test, so setup alone opens PrefsActivity.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(PrefsActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachLinkStartsItsScreenWithTheExtrasItReads() {
		TestSupport.saveReader(SURNAME, BARCODE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Each row holds a view id, the screen it should start, and an optional extra key with its
		// expected value. A null key means only the target screen is checked.
		Object[][] links = {
				{ R.id.tv_main, DisplayActivity.class, "ALL", "ALL" },
				{ R.id.tv_duemain, DisplayActivity.class, "ALL", "DUE" },
				{ R.id.tv_renew_mylist, RenewActivity.class, null, null },
				{ R.id.tv_RR, RequestsActivity.class, "PENDING", "READY" },
				{ R.id.tv_RP, RequestsActivity.class, "PENDING", "PENDING" },
				{ R.id.tv_FF, FineActivity.class, null, null },
				{ R.id.tv_circ_history, CircHistoryActivity.class, null, null },
				{ R.id.tv_saved_list, SavedListActivity.class, null, null },
				{ R.id.ScanButton, CameraActivity.class, null, null },
				{ R.id.shortcuts, ShortcutActivity.class, null, null },
				{ R.id.notbutton1, SetNotificationsActivity.class, null, null },
				{ R.id.tv_PREFS, PrefsActivity.class, null, null } };
		for (Object[] link : links) {
			main.findViewById((Integer) link[0]).performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(((Class<?>) link[1]).getName(), intent.getComponent().getClassName());
			if (link[2] != null) {
				assertEquals(link[3], intent.getStringExtra((String) link[2]));
			}
			// Any link whose intent carries SURNAME must pass the saved reader, barcode included.
			if (intent.hasExtra("SURNAME")) {
				assertEquals(SURNAME, intent.getStringExtra("SURNAME"));
				assertEquals(BARCODE, intent.getStringExtra("BARCODE"));
			}
		}
	}


	@Test
	public void theStartPollsAtTheIntervalSavedInTheNoticeScreen() {
		TestSupport.saveReader(SURNAME, BARCODE);
		Robolectric.buildActivity(MainActivity.class).setup();
		// With no interval saved, a single alarm repeats hourly.
		assertEquals(1, TestSupport.alarms().size());
		assertEquals(AlarmManager.INTERVAL_HOUR, TestSupport.alarms().get(0).interval);
		assertEquals(MyAlarmManager.class.getName(),
				shadowOf(TestSupport.alarms().get(0).operation).getSavedIntent().getComponent().getClassName());

		SetNotificationsActivity notices = Robolectric.buildActivity(SetNotificationsActivity.class).setup().get();
		// The fourth button stands for seven days. Saving returns to MainActivity, which replaces
		// the hourly alarm rather than adding a second.
		notices.findViewById(R.id.not_radioButton4).performClick();
		notices.findViewById(R.id.notbutton1).performClick();
		Intent back = shadowOf(notices).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
		Robolectric.buildActivity(MainActivity.class, back).setup();
		assertEquals(1, TestSupport.alarms().size());
		assertEquals(7 * AlarmManager.INTERVAL_DAY, TestSupport.alarms().get(0).interval);

		// a start at the same interval keeps the alarm it has
		long next = TestSupport.alarms().get(0).triggerAtTime;
		// Advancing the clock five minutes means a rescheduled alarm would get a later trigger
		// time. An unchanged triggerAtTime shows the existing alarm was kept.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(next, TestSupport.alarms().get(0).triggerAtTime);
	}
}
