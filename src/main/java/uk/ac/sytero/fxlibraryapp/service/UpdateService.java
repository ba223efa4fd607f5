package uk.ac.sytero.fxlibraryapp.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.sytero.fxlibraryapp.AppStatus;
import uk.ac.sytero.fxlibraryapp.PrefsActivity;
import uk.ac.sytero.fxlibraryapp.service.task.AlarmTask;

/**
<b>Update service</b> <br><br>
Runs a service to poll the library website to pick up the due dates of the current users borrowed items
and sets the appropriate alarms for the notification system to show the user if the item is actually now due. <br>
As this service touches the alarm system, it requires API minimum 9 (Gingerbread) <br>
*/
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class UpdateService extends Service {

	public String psurname = "SURNAME"; // default when prefs not set
	public String pbarcode = "BARCODE";
	public String errormessage = "FUBAR";
	public String ITEM_ID = "1234";
	public String BIB_ID = "Frogs";
	public ScheduleClient scheduleClient;
	public static final String ERROR_MESSAGE = "Please fix data error";
	Context _context;
	
	Context context = _context;
    // JSON response from the server
	JSONArray message = null;

	public UpdateService() {
    	
		super();
	}

	@Override
	public void onCreate() {
		// Called by Android system when the service is first initialized
		super.onCreate();
	
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AppStatus as = AppStatus.getInstance(this);
		// When offline, this start does nothing and returns at once.
		if(as.isOnline(this)){
		// Called by Android system each time startService is called. The poll's network call
		// runs off the main thread, one poll after another.
			AsyncTask.execute(this::doPoll);
		}
		// Not restarted after being killed, so the next poll waits for the next startService call.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// called by Android system when a component wants to bind to this service
		// via a call to bindService() -- this shouldn't happen so return null
		
		return null;
	}

	/** 
	<b>Update service task</b> <br><br>
	<li>-- Get prefs 
	<li>-- check they're set 
	<li>-- do nothing if user defaults not set ("SURNAME" and "BARCODE" are the defaults). 
	<li>-- ping host and set alarms for due items.
	<li>-- If any error occurs at this time exit the service cleanly. 
	*/
	protected void doPoll() {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		String thissurname = sharedPref.getString("SURNAME", "SURNAME"); //Default is defined
		String thisbarcode = sharedPref.getString("BARCODE", "BARCODE");
	    //check we have user data
		
		if (!thissurname.equals("SURNAME")) {
			// Only a surname other than the default counts as set. The barcode is taken as it is.
			psurname = thissurname;
			pbarcode = thisbarcode;
		
	    	psurname = psurname.trim();
	    	pbarcode = pbarcode.trim();

			try
			{
			// onStartCommand runs the poll on an AsyncTask thread, where network I/O is allowed.
			message = getThisRecord(psurname, pbarcode); // get json array
			}
	    	catch(HttpException he)
	    	{
	    	   // TODO: Handle exception
	    		stopSelf(); // stop this service and return
	    	}
	    	
			// Old alarms are cleared before the new list is set, so items the server no longer
			// returns stop alerting. A failed poll (null message) keeps them and only reaches
			// setAlerts, which stops the service.
			if (message != null) cancelAlarms();
			setAlerts(message);		

		} //  prefs not default values of "SURNAME" - so ALL else will fail and/or bomb the service
	} // end poll

	/**
	 * Clears Alarms relating to this notification if they are still set
	 */
	private void cancelAlarms() {
		/*get reference to shared prefs. prefs names are set with loop counter;
	    each value is the item id from the parsed json converted to an integer*/
	    
    	SharedPreferences prefs = getSharedPreferences("myPrefs",MODE_PRIVATE);
		// Reads slots ITEM0 to ITEM50, 51 in all, as written by setAlerts under the array index.
		for ( int x=0; x<=50; x++ )
		{
			String itemId =prefs.getString("ITEM"+x, "0");
		    Intent intent = new Intent(this, NotifyService.class);
			PendingIntent pendingIntent;
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			// Stored values are item ids. The default "0" and the fallback id "0" both mean there
			// is no alarm to cancel.
			int rcode = Integer.valueOf(itemId);
			  
		      if (rcode > 0) {
		    // AlarmManager matches on the intent's target and the request code, so only alarms
		    // made for NotifyService with this id are removed.
		    pendingIntent = PendingIntent.getService(this, rcode, intent,
					  android.app.PendingIntent.FLAG_CANCEL_CURRENT);
	      am.cancel(pendingIntent);
		      }
		}
	}
	
	/**
	Takes json input; converts to a due date alert using the AlarmTask
	@param j is a JSONArray already parsed in doPoll()
	*/

	public void setAlerts(JSONArray j)
	{
		// nothing was received from the server
		if (j == null) {
			stopSelf();
			return;
		}

		JSONObject c = null;
		
		Calendar calendar = Calendar.getInstance();
		
		for (int i = 0; i < j.length(); i++) {
			try {
				c = j.getJSONObject(i); // get object from JSON Array until it ends using 'i'
			} catch (JSONException e) {
				stopSelf(); // stop this service and return				
				c = null;
				continue;
			}
			try {
				// A server "ERROR" field opens the preferences screen with the message. Entries
				// without it throw here and carry on silently.
				errormessage = "MAIN ERROR: "+c.getString("ERROR");
				Intent errorIntent = new Intent(this, PrefsActivity.class);
				errorIntent.putExtra("ERROR_MESSAGE", errormessage);
				errorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(errorIntent);
			} catch (JSONException ME) {
				// fail silently
			}
			try {
				ITEM_ID = c.getString("ITEM_ID"); // get string for barcode and assign it
			} catch (JSONException mE) {
				// An id of "0" is later skipped by cancelAlarms.
				ITEM_ID = "0"; // failed fail silently
			}
			try { 
				BIB_ID = c.getString("BIB_ID"); //BIB ID
			} catch (JSONException mE) {
				BIB_ID = "0"; // failed fail silently sort of exception 
			}
			
			String duedate = "";
			try {
				duedate = c.getString("DUEDATE"); 
			} catch (JSONException mE) {
				stopSelf(); // stop this service and return			
			}
			@SuppressLint("SimpleDateFormat")
			SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yy HH:mm", Locale.US); // dateformat
			Date setdate = null;
			try { 
				setdate = sdf.parse(duedate); // Date object from string with the above format
			} catch (ParseException e) {
			} catch (android.net.ParseException pe){
			}
			String thistitle = "";
			try { 
				thistitle = c.getString("TITLE"); // title shown in the notification
			} catch (JSONException mE) {
				// fail SILENT
			}
			
			// no usable due date, so no alarm for this entry
			if (setdate == null) {
				continue;
			}
			// The shared calendar is reset by setTime on each pass. The alarm is one day before
			// the due time at the same clock time: due at 17:00 gives an alarm at 17:00 the day
			// before.
			calendar.setTime(setdate);
		    //Add/subtract days to due date.
			calendar.add(Calendar.DAY_OF_YEAR, -1);
		    // remember the item id so its alarm can be cancelled later
			SharedPreferences prefs = getSharedPreferences("myPrefs",MODE_PRIVATE);
		      SharedPreferences.Editor editor = prefs.edit();
		      // The key uses the array index so that cancelAlarms finds it on the next poll.
		      editor.putString("ITEM"+i, ITEM_ID);
		      editor.commit();
		    
		    setAlarm(calendar, thistitle, ITEM_ID);
		} // next i

		// One-shot: the service stops once every entry has been handled.
		stopSelf(); 	
	}

	/**
	 <p>
	<li>surname & barcode are posted to /JApp/myitems.php
	<li>receive JSON object and return JSONArray of those to caller
	 @param ps - surname String
	 @param pb - barcode String 
	 @return response is a JSONArray of data for the User. 
			  * Constants are: ITEM_ID; BIB_ID; DUEDATE; TITLE.
	 @throws HttpException 
	<em>If response is blank or not valid JSON then null is returned</em> 
	*/
	public static JSONArray getThisRecord(String ps, String pb) throws HttpException	{
	  
	String response = "";
	  
	  JSONArray jarray = null; // make it local
	  
	  try {
	        // Fields go form-encoded in the POST body, e.g. "psurname=A&pbarcode=1".
	        URL url = new URL("https://library.example/JApp/myitems.php");
	
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	        // Allows 15 s for connecting and 15 s for reading.
	        conn.setReadTimeout(15000);
	        conn.setConnectTimeout(15000);
	        conn.setRequestMethod("POST");
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	
	        Uri.Builder builder = new Uri.Builder()
	                .appendQueryParameter("psurname", ps)
	                .appendQueryParameter("pbarcode", pb);
	        String query = builder.build().getEncodedQuery();
	
	        OutputStream os = conn.getOutputStream();
	        BufferedWriter writer = new BufferedWriter(
	                new OutputStreamWriter(os, "UTF-8"));
	        writer.write(query);
	        writer.flush();
	        writer.close();
	        os.close();
	
	        // Any status other than 200 leaves the response empty.
	        int responseCode=conn.getResponseCode();
	
	        if (responseCode == HttpURLConnection.HTTP_OK) {
	            BufferedReader in=new BufferedReader(new InputStreamReader(
	                    conn.getInputStream()));
	            StringBuffer sb = new StringBuffer("");
	            String line="";

	            while((line = in.readLine()) != null) {

	                sb.append(line + "\n");
	            } // end while()
	            
	           response = sb.toString();           
		} else {
			response = "";
		} // endif found content 

	  } catch (Exception e) {
	      // Any I/O error is only logged, and the response stays empty.
	      e.printStackTrace();
	  	}

	  try {
    		// An empty or malformed body makes this throw, so null is returned.
    		jarray = new JSONArray(response);			
		} catch (JSONException e) {
		}
	  
	  return jarray;
	}

	public class ServiceBinder extends Binder {
		UpdateService getService() {
            return UpdateService.this;
        }
    } // end Binder class

	public void setAlarm(Calendar c, String title, String barcode){
    	new AlarmTask(this, c, title, barcode).run();
    }

} //end Updateservice main
