/*
 * Opens DisplayActivity with the extras the start screen sends and checks the loan list, its
 * counts, colours and order for the default reader. ALL lists every loan and DUE only overdue
 * ones. Extra "1" carries the sort order chosen in the order dialog. Each open waits for the list
 * adapter through TestSupport.openList.
 */
package uk.ac.sytero.fxlibraryapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.ac.sytero.fxlibraryapp.TestSupport.BARCODE;
import static uk.ac.sytero.fxlibraryapp.TestSupport.SURNAME;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My items and due items: DisplayActivity as the start opens it. */
@RunWith(RobolectricTestRunner.class)
public class MyItemsTest {

	/**
	 * With a null orderby the list comes back in due-date order, as the first test shows.
	 */
	private DisplayActivity open(String flag, String orderby) {
		Intent intent = new Intent(TestSupport.context(), DisplayActivity.class)
				.putExtra("SURNAME", SURNAME).putExtra("BARCODE", BARCODE).putExtra("ALL", flag)
				.putExtra("1", orderby);
		return TestSupport.openList(DisplayActivity.class, intent, R.id.list);
	}

	@Test
	public void myItemsListsTheLoansWithTheirCounts() {
		DisplayActivity activity = open("ALL", null);
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(5, list.getAdapter().getCount());
		// The header combines both counts: five loans, three of them renewable.
		assertEquals("Items: 5 (Renewable: 3)", TestSupport.text(activity, R.id.tv_account_items));
		// by due date: the most overdue first
		assertEquals("The Cornish Coast", TestSupport.row(list, 0));

		// A row click opens the item screen with that loan's ids and passes the reader on under
		// the _MESSAGE keys the item screen reads.
		shadowOf(list).performItemClick(0);
		Intent item = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainItemActivity.class.getName(), item.getComponent().getClassName());
		assertEquals("101", item.getStringExtra("ITEMID"));
		assertEquals("5001", item.getStringExtra("BIBID"));
		assertEquals(SURNAME, item.getStringExtra("SURNAME_MESSAGE"));
	}

	@Test
	public void anOverdueDateIsRedAndAnotherGreen() {
		ListView list = (ListView) open("ALL", null).findViewById(R.id.list);
		int red = TestSupport.context().getResources().getColor(R.color.red);
		int green = TestSupport.context().getResources().getColor(R.color.green);
		assertEquals(red, dueColour(list, 0));
		assertEquals(green, dueColour(list, 4));
	}

	private static int dueColour(ListView list, int position) {
		// Passing a null convertView makes the adapter build and bind a fresh row, so the colour
		// comes from its own binding, not a recycled view.
		TextView due = (TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.duedate);
		return ((ColorDrawable) due.getBackground()).getColor();
	}

	@Test
	public void dueItemsListsOnlyOverdueLoans() {
		// DUE keeps two of the five loans, both overdue, still in due-date order.
		ListView list = (ListView) open("DUE", null).findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("The Cornish Coast", TestSupport.row(list, 0));
		assertEquals("Geology of Cornwall", TestSupport.row(list, 1));
	}

	@Test
	public void theOrderChosenInTheDialogReachesTheServer() {
		// Picking the second dialog entry (index 1) restarts the screen with "1" in the order
		// extra. Opening that intent lists the same five rows in a new order, from "Data Analysis
		// with Python" to "Tidal Power".
		Intent reorder = TestSupport.chooseOrder(open("ALL", null), 1);
		assertEquals("1", reorder.getStringExtra("1"));
		ListView list = (ListView) TestSupport.openList(DisplayActivity.class, reorder, R.id.list)
				.findViewById(R.id.list);
		assertEquals("Data Analysis with Python", TestSupport.row(list, 0));
		assertEquals("Tidal Power", TestSupport.row(list, 4));
	}

	@Test
	public void aReaderTheServerRefusesGetsNoRowsAndNoRenewLink() {
		// The server rejects this reader. The test waits for the header rather than the adapter,
		// since the refusal still fills the header with zero counts.
		Intent intent = new Intent(TestSupport.context(), DisplayActivity.class)
				.putExtra("SURNAME", "Nobody").putExtra("BARCODE", "1").putExtra("ALL", "ALL");
		DisplayActivity activity = Robolectric.buildActivity(DisplayActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.list);
		TestSupport.waitFor(() -> TestSupport.text(activity, R.id.tv_account_items).length() > 0);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("Items: 0 (Renewable: 0)", TestSupport.text(activity, R.id.tv_account_items));
		// The server's message reaches the user as a toast, and the renew link is not shown.
		assertTrue(org.robolectric.shadows.ShadowToast.getTextOfLatestToast().contains("ERROR: Surname and barcode do not match"));
		assertTrue(activity.findViewById(R.id.tv_renew_link).getVisibility() != android.view.View.VISIBLE);
	}
}
