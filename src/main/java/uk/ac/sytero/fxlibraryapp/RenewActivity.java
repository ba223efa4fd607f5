/*
 * Fetches a borrower's renewable loans and lists them, so the user can renew one item or all of
 * them. onCreate starts MyAsyncTask only when AppStatus reports a connection. The task's
 * background step reads surname and barcode from the launching intent into psurname and pbarcode
 * and posts them through getThisRecord, and onPostExecute hands the parsed array to displayStuff
 * on the UI thread. displayStuff turns the JSON objects into parallel lists and counts renewable
 * items, then setMyLabel turns the lists into arrays for RenewAdapter and wires row taps. A tap,
 * or renewAllMyItems, opens RenewResultActivity with the stored surname and barcode, which the
 * task sets before the list appears.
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.ac.sytero.fxlibraryapp.service.RenewAdapter;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RenewActivity extends Activity {
    /**
     * These two constants are the extra keys the launching intent must use, because doInBackground
     * reads surname and barcode by them.
     */
    public static final String SURNAME_MESSAGE = "SURNAME";
    public static final String BARCODE_MESSAGE = "BARCODE";
    public static final String ITEMID = "1234";
    public static final String DUE_FLAG = "ALL";
    /**
     * Both start as the key strings and are overwritten in doInBackground with the intent's
     * values, which are null if an extra is absent. Both are forwarded with every renewal request.
     */
    public String psurname = SURNAME_MESSAGE;
    public String pbarcode = BARCODE_MESSAGE;

    /**
     * The six lists are recreated on each displayStuff call and grow together only for fully read
     * rows. So index i in every list, and in the arrays built from them, describes the same item.
     */
    private ArrayList<String> titles;
    private ArrayList<String> dueDates;
    private ArrayList<String> itemIds;
    private ArrayList<String> itemTypes;
    private ArrayList<String> dueFlags;
    private ArrayList<String> renewFlags;
    protected TextView textViewlabel;
    ListView list;
    RenewAdapter adapter;
    int clickCounter = 0;
    /**
     * It starts at zero once per activity, and displayStuff only adds to it. If it is still zero
     * after the loop, the renew-all link is hidden.
     */
    Integer renewableCount = 0;
    /**
     * Holds the item id of the row being parsed, or "0" when the row has none.
     */
    public String ITEM_ID = ITEMID;
    public String BIB_ID = "1234";
    private String[] itemIdArray;
    private String[] renewArray;
    /**
     * Holds "DUE" or "NOTDUE" for the row being parsed and is copied into dueFlags.
     */
    public String dueDateFlag = "NOTDUE";
    public String errormessage = "FUBAR";
    String jmessage = "";


    /**
     * Written on the worker thread by getThisRecord and read in onPostExecute. It stays null when
     * the request fails or the body is not a JSON array.
     */
    JSONArray message = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setAppTheme( this );
        setContentView(R.layout.activity_renew);
        // Without a connection, NoNetworkActivity is shown instead and finish() drops this screen,
        // so no request is made.
        if(AppStatus.getInstance(this).isOnline(this)){
            new MyAsyncTask().execute();
        } else {
            Intent intent = new Intent(this, NoNetworkActivity.class);
            startActivity(intent);
            finish();
        }
    }




    /**
     * Runs on the UI thread from onPostExecute. It checks connectivity again and leaves for
     * NoNetworkActivity before touching any data.
     */
    public void displayStuff(JSONArray message) {
        if(AppStatus.getInstance(this).isOnline(this)){
            //do nothing
        } else {
            Intent intent = new Intent(this, NoNetworkActivity.class);
            startActivity(intent);
            finish();
            return;
        }

        titles = new ArrayList<String>();
        dueDates = new ArrayList<String>();
        dueFlags = new ArrayList<String>();
        itemIds = new ArrayList<String>();
        renewFlags = new ArrayList<String>();
        itemTypes = new ArrayList<String>();
        JSONObject json_data;
        for (int i = 0; i < message.length(); i++) {
            try {
                // An element that is not an object opens PrefsActivity with an error text, but the
                // loop goes on. So several bad elements open several error screens.
                json_data = message.getJSONObject(i);
            } catch (JSONException e) {
                errormessage = "ERROR getting your data: please try again later";
                Intent intent = new Intent(this, PrefsActivity.class);
                intent.putExtra("ERROR_MESSAGE", errormessage);
                startActivity(intent);
                continue;
            }

            try {
                // get the error, if any, and show it
                jmessage = " ERROR: " + json_data.getString("ERROR");
                Toast.makeText(getBaseContext(), jmessage, Toast.LENGTH_LONG).show();
                // Because this runs inside the loop, the list is rebuilt from the rows collected
                // so far each time an element carries ERROR.
                setMyLabel(jmessage);
            } catch (JSONException e1) {
            }

            try {
                ITEM_ID = json_data.getString("item_id");
            } catch (JSONException e2) {
                // A row without item_id keeps "0", and that is the id a tap on it would send for
                // renewal.
                ITEM_ID = "0";
            }

            String duedate = "";
            try {
                duedate = json_data.getString("duedate");
            } catch (JSONException e2) {
            }
            // The pattern wants a two-digit day, a three-letter English month, a two-digit year
            // and 24-hour time. Locale.US keeps month parsing independent of the device language.
            SimpleDateFormat curFormater = new SimpleDateFormat("dd-MMM-yy HH:mm", Locale.US);
            Date dateObj = null;
            try {
                // An empty or unparsable due date leaves dateObj null, which the check below
                // treats as not due.
                dateObj = curFormater.parse(duedate);
            } catch (ParseException e) {
            } catch( android.net.ParseException e ){
            }


            // A row is DUE only once the current time is past its due moment; a due moment now or
            // later gives NOTDUE.
            if (dateObj != null && new Date().after(dateObj)) {
                dueDateFlag = "DUE";
            } else {
                dueDateFlag = "NOTDUE";
            }

            String canRenew = "";
            try {
                canRenew = json_data.getString("canRenew");
            } catch (JSONException e2) {
            }
            // "N" becomes "NO", and "Y" becomes "YES" and adds one to renewableCount. Any other value,
            // including an empty one from a missing field, is kept unchanged, and such a row can
            // still be tapped to renew.
            if (canRenew.equals(null) || canRenew.equals("N")) {
                canRenew = "NO";
            }
            if (canRenew.equals("Y")) {
                renewableCount = renewableCount + 1;
                canRenew = "YES";
            }
            // A row without a title, due date or item type adds nothing to any list.
            try {
                // itemtype, duedate and title are all read before the first add, so a missing
                // field throws before any list grows and the six lists keep equal lengths.
                String itemtype = json_data.getString("itemtype");
                // The due date shown is the raw server text with a " DUEDATE: " prefix, not the
                // parsed Date.
                jmessage = " DUEDATE: " + json_data.getString("duedate");
                titles.add(json_data.getString("title"));
                dueDates.add(jmessage);
                itemTypes.add(itemtype);

                if (dueDateFlag.equals(null)) {
                    dueDateFlag = "NOTDUE";
                }
                dueFlags.add(dueDateFlag);
                if (ITEM_ID.equals(null)) {
                    ITEM_ID = "NULL";
                }
                itemIds.add(ITEM_ID);


                renewFlags.add(canRenew);

            } catch (JSONException e) {
            }


        }
        //hide the RenewAllLink if there is nothing renewable in the account
        if (renewableCount == 0) {
            // The link is only set to GONE here and is never made visible again by this code.
            textViewlabel = (TextView) findViewById(R.id.tv_renew_all_link);
            textViewlabel.setVisibility(View.GONE);
        }
        // The label goes through Html.fromHtml, so any markup in it is rendered.
        setBalanceLabel("Renewable Items: " + renewableCount);
        // Runs after the loop, so the list shows every row collected from the array.
        setMyLabel(jmessage);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_renew, menu);
        return true;
    }

    /**
     * Home and settings start new activities without finishing this one. The action-bar up arrow
     * navigates to the parent activity NavUtils resolves for this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.menu_home:
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_settings:
                Intent settings = new Intent(this, PrefsActivity.class);
                startActivity(settings);
                return true;
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



    public void setBalanceLabel(String data) {


        TextView t = (TextView) findViewById(R.id.tv_renew_account_items);
        t.setText( getStyledTextFromHtml( data ) );
    }

    /**
     * Copies each list into an array in the same order. itemIdArray and renewArray are fields
     * because the click listener reads them by row position after this method returns.
     */
    public void setMyLabel(String data) {

        String titleArray[] =new String [titles.size()];
        for(int i=0; i<titles.size(); i++) {
            titleArray[i]=titles.get(i);
        }

        String dueDateArray[] =new String [dueDates.size()];
        for(int i=0; i<dueDates.size(); i++) {
            dueDateArray[i]=dueDates.get(i);
        }

        String dueFlagArray[] =new String [dueFlags.size()];
        for(int i=0; i<dueFlags.size(); i++) {
            dueFlagArray[i]=dueFlags.get(i);
        }

        itemIdArray =new String [itemIds.size()];
        for(int i=0; i<itemIds.size(); i++) {
            itemIdArray[i]=itemIds.get(i);
        }

        renewArray =new String [renewFlags.size()];
        for(int i=0; i<renewFlags.size(); i++) {
            renewArray[i]=renewFlags.get(i);
        }

        String itemtypesArray[] =new String [itemTypes.size()];
        for(int i=0; i<itemTypes.size(); i++) {
            itemtypesArray[i]=itemTypes.get(i);
        }

        // Each call creates a fresh adapter and listener, replacing any set by an earlier call.
        list=(ListView)findViewById(R.id.renewlist);
        adapter=new RenewAdapter(this, titleArray, dueFlagArray,
                renewArray, dueDateArray, itemtypesArray);
        if(adapter==null) {
            Toast.makeText(getBaseContext(), "We have a NULL adapter!!", Toast.LENGTH_SHORT).show();
        }
        else {
            list.setAdapter(adapter);
        }

        list.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position is used directly as an index into renewArray and itemIdArray. This
                // relies on the list rows following the order of the arrays given to RenewAdapter.
                if(renewArray[ position ].equals("NO") ) {
                    Toast.makeText(getBaseContext(), "SORRY - This item cannot be renewed", Toast.LENGTH_SHORT ).show();
                } else {
                    renewItemDetails( view , itemIdArray[position] );
                }
            }
        });

    }



    /**
     * Opens RenewResultActivity for one item. The literal extra keys here match those
     * RenewResultActivity reads, and DUE_FLAG carries the R.string.single text instead of "ALL".
     */
    public void renewItemDetails(View view, String itemid) {
         Intent intent = new Intent(this, RenewResultActivity.class);
            intent.putExtra("SURNAME_MESSAGE", psurname);
            intent.putExtra("BARCODE_MESSAGE", pbarcode);
            intent.putExtra("ITEMID", itemid);
            intent.putExtra("DUE_FLAG", getString(R.string.single));
        startActivity(intent);

    }



    /**
     * Posts surname, barcode and item_id as form fields and returns the parsed array. Throws
     * HttpException when the request fails or the status is not 200, and returns null when the
     * body is not a JSON array.
     */
    public static JSONArray getThisRecord( String surname, String barcode, String item_id )
            throws HttpException {
        String responseText = "";

        // The outer catch also catches the HttpException thrown for a non-200 status and wraps its
        // message again, so a server error reaches the caller as an HttpException with text such
        // as "HTTP 500".
        try {
            //set the connection
            URL url = new URL("https://library.example/JApp/myrenewableitems.php");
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
                    .appendQueryParameter("item_id", item_id);
            // Produces percent-encoded name=value pairs joined by "&". For example, a surname "O
            // Neil" becomes psurname=O%20Neil, and the empty item_id from the task is still sent
            // as "item_id=".
            String query = builder.build().getEncodedQuery();
            //Open connection for sending data
            OutputStream os = conn.getOutputStream();
            // The writer is closed before getResponseCode, so the whole body is sent before the
            // reply is read.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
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
                    // Lines are rejoined with "\n", which the JSON parser treats as whitespace.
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
     * Parses the text as HTML, so tags are rendered and entities decoded in the label.
     */
    public static CharSequence getStyledTextFromHtml( String text ){
        return Html.fromHtml( text );
    }



    /**
     * The View parameter gives this the signature of a click handler. No ITEMID extra is added,
     * and DUE_FLAG "ALL" asks for every item to be renewed.
     */
    public void renewAllMyItems(View view) {

        Intent intent = new Intent(this, RenewResultActivity.class);
        intent.putExtra("SURNAME_MESSAGE", psurname);
        intent.putExtra("BARCODE_MESSAGE", pbarcode);
        intent.putExtra("DUE_FLAG", "ALL");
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
            dialog = ProgressDialog.show(RenewActivity.this, "Please wait..", "Doing stuff..", true);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {

            // Get the message from the intent
            Intent intent = getIntent();
            // An absent extra gives null here.
            String surnameMessage = intent.getStringExtra(RenewActivity.SURNAME_MESSAGE);
            String barcodeMessage = intent.getStringExtra(RenewActivity.BARCODE_MESSAGE);
            // Kept in fields so that later renewal intents can carry them.
            psurname = surnameMessage;
            pbarcode = barcodeMessage;
            try {
                // Get JSON string from the php web service
                message = getThisRecord(surnameMessage, barcodeMessage, "");
            } catch (HttpException e) {
                // On failure, message is not assigned and the error screen is started from the
                // worker thread.
                errormessage = "ERROR getting your data: please try again later";
                Intent intent2 = new Intent(RenewActivity.this, PrefsActivity.class);
                intent2.putExtra("ERROR_MESSAGE", errormessage);
                startActivity(intent2);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The dialog is dismissed before displayStuff, which may itself leave for another
            // screen.
            dialog.dismiss();
            // message is null when the request failed, whose error screen is already open.
            if (message != null) displayStuff(message);

        }
    }

}
