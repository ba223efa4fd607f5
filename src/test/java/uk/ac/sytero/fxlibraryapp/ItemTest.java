/*
 * Drives MainItemActivity and RefWorksActivity under Robolectric against the stub library server,
 * checking what the item screen shows and which screen each of its actions starts. Each test
 * builds an intent with item() and opens it with open(), which blocks until the title has text. It
 * then reads the views, or the next started intent from the activity's shadow. ScanTest reuses
 * open() for the items its lookups start. Effects on the server are read back through
 * TestSupport.serverState(), and offline cases are set up with TestSupport.offline().
 */
package uk.ac.sytero.fxlibraryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.sytero.fxlibraryapp.TestSupport.BARCODE;
import static uk.ac.sytero.fxlibraryapp.TestSupport.SURNAME;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

/** Item details, as the lists, the renew screens and the barcode lookups open them. */
@RunWith(RobolectricTestRunner.class)
public class ItemTest {

	/**
	 * Builds the intent the item screen reads: the reader's surname and barcode under the _MESSAGE
	 * keys, plus the item id and bibliographic id, all as strings.
	 */
	static Intent item(String surname, String barcode, String itemid, String bibid) {
		return new Intent(TestSupport.context(), MainItemActivity.class)
				.putExtra("SURNAME_MESSAGE", surname).putExtra("BARCODE_MESSAGE", barcode)
				.putExtra("ITEMID", itemid).putExtra("BIBID", bibid);
	}

	/**
	 * setup() only runs the activity through create, start and resume, and the record arrives
	 * later from background work. So the helper polls the main looper until item_title is
	 * non-empty, and callers can read every field as soon as it returns. A lookup that finds
	 * nothing still fills the title, so this also returns for unknown codes.
	 */
	static MainItemActivity open(Intent intent) {
		MainItemActivity activity = Robolectric.buildActivity(MainItemActivity.class, intent).setup().get();
		TestSupport.waitFor(() -> TestSupport.text(activity, R.id.item_title).length() > 0);
		return activity;
	}

	@Test
	public void itemDetailsShowTheRecordCopiesMarcAndCover() {
		MainItemActivity activity = open(item(SURNAME, BARCODE, "101", "5001"));
		assertEquals("The Cornish Coast", TestSupport.text(activity, R.id.item_title));
		assertEquals("Hall, Peter", TestSupport.text(activity, R.id.item_author));
		assertEquals("Shelf Number: 914.237 HAL", TestSupport.text(activity, R.id.item_callno));
		assertEquals("ISBN: 9780000000011", TestSupport.text(activity, R.id.item_isbn));
		// Copies are grouped by status and location, one line each, with "copy" for one and
		// "copies" for more. Item 101 yields one Available at each site and two Charged at one.
		assertEquals("1 copy Available Main Library\n1 copy Available Woodlane\n2 copies Charged Main Library",
				TestSupport.text(activity, R.id.item_count));
		assertEquals("SUBJECTS: Coasts -- England -- Cornwall; Coastal ecology",
				TestSupport.text(activity, R.id.item_subjects));
		assertEquals("Notes: Includes maps.", TestSupport.text(activity, R.id.item_notes));
		assertEquals("Links: Author's website", TestSupport.text(activity, R.id.item_links));
		assertTrue(TestSupport.text(activity, R.id.item_duedate).startsWith("Due Date: "));
		// The red background on the due date is the same colour MyItemsTest expects for the most
		// overdue loan in the list.
		assertEquals(activity.getResources().getColor(R.color.red),
				((ColorDrawable) activity.findViewById(R.id.item_duedate).getBackground()).getColor());
		assertEquals("Renewals: 0", TestSupport.text(activity, R.id.item_renewalcount));
		assertTrue(activity.findViewById(R.id.renewbtn).isClickable());

		ImageView cover = (ImageView) activity.findViewById(R.id.list_image);
		// The cover loads separately from the text, so the test waits until the view holds a
		// decoded bitmap 40 pixels wide.
		TestSupport.waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 40);

		activity.findViewById(R.id.renewbtn).performClick();
		// Renew on this screen goes straight to the results screen for this one item, flagged
		// SINGLE, rather than to the renew list.
		Intent renew = shadowOf(activity).getNextStartedActivity();
		assertEquals(RenewResultActivity.class.getName(), renew.getComponent().getClassName());
		assertEquals("101", renew.getStringExtra("ITEMID"));
		assertEquals("SINGLE", renew.getStringExtra("DUE_FLAG"));
	}

	@Test
	public void anItemThatCannotBeRenewedGreysTheButton() {
		MainItemActivity activity = open(item(SURNAME, BARCODE, "104", "5003"));
		TextView renew = (TextView) activity.findViewById(R.id.renewbtn);
		// A non-renewable item keeps the button but relabels it and makes it unclickable. Item 104
		// also has no author, so that row is removed from the layout (GONE) rather than left
		// blank.
		assertEquals("Item cannot be renewed", renew.getText().toString());
		assertFalse(renew.isClickable());
		assertEquals(View.GONE, activity.findViewById(R.id.item_author).getVisibility());
	}

	@Test
	public void addToSavedListReachesTheServer() throws Exception {
		MainItemActivity activity = open(item("Jones", "2000456", "111", "5009"));
		shadowOf(activity).clickMenuItem(R.id.addBookBag);
		// The toast appears only after the server answers, so the wait must come before the
		// assertion. The server's saved list then holds the barcode and the bib id as a number.
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Item added to Saved List: ", ShadowToast.getTextOfLatestToast());
		JSONArray saved = TestSupport.serverState().getJSONArray("saved");
		assertTrue(saved.toString().contains("{\"barcode\":\"2000456\",\"bib_id\":5009"));
	}

	private static boolean refWorksVisible(MainItemActivity activity) {
		// RoboMenu stands in for the action bar, and inflating then preparing it runs the
		// activity's own visibility decision. isVisible therefore reflects the current screen-size
		// qualifiers.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu.findItem(R.id.addToRefworks).isVisible();
	}

	@Test
	public void refWorksIsOfferedOnPhonesNot() {
		MainItemActivity activity = open(item(SURNAME, BARCODE, "103", "5002"));
		// The default qualifiers describe a phone, and there the RefWorks entry is hidden.
		assertFalse(refWorksVisible(activity));
	}

	/**
	 * The sw600dp qualifier makes Robolectric report a tablet-width screen, which shows the
	 * RefWorks entry.
	 */
	@Test
	@Config(qualifiers = "sw600dp")
	public void refWorksOnATabletPostsTheRecordThenOpensItsPage() throws Exception {
		MainItemActivity activity = open(item(SURNAME, BARCODE, "103", "5002"));
		assertTrue(refWorksVisible(activity));
		shadowOf(activity).clickMenuItem(R.id.addToRefworks);
		Intent refworks = shadowOf(activity).getNextStartedActivity();
		assertEquals("5002", refworks.getStringExtra("BIBID"));

		// RefWorksActivity runs from the intent captured on the item screen. It posts the record
		// to the server, then starts a view intent for an export page named after the bib id.
		RefWorksActivity sent = Robolectric.buildActivity(RefWorksActivity.class, refworks).setup().get();
		TestSupport.waitFor(() -> shadowOf(sent).peekNextStartedActivity() != null);
		assertEquals("http://catalogue.library.example/REFWORKS/refWorks5002.html",
				shadowOf(sent).getNextStartedActivity().getDataString());
		assertTrue(TestSupport.serverState().getJSONArray("exports").toString().contains("\"bib_id\":5002"));
	}

	@Test
	public void refWorksOfflineOpensOnlyTheNoNetworkScreen() {
		// The network is removed before the screen is built, so the check happens during setup.
		TestSupport.offline();
		RefWorksActivity sent = Robolectric.buildActivity(RefWorksActivity.class, item(SURNAME, BARCODE, "103", "5002")).setup().get();
		// The screen shows a progress dialog first, so the test waits for it to close before
		// reading what was started.
		TestSupport.waitForDialogToClose();
		assertEquals(NoNetworkActivity.class.getName(), shadowOf(sent).getNextStartedActivity().getComponent().getClassName());
		// A second read returning null proves the no-network screen was the only one started.
		assertEquals(null, shadowOf(sent).getNextStartedActivity());
	}
}
