/*
 * Runs as a Robolectric test to drive the app from the command line. It saves the reader from
 * system properties, takes MainActivity through its start-up and prints its visible text. Given a
 * link property, it presses each button whose text equals that value and builds the activity the
 * click started. It then polls until some ListView on the new screen has an adapter, or for about
 * ten seconds, and prints that screen. Printing walks the view tree depth first.
 */
package uk.ac.sytero.fxlibraryapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app (not one of the tests; see README): saves the reader given by -Dsurname and
 * -Dbarcode, starts MainActivity and prints what it shows, then, with -Dlink=TEXT, presses that
 * link and prints the screen it opens once its data has arrived from the library's server.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		// A missing property falls back to the TestSupport reader. The reader is saved first
		// because MainActivity opens the settings when no reader is saved.
		TestSupport.saveReader(System.getProperty("surname", TestSupport.SURNAME),
				System.getProperty("barcode", TestSupport.BARCODE));
		// setup takes the activity through create, start and resume, so the poll is scheduled and
		// the layout is shown.
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		print(main);
		String link = System.getProperty("link");
		if (link == null) {
			return;
		}
		// The search starts at the decor view, so buttons anywhere in the window are found.
		click(main.getWindow().getDecorView(), link);
		Intent next = shadowOf(main).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
		// screens with a list wait for it; the others are shown as they open
		for (int i = 0; i < 200 && !loaded(screen.getWindow().getDecorView()); i++) {
			// Each pass runs TestSupport.idle and then sleeps 50 ms; 200 passes cap the wait at
			// about 10 seconds.
			TestSupport.idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// A final idle lets work posted during the last sleep reach the views before printing.
		TestSupport.idle();
		print(screen);
	}

	@SuppressWarnings("unchecked")
	private static Class<Activity> activityClass(Intent intent) {
		try {
			// The class comes from the intent's component name.
			return (Class<Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * True once any ListView in the tree has an adapter. A screen with no ListView never counts as
	 * loaded, so it waits out the whole loop.
	 */
	private static boolean loaded(View view) {
		if (view instanceof ListView) {
			return ((ListView) view).getAdapter() != null;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (loaded(((ViewGroup) view).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private static void click(View view, String text) {
		// The match needs the exact text. The search goes on after a match, so every button with
		// that text is pressed.
		if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
			view.performClick();
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				click(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	private static void print(Activity activity) {
		System.out.println("=== " + activity.getTitle() + " (" + activity.getClass().getSimpleName() + ")");
		print(activity.findViewById(android.R.id.content));
	}

	private static void print(View view) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Button is tested before TextView because a Button is also a TextView.
		if (view instanceof Button) {
			System.out.println("[" + ((Button) view).getText() + "]");
		} else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
			ListView list = (ListView) view;
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				System.out.print("- ");
				// Each row is built fresh with no view to reuse and printed as its own subtree
				// after the dash.
				print(list.getAdapter().getView(i, null, list));
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
