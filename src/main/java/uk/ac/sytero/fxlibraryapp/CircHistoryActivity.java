package uk.ac.sytero.fxlibraryapp;

import android.annotation.SuppressLint;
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

import uk.ac.sytero.fxlibraryapp.service.HistoryListAdapter;

/**
 * Circulation History activity
 */

@SuppressLint("InlinedApi")
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class CircHistoryActivity extends Activity {

    /**
     *  variables
     */
    String jmessage = "";
    private String[] lv_arr_bib;
    public String BIB_ID = "Frogs";
    private ArrayList<String> arr_title;
    private ArrayList<String> arr_author;
    private ArrayList<String> arr_date_borrowed;
    private ArrayList<String> arr_date_returned;
    private ArrayList<String> arr_renewals;
    private ArrayList<String> arr_bib;
    private ArrayList<Integer> arr_type;
    JSONArray message = null;
    ListView list;
    public final static String BARCODE_MESSAGE = "BARCODE";
    public final static String SURNAME_MESSAGE = "SURNAME";
    public final static String ORDERBYFLAG = "1";
    public String errormessage = "FUBAR";
    public String psurname = SURNAME_MESSAGE;
    public String pbarcode = BARCODE_MESSAGE;
    public String tempOrderBy = "0";
    private Handler mHandler = new Handler();
    HistoryListAdapter adapter;

    /**
     * Set up the UI
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setAppTheme(this);
        setContentView(R.layout.activity_circ_history);
        //check for network connection
        if (AppStatus.getInstance(this).isOnline(this)) {
            // The fetch only starts when a connection is reported.
            new MyAsyncTask().execute();
        }
        else {
            //launch the network error activity
            Intent intent = new Intent(this, NoNetworkActivity.class);
            startActivity(intent);
            // finish means Back from the error screen does not return to an empty history.
            finish();
        }
    }

    //Unpacks networked json into separate lists for the listview
    public void displayStuff(JSONArray message) {
        // displayStuff is called from onPostExecute, so this Handler is bound to the UI thread and
        // can show dialogs.
        mHandler = new Handler();
        int i;
        Integer record_count = 0;
        arr_type = new ArrayList<>();
        arr_title = new ArrayList<>();
        arr_author = new ArrayList<>();
        arr_date_borrowed = new ArrayList<>();
        arr_date_returned = new ArrayList<>();
        arr_renewals = new ArrayList<>();
        arr_bib = new ArrayList<>();
        for (i = 0; i < message.length(); i++) {
            JSONObject json_data = null;
            try {
                json_data = message.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            // getString throws when there is no "ERROR" key, so normal records skip this step. An
            // error record is shown and refreshes the list with the rows gathered so far.
            try {
                //did we get an ERROR returned?
                jmessage = " <b>ERROR: </b>" + json_data.getString("ERROR");
                Toast.makeText(getBaseContext(), getStyledTextFromHtml(jmessage), Toast.LENGTH_LONG).show();
                setMyLabel();
            } catch (JSONException ignored) {
            }
            //we didnt get an ERROR, stuff into arraylists for our listview...
            try {
                // A missing BIB_ID becomes "FUBAR", and that value is what getItemDetails later
                // puts into the browser URL.
                BIB_ID = json_data.getString("BIB_ID");
            } catch (JSONException e) {
                BIB_ID = "FUBAR";
            }

            try {
				jmessage = " Title: " + json_data.getString("TITLE_BRIEF") + ",\n" +
				" Author: "+ json_data.getString("AUTHOR") + ",\n" +
				" Date Borrowed: "+ json_data.getString("CHARGE_DATE") + ",\n" +
				" Renewals: "+ json_data.getString("RENEWAL_COUNT") + ",\n" +
                " Date Returned: "+ json_data.getString("DISCHARGE_DATE");
                // getInt throws on a missing or non-numeric ITEM_TYPE_ID. It is read before any list
                // grows, so such a record is counted as a read failure and adds no row.
                Integer item_type = json_data.getInt("ITEM_TYPE_ID");
                jmessage = json_data.getString("TITLE_BRIEF");
                arr_title.add(jmessage);
                jmessage = json_data.getString("AUTHOR");
                arr_author.add(jmessage);
                jmessage = "Date Borrowed: " + json_data.getString("CHARGE_DATE");
                arr_date_borrowed.add(jmessage); //date borrowed
                jmessage = "Renewals: " + json_data.getString("RENEWAL_COUNT");
                arr_renewals.add(jmessage);
                jmessage = "Date Returned: " + json_data.getString("DISCHARGE_DATE");
                arr_date_returned.add(jmessage); //date returned
                if (BIB_ID == null)
                    BIB_ID = "NULL";
                arr_bib.add(BIB_ID);
                arr_type.add(item_type);
                // The count grows only when every field of a record has been read.
                record_count++;
            } catch (JSONException e) {
                // Only the first failing record starts PrefsActivity, and this activity stays open
                // behind it.
                if (!errormessage.equals("FUBAR")) continue;
                errormessage = " Error reading data from the server: please try again";
                Intent intent = new Intent(this, PrefsActivity.class);
                intent.putExtra("ERROR_MESSAGE", errormessage);
                startActivity(intent);
            }
        }
        // With an empty array, the loop never runs and the label reads "Total Borrowed: 0".
        setBalanceLabel("Total Borrowed: " + record_count);
        setMyLabel();
    }

	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
	 // Inflate the menu; this adds items to the action bar if present.
	  getMenuInflater().inflate(R.menu.activity_circ_history, menu);
	  return true;
	  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.menu_home:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                return true;
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;
		   }
		 return super.onOptionsItemSelected(item);
	 }

    /*
     * AlertDialog to set order of circ history returned
    */
    private Runnable showOrderList = new Runnable() {
        public void run() {
            new AlertDialog.Builder(CircHistoryActivity.this)
                    .setIcon(R.drawable.library_head_logo_small)
                    .setTitle("Order list")
                    .setSingleChoiceItems(R.array.pref_orderBy_titles, 0, new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the zero-based index into pref_orderBy_titles and is sent
                            // as a string such as "2". tempOrderBy starts as "0", the item shown
                            // checked, so Set without tapping an item sends that order.
                            tempOrderBy = String.valueOf(which);
                        }
                    })
                    .setPositiveButton("Set", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // This starts a fresh copy of this activity, which fetches again with
                            // the chosen order. The current one is not finished and stays on the
                            // back stack.
                            Intent intent = new Intent(CircHistoryActivity.this, CircHistoryActivity.class);
                            intent.putExtra(SURNAME_MESSAGE, psurname);
                            intent.putExtra(BARCODE_MESSAGE, pbarcode);
                            // ORDERBYFLAG is the extra key "1", not the order value.
                            intent.putExtra(ORDERBYFLAG, tempOrderBy);
                            startActivity(intent);
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
        }
    };

    /**
     * mHandler is created with the activity, so the order can be set before the list has loaded.
     */
    public void setListOrder(View clicked) {
        //show the AlertDialog to set the order of the list
        mHandler.post(showOrderList);
    }

    /*
     * Set balance label text
     */
    public void setBalanceLabel(String message) {
        // The label text is parsed as HTML, so markup in the message is rendered.
        TextView balLabel = (TextView) findViewById(R.id.tv_circ_history);
        balLabel.setText(getStyledTextFromHtml(message));
    }

    //set the label, message location
    public void setMyLabel() {
        //do the ListView stuff
        String[] lv_arr_title = new String[arr_title.size()];
        for (int i = 0; i < arr_title.size(); i++) {
            lv_arr_title[i] = arr_title.get(i);
        }
        String[] lv_arr_author = new String[arr_author.size()];
        for (int i = 0; i < arr_author.size(); i++) {
            lv_arr_author[i] = arr_author.get(i);
        }
        String[] lv_arr_date_borrowed = new String[arr_date_borrowed.size()];
        for (int i = 0; i < arr_date_borrowed.size(); i++) {
            lv_arr_date_borrowed[i] = arr_date_borrowed.get(i);
        }
        String[] lv_arr_renewals = new String[arr_renewals.size()];
        for (int i = 0; i < arr_renewals.size(); i++) {
            lv_arr_renewals[i] = arr_renewals.get(i);
        }
        String[] lv_arr_date_returned = new String[arr_date_returned.size()];
        for (int i = 0; i < arr_date_returned.size(); i++) {
            lv_arr_date_returned[i] = arr_date_returned.get(i);
        }
        lv_arr_bib = new String[arr_bib.size()];
        for (int i = 0; i < arr_bib.size(); i++) {
            lv_arr_bib[i] = arr_bib.get(i);
        }
        Integer[] lv_arr_type = new Integer[arr_type.size()];
        for (int i = 0; i < arr_type.size(); i++) {
            lv_arr_type[i] = arr_type.get(i);
        }
        list=(ListView) findViewById(R.id.circhistorylist);
        adapter = new HistoryListAdapter(this, lv_arr_title, lv_arr_type, lv_arr_author, lv_arr_date_borrowed, lv_arr_renewals, lv_arr_date_returned);
        list.setAdapter(adapter);
        // The click position indexes lv_arr_bib, which setMyLabel rebuilds on every call. A row
        // maps to its bib id only while arr_bib and arr_title are filled in the same order.
        list.setOnItemClickListener((parent, view, position, id) -> getItemDetails(lv_arr_bib[position]));
    }

    //Connect to server to fetch JSONarray of circulation history
    public static JSONArray getThisRecord(String psurname, String pbarcode, String orderby) throws HttpException {
        String line;
        String result = "";
        try {
            URL url = new URL("https://catalogue-api.example/JApp/circhistory.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Each timeout is 15 seconds, so a dead server can hold the progress dialog open for
            // about 30 seconds.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            //create a new URI builder, pack params, build query and encode
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("psurname", psurname)
                    .appendQueryParameter("pbarcode", pbarcode)
                    .appendQueryParameter("orderby", orderby);
            // The parameters are sent as a form-encoded POST body, not in the URL. For example,
            // "psurname=Smith&pbarcode=123&orderby=0".
            String query = builder.build().getEncodedQuery();
            //open stream for writing params
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            // A non-200 code, like a network failure, throws HttpException to the caller.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                //make the call to the server, get http="200 OK" and unpack the json response
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    // The newline added after each line does no harm, because JSON parsing ignores
                    // whitespace between tokens.
                    sb.append(line).append("\n");
                }
                result = sb.toString();
            } else {
                throw new HttpException("HTTP " + conn.getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new HttpException(e.getMessage());
        }

        JSONArray json_data = null;
        try {
            // A body that is not a JSON array throws here and leaves json_data null.
            json_data = new JSONArray(result);
        } catch (JSONException j) {
        }
        return json_data;
    }

    // Open the holdings page of the item in the browser
    public void getItemDetails(String bibId) {
        // bibId is appended to the query as given.
        Uri library = Uri.parse("http://opac.example/vwebv/holdingsInfo?sk=falsmartphone&bibId="+bibId);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, library);
        startActivity(launchBrowser);
    }

    /**
     * @param text html-formatted text to parse
     * Method to properly handle line breaks, etc when Html formatted text is returned
     * @return formatted text
     */
    public static CharSequence getStyledTextFromHtml(String text) {
        return Html.fromHtml(text);
    }

	//async task to fetch the data and fill the listview
    private class MyAsyncTask extends AsyncTask<Void, Void, Void> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and is dismissed only in onPostExecute.
            dialog = ProgressDialog.show(CircHistoryActivity.this,
                    "Please wait..",
                    "Getting Data..", true);
        }

        @Override
        protected Void doInBackground(Void... args) {
            //get the surname, barcode and order flag passed in
            Intent intent = getIntent();
            String pSurname = intent.getStringExtra(SURNAME_MESSAGE);
			
            String pBarcode = intent.getStringExtra(BARCODE_MESSAGE);
			
			String pOrderby = intent.getStringExtra(ORDERBYFLAG);
            try {
                // getStringExtra returns null for a missing extra, and trim would then throw. That
                // error is not caught by the HttpException handler, so callers must pass both
                // SURNAME_MESSAGE and BARCODE_MESSAGE.
                pSurname = pSurname.trim();
                pBarcode = pBarcode.trim();
                // These are kept in fields so the order dialog can relaunch with the same surname
                // and barcode.
                psurname = pSurname;
                pbarcode = pBarcode;
                // The result goes into the message field from the background thread. AsyncTask
                // runs onPostExecute on the UI thread after doInBackground returns, so the value
                // is there when it is read.
                message = getThisRecord(pSurname, pBarcode, pOrderby);
            } catch (HttpException h) {
                errormessage = " Error getting data from the server: please check your details and try again";
                Intent newintent = new Intent(CircHistoryActivity.this, PrefsActivity.class);
                newintent.putExtra("ERROR_MESSAGE", errormessage);
                startActivity(newintent);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            dialog.dismiss();
            // Null covers a failed request, whose error screen is already open, and a body that is
            // not a JSON array.
            if (message != null) {
                //do stuff with setText- references the UI thread
                displayStuff(message);
            } else {
                Toast.makeText(getBaseContext(), "Zero length message", Toast.LENGTH_SHORT).show();
            }
        }
    } //end of MyAsyncTask
}
