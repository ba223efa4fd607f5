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

import uk.ac.sytero.fxlibraryapp.service.RequestsListAdapter;

/**
 * Lists the patron's library requests, either the ready ones or the pending ones as picked by the
 * PENDING extra, fetched from requestinfo.php in a background task.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class RequestsActivity extends Activity {
	
	// params for comms with DB
	public String BIB_ID = "Frogs";
	public String errormessage = "FUBAR";
	String jmessage = "";
	JSONArray message = null;
	
	// params for JList
	ListView list;    
	private String[] lv_arr_bib ;
	RequestsListAdapter adapter;
	private ArrayList<String> arr_text ;
	private ArrayList<String> arr_bib ;
	private ArrayList<Integer> arr_type ;
	String request_flag ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		// This should get called before content view as scaffold (with no data) is started straight away
		Utils.setAppTheme(this);		
		// The layout has to be set here, because displayStuff later looks up the label and list
		// views in it.
		setContentView(R.layout.activity_requests);

	    // Check for a good network connection before connecting
		if (AppStatus.getInstance(RequestsActivity.this).isOnline(RequestsActivity.this)) {
	         
			// Do the async call to the PHP DB
			MyAsyncTask task = new MyAsyncTask();
			task.execute();

		}else{
			
			Intent intent = new Intent(RequestsActivity.this, NoNetworkActivity.class);
			startActivity(intent);
			// Finishing keeps this screen, which has no data, out of the back stack behind the
			// no-network screen.
			this.finish();  
		}
	}
	
	// ASYNC TASK CLASS DELCARATION
	private class MyAsyncTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		
		@Override
        protected void onPreExecute() {
             // The dialog stays up until onPostExecute dismisses it on the UI thread.
             dialog = ProgressDialog.show(RequestsActivity.this, "Please wait..", "Doing stuff..", true);
        }

		@Override
		protected Void doInBackground(Void... params) {
	     	 
	     	    		
			Intent intent = getIntent();
			String surname = intent.getStringExtra("SURNAME");
			String barcode = intent.getStringExtra("BARCODE");
			// The PENDING extra has to be exactly "READY" or "PENDING" for displayStuff to list
			// any row. Any other value leaves the list empty and the count at 0.
			request_flag = intent.getStringExtra("PENDING");
			
			// Send params AND get the data !!
			try {
				// Both extras are trimmed before they are sent. message is null when getThisRecord
				// fails or gets no JSON array back.
				message = getThisRecord(surname.trim(), barcode.trim()) ;
			} catch (HttpException e) {
				errormessage = "ERROR getting your data: please try again later" ;
				Intent intent2 = new Intent(RequestsActivity.this, PrefsActivity.class);
				intent2.putExtra("ERROR_MESSAGE", errormessage);
				startActivity(intent2);				
			}
							
			return null;
		}

		@Override
        protected void onPostExecute(final Void unused) {
        	// onPostExecute runs on the UI thread, so views can be touched from here on.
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
		// Display the data to a scrolling list
		
		arr_text = new ArrayList<String>();
		// These three lists are rebuilt on each call and kept index-aligned: entry i of arr_text
		// (text), arr_bib (id) and arr_type (item type) describe the same row.
		arr_bib = new ArrayList<String>();
		arr_type = new ArrayList<Integer>();
		// Counts only the rows added. For example, 5 records with 3 ready gives "Total READY
		// Requests: 3".
		Integer countby = 0;
		
		for (int i = 0; i < message.length(); i++) {

	        JSONObject json_data = null;
			try {
				json_data = message.getJSONObject(i);
			} catch (JSONException e1) {
				
				errormessage = "ERROR getting your data: please try again later" ;
				Intent intent3 = new Intent(RequestsActivity.this, PrefsActivity.class);
				intent3.putExtra("ERROR_MESSAGE", errormessage);
				startActivity(intent3);				
				continue;
			}

			// This is error handling for the SQL queries
			try {
				// Only rows with an "ERROR" key get here. For other rows getString throws and the
				// empty catch moves on.
				jmessage = " <b>ERROR: </b>" + json_data.getString("ERROR");
				Toast.makeText(getBaseContext(), getStyledTextFromHtml(jmessage), Toast.LENGTH_LONG).show();
				setMyLabel(jmessage);
			} catch (JSONException e) { }
			
			try {
				// Falls back to "FUBAR" when a row has no "id", and that value then ends up in the
				// catalogue link.
				BIB_ID = json_data.getString("id");
			} catch (JSONException e) { BIB_ID = "FUBAR"; }
			
			// Use this try block to know whether it's a pending or ready request
			try {
				// The whole block shares one catch, so a row missing any field it reads is
				// skipped. item_type_id is read before the text and id are added, so a row without
				// it grows no list.
				if (request_flag.equals("READY") && json_data.getString("available").equals("true")) {
					// in the above we are basically grabbing only 'ready' requests				
					jmessage = " Date Created: " + json_data.getString("createdate")
					+ ",\n Title: " + json_data.getString("title")
					+ ",\n Ready: " + json_data.getString("available")
					+ ",\n Expires: " + json_data.getString("expiredate")
					;	
					Integer int_type = json_data.getInt("item_type_id");
					arr_text.add(jmessage);
					
					if ( BIB_ID.equals(null) ) {
						BIB_ID = "NULL";
					}
					arr_bib.add(BIB_ID);
					arr_type.add(int_type);
					countby = countby + 1 ;				
				}
				
				// Pending rows also show the queue position, which ready rows leave out.
				if (request_flag.equals("PENDING") && json_data.getString("available").equals("false")) {
					// as above; only now grab the pending requests
					jmessage = " Date Created: " + json_data.getString("createdate")
					+ ",\n Title: " + json_data.getString("title")
					+ ",\n Queue position: " + json_data.getString("position")		
					+ ",\n Ready: " + json_data.getString("available")
					+ ",\n Expires: " + json_data.getString("expiredate")
					;				
					Integer int_type = json_data.getInt("item_type_id");
					arr_text.add(jmessage);
					
					if ( BIB_ID.equals(null) ) {
						BIB_ID = "NULL";
					}
					arr_bib.add(BIB_ID);
					arr_type.add(int_type);
					countby = countby + 1 ;
				}
			} catch (JSONException e) { }
		}
					
		// Print out the balance details
		String countit = "Total " + request_flag + " Requests: " + countby ;
		// The label shows request_flag exactly as it arrived in the extra.
		setBalanceLabel( countit );
		
		// Print out the JList contents
		setMyLabel(jmessage);

	}
	
	// This hook allows us to deal with the ActionBar menu stuff
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_requests, menu);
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
	    case R.id.menu_settings:
		    Intent no_intent = new Intent(RequestsActivity.this, PrefsActivity.class);
		    startActivity(no_intent);
	        return true;
	    case R.id.menu_home:
		    Intent hm_intent = new Intent(RequestsActivity.this, MainActivity.class);
		    startActivity(hm_intent);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	// END OF OPTIONS MENU STUFF
	
	// Set up the 'balance' text at the top of the activity
	public void setBalanceLabel(String yourdata) {
		final TextView textview = (TextView) findViewById(R.id.tv_req_pending);
	    textview.setText(getStyledTextFromHtml(yourdata)); 
	}
	
	// Format what's been entered in the bundle into a decent string
	public void setMyLabel(String yourdata) {
		
		// Need to convert the arraylist to a normal array
		String[] lv_arr_text = new String[arr_text.size()];
		// The lists are copied into arrays. lv_arr_bib is a field, so the click listener always reads
		// the ids from the latest call.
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
		list=(ListView)findViewById(R.id.reqlistready);
		adapter = new RequestsListAdapter(this, lv_arr_text, lv_type) ;
		
		if (adapter == null) {
			Toast.makeText(getBaseContext(), "We have a NULL adapter!!", Toast.LENGTH_SHORT).show();
			 
		} else {
			// Assign adapter to ListView
			list.setAdapter(adapter);	
		}
	     
	    // ListView Item Click Listener
	    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	              @Override
	              public void onItemClick(AdapterView<?> parent, View view,
	                 int position, long id) {
	                    
				  // position indexes lv_arr_bib directly, so this relies on arr_bib having the same
				  // order and length as the texts given to the adapter.
				  getItemDetails(view, lv_arr_bib[position]) ;
	              }
	         }); 
	
	}
	
	/**
	 * POSTs the surname and barcode and returns the parsed JSON array. It throws HttpException
	 * when the request fails or the status isn't 200, and returns null when the body doesn't
	 * parse as a JSON array. It is
	 * static, so it uses no activity state.
	 */
	public static JSONArray getThisRecord(String psurname, String pbarcode) throws HttpException {
    
	    JSONArray jArray = null;
		String result = "";
        String myurl = "https://library-api.example/JApp/requestinfo.php";

		
		try {
	        URL url = new URL(myurl);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        // Allows 15 seconds to connect and 15 more for each read.
	        conn.setReadTimeout(15000);
	        conn.setConnectTimeout(15000);
	        conn.setRequestMethod("POST");
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	 
	        // Append parameters to URL
	        Uri.Builder builder = new Uri.Builder()
	                .appendQueryParameter("psurname", psurname)
	                .appendQueryParameter("pbarcode", pbarcode);	                
	        // The form-encoded pairs go in the POST body, not the URL. A surname of "O Brien" is
	        // sent as "psurname=O%20Brien&pbarcode=...".
	        String query = builder.build().getEncodedQuery();
	 
	        // Open connection for sending data
	        OutputStream os = conn.getOutputStream();
	        BufferedWriter writer = new BufferedWriter(
	                new OutputStreamWriter(os, "UTF-8"));
	        writer.write(query);
	        writer.flush();
	        writer.close();
	        os.close();   
	        int response_code = conn.getResponseCode();

        	// Any other status throws HttpException, as a network failure does.
        	if (response_code == HttpURLConnection.HTTP_OK) {
	        	            
	            // Read data sent from server
	            InputStream input = conn.getInputStream();
	            // No charset is given, so the body is decoded with the platform default.
	            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
	            StringBuilder result2 = new StringBuilder();
	            String line;
	 
	            while ((line = reader.readLine()) != null) {
	                // readLine strips line endings, so one newline is added back per line. JSON
	                // parsing ignores it.
	                result2.append(line + '\n');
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
	public void getItemDetails(View view, String bibId) {
        // The id is appended without encoding.
        String url = "http://catalogue.example/vwebv/holdingsInfo?sk=falsmartphone&bibId=" + bibId;
                        
		Uri call = Uri.parse(url);
		Intent i = new Intent(Intent.ACTION_VIEW,call);
		startActivity(i);
	}

	@SuppressWarnings("deprecation")
	public static CharSequence getStyledTextFromHtml(String html) {
	    // Renders the <b> tags used in the labels.
	    return Html.fromHtml(html);
	}	
}
