/*
 * Covers the smaller screens: settings, themes, shortcuts and site pages, the notice interval, the
 * no-network screen, and Up navigation. Most tests build one activity, click a view, then read the
 * next started intent or a saved preference. Preferences last for the whole test, so a screen
 * built later sees what an earlier one saved. Up is checked through ShadowUpActivity, a shadow
 * installed with @Config that captures the intent given to navigateUpTo.
 */
package uk.ac.sytero.fxlibraryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.sytero.fxlibraryapp.TestSupport.BARCODE;
import static uk.ac.sytero.fxlibraryapp.TestSupport.SURNAME;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/** Settings, themes, shortcuts, site screens, notice interval, no network, and Up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Test
	public void settingsShowTheErrorAScreenSendsAndKeepTheChoices() {
		// PrefsActivity shows any ERROR_MESSAGE extra in its text field. RenewTest shows other
		// screens opening it this way when a server call fails.
		Intent error = new Intent(TestSupport.context(), PrefsActivity.class)
				.putExtra("ERROR_MESSAGE", "ERROR getting your data: please try again later");
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, error).setup().get();
		assertEquals("ERROR getting your data: please try again later", TestSupport.text(prefs, R.id.PreftextMessage));
		// The new-message notice is on when nothing has been saved.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(prefs).getBoolean("notifications_new_message", false));
		// Each key must have a matching preference on the screen. The key is also the assertion
		// message, so a failure names the missing one.
		String[] keys = { "SURNAME", "BARCODE", "theme_selection", "notifications_new_message",
				"notifications_overdue_message", "notifications_recall_message",
				"notifications_request_message", "notifications_custom_message" };
		for (String key : keys) {
			assertTrue(key, prefs.findPreference(key) != null);
		}
	}

	@Test
	public void theChosenThemeIsApplied() {
		// theme_selection is stored as a string index into this order: "0" gives MyAppTheme, "1"
		// LightTheme and "2" BlackTheme. commit() writes synchronously, so the next screen built
		// reads the new value.
		int[] themes = { R.style.MyAppTheme, R.style.LightTheme, R.style.BlackTheme };
		for (int i = 0; i < themes.length; i++) {
			PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit()
					.putString("theme_selection", String.valueOf(i)).commit();
			Activity screen = Robolectric.buildActivity(TremoughActivity.class).setup().get();
			// callGetThemeResId returns the theme the activity set on itself while being created.
			assertEquals((Integer) themes[i], shadowOf(screen).callGetThemeResId());
		}
	}

	@Test
	public void shortcutsHidePhoneLinksWithoutTelephony() {
		TelephonyManager phone = (TelephonyManager) TestSupport.context().getSystemService(Context.TELEPHONY_SERVICE);
		// With no phone type, the shortcuts hide both library phone links.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		ShortcutActivity none = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
		assertEquals(View.GONE, none.findViewById(R.id.telTremLib).getVisibility());
		assertEquals(View.GONE, none.findViewById(R.id.telWoodLib).getVisibility());

		// A GSM phone with a line number shows the links again. Dialling uses ACTION_DIAL, which
		// fills in the number rather than placing the call.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(phone).setLine1Number("01632960000");
		ShortcutActivity shortcuts = Robolectric.buildActivity(ShortcutActivity.class).setup().get();
		assertEquals(View.VISIBLE, shortcuts.findViewById(R.id.telTremLib).getVisibility());
		shortcuts.findViewById(R.id.telTremLib).performClick();
		Intent dial = shadowOf(shortcuts).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:01632960441", dial.getDataString());
		shortcuts.findViewById(R.id.SC_Onlinepayments).performClick();
		assertEquals("https://payments.university.example/", shadowOf(shortcuts).getNextStartedActivity().getDataString());
		shortcuts.findViewById(R.id.emailTremLib).performClick();
		// Email goes through a chooser, so the started intent's action is ACTION_CHOOSER, not the
		// send action itself.
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(shortcuts).getNextStartedActivity().getAction());
		shortcuts.findViewById(R.id.goWoodRec).performClick();
		assertEquals(WoodlaneActivity.class.getName(),
				shadowOf(shortcuts).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void siteScreensDialReception() {
		TremoughActivity tremough = Robolectric.buildActivity(TremoughActivity.class).setup().get();
		tremough.findViewById(R.id.telTremRec).performClick();
		assertEquals("tel:01632960400", shadowOf(tremough).getNextStartedActivity().getDataString());
		WoodlaneActivity woodlane = Robolectric.buildActivity(WoodlaneActivity.class).setup().get();
		woodlane.findViewById(R.id.telWoodRec).performClick();
		Intent dial = shadowOf(woodlane).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertTrue(dial.getDataString().startsWith("tel:"));
	}

	@Test
	public void theNoticeIntervalIsSavedAndShownAgain() {
		SetNotificationsActivity notices = Robolectric.buildActivity(SetNotificationsActivity.class).setup().get();
		// With nothing saved, the first radio button is checked.
		assertEquals(R.id.not_radioButton1, ((RadioGroup) notices.findViewById(R.id.radio_group)).getCheckedRadioButtonId());
		// Choosing the third button and saving stores 3 under INTERVAL in the myPrefs file. A
		// fresh screen reads it back and checks the same button.
		notices.findViewById(R.id.not_radioButton3).performClick();
		notices.findViewById(R.id.notbutton1).performClick();
		assertEquals(3, TestSupport.context().getSharedPreferences("myPrefs", 0).getInt("INTERVAL", 0));
		SetNotificationsActivity again = Robolectric.buildActivity(SetNotificationsActivity.class).setup().get();
		assertEquals(R.id.not_radioButton3, ((RadioGroup) again.findViewById(R.id.radio_group)).getCheckedRadioButtonId());
	}

	@Test
	public void offlineAScreenOpensTheNoNetworkScreen() {
		TestSupport.offline();
		Intent fines = new Intent(TestSupport.context(), FineActivity.class)
				.putExtra("SURNAME", SURNAME).putExtra("BARCODE", BARCODE);
		// With no active network, FineActivity starts the no-network screen during setup and
		// finishes itself.
		FineActivity activity = Robolectric.buildActivity(FineActivity.class, fines).setup().get();
		Intent offline = shadowOf(activity).getNextStartedActivity();
		assertEquals(NoNetworkActivity.class.getName(), offline.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		NoNetworkActivity shown = Robolectric.buildActivity(NoNetworkActivity.class, offline).setup().get();
		assertEquals(shown.getString(R.string.no_network), TestSupport.text(shown, R.id.NoNetTextMessage));
	}

	/** Records the Up intent, which Robolectric hands to a system that is not there. */
	@Implements(Activity.class)
	public static class ShadowUpActivity extends ShadowActivity {
		/**
		 * The field is static so the test can read what the shadow captured. It is reset before
		 * each click so a value from the previous screen can't satisfy the check.
		 */
		static Intent up;

		@Implementation
		protected boolean navigateUpTo(Intent upIntent) {
			up = upIntent;
			return true;
		}
	}

	@Test
	@Config(shadows = ShadowUpActivity.class)
	public void upGoesToTheStartFromTheScreensThatOnlyLookedItUp() {
		// One intent carries every extra any of the four screens reads. It is copied and
		// retargeted for each screen, so every screen can complete setup.
		Intent reader = new Intent().putExtra("SURNAME", SURNAME).putExtra("BARCODE", BARCODE)
				.putExtra("ALL", "ALL").putExtra("SURNAME_MESSAGE", SURNAME).putExtra("BARCODE_MESSAGE", BARCODE)
				.putExtra("ITEMID", "103").putExtra("BIBID", "5002");
		Class<?>[] screens = { DisplayActivity.class, MainItemActivity.class, CircHistoryActivity.class,
				GetManualCodeActivity.class };
		for (Class<?> screen : screens) {
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<Activity>) screen,
					new Intent(reader).setClass(TestSupport.context(), screen)).setup().get();
			ShadowUpActivity.up = null;
			// android.R.id.home is the action bar's Up item, and every listed screen must send Up
			// to MainActivity. The screen name serves as the assertion message.
			shadowOf(activity).clickMenuItem(android.R.id.home);
			assertEquals(screen.getName(), MainActivity.class.getName(),
					ShadowUpActivity.up.getComponent().getClassName());
		}
	}
}
