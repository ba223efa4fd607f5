package uk.ac.sytero.fxlibraryapp;

import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Shadows;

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

	static String text(android.app.Activity activity, int id) {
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

	private TestSupport() {
	}
}
