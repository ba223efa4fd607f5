/*
 * Robolectric tests for the saved list, fines, loan history and requests screens, each opened with
 * an intent that carries the reader the way MainActivity sends it. TestSupport opens a screen with
 * a named list and gives back its text and rows. Through failNext it makes a script's next reply
 * fail. The tests check the totals, the row text, the order dialog's restart intent, the catalogue
 * and payment links, and what each screen does when the server fails or refuses the reader.
 */
package uk.ac.sytero.fxlibraryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.sytero.fxlibraryapp.TestSupport.BARCODE;
import static uk.ac.sytero.fxlibraryapp.TestSupport.SURNAME;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The saved list, fines, history and requests, each opened by intent as the start opens it. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Builds the reader intent plus one chosen extra, then hands the screen and listId to
	 * TestSupport.openList.
	 */
	private static <T extends Activity> T open(Class<T> screen, int listId, String key, String value) {
		Intent intent = new Intent(TestSupport.context(), screen)
				.putExtra("SURNAME", SURNAME).putExtra("BARCODE", BARCODE).putExtra(key, value);
		return TestSupport.openList(screen, intent, listId);
	}

	/**
	 * Matched by index with the scripts array in the failing-server test: screen i goes with
	 * script i.
	 */
	private static final Class<?>[] SCREENS = { SavedListActivity.class, FineActivity.class,
			CircHistoryActivity.class, RequestsActivity.class };

	/**
	 * Adds PENDING=READY for every screen, so one builder serves RequestsActivity and the other
	 * screens in the loops below.
	 */
	private static Intent reader(Class<?> screen, String surname, String barcode) {
		return new Intent(TestSupport.context(), screen).putExtra("SURNAME", surname)
				.putExtra("BARCODE", barcode).putExtra("PENDING", "READY");
	}

	/**
	 * The text of the row at position in the given list, as TestSupport.row renders it.
	 */
	private static String line(Activity activity, int listId, int position) {
		return TestSupport.row((ListView) activity.findViewById(listId), position);
	}

	@Test
	public void savedListShowsTheTitlesNewestFirstAndOpensTheCatalogue() {
		// Extra "1" is sent with no value; the reorder test below shows the chosen order travels
		// under that same key.
		SavedListActivity activity = open(SavedListActivity.class, R.id.saveditemlist, "1", null);
		assertEquals("Total on list: 2", TestSupport.text(activity, R.id.tv_saved_list));
		assertTrue(line(activity, R.id.saveditemlist, 0).contains("Title: Marine Biology Basics"));
		assertTrue(line(activity, R.id.saveditemlist, 1).contains("Title: Geology of Cornwall"));

		// Clicking row 1, the second title, must open the holdings page for that title.
		shadowOf((ListView) activity.findViewById(R.id.saveditemlist)).performItemClick(1);
		assertEquals("http://catalogue.example/vwebv/holdingsInfo?sk=falsmartphone&bibId=5007",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void savedListOrderDialogAsksTheServerByAuthor() {
		// chooseOrder picks option 2 in the order dialog and returns the intent the screen starts.
		// Its "1" extra holds "2", and opening that intent lists Green, Ann first.
		Intent reorder = TestSupport.chooseOrder(open(SavedListActivity.class, R.id.saveditemlist, "1", null), 2);
		assertEquals("2", reorder.getStringExtra("1"));
		SavedListActivity byAuthor = TestSupport.openList(SavedListActivity.class, reorder, R.id.saveditemlist);
		assertTrue(line(byAuthor, R.id.saveditemlist, 0).contains("Author: Green, Ann"));
	}

	@Test
	public void finesListEachFineAndTheBalance() {
		FineActivity activity = open(FineActivity.class, R.id.finelist, "none", null);
		assertEquals("Balance Total: £12.50", TestSupport.text(activity, R.id.tv_finebal));
		assertTrue(line(activity, R.id.finelist, 1).contains("Type: Lost item,\n Fine Amount: 15.00,\n Fine Balance: 10.00"));

		// The pay button must start a view of the payment page.
		activity.findViewById(R.id.tv_ONLINEPAYBTN).performClick();
		assertEquals("https://payments.example/", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void historyListsPastLoansNewestFirst() {
		CircHistoryActivity activity = open(CircHistoryActivity.class, R.id.circhistorylist, "1", null);
		assertEquals("Total Borrowed: 3", TestSupport.text(activity, R.id.tv_circ_history));
		assertEquals("Film Studies Reader", line(activity, R.id.circhistorylist, 0));
		assertEquals("Marine Biology Basics", line(activity, R.id.circhistorylist, 2));
	}

	@Test
	public void historyOrderCanBeChosenBeforeTheListHasLoaded() {
		Intent intent = reader(CircHistoryActivity.class, SURNAME, BARCODE);
		// only created, so its fetch cannot have been shown yet
		CircHistoryActivity activity = org.robolectric.Robolectric.buildActivity(CircHistoryActivity.class, intent).create().get();
		Intent reorder = TestSupport.chooseOrder(activity, 1);
		assertEquals("1", reorder.getStringExtra("1"));
		TestSupport.waitForRows((ListView) activity.findViewById(R.id.circhistorylist));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aFailingServerOpensTheErrorScreenInsteadOfAnEmptyList() throws Exception {
		// The scripts each screen calls, in SCREENS order.
		String[] scripts = { "savedlist.php", "finefeeinfo.php", "circhistory.php", "requestinfo.php" };
		for (int i = 0; i < SCREENS.length; i++) {
			// Only the next call to that script fails, so each pass of the loop arms the failure
			// again.
			TestSupport.failNext(scripts[i]);
			Intent error = TestSupport.openedInstead((Class<? extends Activity>) SCREENS[i],
					reader(SCREENS[i], SURNAME, BARCODE));
			assertEquals(scripts[i], PrefsActivity.class.getName(), error.getComponent().getClassName());
			// The match ignores case, so any capitalisation of the message passes.
			assertTrue(error.getStringExtra("ERROR_MESSAGE").toLowerCase().contains("error getting"));
		}
	}

	@SuppressWarnings("unchecked")
	@Test
	public void aReaderTheServerRefusesIsToldWhy() {
		for (Class<?> screen : SCREENS) {
			// Toasts are reset for each screen, so the wait below sees this screen's toast and not
			// one left by the previous screen.
			ShadowToast.reset();
			Intent intent = reader(screen, "Nobody", "1");
			// setup runs the screen through resume so that its fetch starts. The toast appears
			// once the server's reply arrives.
			org.robolectric.Robolectric.buildActivity((Class<? extends Activity>) screen, intent).setup();
			TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertTrue(screen.getName(), ShadowToast.getTextOfLatestToast().contains("ERROR: Surname and barcode do not match"));
		}
	}

	@Test
	public void requestsListReadyOrPendingOnes() {
		RequestsActivity ready = open(RequestsActivity.class, R.id.reqlistready, "PENDING", "READY");
		assertEquals("Total READY Requests: 1", TestSupport.text(ready, R.id.tv_req_pending));
		assertTrue(line(ready, R.id.reqlistready, 0).contains("Title: Renewable Energy Systems"));

		// Both kinds share the reqlistready list; only the PENDING extra changes the rows and the
		// total.
		RequestsActivity pending = open(RequestsActivity.class, R.id.reqlistready, "PENDING", "PENDING");
		assertEquals("Total PENDING Requests: 1", TestSupport.text(pending, R.id.tv_req_pending));
		assertTrue(line(pending, R.id.reqlistready, 0).contains("Queue position: 2"));
	}
}
