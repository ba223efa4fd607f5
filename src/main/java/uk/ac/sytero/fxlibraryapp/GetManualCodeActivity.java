/*
 * Lets the user type a barcode and look it up, then opens MainItemActivity with the item and bib
 * IDs from the reply. onCreate reads the surname and barcode extras, and GetManualCode starts
 * MyAsyncTask with the typed text. The task fetches the record off the UI thread through
 * CameraActivity.getThisRecord. onPostExecute then hands the stored reply to processMessage. The
 * fields message, psurname and pbarcode are written in doInBackground and read later on the UI
 * thread.
 */
package uk.ac.sytero.fxlibraryapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetManualCodeActivity extends Activity {
	
	/**
	 * ScannedBarcode keeps "0" until GetManualCode copies the typed text into it.
	 */
	public String ScannedBarcode = "0", ScannedSymbol, surnamemessage, barcodemessage;
	public String psurname = "SURNAME";
	public String pbarcode = "BARCODE";
	public JSONArray message = null;
	public String errormessage = "FUBAR";
	public String jmessage = "";
	/**
	 * These "0" defaults are what gets forwarded when the reply holds no objects.
	 */
	public String ITEM_ID = "0";
   	public String BIB_ID = "0";
   	public String ISBN = "0";
	EditText manualText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_get_manual_code);
		// get the intent (that started me!)
		Intent mIntent = getIntent();
        // These extras replace psurname and pbarcode only when the lookup runs while online.
        surnamemessage= mIntent.getStringExtra("SURNAME_MESSAGE");
        barcodemessage = mIntent.getStringExtra("BARCODE_MESSAGE");		
        manualText = (EditText)findViewById(R.id.manualBarcode);
        manualText.requestFocus(); //automagically raise the keyboard
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_get_manual_code, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	    	case R.id.camera_link:
				Intent i = new Intent(this, CameraActivity.class);
				startActivity(i);
				return true;
	    	case R.id.menu_home:
				i = new Intent(this, MainActivity.class);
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
	
	public void GetManualCode(View view) {
		ScannedBarcode = manualText.getText().toString();
		// A typed code is sent with an empty symbol string.
		ScannedSymbol = "";
		new MyAsyncTask().execute();
	}
	
	public class MyAsyncTask extends AsyncTask<Void, Void, Void>  {

		private ProgressDialog dialog;
		
		protected void onPreExecute() {
			dialog = ProgressDialog.show(GetManualCodeActivity.this, "Please wait..", "  Finding item..", true);
		}
			
		@Override
		protected Void doInBackground(Void... arg0) {
			// The offline branch finishes this activity, so onPostExecute sees isFinishing() and
			// skips processMessage.
			if (AppStatus.getInstance(GetManualCodeActivity.this).isOnline(GetManualCodeActivity.this)) {
				psurname  = surnamemessage;
				pbarcode = barcodemessage;
				message = CameraActivity.getThisRecord(psurname, pbarcode,ScannedBarcode,ScannedSymbol );
			} else {
				Intent i = new Intent(GetManualCodeActivity.this, NoNetworkActivity.class);
				startActivity(i);
				finish();
			}
			return null;
		}
		
	    protected void onPostExecute(Void result) {
	    	
	    	dialog.dismiss();
	    	// Offline, doInBackground has finished this screen and there is nothing to process.
	    	if (!isFinishing()) processMessage(message);
	    }
	   
	}
	
	private void processMessage(JSONArray message1) {

	 		// Each object overwrites the same ID fields, so the last object in the array decides
	 		// what is forwarded.
	 		for (int k=0; k<message1.length(); k++) {
			JSONObject jsonObject = null;
			try {
				 jsonObject = message1.getJSONObject(k);
			} catch ( JSONException e) {
		        // Any element that is not an object sends the user to PrefsActivity with this
		        // text, and the return means MainItemActivity is not opened.
		        errormessage = "ERROR getting your data: please try again later";
	            Intent i = new Intent(this, PrefsActivity.class);
	            i.putExtra("ERROR_MESSAGE", errormessage);
				startActivity(i);
				return;
			}			
	        try {		
	        	jmessage =  " <b>ERROR: </b>" + jsonObject.getString("ERROR");	
			} catch (JSONException e) {

			}
	        try {		
	        	ITEM_ID = jsonObject.getString("ITEM_ID");	
			} catch (JSONException e) {
				// A missing key leaves the text "ERROR" in the field, and that text is still
				// passed on as the ID.
				ITEM_ID = "ERROR";
			}
	        try {		
	        	BIB_ID = jsonObject.getString("BIB_ID");	
			} catch (JSONException e) {
				BIB_ID = "ERROR";
			}
	        try {		
	        	ISBN = jsonObject.getString("ISBN");	
			} catch (JSONException e) {
				ISBN = "ERROR";
			}
	      }
	 		//GO TO THE Main Item Activity and transfer the data in it...
			Intent i = new Intent(GetManualCodeActivity.this, MainItemActivity.class);
			// These hold the launching extras copied in doInBackground, not the
			// "SURNAME"/"BARCODE" defaults.
			i.putExtra("SURNAME_MESSAGE", psurname);
			i.putExtra("BARCODE_MESSAGE", pbarcode);
			i.putExtra("ITEMID", ITEM_ID);
    		i.putExtra("BIBID", BIB_ID);
			startActivity(i);
		}
	
// Handle the back button
    @Override
    public void onBackPressed() { 
	   	//go back to the landing page
		Intent i = new Intent(this, MainActivity.class);
		// Before any online lookup these fields still hold "SURNAME" and "BARCODE". No super call
		// is made, so this screen is not finished here.
		i.putExtra("SURNAME_MESSAGE", psurname);
		i.putExtra("BARCODE_MESSAGE", pbarcode);
		startActivity(i);
     }	

}
