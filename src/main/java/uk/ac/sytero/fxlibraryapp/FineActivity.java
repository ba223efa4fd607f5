package uk.ac.sytero.fxlibraryapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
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
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.sytero.fxlibraryapp.service.FineFeeListAdapter;

/**
 * Shows the fines for the SURNAME and BARCODE extras of the starting intent; the lookup runs in
 * MyAsyncTask and the results go to displayStuff.
 */
public class FineActivity extends Activity {
	// the BIB_ID item number of the latest book we'll be using 
	public String BIB_ID = "Frogs";
	/**
	 * Running total of each fine's raw "balance" value, divided by 100 once after the loop; 250
	 * and 125 sum to 375 and show as £3.75.
	 */
	double balance = 0d;
	/**
	 * Filled per fine in displayStuff; setMyLabel copies these lists into arrays for the adapter.
	 */
	private ArrayList<String> fineLines;
	private ArrayList<String> itemIds;
	private ArrayList<Integer> itemTypes;
	ListView list;
    FineFeeListAdapter adapter;
    
    public String errormessage = "FUBAR";
    
    JSONArray message = null;
    String jmessage = "";
    
    
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.setAppTheme(this);
		setContentView(R.layout.activity_fine);
		//check network state:
       if (AppStatus.getInstance(this).isOnline(this)) {
			// The fetch starts only when online; otherwise NoNetworkActivity opens and finish()
			// takes this screen off the back stack.
			new MyAsyncTask().execute();
		} else {
    	   	Intent i = new Intent(this, NoNetworkActivity.class);
    	   	startActivity(i);
			finish();
		}	
	}
	
	/* Display the details of each fine */
	public void displayStuff(JSONArray message1) {
		if (AppStatus.getInstance(this).isOnline(this)) {
			fineLines = new  ArrayList <String>(); // make a new list!
			itemIds = new  ArrayList <String>(); // and an item ID list!
			itemTypes = new  ArrayList <Integer>(); // item types
			if (message1 == null) {
				// getThisRecord's failure has already opened the error screen, or the body was not
				// a JSON array, so the loop runs zero times and only the total is shown.
				message1 = new JSONArray(); // no usable data came back from the server
			}
			for (int k=0; k<message1.length(); k++){
				//Get the JSON object for this fine
				JSONObject jsonObject = null;
				try {
					jsonObject = message1.getJSONObject(k);
				} catch (JSONException e) {
					// nothing best to do here but skip it
					continue;
				}
				try {
					jmessage = " ERROR: " +  jsonObject.getString("ERROR");
					Toast.makeText(getBaseContext(), jmessage, Toast.LENGTH_LONG).show();
					setMyLabel(jmessage);
				} catch (JSONException e) {
				}	
				try {
					BIB_ID =  jsonObject.getString("id");
				} catch (JSONException e) {
					BIB_ID = "FUBAR";
				}
				// A fine without a "balance" counts as 0 toward the total.
				Double bal = 0d;
				try {
					bal =  jsonObject.getDouble("balance");
				} catch (JSONException e) {
				}				
				// The total is added before the fields below are read, so a fine missing any of
				// them still counts toward the total but gets no list line.
				balance += bal; // add to the total
				try {
					// Amounts are read as whole numbers and divided by 100 for display; 250
					// becomes "2.50".
					String pence = String.format("%.2f", jsonObject.getInt("amount")/100.0);
					String pound = String.format("%.2f", jsonObject.getInt("balance")/100.0);				
					jmessage =  " Date Created: "+ jsonObject.getString("createdate") + ",\n" + " Title: " + jsonObject.getString("title") + ",\n" + " Type: " + jsonObject.getString("fine") + ",\n" + " Fine Amount: " + pence + ",\n" + " Fine Balance: " + pound + "";
					Integer itype = jsonObject.getInt("item_type");
					fineLines.add(jmessage); // add a line to the listview.
					// Handle a null BIB_ID
					if (BIB_ID.equals(null)) {BIB_ID = "NULL";}
					itemIds.add(BIB_ID);
					itemTypes.add(itype);					
				} catch (JSONException e) { } 
			}
			setMyLabel(jmessage);
			//show the balance label
			//first change to pounds
			balance = balance/100d;
			//then show to 2 decimal places
			setBalanceLabel("Balance Total: £" + String.format("%.2f", balance));		
			} //end AppStatus.getInstance(this).isOnline(this);
		else {
    	   	Intent i = new Intent(this, NoNetworkActivity.class);
    	   	startActivity(i);
			finish();
		}
	} // end function();
	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_fine, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	       	case R.id.onlinepayments:
				Uri uri = Uri.parse( "https://payments.example/");
				android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
				startActivity(i);
				return true;
	    	case R.id.menu_home:
				i = new Intent(this, MainActivity.class);
				startActivity(i);
				return true;
	    	case R.id.menu_settings:
				i = new Intent(this, PrefsActivity.class);
				startActivity(i);
				return true;
	        case android.R.id.home:
	            // This is called when the Home (Up) button is pressed
	            // in the action bar.
	            NavUtils.navigateUpFromSameTask(this);
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	// Show the total balance
	public void setBalanceLabel (String mylabel) {
		TextView myTV = (TextView) findViewById(R.id.tv_finebal);
		myTV.setText(	getStyledTextFromHtml(mylabel));
	}
	
	// display all the fines as a proper list:
	public void setMyLabel (String mylabel) {
		//change the list of fines to an ArrayList<String>
		String[] fineList = new String[fineLines.size()];
		for (int x=0; x< fineLines.size(); x++) {
			fineList[x] = fineLines.get(x);
		}
		// then change the BIB_IDs from a list to an Array
		String[] fineIds = new String[itemIds.size()];
		for (int x=0; x< itemIds.size(); x++) {
			fineIds[x] = itemIds.get(x);
		}
		// then change the item types from a list to an Array
		Integer[] fineTypes = new Integer[itemTypes.size()];
		for (int i=0; i< itemTypes.size(); i++) {
			fineTypes[i] = itemTypes.get(i);
		}
		list = (ListView)findViewById(R.id.finelist);
		 /** Pass the results into the adapter */
        adapter = new FineFeeListAdapter(this, fineList, fineTypes);
        /** Binds the Adapter to the ListView */
		// First check if the adapter is not null otherwise crash on list
        if (adapter==null){
        	Toast.makeText(getBaseContext(), "We have a NULL adapter!!", Toast.LENGTH_SHORT).show();
        } else {
    		list.setAdapter(adapter);
    	}
	}
	
	private class MyAsyncTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog dialog;
		
		protected void onPreExecute() {
			// An indeterminate dialog that blocks the screen until onPostExecute dismisses it.
			dialog = ProgressDialog.show(FineActivity.this, "Please wait..", "Doing stuff..", true);
		}
			
		@Override
		protected Void doInBackground(Void... arg0) {
			  
	       // Get the intent
	       Intent mIntent = getIntent();
	       String surnamemessage= mIntent.getStringExtra("SURNAME");
	       String barcodemessage = mIntent.getStringExtra("BARCODE");
	       try{
	        	// Both extras must be present: trim() on a missing extra throws
	        	// NullPointerException, which the HttpException catch does not handle.
	        	String psurname = surnamemessage.trim();
	        	String pbarcode = barcodemessage.trim();
	        	//Call the web script...
	        	message = getThisRecord(psurname, pbarcode);
	        } catch (HttpException e) {
	        	errormessage = "ERROR getting your data: please try again later or contact library helpdesk";
	           	Intent i = new Intent(FineActivity.this, PrefsActivity.class);
	           	i.putExtra("ERROR_MESSAGE", errormessage);
				startActivity(i);
	        }		
			return null;
		}
		
	    protected void onPostExecute(Void result) {
	    	
	    	// Dismissed before displayStuff so the dialog is gone even if building the list fails.
	    	dialog.dismiss();
	    	//Print the message to the screen
	    	displayStuff(message);	    	
	    }
		   	    
	}

	// Function to call PHP web script and return a jsonArray
		public static JSONArray getThisRecord(String psurname,String pbarcode) throws HttpException {
			// POSTs the surname and barcode as a form body and parses the reply as a JSON array.
			// Network errors and a non-200 reply throw HttpException; a body that is not a JSON
			// array ends in a null return.
			final String WEB_SERVICE_URL = "https://records.example/JApp/finefeeinfo.php";           
		    StringBuffer buffer = new StringBuffer();
		    try {
		    	
				URL url = new URL(WEB_SERVICE_URL);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Each timeout is 15 seconds, so a stalled server can hold the dialog for about 30
				// seconds in total.
				conn.setReadTimeout(15000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				Uri.Builder builder = new Uri.Builder()
		                .appendQueryParameter("psurname", psurname)
                        .appendQueryParameter("pbarcode", pbarcode);
		        // Gives the URL-encoded "psurname=...&pbarcode=..." string that is sent as the
		        // request body.
		        String query = builder.build().getEncodedQuery();
		        OutputStream os = conn.getOutputStream();
		        BufferedWriter writer = new BufferedWriter(
		                new OutputStreamWriter(os, "UTF-8"));
		        writer.write(query);
		        // The body must be fully written before getResponseCode, which sends the request
		        // and waits for the reply.
		        writer.flush();
		        writer.close();
		        os.close();
		        int responseCode = conn.getResponseCode();
		        if (responseCode == HttpURLConnection.HTTP_OK) {
		            BufferedReader br = new BufferedReader(new InputStreamReader(
		                    conn.getInputStream()));
		            StringBuilder buffer2 = new StringBuilder();
		            String line;
		            // readLine drops line endings, so a newline is added back after each line.
		            while ((line = br.readLine()) != null) {
		                // Append each line
		            	buffer2.append(line + "\n");
		            }
		            buffer.append(buffer2.toString());
		        }
		        else {
		        	throw new HttpException("HTTP " + responseCode);
		        }			

			} catch (Exception e) {
				e.printStackTrace();
				throw new HttpException(e.getMessage());
			}
			
		    JSONArray message = null;
			try {
				message = new JSONArray(buffer.toString());
			} catch (JSONException e1) {
				// the response was not a JSON array: message stays null
			}
			return message;
		} 
	
	public void getItemDetails(View view, String bibId) {
		   	final String BIBLINK = "http://catalogue.example/vwebv/holdingsInfo?sk=falsmartphone&bibId=";
		   	// The bib id is appended as given, without URL encoding.
		   	String mbibLink = BIBLINK + bibId;
			Uri uri = Uri.parse(mbibLink );
			android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
			startActivity(i);
	}

	/**
	 * The one-argument Html.fromHtml is deprecated on newer API levels, so the warning is
	 * suppressed.
	 */
	@SuppressWarnings("deprecation")
		public static CharSequence getStyledTextFromHtml(String htmlText) {
			return Html.fromHtml(htmlText);
		}
	
	/**
	 * Click handler from the layout; it opens the same payments page as the menu item.
	 */
	public void onlinepaymentsshortcut(View view) {
		Uri uri = Uri.parse( "https://payments.example/");
		android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW, uri);
		startActivity(i);
		return;
	}
}
