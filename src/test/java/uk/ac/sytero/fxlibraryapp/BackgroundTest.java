/*
 * Robolectric tests for the app's background work. They cover the repeating poll that MainActivity
 * sets, the WakeupActivity and UpdateService it leads to, the per-loan due alarms and the
 * NotifyService notice, ScheduleClient's bound alarm, push-token registration, push notices and
 * HttpURLConnectionHandler.sendText. Services and alarms are started or fired by hand through
 * Robolectric shadows. TestSupport waits for background threads and exposes the server's recorded
 * state. Each test then checks the alarms, started intents, toasts or notifications left behind.
 */
package uk.ac.sytero.fxlibraryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.sytero.fxlibraryapp.TestSupport.BARCODE;
import static uk.ac.sytero.fxlibraryapp.TestSupport.SURNAME;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import uk.ac.sytero.fxlibraryapp.service.HttpURLConnectionHandler;
import uk.ac.sytero.fxlibraryapp.service.MyFirebaseInstanceIDService;
import uk.ac.sytero.fxlibraryapp.service.MyFirebaseMessagingService;
import uk.ac.sytero.fxlibraryapp.service.NotifyService;
import uk.ac.sytero.fxlibraryapp.service.ScheduleClient;
import uk.ac.sytero.fxlibraryapp.service.ScheduleService;
import uk.ac.sytero.fxlibraryapp.service.UpdateService;

/** The due-date poll, the alarms, push tokens and notices, and sendText. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {


	/**
	 * Every notification posted so far in this test, read through the NotificationManager shadow.
	 */
	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	@Test
	public void thePollAlarmLeadsToAlarmsADayBeforeEachDueDateThatPostTheNotice() throws Exception {
		// A saved reader keeps MainActivity from sending the test to the settings. Its onCreate
		// sets the poll alarm, which at this point is the only alarm.
		TestSupport.saveReader(SURNAME, BARCODE);
		Robolectric.buildActivity(MainActivity.class).setup();
		ScheduledAlarm poll = TestSupport.alarms().get(0);
		// Firing the alarm delivers its broadcast. idle runs the queued work, which leads to
		// WakeupActivity being started from the application context.
		shadowOf((AlarmManager) TestSupport.context().getSystemService(Context.ALARM_SERVICE)).fireAlarm(poll);
		TestSupport.idle();
		Intent wakeup = shadowOf((Application) TestSupport.context()).getNextStartedActivity();
		assertEquals(WakeupActivity.class.getName(), wakeup.getComponent().getClassName());

		WakeupActivity activity = Robolectric.buildActivity(WakeupActivity.class, wakeup).setup().get();
		Intent update = shadowOf(activity).getNextStartedService();
		assertEquals(UpdateService.class.getName(), update.getComponent().getClassName());
		// Flags 0 and start id 1, as if the system had started the service once.
		Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 1);

		// the poll alarm and one for each of the reader's five loans
		TestSupport.waitFor(() -> TestSupport.alarms().size() == 6);
		// The alarm for item 101 is found by its INTENT_ID extra, not by its position.
		ScheduledAlarm due = TestSupport.alarms().stream()
				.filter(a -> "101".equals(shadowOf(a.operation).getSavedIntent().getStringExtra("INTENT_ID")))
				.findFirst().get();
		Intent notify = shadowOf(due.operation).getSavedIntent();
		assertEquals("The Cornish Coast", notify.getStringExtra("INTENT_TITLE"));
		String dueDate = TestSupport.serverState().getJSONArray("loans").getJSONObject(0).getString("due");
		Calendar expected = Calendar.getInstance();
		// The first loan's due time is parsed in the default time zone and one day is subtracted.
		// DAY_OF_YEAR rolls back across month and year ends, so a loan due on the first of a month
		// triggers on the last day of the previous month.
		expected.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(dueDate));
		expected.add(Calendar.DAY_OF_YEAR, -1);
		assertEquals(expected.getTimeInMillis(), due.triggerAtTime);

		// The alarm's saved intent is fed straight to NotifyService, as the alarm would deliver
		// it.
		Robolectric.buildService(NotifyService.class, notify).create().startCommand(0, 1);
		Notification notice = notifications().get(0);
		assertEquals("Library item due!", notice.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("The following title is now due: The Cornish Coast",
				notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// a poll the server fails keeps the alarms
		TestSupport.failNext("myitems.php");
		// A second start with id 2. The test waits until the service stops itself, then checks
		// that the alarm count is still the poll plus five.
		UpdateService failed = Robolectric.buildService(UpdateService.class, update).create().startCommand(0, 2).get();
		TestSupport.waitFor(() -> shadowOf(failed).isStoppedBySelf());
		assertEquals(6, TestSupport.alarms().size());
	}

	@Test
	public void thePollDoesNothingWithoutAReader() {
		// No reader has been saved, so the poll must return without asking the server or setting
		// any alarm.
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		assertEquals(0, TestSupport.alarms().size());
	}

	@Test
	public void aReaderTheServerRefusesIsSentToTheSettings() {
		TestSupport.saveReader("Nobody", "1");
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
		// peek leaves the started intent in place for the wait; getNextStartedActivity then takes
		// it.
		TestSupport.waitFor(() -> shadowOf((Application) TestSupport.context()).peekNextStartedActivity() != null);
		Intent settings = shadowOf((Application) TestSupport.context()).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), settings.getComponent().getClassName());
		assertTrue(settings.getStringExtra("ERROR_MESSAGE").startsWith("MAIN ERROR: "));
	}

	@Test
	public void scheduleClientSetsAnAlarmThroughTheBoundService() {
		ScheduleService service = Robolectric.buildService(ScheduleService.class).create().get();
		// Robolectric only completes bindService for a registered component, so the service's own
		// binder is registered and the client talks to that service.
		shadowOf((Application) TestSupport.context()).setComponentNameAndServiceForBindService(
				new ComponentName(TestSupport.context(), ScheduleService.class), service.onBind(null));
		ScheduleClient client = new ScheduleClient(TestSupport.context());
		client.doBindService();
		// idle lets the connection callback run, so the client holds the binder before it sets the
		// alarm.
		TestSupport.idle();
		Calendar when = Calendar.getInstance();
		when.add(Calendar.DAY_OF_YEAR, 2);
		// The alarm is set two days ahead; the trigger time must equal that moment to the
		// millisecond.
		client.setAlarmForNotification(when, "Tidal Power", "110");
		client.doUnbindService();

		ScheduledAlarm alarm = TestSupport.alarms().get(0);
		assertEquals(when.getTimeInMillis(), alarm.triggerAtTime);
		assertEquals(NotifyService.class.getName(),
				shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertEquals("110", shadowOf(alarm.operation).getSavedIntent().getStringExtra("INTENT_ID"));
	}

	@Test
	public void aNewTokenReachesTheServerWithTheReaderAndChoices() throws Exception {
		TestSupport.saveReader(SURNAME, BARCODE);
		// Only the overdue choice is turned on. The recall choice, left unset, must arrive as "0"
		// while the overdue choice arrives as "1".
		PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit()
				.putBoolean("notifications_overdue_message", true).commit();
		Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
		// The token is sent in the background, so the test waits until the server has recorded one
		// under the reader's barcode.
		TestSupport.waitFor(() -> {
			try {
				return TestSupport.serverState().getJSONObject("tokens").has(BARCODE);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		JSONObject token = TestSupport.serverState().getJSONObject("tokens").getJSONObject(BARCODE);
		// The token sent must be the one the instance-id service currently gives.
		assertEquals(FirebaseInstanceId.getInstance().getToken(), token.getString("pToken"));
		assertEquals("1", token.getString("overduemessage"));
		assertEquals("0", token.getString("recallmessage"));
	}

	@Test
	public void aTokenForAReaderTheServerRefusesShowsTheErrorAndAsksForTheReader() {
		TestSupport.saveReader("Nobody", "1");
		Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
		TestSupport.waitFor(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Please enter your barcode and surname", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		// Besides the toast, the service must start the no-network screen, which shows the
		// server's error text.
		Intent error = shadowOf((Application) TestSupport.context()).getNextStartedActivity();
		assertEquals(NoNetworkActivity.class.getName(), error.getComponent().getClassName());
		NoNetworkActivity shown = Robolectric.buildActivity(NoNetworkActivity.class, error).setup().get();
		assertTrue(TestSupport.text(shown, R.id.NoNetTextMessage).startsWith("MAIN ERROR: "));
	}

	/**
	 * Builds a message with title and body extras and starts the messaging service directly, as a
	 * push would.
	 */
	private static void push() {
		Intent message = new Intent(TestSupport.context(), MyFirebaseMessagingService.class)
				.putExtra("title", "Library closed").putExtra("body", "Closed on Monday");
		Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
	}

	@Test
	public void aPushNoticeIsPostedOnlyWhileTheAppIsOffScreenAndNoticesAreOn() {
		// No activity is on screen yet and no setting has been saved, so the notice is posted.
		push();
		assertEquals(1, notifications().size());
		assertEquals("Library closed", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Closed on Monday", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

		((NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		TestSupport.saveReader(SURNAME, BARCODE);
		org.robolectric.android.controller.ActivityController<ShortcutActivity> screen =
				Robolectric.buildActivity(ShortcutActivity.class).setup();
		push();
		assertEquals(0, notifications().size());

		// After the pause the counts are equal and the app is off screen; turning off the
		// new-message setting must still block the notice.
		screen.pause().stop();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("notifications_new_message", false).commit();
		push();
		assertEquals(0, notifications().size());
	}

	@Test
	public void sendTextPostsTheReaderAndReturnsTheScriptsArray() throws Exception {
		// The fourth argument is empty for the reader's whole list; with "110" it names one
		// renewable item.
		org.json.JSONArray loans = new HttpURLConnectionHandler().sendText("myitems.php", SURNAME, BARCODE, "");
		assertEquals(5, loans.length());
		org.json.JSONArray one = new HttpURLConnectionHandler().sendText("myrenewableitems.php", SURNAME, BARCODE, "110");
		assertEquals("Tidal Power", one.getJSONObject(0).getString("title"));
		// An unknown reader whose surname has a non-ASCII letter must get an empty array back, not
		// an exception.
		assertEquals(0, new HttpURLConnectionHandler().sendText("myitems.php", "Müller", "2000789", "").length());
	}
}
