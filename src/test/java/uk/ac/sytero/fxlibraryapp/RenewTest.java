/*
 * Walks the renewal flow. RenewActivity lists the reader's loans, and a row click or the renew-all
 * link starts RenewResultActivity. Each result row answers a click with a toast saying whether
 * that renewal went through. Intents captured from one screen are opened as the next, so the
 * extras are checked exactly as the app passes them. Error cases use failNext to make the stub
 * server answer 500 once, or use an unknown reader or item to get its error text.
 */
package uk.ac.sytero.fxlibraryapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.sytero.fxlibraryapp.TestSupport.BARCODE;
import static uk.ac.sytero.fxlibraryapp.TestSupport.SURNAME;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The renew list and the renew results, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class RenewTest {

	/**
	 * The renew list takes only the surname and barcode. The result screens take them under the
	 * _MESSAGE keys instead.
	 */
	private static Intent renewList(String surname, String barcode) {
		return new Intent(TestSupport.context(), RenewActivity.class)
				.putExtra("SURNAME", surname).putExtra("BARCODE", barcode);
	}

	@Test
	public void aRenewableRowOpensItsRenewalWhichSucceeds() {
		RenewActivity renew = TestSupport.openList(RenewActivity.class, renewList(SURNAME, BARCODE), R.id.renewlist);
		ListView list = (ListView) renew.findViewById(R.id.renewlist);
		assertEquals("Renewable Items: 3", TestSupport.text(renew, R.id.tv_renew_account_items));
		// The list holds at least five rows against three renewable, so non-renewable loans are
		// listed too and refused on click.
		assertEquals("Tidal Power", TestSupport.row(list, 4));

		// A renewable row starts a single renewal carrying its own item id.
		shadowOf(list).performItemClick(4);
		Intent single = shadowOf(renew).getNextStartedActivity();
		assertEquals("110", single.getStringExtra("ITEMID"));
		assertEquals("SINGLE", single.getStringExtra("DUE_FLAG"));

		RenewResultActivity result = TestSupport.openList(RenewResultActivity.class, single, R.id.renewedlist);
		ListView renewed = (ListView) result.findViewById(R.id.renewedlist);
		// With one item the header uses the singular.
		assertEquals("Attempted to renew 1 item", TestSupport.text(result, R.id.tv_renewed_header));
		shadowOf(renewed).performItemClick(0);
		assertEquals("This item has been renewed until date shown", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNonRenewableRowIsRefused() {
		RenewActivity renew = TestSupport.openList(RenewActivity.class, renewList(SURNAME, BARCODE), R.id.renewlist);
		ListView list = (ListView) renew.findViewById(R.id.renewlist);
		assertEquals("Songs of the Sea", TestSupport.row(list, 2));
		// A refused row only shows a toast; the null next intent confirms nothing was started.
		shadowOf(list).performItemClick(2);
		assertEquals("SORRY - This item cannot be renewed", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(renew).getNextStartedActivity());
	}

	@Test
	public void aRenewalTheServerRefusesShowsWhy() {
		// Item 104 is on loan, but the server refuses to renew it.
		Intent single = new Intent(TestSupport.context(), RenewResultActivity.class)
				.putExtra("SURNAME_MESSAGE", SURNAME).putExtra("BARCODE_MESSAGE", BARCODE)
				.putExtra("ITEMID", "104").putExtra("DUE_FLAG", "SINGLE");
		RenewResultActivity result = TestSupport.openList(RenewResultActivity.class, single, R.id.renewedlist);
		ListView renewed = (ListView) result.findViewById(R.id.renewedlist);
		shadowOf(renewed).performItemClick(0);
		assertEquals("SORRY - This item could not be renewed", ShadowToast.getTextOfLatestToast());

		RenewResultActivity notOnLoan = TestSupport.openList(RenewResultActivity.class,
				single.putExtra("ITEMID", "999"), R.id.renewedlist);
		ListView error = (ListView) notOnLoan.findViewById(R.id.renewedlist);
		assertEquals(" ERROR: Item 999 is not on loan to you", TestSupport.row(error, 0));
		shadowOf(error).performItemClick(0);
		assertEquals("SORRY - This item could not be renewed", ShadowToast.getTextOfLatestToast());

		// An unknown reader on the renew list gets the server's error as a toast, again with a
		// leading space.
		TestSupport.openList(RenewActivity.class, renewList("Nobody", "1"), R.id.renewlist);
		assertEquals(" ERROR: Surname and barcode do not match a library reader", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailingServerOpensTheErrorScreenInsteadOfTheRenewals() throws Exception {
		// failNext arms one 500 answer for the named script. The screen then opens PrefsActivity
		// in place of its list, which openedInstead waits for.
		TestSupport.failNext("myrenewableitems.php");
		assertEquals(PrefsActivity.class.getName(),
				TestSupport.openedInstead(RenewActivity.class, renewList(SURNAME, BARCODE)).getComponent().getClassName());
		TestSupport.failNext("renewitems.php");
		Intent all = new Intent(TestSupport.context(), RenewResultActivity.class)
				.putExtra("SURNAME_MESSAGE", SURNAME).putExtra("BARCODE_MESSAGE", BARCODE).putExtra("DUE_FLAG", "ALL");
		assertEquals(PrefsActivity.class.getName(),
				TestSupport.openedInstead(RenewResultActivity.class, all).getComponent().getClassName());
		// Drains work left on the main looper before the test ends.
		TestSupport.idle();
	}

	@Test
	public void renewAllTriesEveryLoanAndShowsEachOutcome() {
		RenewActivity renew = TestSupport.openList(RenewActivity.class, renewList("Jones", "2000456"), R.id.renewlist);
		// The renew-all link starts the results screen with DUE_FLAG ALL and no item id, so the
		// server tries every loan of this second reader.
		renew.findViewById(R.id.tv_renew_all_link).performClick();
		Intent all = shadowOf(renew).getNextStartedActivity();
		assertEquals("ALL", all.getStringExtra("DUE_FLAG"));

		RenewResultActivity result = TestSupport.openList(RenewResultActivity.class, all, R.id.renewedlist);
		ListView renewed = (ListView) result.findViewById(R.id.renewedlist);
		// Two attempts use the plural. Each row's click reports that item's own outcome.
		assertEquals("Attempted to renew 2 items", TestSupport.text(result, R.id.tv_renewed_header));
		shadowOf(renewed).performItemClick(0);
		assertEquals("This item has been renewed until date shown", ShadowToast.getTextOfLatestToast());
		// another reader has requested the second title
		shadowOf(renewed).performItemClick(1);
		assertEquals("SORRY - This item could not be renewed", ShadowToast.getTextOfLatestToast());
	}
}
