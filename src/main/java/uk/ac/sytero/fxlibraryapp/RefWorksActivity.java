package uk.ac.sytero.fxlibraryapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RefWorksActivity extends Activity {
	
	private WebView mWebView;
	
	public String thisbibid = "12345";
	public String thisitemid = "12345";
	
	public String psurname = "SURNAME";
	public String pbarcode = "BARCODE";
	
	final Context JApp = this;
	
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ref_works);

		// Get the message from the intent
		Intent intent			= getIntent();
		String surname 			= intent.getStringExtra("SURNAME_MESSAGE");
		String barcode 			= intent.getStringExtra("BARCODE_MESSAGE");
		String itemid			= intent.getStringExtra("ITEMID");
		String bibid			= intent.getStringExtra("BIBID");
		
		// set global values...
		thisitemid		= itemid;
		// getStringExtra returns null for a missing key, so the defaults are replaced even then.
		thisbibid 		= bibid;
		psurname		= surname;
		pbarcode		= barcode;

		new MyRefworksAsyncTask().execute();
	}
	
	public void goToRefWorks() {
		// For example, a bibid of 12345 gives .../REFWORKS/refWorks12345.html.
		Uri RefLink = Uri.parse("http://catalogue.library.example/REFWORKS/refWorks" + thisbibid + ".html");
		Intent intentweb = new Intent(Intent.ACTION_VIEW, RefLink);
		startActivity(intentweb);
	}

	/**
	 * Reopens the item screen under the same extra keys this activity was started with.
	 */
	public void backToItem(View myview) {
		Intent intent = new Intent(this,MainItemActivity.class);
		intent.putExtra("SURNAME_MESSAGE", psurname);	
		intent.putExtra("BARCODE_MESSAGE", pbarcode);	
		intent.putExtra("DUE_FLAG", "ALL");	
		intent.putExtra("ITEMID", thisitemid);
		intent.putExtra("BIBID", 	thisbibid);
		startActivity(intent);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ref_works, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Posts the record to the server off the UI thread, then opens the matching RefWorks page in a
	 * browser once the post has finished.
	 */
	private class MyRefworksAsyncTask extends AsyncTask<Void, Void, Void> {
		
		private ProgressDialog dialog;
		
		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(RefWorksActivity.this, "Please wait..",
					"Posting reference..", true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Checked on the background thread; Android rejects network calls made on the main
			// thread.
			Boolean connected = AppStatus.getInstance(RefWorksActivity.this).isOnline(RefWorksActivity.this);
			if (connected) {
				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost("http://catalogue.library.example/cgi-bin/refworks.pl");
		       
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("id", thisbibid));	// hidden input
				// Sends a count of 1 to match the single id added above.
				nameValuePairs.add(new BasicNameValuePair("id_count", "1"));	// hidden input
		    
				try {
					httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// Execute HTTP Post Request
				try {
					// The response is not read; only sending the post matters.
					httpclient.execute(httppost);
		        	
				} catch (IOException e) {
					e.printStackTrace();
					// the post did not get through, so there is no page to open
					startActivity(new Intent(RefWorksActivity.this, NoNetworkActivity.class));
					finish();
				}
				httpclient.getConnectionManager().shutdown();
				
			} else { 	// device is not connected
			
				// switch to the NoNetwork Activity
				Intent intent = new Intent(RefWorksActivity.this,NoNetworkActivity.class);
				startActivity(intent);
				finish();	// stops this one in case of 'back' presses
			
			}

			return null;
			
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Never null here: onPreExecute runs on the UI thread before doInBackground starts.
			dialog.dismiss();
			
			// When the device was offline or the post failed, doInBackground has finished this
			// screen and shown the no-network one instead.
			if (!isFinishing()) goToRefWorks();
		
		}

	}
}
