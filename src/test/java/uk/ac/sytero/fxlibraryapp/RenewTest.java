package uk.ac.sytero.fxlibraryapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.sytero.fxlibraryapp.TestSupport.BARCODE;
import static uk.ac.sytero.fxlibraryapp.TestSupport.SURNAME;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The renew list and the renew results, joined as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class RenewTest {

	private static ListView openList(Intent intent, int listId, Class<? extends android.app.Activity> screen,
			android.app.Activity[] opened) {
		opened[0] = Robolectric.buildActivity(screen, intent).setup().get();
		ListView list = (ListView) opened[0].findViewById(listId);
		TestSupport.waitForRows(list);
		return list;
	}

	private static Intent renewList(String surname, String barcode) {
		return new Intent(TestSupport.context(), RenewActivity.class)
				.putExtra("SURNAME", surname).putExtra("BARCODE", barcode);
	}

	@Test
	public void aRenewableRowOpensItsRenewalWhichSucceeds() {
		android.app.Activity[] renew = new android.app.Activity[1];
		ListView list = openList(renewList(SURNAME, BARCODE), R.id.renewlist, RenewActivity.class, renew);
		assertEquals("Renewable Items: 3", TestSupport.text(renew[0], R.id.tv_renew_account_items));
		assertEquals("Tidal Power", TestSupport.row(list, 4));

		shadowOf(list).performItemClick(4);
		Intent single = shadowOf(renew[0]).getNextStartedActivity();
		assertEquals("110", single.getStringExtra("ITEMID"));
		assertEquals("SINGLE", single.getStringExtra("DUE_FLAG"));

		android.app.Activity[] result = new android.app.Activity[1];
		ListView renewed = openList(single, R.id.renewedlist, RenewResultActivity.class, result);
		assertEquals("Attempted to renew 1 item", TestSupport.text(result[0], R.id.tv_renewed_header));
		shadowOf(renewed).performItemClick(0);
		assertEquals("This item has been renewed until date shown", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNonRenewableRowIsRefused() {
		android.app.Activity[] renew = new android.app.Activity[1];
		ListView list = openList(renewList(SURNAME, BARCODE), R.id.renewlist, RenewActivity.class, renew);
		assertEquals("Songs of the Sea", TestSupport.row(list, 2));
		shadowOf(list).performItemClick(2);
		assertEquals("SORRY - This item cannot be renewed", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(renew[0]).getNextStartedActivity());
	}

	@Test
	public void aRenewalTheServerRefusesShowsWhy() {
		Intent single = new Intent(TestSupport.context(), RenewResultActivity.class)
				.putExtra("SURNAME_MESSAGE", SURNAME).putExtra("BARCODE_MESSAGE", BARCODE)
				.putExtra("ITEMID", "104").putExtra("DUE_FLAG", "SINGLE");
		android.app.Activity[] result = new android.app.Activity[1];
		ListView renewed = openList(single, R.id.renewedlist, RenewResultActivity.class, result);
		shadowOf(renewed).performItemClick(0);
		assertEquals("SORRY - This item could not be renewed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void renewAllTriesEveryLoanAndShowsEachOutcome() {
		android.app.Activity[] renew = new android.app.Activity[1];
		openList(renewList("Jones", "2000456"), R.id.renewlist, RenewActivity.class, renew);
		renew[0].findViewById(R.id.tv_renew_all_link).performClick();
		Intent all = shadowOf(renew[0]).getNextStartedActivity();
		assertEquals("ALL", all.getStringExtra("DUE_FLAG"));

		android.app.Activity[] result = new android.app.Activity[1];
		ListView renewed = openList(all, R.id.renewedlist, RenewResultActivity.class, result);
		assertEquals("Attempted to renew 2 items", TestSupport.text(result[0], R.id.tv_renewed_header));
		shadowOf(renewed).performItemClick(0);
		assertEquals("This item has been renewed until date shown", ShadowToast.getTextOfLatestToast());
		// another reader has requested the second title
		shadowOf(renewed).performItemClick(1);
		assertEquals("SORRY - This item could not be renewed", ShadowToast.getTextOfLatestToast());
	}
}
