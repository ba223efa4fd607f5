/*
 * Sends a renewal request for one item or for all of a borrower's items, then lists the server's
 * answer per item. onCreate starts MyAsyncTask only when AppStatus reports a connection. The
 * task's background step reads the SURNAME_MESSAGE, BARCODE_MESSAGE, ITEMID and DUE_FLAG extras
 * and posts them through renewThisRecord, and onPostExecute passes the parsed array to
 * displayStuff on the UI thread. displayStuff fills four parallel lists and counts attempted
 * renewals for the header, then setMyLabel builds RenewResultAdapter and makes a tap report
 * whether that row's result reads as a success. Back opens MainActivity instead of the previous
 * screen.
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
import java.util.ArrayList;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.sytero.fxlibraryapp.service.RenewResultAdapter;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RenewResultActivity extends Activity {

    /** Local app variables **/

    private ArrayList<String> titles;
    /**
     * Index i in titles, dueDates, results and itemTypes describes the same list row. Each branch
     * of displayStuff adds to all four lists at once.
     */
    private ArrayList<String> dueDates;
    private ArrayList<String> results;
    private ArrayList<String> itemTypes;

    ListView list;
    RenewResultAdapter adapter;
    /**
     * Kept as a field because the click listener reads it by row position after setMyLabel
     * returns.
     */
    private String[] resultArray;



    public String ITEM_ID = "1234";
    /**
     * Counts complete item rows. It starts at zero once per activity, and displayStuff only adds
     * to it.
     */
    Integer attemptedCount = 0;

    String jmessage = "";
    /**
     * Written on the worker thread by renewThisRecord and read in onPostExecute. It stays null
     * when the request fails or the body is not a JSON array.
     */
    JSONArray message = null;
    public String errormessage = "FUBAR";


    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setAppTheme( this );
        setContentView(R.layout.activity_renew_result);
        // Without a connection, NoNetworkActivity is shown and finish() drops this screen, so no
        // renewal is sent.
        if(AppStatus.getInstance(this).isOnline(this)){
            new MyAsyncTask().execute();
        } else {
            Intent intent = new Intent(this, NoNetworkActivity.class);
            startActivity(intent);
            finish();
        }
    }



    /**
     * Builds one row for each ERROR entry and another for each element carrying all item fields.
     * So a single element holding both produces two rows.
     */
    public void displayStuff(JSONArray message) {

        titles = new ArrayList<String>();
        dueDates = new ArrayList<String>();
        results = new ArrayList<String>();
        itemTypes = new ArrayList<String>();
        JSONObject json_data;
        for (int i = 0; i < message.length(); i++) {
            try {
                // An element that is not an object opens PrefsActivity with an error text, and the
                // loop goes on to the next element.
                json_data = message.getJSONObject(i);
            } catch (JSONException e) {
                errormessage = "ERROR getting your data: please try again later";
                Intent intent = new Intent(this, PrefsActivity.class);
                intent.putExtra("ERROR_MESSAGE", errormessage);
                startActivity(intent);
                continue;
            }

            try {
                // get the error, if any
                jmessage = " ERROR: " + json_data.getString("ERROR");
                // An ERROR field adds a row to every list, so the rows stay in step.
                titles.add(jmessage);
                results.add(jmessage);
                dueDates.add("No Date");
                itemTypes.add("");
            } catch (JSONException e1) {
            }

            try {
                ITEM_ID = json_data.getString("item_id");
            } catch (JSONException e2) {
                ITEM_ID = "0";
            }

            // A row counts toward attemptedCount only when title, duedate, itemtype and sysmessage are
            // all present. They are read before any list grows, so a missing one adds nothing.
            try {
                String itemtype = json_data.getString("itemtype");
                String sysmessage = json_data.getString("sysmessage");
                // get the title
                jmessage =  json_data.getString("title");
                titles.add(jmessage);
                // The due date is shown as the server's text with a "Due Date: " prefix and is not
                // parsed.
                jmessage =  "Due Date: " + json_data.getString("duedate");
                if (! jmessage.equals( null ) && ! jmessage.equals( "" )) {
                    dueDates.add(jmessage);
                } else {
                    dueDates.add("No Date");
                }
                jmessage =  itemtype;
                itemTypes.add(jmessage);
                // The tap handler searches this "Renew result: " text to decide which toast to
                // show.
                jmessage =  "Renew result: " + sysmessage;
                results.add(jmessage);
                attemptedCount = attemptedCount + 1;
            } catch (JSONException e) {
            }
        }
        // The plural is used only above one: 0 gives "Attempted to renew 0 item", 1 gives "... 1
        // item" and 2 gives "... 2 items".
        String neatMessage = "";
        if (attemptedCount>1) {
            neatMessage = "Attempted to renew " + attemptedCount.toString() + " items";
        } else {
            neatMessage = "Attempted to renew " + attemptedCount.toString() + " item";
        }

        setBalanceLabel(neatMessage);
        // Runs after the loop, so the list shows every row collected from the array.
        setMyLabel(jmessage);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_renew_result, menu);
        return true;
    }

    /**
     * Home starts MainActivity without finishing this screen. The up arrow navigates to the parent
     * NavUtils resolves.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_home:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                return true;
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Posts surname, barcode, itemid and allFlag as form fields. Throws HttpException when the
     * request fails or the status is not 200, and returns null when the body is not a JSON array.
     */
    public static JSONArray renewThisRecord( String surname, String barcode, String item_id , String action_flag)
            throws HttpException {
        String responseText = "";

        // The outer catch also catches the non-200 HttpException thrown inside and rewraps its
        // message. The caller sees a single HttpException type with text such as "HTTP 404".
        try {
            //set the connection
            URL url = new URL("https://library.example/JApp/renewitems.php");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting and each read are limited to 15 seconds, and a timeout surfaces as
            // HttpException.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            //Encode parameters for the POST body
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("psurname", surname)  /** these are the parameters it expects   **/
                    .appendQueryParameter("pbarcode", barcode)
                    .appendQueryParameter("itemid", item_id)
                    .appendQueryParameter("allFlag", action_flag);
            // The fields are named itemid and allFlag here. allFlag is "ALL" for renew-all or the
            // R.string.single text for one item, as put in the DUE_FLAG extra by RenewActivity.
            String query = builder.build().getEncodedQuery();
            //Open connection for sending data
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            // The writer is closed before getResponseCode, so the whole body is sent before the
            // reply is read.
            writer.close();
            os.close();

            int response_code = conn.getResponseCode();

            // Check if successful connection made
            if (response_code == HttpURLConnection.HTTP_OK) {
                // Read message response from server into a Buffered Reader, then into the result string
                BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();

                String line;
                while ((line = r.readLine()) != null) {
                    sb.append(line + "\n"); /** add JSON response lines to result variable **/
                }
                responseText = sb.toString();
            } else { // Did not receive successful reply response
                throw new HttpException("HTTP " + response_code);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            throw new HttpException(e.getMessage());
        }

        JSONArray jArrayMessage = null;

        try {
            // An empty body, or a JSON object instead of an array, gives null here rather than an
            // exception.
            jArrayMessage = new JSONArray(responseText);
        } catch (JSONException e) {
        }
        return jArrayMessage;
    }



    /**
     * The header text goes through Html.fromHtml, so markup in it is rendered.
     */
    public void setBalanceLabel(String data) {
        TextView t = (TextView) findViewById(R.id.tv_renewed_header);
        t.setText( getStyledTextFromHtml( data ) );
    }

    public void setMyLabel(String data) {

        // Copies each list into an array in the same order for RenewResultAdapter.
        String titleArray[] =new String [titles.size()];
        for(int i=0; i<titles.size(); i++) {
            titleArray[i]=titles.get(i);
        }

        resultArray =new String [results.size()];
        for(int i=0; i<results.size(); i++) {
            resultArray[i]=results.get(i);
        }

        String itemtypesArray[] =new String [itemTypes.size()];
        for(int i=0; i<itemTypes.size(); i++) {
            itemtypesArray[i]=itemTypes.get(i);
        }

        String dueDateArray[] =new String [dueDates.size()];
        for(int i=0; i<dueDates.size(); i++) {
            dueDateArray[i]=dueDates.get(i);
        }

        // Each call creates a fresh adapter and listener, replacing any earlier ones.
        list=(ListView)findViewById(R.id.renewedlist);
        adapter=new RenewResultAdapter(this, titleArray, resultArray, dueDateArray , itemtypesArray);
        if(adapter==null) {
            Toast.makeText(getBaseContext(), "We have a NULL adapter!!", Toast.LENGTH_SHORT).show();
        }
        else {
            list.setAdapter(adapter);
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            // position indexes resultArray, relying on list rows following the array order. For
            // example, "Renew result: Item renewed successfully" gives the renewed toast, while
            // "Renew result: Unsuccessful" gives the sorry toast because it contains "unsuccess".
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The match is case-insensitive over the whole "Renew result: ..." text, so any
                // server message containing "success", but not "unsuccess", counts as renewed.
                if(resultArray[ position ].toLowerCase().contains("success") && !resultArray[ position ].toLowerCase().contains("unsuccess") ) {
                    Toast.makeText(getBaseContext(), "This item has been renewed until date shown", Toast.LENGTH_SHORT ).show();
                } else {
                    Toast.makeText(getBaseContext(), "SORRY - This item could not be renewed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }


    /**
     * Opens the catalogue holdings page for a bibliographic id in whatever app handles
     * ACTION_VIEW. bib_id is appended to the query string as it is.
     */
    public void getItemDetails(View view, String bib_id ) {

        String queryjsonurl = "http://catalogue.example/vwebv/holdingsInfo?sk=falsmartphone&bibId=" + bib_id;
        Uri uri = Uri.parse(queryjsonurl);
        Intent browser = new Intent( Intent.ACTION_VIEW, uri);
        startActivity(browser);

    }


    /**
     * Parses the text as HTML, so tags are rendered and entities decoded.
     */
    public static CharSequence getStyledTextFromHtml( String text ){
        return Html.fromHtml( text );
    }


    @Override
    public void onBackPressed() {
        // super is not called, so Back opens MainActivity and this screen stays on the back stack
        // beneath it.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on a worker. An
     * indeterminate progress dialog covers the request.
     */
    private class MyAsyncTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute()
        {
            dialog = ProgressDialog.show(RenewResultActivity.this, "Please wait..", "Doing stuff..", true);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Intent intent = getIntent();

            // These literal keys match the ones RenewActivity puts. Both surname and barcode must
            // be present, since trim() is called on them.
            String surnameMessage = intent.getStringExtra("SURNAME_MESSAGE");
            String barcodeMessage = intent.getStringExtra("BARCODE_MESSAGE");
            String item_id = intent.getStringExtra("ITEMID");
            // DUE_FLAG is "ALL" for renew-all and the R.string.single text for one item. For
            // renew-all no ITEMID is put, so item_id is null.
            String allFlag = intent.getStringExtra("DUE_FLAG");
            try {
                message = renewThisRecord(surnameMessage.trim(), barcodeMessage.trim(), item_id, allFlag);
            } catch (HttpException e) {
                // On failure, message is not assigned and the error screen is started from the
                // worker thread.
                errormessage = "ERROR getting your data: please try again later";
                Intent intent2 = new Intent(RenewResultActivity.this, PrefsActivity.class);
                intent2.putExtra("ERROR_MESSAGE", errormessage);
                startActivity(intent2);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed before the rows are built.
            dialog.dismiss();

            // message is null when the request failed, whose error screen is already open.
            if (message != null) displayStuff(message);

        }
    }

}
