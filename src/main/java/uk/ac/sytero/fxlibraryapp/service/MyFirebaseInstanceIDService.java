package uk.ac.sytero.fxlibraryapp.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.sytero.fxlibraryapp.AppStatus;
import uk.ac.sytero.fxlibraryapp.NoNetworkActivity;

/**
 * This class is used to get Firebase Instance ID.
 */
public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "JLOG";                  //Used to 'tag' log statements
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";

    /**
     * Written in onTokenRefresh and read by getThisRecord on the background thread, so it must be
     * set before the task starts.
     */
    public String refreshedToken;       //public so can be accessed by the AsyncTask

    /**
     * onPostExecute looks for "DATABASE ERROR" or "MAIN ERROR" in this text. The default matches
     * neither, so nothing is shown unless a response field changes it.
     */
    public String errormessage            = "FUBAR";    //error message will be set if error fetching record
    public String psurname                = "SURNAME";
    public String pbarcode                = "BARCODE";
    public Boolean overduemessages      = false;                                     //read from preferences (unchecked in preference will not include this option in database)
    public Boolean recallmessages       = false;
    public Boolean requestreadymessages = false;
    public Boolean generalmessages      = false;
    /**
     * Set from the preferences on each request: "1" when checked, else "0".
     */
    public String overduemessages_str   = "0";                                       //string forms of the above sent to the server
    public String recallmessages_str    = "0";
    public String requestmessages_str   = "0";
    public String generalmessages_str   = "0";
    /**
     * Stays null if no unique id has been stored under PREF_UNIQUE_ID.
     */
    public String pref_uniqueID; //unique id for device

    JSONArray message = null;

    /**
     * Firebase calls this when it issues a token.
     */
    @Override
    public void onTokenRefresh() {
        onTokenRefresh(this);
    }

    /**
     * GET MY FMS TOKEN AND CACHE
     */
    public void onTokenRefresh(Context context) {

        super.onTokenRefresh();
        // Must come before sendRegistrationToServer, because getThisRecord sends this field as
        // pToken.
        refreshedToken = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "TOKEN: " + refreshedToken);

        // sending reg id to your server
        sendRegistrationToServer(context);

        // storing the registration id that is generated here in shared preferences.
        // So that it can be accessed from anywhere of your application.
        storeRegIdInPref(refreshedToken,context);

        // notify listeners that registration has completed
        Intent registrationComplete = new Intent("registrationComplete");
        // Listeners read the new token from the "token" extra of the "registrationComplete"
        // broadcast.
        registrationComplete.putExtra("token", refreshedToken);
        LocalBroadcastManager.getInstance(context).sendBroadcast(registrationComplete);
    }


    /**
     * SEND MY FMS TOKEN (and barcode, surname and message 'wants' - i.e. overdue, recall etc) TO MY WEBSERVER - called  by onTokenRefresh
     */
    private void sendRegistrationToServer(Context context) {
        // calls MyAsyncTask if it can get a network connection; ignore if no network connection
        if (AppStatus.getInstance(MyFirebaseInstanceIDService.this).isOnline(MyFirebaseInstanceIDService.this)) {

            // A missing surname or barcode comes back as the words "SURNAME" or "BARCODE", which
            // the check below treats as not entered.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            String surname     = prefs.getString("SURNAME", "SURNAME");
            String barcode     = prefs.getString("BARCODE", "BARCODE");

            // With each default false, a message type is requested only when its preference is
            // checked.
            overduemessages     = prefs.getBoolean("notifications_overdue_message", false);  // don't send unless chosen
            recallmessages      = prefs.getBoolean("notifications_recall_message", false);   // don't send unless chosen
            requestreadymessages= prefs.getBoolean("notifications_request_message", false);  // don't send unless chosen
            generalmessages     = prefs.getBoolean("notifications_custom_message", false);    // don't send unless chosen

            // set four boolean to string
            overduemessages_str  = overduemessages ? "1" : "0";
            recallmessages_str   = recallmessages ? "1" : "0";
            requestmessages_str  = requestreadymessages ? "1" : "0";
            generalmessages_str  = generalmessages ? "1" : "0";

            //get the unique id this is tied to (in preferences)
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            // Read from its own preferences file, not the default one used above.
            pref_uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            Log.d(TAG, "SERVICE UNIQUE ID: " + pref_uniqueID);

            psurname = surname;
            pbarcode = barcode;

            // remove spaces from front and back if necessary
            if (psurname.length() > 1) psurname = psurname.trim();
            if (pbarcode.length() > 1) pbarcode = pbarcode.trim();

            // This tests the untrimmed values. A surname of two spaces passes the test and is sent
            // as "" after trimming.
            if (surname.equals("SURNAME") || surname.equals("")  || barcode.equals("BARCODE") || barcode.equals(""))
            {
                // Only a toast is shown here and no request is made.
                writeInfo();  //get the surname and barcode from user
            }
            else
            {
                // onPreExecute shows a ProgressDialog on the context when it is an activity.
                new MyAsyncTask(context).execute();  //user will be asked for surname and barcode if there is an error checking data
            }
        }
    }


    /**
     * Asks the user to enter barcode and surname.
     */
    private void writeInfo() {
            Toast.makeText(getBaseContext(), "Please enter your barcode and surname", Toast.LENGTH_SHORT).show();
    }

    //wrapper for AsyncTask - needed because this class is not extended from activity so must pass an Activity Context to it
    public class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        // Progress Dialog
        private ProgressDialog dialog;
        private Context mContext;    //context used to show the progress dialog

        // constructor needed to pass Context so can display progress dialog etc.
        public MyAsyncTask(Context ctx) {
            mContext=ctx;
        }

        /**
         * Before starting background thread ***** Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and not cancelable, and it is dismissed only in
            // onPostExecute. Only an activity can show it, not this service.
            if (mContext instanceof Activity) dialog = ProgressDialog.show(mContext, "Please wait..", "Setting TOKEN data..", true);
        }

        /**
         * Sends the registration data and checks the response
         */
        protected Void doInBackground(Void... args) {

            try {
                try { // 'try' around call to getThisRecord
                    // message is null when the request failed, the status was not 200, or the body
                    // is not a JSON array. The loop below then runs zero times.
                    message = getThisRecord(psurname, pbarcode);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } // end of 'try' around call to getThisRecord

                // getThisRecord returns null when the request or the JSON parsing failed
                for (int i = 0; message != null && i < message.length(); i++) {
                    JSONObject c = null;
                    try {
                        c = message.getJSONObject(i);
                    } catch (JSONException e) {
                        errormessage = "There was an error getting your main data: (network problem?) please try again";
                        Intent loadNewData_noNetwork = new Intent(MyFirebaseInstanceIDService.this, NoNetworkActivity.class);
                        loadNewData_noNetwork.putExtra("ERROR_MESSAGE", errormessage);
                        loadNewData_noNetwork.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(loadNewData_noNetwork);
                        continue;
                    }

                    // get DATABASE ERROR field (may not be in response if no DB error)
                    try {
                        // getString throws JSONException when the key is absent, and that is how a
                        // missing field is detected. Each array element that has the field starts
                        // the activity again.
                        errormessage = "DATABASE ERROR: " + c.getString("DBERROR");
                        Intent loadNewData_noNetwork = new Intent(MyFirebaseInstanceIDService.this, NoNetworkActivity.class);
                        loadNewData_noNetwork.putExtra("ERROR_MESSAGE", errormessage);
                        loadNewData_noNetwork.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(loadNewData_noNetwork);
                    } catch (JSONException e) { /* not a database error */}

                    // get ERROR field (may not be in response if no program error)
                    try {
                        // onPostExecute clears this text and asks the user for their details
                        // again.
                        errormessage = "MAIN ERROR: " + c.getString("ERROR");
                        Intent loadNewData_noNetwork = new Intent(MyFirebaseInstanceIDService.this, NoNetworkActivity.class);
                        loadNewData_noNetwork.putExtra("ERROR_MESSAGE", errormessage);
                        loadNewData_noNetwork.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(loadNewData_noNetwork);
                    } catch (JSONException e) { /* not a program error */}

                    // get SUCCESS field(may not be in response on error)
                     try {
                         // Fields are read in order and each overwrites errormessage. If an
                         // element has both ERROR and SUCCESS, it ends as "SUCCESS: ..." and
                         // onPostExecute shows nothing.
                         String success = c.getString("SUCCESS");
                         errormessage = "SUCCESS: " + success;
                         Log.d(TAG, "TOKEN: (doInBackground): " + errormessage);
                     } catch (JSONException e) { Log.d(TAG, "TOKEN: (doInBackground): NOT SUCCESS"); }

                    } // end of for
            } catch (HttpException e) {
                errormessage = "ERROR getting your data: please try again later or contact library helpdesk";
            }
         return null;

        } //end of doInBackground


        /**
         * After completing background task dismiss the dialog and show errors to user
         **/
        protected void onPostExecute(Void result) {
            // dismiss the dialog
            if (dialog != null) dialog.dismiss();
            // This runs on the UI thread after doInBackground. Only the last value of errormessage
            // counts.
            if (errormessage.contains("DATABASE ERROR")) {
                //DB error is fatal to this call so show it to user
                Intent loadNewData_noNetwork = new Intent(MyFirebaseInstanceIDService.this, NoNetworkActivity.class);
                loadNewData_noNetwork.putExtra("ERROR_MESSAGE", errormessage);
                loadNewData_noNetwork.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loadNewData_noNetwork);
            } else if (errormessage.contains("MAIN ERROR")) {
                //is set if program call fails
                errormessage="";  // don't want to display this to user
                writeInfo();
            }
        } //end of onPostExecute
    } //end of class MyAsyncTask

    /**
     * BUILD OBJECT TO BE USED AS POST AND RUN webservice which inserts a token, barcode and surname etc (i.e. used to keep personalised details)
     */
    public JSONArray getThisRecord(String surname, String barcode) throws HttpException, UnsupportedEncodingException{
        String urlnotifyRead     = "https://library-notify.example/JApp/Notifications/getToken.php";
        // Stays "" on a non-200 status or on any exception. new JSONArray("") then throws, so null
        // is returned.
        String result = "";

        try {
            URL url = new URL(urlnotifyRead);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // 15 s for the connect and 15 s for each read, so a stalled server can hold the task
            // for around 30 s or more.
            conn.setReadTimeout(15000 /* milliseconds */);
            conn.setConnectTimeout(15000 /* milliseconds */);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("psurname", surname)
                    .appendQueryParameter("pbarcode", barcode)              //only things really needed to identify token, but 4 bools also sent here
                    .appendQueryParameter("pToken", refreshedToken)
                    .appendQueryParameter("overduemessage", overduemessages_str)
                    .appendQueryParameter("recallmessage", recallmessages_str)
                    .appendQueryParameter("requestmessage", requestmessages_str)
                    .appendQueryParameter("generalmessage", generalmessages_str)
                    .appendQueryParameter("pUniqueID", pref_uniqueID);
            // Form-encoded name=value pairs joined by '&' with no leading '?', which is the POST
            // body format.
            String query = builder.build().getEncodedQuery();
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            // Waits for the server's reply. The body is read only when the status is 200.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // The added newlines do not affect JSON parsing.
                    sb.append(line + "\n");
                }
                result = sb.toString();
            }
            else {
                result = "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        JSONArray jArray=null;

        try {
            jArray = new JSONArray(result);
        } catch (JSONException e) {
            //just ignore this
        }

        // null means failure, so callers must check it before use.
        return jArray;
    }

    // Saving reg id to shared preferences
    private void storeRegIdInPref(String token, Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("regId", token);
        // apply() saves asynchronously, so a read straight after may not see the new value yet.
        editor.apply();
    }

}
