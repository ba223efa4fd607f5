package uk.ac.sytero.fxlibraryapp;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the tests, which run against the stub library server (stubs/). */
final class TestSupport {
	static final String SURNAME = "Smith";
	static final String BARCODE = "2000123";

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Saves a reader in the settings, as PrefsActivity does. */
	static void saveReader(String surname, String barcode) {
		PreferenceManager.getDefaultSharedPreferences(context()).edit()
				.putString("SURNAME", surname).putString("BARCODE", barcode).commit();
	}

	/** Runs the main looper until the app's background work has shown its result. */
	static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for the screen");
			}
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		idle();
	}

	static void idle() {
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForRows(ListView list) {
		waitFor(() -> list.getAdapter() != null);
	}

	/** Starts a list screen by intent and waits for its rows. */
	static <T extends Activity> T openList(Class<T> screen, Intent intent, int listId) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		waitForRows((ListView) activity.findViewById(listId));
		return activity;
	}

	/** Picks choice which in a list screen's order dialog and gives the intent that Set starts. */
	static Intent chooseOrder(Activity activity, int which) {
		activity.findViewById(R.id.tv_orderby).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Shadows.shadowOf(dialog.getListView()).performItemClick(which);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	static List<ScheduledAlarm> alarms() {
		return Shadows.shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The row at position of a list, as the list shows it (all its texts). */
	static String row(ListView list, int position) {
		android.view.View view = list.getAdapter().getView(position, null, list);
		return ((TextView) view.findViewById(R.id.title)).getText().toString();
	}

	/** The stub server's state (GET /state). */
	static JSONObject serverState() throws Exception {
		try (InputStream in = new URL("https://library.example/state").openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return new JSONObject(out.toString("UTF-8"));
		}
	}

	/** Makes the stub server's next answer from script an HTTP 500 (GET /fail). */
	static void failNext(String script) throws Exception {
		new URL("https://library.example/fail?script=" + script).openStream().close();
	}

	/** Takes the network away, as AppStatus sees it. */
	static void offline() {
		Shadows.shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/** Runs the main looper until the latest dialog, a screen's progress dialog, is dismissed. */
	static void waitForDialogToClose() {
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
	}

	/** Starts a screen by intent and gives the screen it opens in its place, once its work is done. */
	static Intent openedInstead(Class<? extends Activity> screen, Intent intent) {
		Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
		waitForDialogToClose();
		return Shadows.shadowOf(activity).getNextStartedActivity();
	}

	private TestSupport() {
	}
}
