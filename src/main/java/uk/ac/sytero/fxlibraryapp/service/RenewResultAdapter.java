package uk.ac.sytero.fxlibraryapp.service;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import uk.ac.sytero.fxlibraryapp.R;

/**
 * The class that ties query result data in a customised BaseAdapter
 */
public class RenewResultAdapter extends BaseAdapter {

    private static final int RED = R.color.red;                 //sets standard color
    private static final int GREEN = R.color.green;             //sets standard color
    private String[] data;
    /**
     * Static, so every adapter shares one inflater, and the most recently constructed adapter sets
     * it.
     */
    private static LayoutInflater inflater = null;
    private final String[] results;
    private final String[] duedates;

    private final String[] itemtypes;

    /**
     * Only a_data must cover every position. The other arrays may be shorter, and a missing entry
     * shows as empty text, a cross, and a book icon.
     */
    public RenewResultAdapter(Activity a, String[] a_data, String[] a_results, String[] a_duedates, String[] a_itemtypes) {
        results = a_results;
        duedates = a_duedates;
        itemtypes = a_itemtypes;
        data = a_data;
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.length;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (convertView == null)
            v = inflater.inflate(R.layout.list_row, null);

        TextView textTitle = (TextView) v.findViewById(R.id.title);
        TextView textDue = (TextView) v.findViewById(R.id.duedate);
        TextView textAuthor = (TextView) v.findViewById(R.id.author);
        ImageView arrow = (ImageView) v.findViewById(R.id.list_arrow);      //tick or cross next to each item (whether it was renewed)
        ImageView image = (ImageView) v.findViewById(R.id.list_image);      //image next to each item (whether type)
        ImageView imageRenew = (ImageView) v.findViewById(R.id.renew_image);

        textTitle.setText(data[position]);
        try {
            // A due date missing for this position leaves the text blank instead of stopping the
            // row.
            textDue.setText(duedates[position]);
        } catch (ArrayIndexOutOfBoundsException e) {
            textDue.setText("");
        }
        textAuthor.setVisibility(View.GONE);
        imageRenew.setVisibility(View.GONE);

       String result="";
       try {
           result = results[position];         // renewal result text
       } catch (ArrayIndexOutOfBoundsException e) {
           // ignore this
       }
       String type="";
       try {
          type = itemtypes[position];           // type so can display image next to title
       } catch (ArrayIndexOutOfBoundsException e) {
           // ignore this
       }

        // Case-insensitive substring match, so "Renewal SUCCESSFUL" and "success" both show the
        // tick, and "unsuccessful" the cross.
        if (result.toLowerCase().contains("success") && !result.toLowerCase().contains("unsuccess")) {
             arrow.setImageResource(R.drawable.check);
        } else {
            arrow.setImageResource(R.drawable.button_cancel);
        }

        String  dateduetext="";
        Date now = new Date();
        // Locale.US keeps the digits and parsing the same on every device locale.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        Date dateduedate;
            try {
                try {
                    // The first 10 characters are dropped, so the parsed text must start with
                    // "yyyy-MM-dd HH:mm" after a 10-character prefix. An index past the array or
                    // a shorter entry leaves "", which fails to parse.
                    dateduetext = duedates[position].substring(10);
                } catch (IndexOutOfBoundsException e) {
                    //ignore this
                }
                // parse(String) reads from the start and ignores any text after the minutes.
                dateduedate = dateFormat.parse(dateduetext);
            } catch (ParseException e) {
                dateduedate = now;      // if the date can't be parsed assume the item has not expired
            }

            // Red only when now is strictly after the due time.
            if (now.after(dateduedate)) {
                textDue.setBackgroundResource(RED);
            } else {
                textDue.setBackgroundResource(GREEN);
            }

         // The same mapping as RenewAdapter: "BK" gives 3, "CD-AUD" 4, "CD-ROM" 5 and "VID" 9.
         // Anything else, including the "" fallback, is shown as a book.
         int select = 0;
        if (type.equals("BK"))        { select=3; }
        if (type.equals("VID"))       { select=9; }
        if (type.equals("CD-AUD"))    { select=4; }
        if (type.equals("CD-ROM"))    { select=5; }
        if (select == 0)              { select=3; }     // unknown types are shown as books
        switch (select){                               // image displayed next to each row is determined by item type
            case 1:{
                 image.setImageResource(R.drawable.icon_book);
                 break;
            }
            case 3:{
                 image.setImageResource(R.drawable.icon_book);
                 break;
            }
            case 4:{
                 image.setImageResource(R.drawable.lsongs);
                 break;
            }
            case 5:{
                image.setImageResource(R.drawable.icon_cfile);
                break;
            }
            case 7:{
                image.setImageResource(R.drawable.icon_book);
                break;
            }
            case 9:{
                image.setImageResource(R.drawable.video);
                break;
            }
            case 14:{
                image.setImageResource(R.drawable.ill_book);
                break;
            }
            case 17:{
                image.setImageResource(R.drawable.icon_book);
                break;
            }
            case 19:{
                image.setImageResource(R.drawable.icon_book);
                break;
            }
            default:{
              }
         }
        return v;
    }
}
