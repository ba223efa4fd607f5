package uk.ac.sytero.fxlibraryapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.sytero.fxlibraryapp.service.SavedListAdapter;

/**
 * Shows the patron's saved list from savedlist.php, sorted by the ORDERBYFLAG extra. Choosing a
 * new order starts this activity again with new extras.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SavedListActivity extends Activity {
	
	public final static String SURNAME_MESSAGE = "SURNAME";
	public final static String BARCODE_MESSAGE = "BARCODE";
	/**
	 * This is an extra key whose name is "1". The order value is whatever is stored under it.
	 */
	public final static String  ORDERBYFLAG= "1";
	
	// Params for comms with DB
	public String BIB_ID = "Frogs";
	String jmessage = "";
	JSONArray message = null;
	public String errormessage = "FUBAR";
	/**
	 * These start as the key names and are replaced by the trimmed extras in doInBackground. The
	 * order dialog sends them back out.
	 */
	public String psurname = SURNAME_MESSAGE;
	public String pbarcode = BARCODE_MESSAGE;
	/**
	 * This is "0", the first option that shows as checked, until an option is tapped.
	 */
	public String tempOrderBy = "0" ;
	
	// Params for JList
	ListView list;    
	SavedListAdapter adapter; 
	private ArrayList<String> arr_text ;
	private ArrayList<String> arr_bib ;
	private ArrayList<Integer> arr_type ;
	private String[] lv_arr_bib ;
	/**
	 * Created with the activity, so setListOrder has a Handler before the list has loaded.
	 */
	private Handler slHandler = new Handler();

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This should get called before content view as scaffold (with no data) is started straight away
		Utils.setAppTheme(this);		
		setContentView(R.layout.activity_saved_list);
		
		// Check for a good network connection before connecting
		if (AppStatus.getInstance(SavedListActivity.this).isOnline(SavedListActivity.this)) {
	         
			// Do the async call to the PHP DB
			MyAsyncTask task = new MyAsyncTask();
			task.execute();

		}else{
			
			Intent intent = new Intent(SavedListActivity.this, NoNetworkActivity.class);
			startActivity(intent);
			this.finish();  
		}
	}

	// ASYNC TASK CLASS DELCARATION
	private class MyAsyncTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		
		@Override
        protected void onPreExecute() {
             dialog = ProgressDialog.show(SavedListActivity.this, "Please wait..", "Doing stuff..", true);
        }

		@Override
		protected Void doInBackground(Void... params) {

			// Grab the bundle from prefs activity
			Intent intent = getIntent();
			String surname = intent.getStringExtra(SURNAME_MESSAGE); 
			String barcode = intent.getStringExtra(BARCODE_MESSAGE);
			// This is null when the activity is opened without an order extra, for example on
			// first entry from prefs.
			String orderby = intent.getStringExtra(ORDERBYFLAG);

			// Send params AND get the data !!
			try {
				// Store these for resetting the saved list order
				psurname = surname.trim() ;
				pbarcode = barcode.trim() ;
				message = getThisRecord(psurname, pbarcode, orderby) ;
			} catch (HttpException e) {

				errormessage = "ERROR getting your data: please try again later" ;
				Intent intent2 = new Intent(SavedListActivity.this, PrefsActivity.class);
				intent2.putExtra("ERROR_MESSAGE", errormessage);
				startActivity(intent2);				
			}
							
			return null;
		}

		@Override
        protected void onPostExecute(final Void unused) {
        	dialog.dismiss();
        	// message is null when the request failed, whose error screen is already open.
        	if (message != null) displayStuff(message);
        }
		
	} // ASYNC TASK CLASS *ENDS*
	
	// Display the results ( from *PHP DB message* to array list to JList):
	// Receives the data fm PHP DB, formats it and sends to ArrayList (arr_text)
	// Gets the balance details and sends to the setBalanceLabel call
	// Then Sends the array to the setMyLabel method that constructs the Jlist
	 
	public void displayStuff(JSONArray message) {
		// Handler used later to show the list order dialog
		slHandler=new Handler();
		
		// Display the data to a scrolling list
		Integer countby = 0 ;
		// Rebuilt on each call and index-aligned: entry i of arr_text, arr_bib and arr_type is one saved
		// item.
		arr_text = new ArrayList<String>();
		arr_bib = new ArrayList<String>();
		arr_type = new ArrayList<Integer>();
		
		for (int i = 0; i < message.length(); i++) {
			
	        JSONObject json_data = null;
			try {
				json_data = message.getJSONObject(i);
			} catch (JSONException e1) {
				errormessage = "ERROR getting your data: please try again later" ;
				Intent intent3 = new Intent(SavedListActivity.this, PrefsActivity.class);
				intent3.putExtra("ERROR_MESSAGE", errormessage);
				startActivity(intent3);	
				continue;
			}

			// This is error handling for the SQL queries
			try {
				// Only rows with an "ERROR" key get past getString. The rest throw into the empty
				// catch.
				jmessage = " <b>ERROR: </b>" + json_data.getString("ERROR");
				Toast.makeText(getBaseContext(), getStyledTextFromHtml(jmessage), Toast.LENGTH_LONG).show();
				setMyLabel();
			} catch (JSONException e) { }
			
			try {
				// This feed uses upper-case keys, unlike the request feed.
				BIB_ID = json_data.getString("BIB_ID");
			} catch (JSONException e) { 
				BIB_ID = "FUBAR";
			}
			
			// Now set up the JList stuff
			try {
				// Every row is listed, with no filter. If any field is missing the row is skipped;
				// ITEM_TYPE_ID is read too before arr_text and arr_bib grow.
				Integer int_type = json_data.getInt("ITEM_TYPE_ID");
				jmessage = " Title: " + json_data.getString("TITLE")
					+ ",\n Author: " + json_data.getString("AUTHOR")
					+ ",\n Shelf no: " + json_data.getString("CALLNO")	
					+ ",\n ISBN: " + json_data.getString("ISBN")	
					+ ",\n Date Saved: " + json_data.getString("SAVE_DATE")
					;				
				arr_text.add(jmessage);
				
				if ( BIB_ID.equals(null) ) {
					BIB_ID = "NULL";
				}
				arr_bib.add(BIB_ID);
				arr_type.add(int_type);
				countby = countby + 1 ;
			} catch (JSONException e) { }
		}

		// Counts only the rows that were added.
		String countit = "Total on list: " + countby ;
		setBalanceLabel(countit);
		setMyLabel();
	}
	
	// This hook allows us to deal with the ActionBar menu stuff
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.saved_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// deal with the menu items
	    switch (item.getItemId()) {
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
	        NavUtils.navigateUpFromSameTask(this);
	        return true;	    	
	    case R.id.menu_home:
		    Intent hm_intent = new Intent(SavedListActivity.this, MainActivity.class);
		    startActivity(hm_intent);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	// END OF OPTIONS MENU STUFF

	// Show the order options
	public void setListOrder(View view) {
		//Call the runnable task to show the list order options dialog
		slHandler.post(showOrderList);
	}

	// Shows the list order options dialog and reloads the list with the chosen order
	private Runnable showOrderList = new Runnable(){
		// Posted through slHandler so the dialog is built on the thread that created the Handler.
		public void run() {
			new AlertDialog.Builder(SavedListActivity.this)
			.setIcon(R.drawable.library_head_logo_small)
			.setTitle("Order list")
			.setSingleChoiceItems(R.array.pref_orderBy_titles, 0, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Stores the item index as text. Picking the third title sends "2" as orderby.
					tempOrderBy = String.valueOf(which);
				}
			})
			.setPositiveButton("Set", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Starts a new instance with the chosen order. This instance is not finished
					// here.
					Intent intent = new Intent(SavedListActivity.this, SavedListActivity.class);
					intent.putExtra(SURNAME_MESSAGE, psurname);
					intent.putExtra(BARCODE_MESSAGE, pbarcode);
					intent.putExtra(ORDERBYFLAG,tempOrderBy);
					startActivity(intent);
				}
			})
			.setNegativeButton("Cancel", new
	                DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
			})
			.show();
		}
	} ;
	
	// Set up the 'saved list' text at the top of the activity
	public void setBalanceLabel(String yourdata) {
		final TextView textview = (TextView) findViewById(R.id.tv_saved_list) ;
	    textview.setText(getStyledTextFromHtml(yourdata)); 
	}
	
	// Format what's been entered in the bundle into a decent string
	public void setMyLabel() {
		
		// Need to convert the arraylist to a normal array
		String[] lv_arr_text = new String[arr_text.size()];
		for (int i=0;i<arr_text.size();i++){
			lv_arr_text[i]=arr_text.get(i);
		}
		lv_arr_bib = new String[arr_bib.size()];
		for (int i=0;i<arr_bib.size();i++){
			lv_arr_bib[i]=arr_bib.get(i);
		}
		Integer[] lv_type = new Integer[arr_type.size()];
		for (int i=0;i<arr_type.size();i++){
			lv_type[i]=arr_type.get(i);
		}
		// Create the JList
		list=(ListView)findViewById(R.id.saveditemlist);
		adapter = new SavedListAdapter(this, lv_arr_text, lv_type) ;
		// Assign adapter to ListView
		list.setAdapter(adapter);	
		
	    // ListView Item Click Listener
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(AdapterView<?> parent, View view,
	    			int position, long id) {

	    		getItemDetails(lv_arr_bib[position]) ;
	    	}
	    }); 
	
	}

	public static JSONArray getThisRecord(String psurname, String pbarcode, String orderby) throws HttpException {
    
	    JSONArray jArray = null;
		String result = "";
        String myurl = "https://library-api.example/JApp/savedlist.php";
		
		try {
	        URL url = new URL(myurl);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        conn.setReadTimeout(15000);
	        conn.setConnectTimeout(15000);
	        conn.setRequestMethod("POST");
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	 
	        // Append parameters to URL
	        Uri.Builder builder = new Uri.Builder()
	                .appendQueryParameter("psurname", psurname)
	                .appendQueryParameter("pbarcode", pbarcode)
	                .appendQueryParameter("orderby", orderby);
	        // Adds orderby alongside the patron details, e.g.
	        // "psurname=...&pbarcode=...&orderby=2".
	        String query = builder.build().getEncodedQuery();
	 
	        // Open connection for sending data
	        OutputStream os = conn.getOutputStream();
	        BufferedWriter writer = new BufferedWriter(
	                new OutputStreamWriter(os, "UTF-8"));
	        writer.write(query);
	        writer.flush();
	        writer.close();
	        os.close();   
	        // Anything but 200 throws HttpException, as a network failure does.
	        int response_code = conn.getResponseCode();

        	if (response_code == HttpURLConnection.HTTP_OK) {
	        	            
	            // Read data sent from server
	            InputStream input = conn.getInputStream();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
	            StringBuilder result2 = new StringBuilder();
	            String line;
	 
	            while ((line = reader.readLine()) != null) {
	                result2.append(line);
	                result2.append("\n");
	            }
	            
	            result = result2.toString();
	        } else {
	        	throw new HttpException("HTTP " + response_code);
	        }
		} catch (Exception e) {
			e.printStackTrace();
			throw new HttpException(e.getMessage());
		}		
        
        try {
        	jArray = new JSONArray(result);
		} catch (JSONException e) {
			jArray = null;
		}
      
    return jArray;

	}
	
	// The list item click calls the function to parse the id to the website for detailed description
	public void getItemDetails(String bibId) {
        // The id is appended without encoding.
        String url = "http://catalogue.example/vwebv/holdingsInfo?sk=falsmartphone&bibId=" + bibId;
                        
		Uri call = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW,call);
		startActivity(i);	
	}

	@SuppressWarnings("deprecation")
	public static CharSequence getStyledTextFromHtml(String html) {
	    return Html.fromHtml(html);
	}	
}
