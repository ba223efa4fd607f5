/*
 * Shows the details of one catalogue item and lets the patron act on it. onCreate starts
 * MyAsyncTask, which reads the patron surname, barcode, item ID and bib ID from the launching
 * intent. It then fetches the item record, the renewal data and three MARC field strings over HTTP
 * POST, storing them in fields of the activity. Its onPostExecute passes them to displayStuff, or
 * to displayError when no record came back. The menu and button handlers reuse those same fields
 * to open other screens or the catalogue, or to start BookBagAsyncTask, which posts an XML add
 * request built by writeXml and reports the reply through the static addXML field.
 */
package uk.ac.sytero.fxlibraryapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Xml;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlSerializer;

import uk.ac.sytero.fxlibraryapp.service.DownloadImageTask;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MainItemActivity extends Activity{
	
	public final static String ITEMID = "NULL";
	/**
	 * Replaced in MyAsyncTask.doInBackground by the ITEMID extra, and later forwarded to the
	 * renew, saved-list and RefWorksActivity screens.
	 */
	public String thisitemid = "12345";
	public final static String BIBID = "NULL";
	/**
	 * Replaced by the BIBID extra; getOPAC, the add-to-list request and RefWorksActivity all use
	 * it.
	 */
	public String thisbibid = "12345";
	/**
	 * Colour resource IDs used as view backgrounds: RED marks an overdue due date, GREEN one not
	 * yet passed, and BLUE the renew button once nothing can be renewed.
	 */
	private static final int RED = R.color.red;
	private static final int BLUE = R.color.blue;
	private static final int GREEN = R.color.green;
	// Message keys - passed to and from other classes
	public final static String SURNAME_MESSAGE = "SURNAME";
	public final static String BARCODE_MESSAGE = "BARCODE";
	/**
	 * Filled from the SURNAME_MESSAGE and BARCODE_MESSAGE extras, then sent with every server
	 * request and forwarded to the screens opened from here.
	 */
	public String psurname = "SURNAME";
	public String pbarcode = "BARCODE";
	public final static String DUE_FLAG = "NONE";
	/**
	 * Set by displayStuff from the record's ITEM_ID key, or "0" when that key is missing; BIB_ID
	 * below follows the same rule.
	 */
	public String ITEM_ID = "1234";

	public String BIB_ID = "Frogs";
	public String STATUS = "";
	/**
	 * Carried to PrefsActivity as the ERROR_MESSAGE extra whenever a request or parse step fails.
	 */
	public String errormessage = "FUBAR";
	/**
	 * Scratch text reused for each label in turn: it is built, shown, then overwritten by the next
	 * label.
	 */
	String jmessage = "";
	/**
	 * Reply body from the add-to-list POST. It is written on the background thread and read in
	 * onPostExecute; null means no request was made.
	 */
	private static String addXML;


	/**
	 * Each of these three groups is a field/subfield pair sent to getThisMARC; the returned raw
	 * text is stored in the matching String and decoded in displayStuff.
	 */
	String subjectString= "";
	String subjectField = "650";
	String subjectSubfield = "a";
	
	String notesString = "";
	String notesField = "500";
	String notesSubfield = "a";
	
	/**
	 * Holds entries separated by "|", each in the form "url]label", which displayStuff turns into
	 * anchors.
	 */
	String linksString = "";
	String linksField = "856";
	String linksSubfield = "u";
	/*
	 * we get a JSON array back from Voyager so each section of the item details
	 * is returned as an object within the array This needs unpacking to be able
	 * to read each object...
	 */
	JSONArray message = null;
	/**
	 * Renewal rows from RenewActivity.getThisRecord; when null, the renew-button check in
	 * displayStuff is skipped.
	 */
	JSONArray renewsmessage = null;

	/**
	 * Holds the renew button once getMyRenewables has found no renewable entry.
	 */
	protected TextView textViewlabel;
	
	// Check the Network connection on Start...
	@Override
	public void onStart() {
		super.onStart();
		// Checked again on every start, so coming back to this screen while offline also sends the
		// user to NoNetworkActivity and closes this one.
		if (!AppStatus.getInstance(this).isOnline(this)) {
			Intent no_network = new Intent(this, NoNetworkActivity.class);
			startActivity(no_network);
			this.finish();
		}
	}

	// make the request to the Mobile Service and populate the ListView..
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The theme must be applied before setContentView, so the layout inflates with it.
		Utils.setAppTheme(this);
		setContentView(R.layout.activity_main_item);
		if (AppStatus.getInstance(this).isOnline(this)) {
			// The fetch runs off the UI thread; its results reach the views only in
			// MyAsyncTask.onPostExecute.
			new MyAsyncTask().execute();
		} else {
			Intent no_network = new Intent(this, NoNetworkActivity.class);
			startActivity(no_network);
			this.finish();
		}
	}

	// Display an error message if we cannot find the item in the catalog (for
	// whatever reason)
	public void displayError() {
		TextView titleView = (TextView) findViewById(R.id.item_title);
		TextView authorView = (TextView) findViewById(R.id.item_author);
		TextView duedateView = (TextView) findViewById(R.id.item_duedate);
		TextView chargedateView = (TextView) findViewById(R.id.item_chargedate);
		TextView renewalView = (TextView) findViewById(R.id.item_renewalcount);
		TextView callnoView = (TextView) findViewById(R.id.item_callno);
		TextView isbnView = (TextView) findViewById(R.id.item_isbn);
		TextView renewbtnView = (TextView) findViewById(R.id.renewbtn);
		TextView opacbtnView = (TextView) findViewById(R.id.opacbtn);
		ImageView viewimage = (ImageView) findViewById(R.id.list_image);
		TextView niopacbtnView = (TextView) findViewById(R.id.niopacbtn);
		
		TextView subjectsView = (TextView) findViewById(R.id.item_subjects);
		TextView notesView = (TextView) findViewById(R.id.item_notes);
		TextView linksView = (TextView) findViewById(R.id.item_links);
		
		TextView countView = (TextView) findViewById(R.id.item_count);

		// Puts the fixed message in the title slot and hides every detail view, the cover and the
		// item-specific buttons, leaving niopacbtn as the only button shown.
		jmessage = "Sorry, cannot find this item in our catalog";
		titleView.setText(jmessage);
		authorView.setVisibility(View.GONE);
		duedateView.setVisibility(View.GONE);
		callnoView.setVisibility(View.GONE);
		chargedateView.setVisibility(View.GONE);
		renewalView.setVisibility(View.GONE);
		isbnView.setVisibility(View.GONE);
		subjectsView.setVisibility(View.GONE);
		notesView.setVisibility(View.GONE);
		linksView.setVisibility(View.GONE);
		countView.setVisibility(View.GONE);
		renewbtnView.setVisibility(View.GONE);
		opacbtnView.setVisibility(View.GONE);
		viewimage.setVisibility(View.GONE);
		niopacbtnView.setVisibility(View.VISIBLE);

	}

	/**
	 * Element 0 of message holds the general details and elements 1 onward hold one copy/location
	 * row each. subjectString, notesString, linksString and renewsmessage must already be filled
	 * by MyAsyncTask.
	 */
	public void displayStuff(JSONArray message) {
		/*
		 * Store all the fields in an array the call form the UI fields and
		 * display the field values
		 */
		JSONObject generaldetails = null;
		try {
			// An empty array throws here, so the user is sent to PrefsActivity and nothing is
			// displayed.
			generaldetails = message.getJSONObject(0);
		} catch (JSONException e) {
			errormessage = "ERROR getting your data: please try again later";
			Intent intent3 = new Intent(this, PrefsActivity.class);
			intent3.putExtra("ERROR_MESSAGE", errormessage);
			startActivity(intent3);
			return;
		}

		try {
			jmessage = " <b>ERROR: </b>" + generaldetails.getString("ERROR");
		} catch (JSONException e) {
			// do nothing
		}

		// Disable the renew button if nothing can be renewed...
		if (renewsmessage != null) {
			// getMyRenewables changes the renew button only when no row allows renewal; otherwise
			// the button keeps its layout state.
			getMyRenewables(renewsmessage);
		}

		try {
			ITEM_ID = generaldetails.getString("ITEM_ID");
		} catch (JSONException e) {
			ITEM_ID = "0";
		}
		try {
			BIB_ID = generaldetails.getString("BIB_ID");
		} catch (JSONException e) {
			BIB_ID = "0";
		}
		// set visibility of label depending on the value in the field it refers
		String duedate = "";
		try {
			// When DUEDATE is missing, the error screen is opened but processing continues with an
			// empty due date.
			duedate = generaldetails.getString("DUEDATE");
		} catch (JSONException e) {
			errormessage = "ERROR getting your data: please try again later";
			Intent intent3 = new Intent(this, PrefsActivity.class);
			intent3.putExtra("ERROR_MESSAGE", errormessage);
			startActivity(intent3);
		}
		// The format is a two-digit day, an abbreviated month name, a two-digit year and 24-hour
		// time. Locale.US makes month names parse in English whatever the device locale is.
		SimpleDateFormat sp = new SimpleDateFormat("dd-MMM-yy HH:mm",
				Locale.US);
		Date dueDate;
		try {
			dueDate = sp.parse(duedate);
		} catch (ParseException e) {
			// An empty or unreadable due date falls back to the current time, so the overdue test
			// below compares two near-equal instants.
			dueDate = new Date();
		}
		Date now = new Date();
		String isdue;
		// Overdue only when the current time is strictly after the due time; a due time exactly
		// equal to now counts as not due.
		if (now.after(dueDate)) {
			isdue = "1";
		} else {
			isdue = "0";
		}

		try {

			TextView titleView = (TextView) findViewById(R.id.item_title);
			TextView authorView = (TextView) findViewById(R.id.item_author);
			TextView callnoView = (TextView) findViewById(R.id.item_callno);
			TextView isbnView = (TextView) findViewById(R.id.item_isbn);
			TextView subjectsView = (TextView) findViewById(R.id.item_subjects);
			TextView notesView = (TextView) findViewById(R.id.item_notes);
			TextView linksView = (TextView) findViewById(R.id.item_links);
			TextView countView = (TextView) findViewById(R.id.item_count);

			TextView duedateView = (TextView) findViewById(R.id.item_duedate);
			TextView chargedateView = (TextView) findViewById(R.id.item_chargedate);
			TextView renewalView = (TextView) findViewById(R.id.item_renewalcount);
			
			// Change the color of the background - because we can...
			if (isdue.equals("1")){
				// The colour is applied before the DUEDATE text check, so it is set even when that
				// view is hidden further down.
				duedateView.setBackgroundResource(RED);
			} else {
				duedateView.setBackgroundResource(GREEN);
			}

			jmessage = generaldetails.getString("TITLE");

			titleView.setText(jmessage);

			jmessage = generaldetails.getString("AUTHOR");
			authorView.setText(jmessage);
			
			// getString turns a JSON null into the text "null", which is why that literal is
			// tested alongside the empty string.
			if (jmessage.equals(null) || (jmessage.equals("")) || (jmessage.equals("null")) ){
				authorView.setVisibility(View.GONE);
			} else {
				authorView.setVisibility(View.VISIBLE);
			}

			jmessage = "Shelf Number: " + generaldetails.getString("CALLNO");
			callnoView.setText(jmessage);

			String bookurl = "";
			String isbnstring = generaldetails.getString("ISBN");
			if ((isbnstring.equals(""))||(isbnstring.equals(null)) || (isbnstring.equals("null")) ){
				ImageView thisimage = (ImageView) findViewById(R.id.list_image);
				thisimage.setImageResource(R.drawable.blankcover);
				isbnView.setVisibility(View.GONE);
			} else {
				// The cover address is built from the ISBN, and DownloadImageTask loads the image
				// into list_image asynchronously. Without an ISBN, the bundled blank cover is used
				// and the ISBN line is hidden.
				bookurl = "http://www.syndetics.com/hw7.pl?isbn=" + isbnstring + "/MC.jpg";
				new DownloadImageTask((ImageView) findViewById(R.id.list_image)).execute(bookurl);
				isbnView.setText("ISBN: " + generaldetails.getString("ISBN"));
			}
			
			
			
			// Html.fromHtml decodes tags and entities into plain text, and the regex removes at
			// most one leading and one trailing space: " Frogs " becomes "Frogs", but "  Frogs"
			// keeps one leading space.
			String subjectsString = Html.fromHtml(subjectString).toString().replaceAll("(^ )|( $)", "");
			if ((subjectsString.equals(""))||(subjectsString.equals(null)) || (subjectsString.equals("null")) ){
				subjectsView.setVisibility(View.GONE);
			} else {
				subjectsView.setText("SUBJECTS: " + subjectsString);
			}
			
			String notesstring = Html.fromHtml(notesString).toString().replaceAll("(^ )|( $)", "");
			if ((notesstring.equals(""))||(notesstring.equals(null)) || (notesstring.equals("null")) ){
				notesView.setVisibility(View.GONE);
			} else {
				notesView.setText("Notes: " + notesstring);
			}

			String testlinks2 = Html.fromHtml(linksString).toString().replaceAll("(^ )|( $)", "");
			if ((testlinks2.equals(""))||(testlinks2.equals(null)) || (testlinks2.equals("null")) ){
				linksView.setVisibility(View.GONE);
			} else {

			
				String links2 = "";
				String[] thislink;

				// links are separated by "|", each one is "url]label"
				String[] linkarr = testlinks2.split("\\|");

				// Trace: "u1]One|u2]Two" splits into "u1]One" and "u2]Two", giving "Links: <a
				// href="u1">One</a><br><a href="u2">Two</a>".
				for (int k = 0; k < linkarr.length; k++) {
					thislink = linkarr[k].split("]");
					if (k == 0) {
						links2 = "Links: <a href=\"" + thislink[0] + "\">"
								+ thislink[1] + "</a>";
					} else {
						links2 = links2
								+ "<br>"
								+ "<a href=\"" + thislink[0] + "\">"
								+ thislink[1] + "</a>";
					}
		}
			
				linksView.setText(Html.fromHtml(links2));
				// LinkMovementMethod makes the anchors in the spanned text respond to taps;
				// without it they render but cannot be followed.
				linksView.setMovementMethod(LinkMovementMethod.getInstance());
			}
			
			// loop round the items array and make a list of copies and
			// locations
			String copies = "copy";

			// Starts at 1 because element 0 is the general record. For example, rows with ICOUNT
			// "1" and "3" produce "1 copy " and "3 copies " lines, each followed by its status and
			// location and separated by the platform line separator.
			for (int i = 1; i < message.length(); i++) {
				JSONObject item = null;
				try {
					item = message.getJSONObject(i);
				} catch (JSONException e) {
					errormessage = "ERROR getting your data: please try again later";
					Intent intent1 = new Intent(this, PrefsActivity.class);
					intent1.putExtra("ERROR_MESSAGE", errormessage);
					startActivity(intent1);
				}
				// ICOUNT is parsed as an integer only to choose between the singular and plural
				// wording.
				if (Integer.parseInt(item.getString("ICOUNT")) == 1) {
					copies = " copy ";
				} else {
					copies = " copies ";
				}
				if (i == 1) {
					jmessage = item.getString("ICOUNT") + copies
							+ item.getString("ISTATUS")
							+ item.getString("ILOCATION");
				} else {
					jmessage = jmessage
							+ System.getProperty("line.separator")
							+ item.getString("ICOUNT") + copies
							+ item.getString("ISTATUS")
							+ item.getString("ILOCATION");
				}
			}
				countView.setText(jmessage);

			if ((!generaldetails.getString("DUEDATE").equals("null"))
					&& (!generaldetails.getString("DUEDATE").equals(null))
					&& (generaldetails.getString("DUEDATE").length() != 0)) {
				jmessage = "Due Date: " + generaldetails.getString("DUEDATE");
				duedateView.setText(jmessage);
			} else {
				duedateView.setVisibility(View.GONE);
			}

			// No CHARGEDATE means the item is not on loan. The borrowed line is hidden, the
			// catalogue button is relabelled, and the renew button is made INVISIBLE, which keeps
			// its space in the layout.
			if ((!generaldetails.getString("CHARGEDATE").equals("null"))
					&& (!generaldetails.getString("CHARGEDATE").equals(null))
					&& (generaldetails.getString("CHARGEDATE").length() != 0)) {
				jmessage = "Borrowed: "
						+ generaldetails.getString("CHARGEDATE");
				chargedateView.setText(jmessage);
			} else {
				chargedateView.setVisibility(View.GONE);
				TextView textView3 = (TextView) findViewById(R.id.opacbtn);
				textView3.setText("View item in catalogue"); // Same as
																// niopacbtn
				TextView textView1 = (TextView) findViewById(R.id.renewbtn);
				textView1.setVisibility(View.INVISIBLE);
			}

			if ((!generaldetails.getString("RENEWALCOUNT").equals("null"))
					&& (!generaldetails.getString("RENEWALCOUNT").equals(null))
					&& (generaldetails.getString("RENEWALCOUNT").length() != 0)) {
				jmessage = "Renewals: "
						+ generaldetails.getString("RENEWALCOUNT");
				renewalView.setText(jmessage);
			} else {
				renewalView.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			// A missing TITLE, AUTHOR, CALLNO, ISBN, ICOUNT or other key ends processing here;
			// views already filled keep their text.
			errormessage = "ERROR getting your data: please try again later or contact library helpdesk";
			Intent intent3 = new Intent(this, PrefsActivity.class);
			intent3.putExtra("ERROR_MESSAGE", errormessage);
			startActivity(intent3);
		}
		// and that's the end of the JSON processing!

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The isTablet flag is read from a bool resource. On non-tablets the add-to-RefWorks item
		// is disabled and hidden; on tablets it stays as inflated.
		boolean isTablet = onTablet();
		MenuItem i = menu.findItem(R.id.addToRefworks);

		if (!isTablet) {
			i.setEnabled(isTablet);
			i.setVisible(false);
		}
		return true;
	}

	// This is called from within the prepare options menu to test if the device
	// is a tablet
	// because the umenu item is not added to the menu
	public boolean onTablet() {
		return getResources().getBoolean(R.bool.isTablet);
	}

	// define the options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		getMenuInflater().inflate(R.menu.activity_item_details, menu);
		return true;
	}

	// decide what to do when the action items in the options menu are clicked
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		// Respond to the action bar's Up/Home button

		case android.R.id.home:

			// Returns to the parent activity declared for this one in the manifest, finishing this
			// screen.
			NavUtils.navigateUpFromSameTask(this);
			return true;
		case R.id.menu_home:
			Intent home = new Intent(this, MainActivity.class);
			startActivity(home);
			return true;
		case R.id.addBookBag:
			// Adds the current bib to the patron's saved list in the background; the toast in
			// onPostExecute reports the result.
			new BookBagAsyncTask().execute();
			return true;
		case R.id.viewMyList:
			Intent bbag = new Intent(this, SavedListActivity.class);
			bbag.putExtra("SURNAME", psurname);
			bbag.putExtra("BARCODE", pbarcode);
			startActivity(bbag);
			return true;
		case R.id.camera_link:
			Intent camera = new Intent(this, CameraActivity.class);
			startActivity(camera);
			return true;
		case R.id.addToRefworks:
			Intent refworks = new Intent(this, RefWorksActivity.class);
			refworks.putExtra("BIBID", thisbibid);
			refworks.putExtra("SURNAME_MESSAGE", psurname);
			refworks.putExtra("BARCODE_MESSAGE", pbarcode);
			// "ALL" is the due flag sent from this entry; renewItemDetails sends "SINGLE" instead.
			refworks.putExtra("DUE_FLAG", "ALL");
			refworks.putExtra("ITEMID", thisitemid);
			startActivity(refworks);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	// Go get the results from remote MobileServices...
		private class MyAsyncTask extends AsyncTask<Void, Void, Void> {

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.AsyncTask#onPreExecute()
			 */

			private ProgressDialog dialog;

			@Override
			protected void onPreExecute() {

				// Shown on the UI thread before the background work starts and dismissed in
				// onPostExecute.
				dialog = ProgressDialog
						.show(MainItemActivity.this, "Please wait..",
								"Getting item details..", true);

			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.AsyncTask#doInBackground(Params[])
			 */
			@Override
			protected Void doInBackground(Void... arg0) {

				// Connectivity is checked again because it can change between onCreate and the
				// start of the task.
				if (AppStatus.getInstance(MainItemActivity.this).isOnline(
						MainItemActivity.this)) {

					Intent intent1 = getIntent();
					String surname1 = intent1
							.getStringExtra("SURNAME_MESSAGE");
					String barcode1 = intent1
							.getStringExtra("BARCODE_MESSAGE");
					thisitemid = intent1
							.getStringExtra("ITEMID");
					thisbibid = intent1
							.getStringExtra("BIBID");

					psurname = surname1;
					pbarcode = barcode1;

					// stop making tons of requests when there is no item id

					if (thisitemid.equals("") || thisitemid.equals("ERROR")
							|| thisitemid.length() <= 1) {
						// Views may only be changed on the UI thread.
						runOnUiThread(MainItemActivity.this::displayError);
					} else {

						try {
							
							// getThisRecord and getThisMARC catch their own failures. They return
							// null and an empty string instead of throwing, so a failed request
							// leaves its section empty. A failed renewables request reaches this
							// catch.
							message = getThisRecord(psurname, pbarcode,
									thisitemid, thisbibid);
							// Renewal data is fetched before displayStuff runs, so it can grey out
							// the renew button at the same time as the rest of the screen is
							// filled.
							renewsmessage = RenewActivity.getThisRecord(
									psurname, pbarcode, thisitemid);
							// Three separate POSTs, one per field/subfield pair; an empty reply
							// leaves that section hidden in displayStuff.
							subjectString = getThisMARC(psurname, pbarcode,
									thisbibid, subjectField, subjectSubfield);
							notesString = getThisMARC(psurname, pbarcode,
									thisbibid, notesField, notesSubfield);
							linksString = getThisMARC(psurname, pbarcode,
									thisbibid, linksField, linksSubfield);
				
							
						} catch (HttpException e1) {
							errormessage = "ERROR getting your data: please try again later or contact library helpdesk";
							Intent intent3 = new Intent(
									MainItemActivity.this,
									PrefsActivity.class);
							intent3.putExtra("ERROR_MESSAGE",
									errormessage);
							// onPostExecute still runs after this, using whatever fields were
							// filled before the failure.
							startActivity(intent3);
						}

					}

				} else {
					Intent no_network = new Intent(MainItemActivity.this,
							NoNetworkActivity.class);
					startActivity(no_network);
					// finish is called from the worker thread; onPostExecute still runs afterwards
					// and dismisses the dialog.
					finish();
				}

				return null;
			}

			/*
			 * (non-Javadoc)
			 * 
			 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
			 */
			@Override
			protected void onPostExecute(Void result) {

				// Runs on the UI thread, so the views can be changed here directly.
				dialog.dismiss();
				if (message != null) {
					displayStuff(message);
				} else {
					displayError();
				}

			}
		}

	// This reads the pilrenews query to check who can be sensibly renewed:
	private String getMyRenewables(JSONArray message) {
		JSONObject item = null;
		String result = "";
		String canrenew = "";
		Integer cancount = 0;
		Integer i;
		// Counts rows whose canRenew is exactly "Y". A missing key leaves "", and "N" is rewritten
		// to "NO"; neither is counted. For example, rows "N" and "Y" give cancount 1, so the
		// button is left unchanged.
		for (i = 0; i < message.length(); i++) {
			item = null;
			try {
				item = message.getJSONObject(i);
			} catch (JSONException e) {
				// do nothing
			}

			try {
				// Keeps only the last row's ERROR text, prefixed with " ERROR: ", as the return
				// value.
				result = " ERROR: " + item.getString("ERROR");
			} catch (JSONException e) {
				// do nothing
			}

			canrenew = "";
			try {
				canrenew = item.getString("canRenew");
			} catch (JSONException e) {
				// do nothing
			}
			if (canrenew.equals(null) || (canrenew.equals("N"))) {
				canrenew = "NO";
			}
			if (canrenew.equals("Y")) {
				cancount++;
			}

		}

		if (cancount == 0) {
			// then this can't be renewed so don't enable the renew button
			// just reset the text and grey out the button...
			textViewlabel = (TextView) findViewById(R.id.renewbtn);
			textViewlabel.setClickable(false);
			textViewlabel.setText("Item cannot be renewed");
			textViewlabel.setBackgroundResource(BLUE);

			// The cancel icon is placed on the right-hand side of the button text.
			textViewlabel.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.button_cancel, 0);

		}

		return result;
	}

	// For getting the data from Voyager via the server script

	public static JSONArray getThisRecord(String psurname, String pbarcode,
			String thisitemid, String mybibid) throws HttpException {

		// Read the response from the script and parse the JSON result
		String results = "";
		// The request is form-encoded: Uri.Builder percent-encodes each value, and getEncodedQuery
		// gives "psurname=..&pbarcode=..&item_id=..&bib_id=..", which is sent as the POST body.
		Uri.Builder builder = null;

		try {
			String url = "https://library.example/JApp/oneitem2.php";

			URL urlObj = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) urlObj
					.openConnection();
			// Both the connect and read waits are limited to 15 seconds; a timeout lands in the
			// catch below, leaving results empty.
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			builder = new Uri.Builder()
					.appendQueryParameter("psurname", psurname)
					.appendQueryParameter("pbarcode", pbarcode)
					.appendQueryParameter("item_id", thisitemid)
					.appendQueryParameter("bib_id", mybibid);
			String query = builder.build().getEncodedQuery();

			OutputStream postin = conn.getOutputStream();
			BufferedWriter postout = new BufferedWriter(
					new OutputStreamWriter(postin, "UTF-8"));

			postout.write(query);
			postout.flush();
			postout.close();
			postin.close();

			// Read the response!

			int response = conn.getResponseCode();
			// A non-200 status leaves results empty, which the JSON parse below turns into a null
			// return.
			if (response == HttpURLConnection.HTTP_OK) {
				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				while ((line = br.readLine()) != null) {
					// Each line read is given a "\n" again, so the body keeps its line breaks.
					sb.append(line + "\n");
				}
				results = sb.toString();
			}

			else {
				results = "";

			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		// Now parse the JSON result
		JSONArray jsonarr;
		try {
			// Any body that is not a JSON array, including an empty one, gives null;
			// MyAsyncTask.onPostExecute treats null as item not found.
			jsonarr = new JSONArray(results);
		} catch (JSONException e) {
			// do nothing...
			jsonarr = null;
		}

		return jsonarr;
	}

	
	// Code to read from the URL to the perl script
		public static String getThisMARC(String psurname, String pbarcode,
				String thisbibid, String field, String subfield) throws HttpException {

			String results = "";
			Uri.Builder builder;
			String url = "https://library.example/cgi-bin/MARC_reader.pl";

			try {
				
				URL urlObj = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
				conn.setReadTimeout(15000);
				conn.setConnectTimeout(15000);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);

				builder = new Uri.Builder()
						.appendQueryParameter("psurname", psurname)
						.appendQueryParameter("pbarcode", pbarcode)
						.appendQueryParameter("bibid", thisbibid)
						.appendQueryParameter("field", field)
						.appendQueryParameter("subfield", subfield);
				String query = builder.build().getEncodedQuery();

				OutputStream postin = conn.getOutputStream();
				BufferedWriter postout = new BufferedWriter(
						new OutputStreamWriter(postin, "UTF-8"));

				postout.write(query);
				postout.flush();
				postout.close();
				postin.close();
				int response = conn.getResponseCode();
				if (response == HttpURLConnection.HTTP_OK) {
					String line;
					BufferedReader br = new BufferedReader(new InputStreamReader(
							conn.getInputStream()));
					StringBuilder sb = new StringBuilder();
					while ((line = br.readLine()) != null) {
						sb.append(line + "\n");
					}
					results = sb.toString();
				} else {
					results = "";
				}
			} catch (Exception e) {
				e.printStackTrace();
		}
			return results;

		}
	

	
	
	//Convert Html using spanned
	@SuppressWarnings("deprecation")
	public static CharSequence getStyledTextFromHtml(String text) {
		// Uses the single-argument Html.fromHtml, which is why the deprecation warning is
		// suppressed.
		return Html.fromHtml(text);
	}

	// Get item to view in the OPAC
	public void getOPAC(View view) {
		// Opens the item's holdings page for thisbibid in whichever app handles ACTION_VIEW for
		// the address.
		String url = "http://catalogue.example/vwebv/holdingsInfo?sk=smartphone&bibId="
				+ thisbibid;
		Intent goOP = new Intent(Intent.ACTION_VIEW);
		goOP.setData(Uri.parse(url));
		startActivity(goOP);
	}

	// Take the person to the OPAC home page
	public void getOPAC_NI(View view) {
		// Used when the item could not be found, so it opens the catalogue search start page
		// rather than a specific bib.
		String niurl = "http://catalogue.example/vwebv/searchBasic?sk=smartphone";
		Intent niOP = new Intent(Intent.ACTION_VIEW);
		niOP.setData(Uri.parse(niurl));
		startActivity(niOP);
	}

	public void renewItemDetails(View view) {
		Intent intent2 = new Intent(this, RenewResultActivity.class);
		intent2.putExtra("SURNAME_MESSAGE", psurname);
		intent2.putExtra("BARCODE_MESSAGE", pbarcode);
		intent2.putExtra("ITEMID", thisitemid);
		// "SINGLE" asks RenewResultActivity to renew only the item in ITEMID.
		intent2.putExtra("DUE_FLAG", "SINGLE");
		startActivity(intent2);
	}

	// Stop the user going back to Renews - just return to Main
	@Override
	public void onBackPressed() {
		// super is not called and finish is not used, so this activity stays beneath MainActivity
		// in the back stack; the patron details are forwarded so MainActivity can reuse them.
		Intent go_back = new Intent(this, MainActivity.class);
		go_back.putExtra("SURNAME_MESSAGE", psurname);
		go_back.putExtra("BARCODE_MESSAGE", pbarcode);
		startActivity(go_back);
		return;
	}

	// Write the XML and POST it to Voyager
	private static String writeXml(String surname, String barcode,
			String mybibid) {
		// Works in two phases: serialise the add request to a string, then POST it. It returns the
		// reply body, or "" on a non-200 status or a network exception.
		StringWriter w = new StringWriter();
		XmlSerializer s = Xml.newSerializer();
		String xmloutput;
		String results = "";

		try {
			s.setOutput(w);
			s.startDocument("UTF-8", true);
			// setPrefix binds the prefix for the next start tag. Tag names are then written with
			// literal prefixes and an empty namespace, so ser is declared on the root and pat and
			// xsi on definedParameters.
			s.setPrefix("ser", "http://www.endinfosys.com/Voyager/serviceParameters");
			s.startTag("", "ser:serviceParameters");

			s.startTag("", "ser:parameters");

			// A single parameter with key "action" and value "add" tells the service what to do
			// with the record below.
			s.startTag("", "ser:parameter");
			s.attribute("", "key", "action");
			s.startTag("", "ser:value");
			s.text("add");
			s.endTag("", "ser:value");
			s.endTag("", "ser:parameter");

			s.endTag("", "ser:parameters");

			s.startTag("", "ser:patronIdentifier");
			s.attribute("", "lastName", surname);
			s.attribute("", "patronHomeUbId", "local");
			// The patron is identified by surname and fixed home and patron attributes, with the
			// barcode as an authFactor of type "B".
			s.attribute("", "patronId", "11621");

			s.startTag("", "ser:authFactor");
			s.attribute("", "type", "B");
			s.text(barcode);
			s.endTag("", "ser:authFactor");

			s.endTag("", "ser:patronIdentifier");

			s.setPrefix("pat", "http://www.endinfosys.com/Voyager/patronPreferences");
			s.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");

			s.startTag("", "ser:definedParameters");
			s.attribute("", "xsi:type", "pat:bookbagRecordsType");

			// One record holding the bib ID and database code "LOCAL" is added per request.
			s.startTag("", "pat:record");

			s.startTag("", "pat:bibId");
			s.text(mybibid);
			s.endTag("", "pat:bibId");

			s.startTag("", "pat:databaseCode");
			s.text("LOCAL");
			s.endTag("", "pat:databaseCode");

			s.endTag("", "pat:record");

			s.endTag("", "ser:definedParameters");

			s.endTag("", "ser:serviceParameters");

			s.endDocument();

			xmloutput = w.toString();

		} catch (Exception e) {
			// A serialiser failure is rethrown unchecked, so it propagates out of
			// BookBagAsyncTask.doInBackground instead of returning "".
			throw new RuntimeException(e);
		}

		// POST the XML to the bookbag script
		Uri.Builder builder = null;

		try {
			String url = "https://library.example/cgi-bin/bookbag.pl";

			URL urlObj = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) urlObj
					.openConnection();
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// The whole XML document is sent as the single form field xmlstring, percent-encoded
			// alongside the patron details.
			builder = new Uri.Builder()
					.appendQueryParameter("psurname", surname)
					.appendQueryParameter("pbarcode", barcode)
					.appendQueryParameter("xmlstring", xmloutput);
			String query = builder.build().getEncodedQuery();

			OutputStream postin = conn.getOutputStream();
			BufferedWriter postout = new BufferedWriter(new OutputStreamWriter(
					postin, "UTF-8"));

			postout.write(query);
			postout.flush();
			postout.close();
			postin.close();

			// Read the response!

			int response = conn.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK) {
				String line;
				BufferedReader br = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				while ((line = br.readLine()) != null) {
					sb.append(line + "\n");
				}
				results = sb.toString();
			}

			else {
				results = "";

			}
		}

		catch (Exception e) {
			e.printStackTrace();
		}

		return results;

	}// end writeXML

	private class BookBagAsyncTask extends AsyncTask<Void, Void, Void> {

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(MainItemActivity.this, "Please wait..",
					"Adding item to list..", true);
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Void doInBackground(Void... args) {

			// A reply from an earlier add must not stand for this one.
			addXML = null;
			if (AppStatus.getInstance(MainItemActivity.this).isOnline(
					MainItemActivity.this)) {
				// Uses the same item-ID guard as the detail fetch, although the request itself
				// sends thisbibid; a failing ID leaves addXML null.
				if (thisitemid.equals("") || thisitemid.equals("ERROR")
						|| thisitemid.length() <= 1) {
					Log.e("log_tag", "DOINBACK: no item ID");
				} else {
					addXML = writeXml(psurname, pbarcode, thisbibid);
				}

			} else {
				Intent no_network = new Intent(MainItemActivity.this,
						NoNetworkActivity.class);
				startActivity(no_network);
				finish();
			}
			return null;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */

		@Override
		protected void onPostExecute(Void result) {

			// Success is recognised only by "RESPONSE=1" appearing in the reply. A null reply
			// (request skipped or offline) or an empty one shows the failure toast.
			if (addXML != null && addXML.contains("RESPONSE=1")) {
				Toast.makeText(getBaseContext(), "Item added to Saved List: ",
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(getBaseContext(), "Item NOT added to Saved List",
						Toast.LENGTH_LONG).show();
			}
			// The dialog is dismissed after the toast is queued; both calls run on the UI thread.
			dialog.dismiss();
		}
	}

}
