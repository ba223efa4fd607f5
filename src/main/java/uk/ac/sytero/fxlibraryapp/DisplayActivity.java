package uk.ac.sytero.fxlibraryapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.sytero.fxlibraryapp.service.ItemListAdapter;

/**
 * An activity representing the list of the user's items. Touching an item
 * leads to a {@link MainItemActivity} showing the item details.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DisplayActivity extends Activity {
	public String psurname = SURNAME_MESSAGE;
	public String pbarcode = BARCODE_MESSAGE;
	public String errormessage = "FUBAR";
	Integer itemCount = 0;
	public String ITEM_ID = "1234";
	public String BIB_ID = "Frogs";
	JSONArray message = null;
	JSONArray renewsmessage = null;

	private Handler mHandler = new Handler();
	protected TextView textViewlabel;
	String dueflag = DUE_FLAG;
	public static final String DUE_FLAG = "ALL";
	public static final String SURNAME_MESSAGE = "SURNAME";
	public static final String BARCODE_MESSAGE = "BARCODE";
	public static final String BIBID = "NULL";
	public static final String ITEMID = "NULL";
	public static final String ORDERBYFLAG = "1";
	public static final String ERROR_MESSAGE = "Please fix data error";

	// Item fields collected from the server response
	private ArrayList<String> arr_title, arr_duedates, arr_bib, arr_itemid, arr_dueflag, arr_author;
	private ArrayList<Integer> arr_type;

	private String[] lv_arr_bib, lv_arr_itemid;
	public String tempOrderBy = "0";

	ListView list;
	ItemListAdapter adapter;

	@Override
	public void onStart() {
		super.onStart();
		if (!AppStatus.getInstance(this).isOnline(this)) {
			Intent intent = new Intent(this, NoNetworkActivity.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setAppTheme(this);
		setContentView(R.layout.activity_display);

		// Do we have network now? If so do the Async task if not,
		// display no network...
		if (AppStatus.getInstance(this).isOnline(this)) {
			new MyAsyncTask().execute();
		} else {
			Intent intent = new Intent(this, NoNetworkActivity.class);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * Rebuilds the parallel row lists from one server response. The list click handler looks rows
	 * up by position in lv_arr_itemid and lv_arr_bib, so every list must be appended in step for
	 * each accepted row.
	 */
	public void displayStuff(JSONArray message) {
		String myLABEL = "";
		mHandler = new Handler();
		// The lists are created before the loop because setMyLabel, called from an ERROR row
		// inside the loop, reads all of them.
		arr_title = new ArrayList<String>();
		arr_duedates = new ArrayList<String>();
		arr_bib = new ArrayList<String>();
		arr_itemid = new ArrayList<String>();
		arr_dueflag = new ArrayList<String>();
		arr_author = new ArrayList<String>();
		arr_type = new ArrayList<Integer>();
	
		for (int i = 0; i < message.length(); i++) {
			JSONObject c = null;
			try {
				c = message.getJSONObject(i);
			} catch (JSONException e4) {
				e4.printStackTrace();
				continue;
			}
			try {

				String local_label = c.getString("ERROR");
				local_label = " <b>ERROR: </b>" + local_label;

				myLABEL = local_label;
				Toast.makeText(getBaseContext(), getStyledTextFromHtml(local_label), Toast.LENGTH_LONG).show();
				setMyLabel(myLABEL);
			} catch (JSONException e) {
				// no ERROR entry, the message is ok
			}

			try {

				// ITEM_ID and BIB_ID are read before the filter blocks and fall back to "0" when
				// the key is missing, so every accepted row gets an id.
				ITEM_ID = c.getString("ITEM_ID");
			} catch (JSONException e) {
				ITEM_ID = "0";
				// ERROR catching for no item_ID
			}
			try {

				BIB_ID = c.getString("BIB_ID");
			} catch (JSONException e) {
				BIB_ID = "0";
				// ERROR catching for no bib_ID
			}

			Date now = new Date();
			String due = "";
			try {
				due = c.getString("DUEDATE");
			} catch (JSONException e) {
			}
			;
			// Expects due dates like "05-Mar-14 17:00". A missing or unparseable date leaves
			// duedate null, and the row then counts as not overdue.
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(
					"dd-MMM-yy HH:mm", Locale.US);
			Date duedate = null;
			try {
				try {
					duedate = sdf.parse(due);
				} catch (ParseException e3) {
					e3.printStackTrace();
				}
			} catch (android.net.ParseException e1) {
			}

			// Compare the due date to now..
			String dueFlag = "0";
			// after() is strict, so an item due at exactly this instant is not yet overdue.
			if (duedate != null && now.after(duedate)) {
				// Past due date
				dueFlag = "1";
			} else {
				// Not yet to due date
				dueFlag = "0";
			}

			try {

				// dueflag comes from the launching intent. "ALL" keeps every row, "DUE" keeps only
				// overdue rows, and any other value keeps none. It must not be null here.
				if (dueflag.equals("ALL")) {

					// Every field is read before any list grows, so a row missing one adds nothing.
					String local_label = c.getString("TITLE");
					String local_due = "DUEDATE: " + c.getString("DUEDATE");
					String local_author = c.getString("AUTHOR");
					Integer local_type = c.getInt("ITEMTYPE");
					myLABEL += local_label;
					arr_title.add(local_label);

					myLABEL += local_due;

					arr_duedates.add(local_due);

					arr_author.add(local_author);

					arr_type.add(local_type);


					if (BIB_ID.equals(null)) {
						BIB_ID = "NULL";
					}
					arr_bib.add(BIB_ID);
					if (ITEM_ID.equals(null)) {
						ITEM_ID = "0";
					}
					arr_itemid.add(ITEM_ID);

					if (dueFlag.equals(null)) {
						dueFlag = "0";
					}
					arr_dueflag.add(dueFlag);

					// itemCount is a field and is not reset at the start of this method, so it
					// counts on from whatever value it already held.
					itemCount++;
				}

			} catch (JSONException e) {
				// do nothing..
			}

			try {

				// In this case the user only wants to see DUE ITEMS...
				if (dueflag.equals("DUE") && dueFlag.equals("1")) {

					// Every field is read before any list grows, so a row missing one adds nothing.
					String local_label = c.getString("TITLE");
					String local_due = "DUEDATE: " + c.getString("DUEDATE");
					String local_author = c.getString("AUTHOR");
					Integer local_type = c.getInt("ITEMTYPE");
					myLABEL += local_label;
					arr_title.add(local_label);

					myLABEL += local_due;

					arr_duedates.add(local_due);

					arr_author.add(local_author);

					arr_type.add(local_type);

					if (BIB_ID.equals(null)) {
						BIB_ID = "NULL";
					}
					arr_bib.add(BIB_ID);
					if (ITEM_ID.equals(null)) {
						ITEM_ID = "0";
					}
					arr_itemid.add(ITEM_ID);

					if (dueFlag.equals(null)) {
						dueFlag = "0";
					}
					arr_dueflag.add(dueFlag);

					itemCount++;
				}

			} catch (JSONException e) {
				// do nothing..
			}

		} // end for

		// With no rows shown, the renew link is hidden. getMyRenewables also hides it when nothing
		// is renewable.
		if (itemCount.equals(0)) {
			textViewlabel = (TextView) findViewById(R.id.tv_renew_link);
			textViewlabel.setVisibility(View.GONE);
		}

		// Renewable counts come from the second request made in doInBackground. That result is
		// null when its body was not a JSON array, and then 0 is shown.
		Integer renewables = renewsmessage != null ? getMyRenewables(renewsmessage) : 0;
		setBalanceLabel("Items: " + itemCount + " (Renewable: "
				+ renewables + ")");

		setMyLabel(myLABEL);
	}

	/**
	 * Picking a choice and pressing Set reopens this activity with the chosen order index under
	 * the "1" extra (ORDERBYFLAG). If Set is pressed without touching a choice, tempOrderBy keeps
	 * its earlier value, which is "0", the preselected choice, on first use.
	 */
	private Runnable showOrderList = new Runnable() {
		@Override
		public void run() {
			new AlertDialog.Builder(DisplayActivity.this)

			.setIcon(R.drawable.library_head_logo_small).setTitle("Order list")

			.setSingleChoiceItems(R.array.pref_orderBy_titles, 0,
			// DEFAULT TO OPTION ZERO
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							tempOrderBy = String.valueOf(which);

						}
					}).setPositiveButton("Set", new DialogInterface.OnClickListener() {
				

				public void onClick(DialogInterface dialog,
						int whichButton) {

					Intent intent = new Intent(DisplayActivity.this,
							DisplayActivity.class);
					intent.putExtra("SURNAME", psurname);
					intent.putExtra("BARCODE", pbarcode);
					intent.putExtra("1", tempOrderBy);
					// Need to put "DUEFLAG" intent to allow "due only" call..
					intent.putExtra(DUE_FLAG, "ALL");
					startActivity(intent);
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id){ // do nothing..
				}
			}).show();
		}
	};

	/**
	 * mHandler is created with the activity, so the order can be set before the data is shown.
	 */
	public void setListOrder(View v) {
		mHandler.post(showOrderList);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_display, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		case R.id.menu_home:
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Counts only rows whose canRenew is exactly "Y". A missing key gives "" and is not counted.
	 * ERROR rows also overwrite the page label.
	 */
	private Integer getMyRenewables(JSONArray message) {
		Integer count = 0;

		for (int i = 0; i < message.length(); i++) {
			JSONObject c = null;
			try {
				c = message.getJSONObject(i);
			} catch (JSONException e1) {
				continue;
			}
			;
			try {

				String local_label = c.getString("ERROR");
				setMyLabel(" ERROR: " + local_label);
			} catch (JSONException e) {
			}

			String canRenew = "";
			try {
				canRenew = c.getString("canRenew");
			} catch (JSONException e) { 
			}

			if (canRenew.equals(null) || canRenew.equals("N")) {
				canRenew = "NO";
			}
			if (canRenew.equals("Y")) {
				count++;
			} 

		} // end for
		if (count.equals(0)) {
			textViewlabel = (TextView) findViewById(R.id.tv_renew_link);
			textViewlabel.setVisibility(View.GONE);
		}
		return count;
	}

	public void setBalanceLabel(String balance) {
		final TextView tv1 = (TextView) findViewById(R.id.tv_account_items);
		tv1.setText(getStyledTextFromHtml(balance));
	}

	public void setMyLabel(String s) {
		// The lists are copied into arrays for the adapter. lv_arr_bib and lv_arr_itemid are kept
		// as fields because the click listener reads them later.
		String[] arr_myTitles = new String[arr_title.size()];
		for (int i = 0; i < arr_title.size(); i++) {
			arr_myTitles[i] = arr_title.get(i);
		}

		String[] arr_myDueDates = new String[arr_duedates.size()];
		for (int i = 0; i < arr_duedates.size(); i++) {
			arr_myDueDates[i] = arr_duedates.get(i);
		}
		
		String[] arr_myDueFlags = new String[arr_dueflag.size()];
		for (int i = 0; i < arr_dueflag.size(); i++) {
			arr_myDueFlags[i] = arr_dueflag.get(i);
		}

		lv_arr_bib = new String[arr_bib.size()];
		for (int i = 0; i < arr_bib.size(); i++) {
			lv_arr_bib[i] = arr_bib.get(i);
		}
		lv_arr_itemid = new String[arr_itemid.size()];
		for (int i = 0; i < arr_itemid.size(); i++) {
			lv_arr_itemid[i] = arr_itemid.get(i);
		}

		String[] arr_myAuthors = new String[arr_author.size()];
		for (int i = 0; i < arr_author.size(); i++) {
			arr_myAuthors[i] = arr_author.get(i);
		}
		
		Integer[] arr_myTypes = new Integer[arr_type.size()];
		for (int i = 0; i < arr_type.size(); i++) {
			arr_myTypes[i] = arr_type.get(i);
		}

		list = (ListView) findViewById(R.id.list);

		adapter = new ItemListAdapter(DisplayActivity.this, arr_myTitles,
				arr_myDueDates, arr_myDueFlags, arr_myAuthors, arr_myTypes);
		if(adapter == null) {
			Toast.makeText(getBaseContext(), "We have a NULL adapter!!", Toast.LENGTH_SHORT).show();
		} else {
			list.setAdapter(adapter);
		}

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Open the details of the clicked item
				getThisItemDetails(view, lv_arr_itemid[position], lv_arr_bib[position]);

			}
		});
	}

	public void getThisItemDetails(View view, String itemid, String bibid) {
		// Do something in response to button

		Intent intent = new Intent(this, MainItemActivity.class);
		intent.putExtra("SURNAME_MESSAGE", psurname);
		intent.putExtra("BARCODE_MESSAGE", pbarcode);
		intent.putExtra("DUE_FLAG", "ALL");
		
		intent.putExtra("ITEMID", itemid);
		intent.putExtra("BIBID", bibid);

		startActivity(intent);
	}

	public void getItemDetails(View view, String bibid) {
		// Do something in response to button
		String url = "http://catalogue.example/vwebv/holdingsInfo?sk=falsmartphone&bibId="
				+ bibid;

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * Sends the form fields as a URL-encoded POST body with 15 second timeouts. A non-200 status
	 * or any exception leaves result empty. JSONArray then rejects it, so the method returns null.
	 * It also returns null when the body is valid JSON but not an array.
	 */
	public static JSONArray getThisRecord(String surname, String barcode, String orderby)
			throws HttpException {
		String result = "";
		try {
			URL url = new URL("https://app.example/JApp/myitems.php");

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(15000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);

			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("psurname", surname)
					.appendQueryParameter("pbarcode", barcode)
					.appendQueryParameter("orderby", orderby);
			// Uri.Builder has already percent-encoded the values, so writing the query as UTF-8
			// sends it unchanged.
			String query = builder.build().getEncodedQuery();

			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();
			// -----------------------------------
			// GET THE HTTP RESPONSE
			int response = conn.getResponseCode();

			if (response == HttpURLConnection.HTTP_OK) {

				BufferedReader in = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				StringBuilder sb = new StringBuilder();
				String line = null;

				// Read Server Response
				while ((line = in.readLine()) != null) {
					// Append server response in string
					sb.append(line + "\n");
				}
				result += sb.toString();
			} else {
				result = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		JSONArray jsonArray = null;
		try {
			jsonArray = new JSONArray(result);
		} catch (JSONException e) {
		}
		return jsonArray;
	}

	public static CharSequence getStyledTextFromHtml(String htmlString){
	    return Html.fromHtml(htmlString);
	}

	public void renewMyItems(View view) {
		// Do something in response to button
		Intent intent = new Intent(this, RenewActivity.class);
		intent.putExtra(SURNAME_MESSAGE, psurname);
		intent.putExtra(BARCODE_MESSAGE, pbarcode);
		// Sending DUE_FLAG in order to display all items for renewing, but only
		// due ones for others.
		intent.putExtra(DUE_FLAG, "ALL");
		startActivity(intent);
	}

	/**
	 * Starts a new MainActivity instead of finishing this one, so this screen stays on the back
	 * stack.
	 */
	@Override
	public void onBackPressed() {
	    Intent intent = new Intent(this, MainActivity.class);
	    startActivity(intent);
	}

	private class MyAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Check if we have online connections
			if (AppStatus.getInstance(DisplayActivity.this).isOnline(DisplayActivity.this)) {
				Intent lintent = getIntent();
				String surname = lintent.getStringExtra(SURNAME_MESSAGE);
				String barcode = lintent.getStringExtra(BARCODE_MESSAGE);
				String orderby = lintent.getStringExtra(ORDERBYFLAG);
				dueflag = lintent.getStringExtra(DUE_FLAG);

				// The surname and barcode extras must be present, or trim() throws. The trimmed
				// values are stored in psurname and pbarcode so later intents pass them on.
				surname = surname.trim();
				barcode = barcode.trim();
				psurname = surname;
				pbarcode = barcode;

				try {
					message = DisplayActivity.getThisRecord(surname, barcode, orderby);
					// The renew lookup always passes an empty order, whatever order was chosen for
					// the item list.
					renewsmessage = RenewActivity.getThisRecord(psurname, pbarcode, "");
				} catch (HttpException e) {
					errormessage = "ERROR getting your data: HttpException: " + e;
					Intent intent = new Intent(DisplayActivity.this, PrefsActivity.class);
					intent.putExtra("ERROR_MESSAGE", errormessage);
					startActivity(intent);
				}
			} else {
				Intent intent = new Intent(DisplayActivity.this, NoNetworkActivity.class);
				startActivity(intent);

			}
	
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			// show the items if we got data, otherwise the no network screen
			if (message != null) {

				displayStuff(message);

			} else {
				Intent intent = new Intent(DisplayActivity.this, NoNetworkActivity.class);
				startActivity(intent);
			}
		}
	}
}
