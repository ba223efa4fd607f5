/*
 * Feeds a list view with one row per entry of the parallel string arrays given to the constructor,
 * all indexed by list position. Each row shows the title and due date, colours the date red or
 * green by due status, shows a cross or grey arrow by renewability and picks an icon from the item
 * type.
 */
package uk.ac.sytero.fxlibraryapp.service;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import uk.ac.sytero.fxlibraryapp.R;

/**
 * The class that ties query result data in a customised BaseAdapter
 */
public class RenewAdapter extends BaseAdapter {

    private static final int RED = R.color.red;                 //sets standard color
    private static final int GREEN = R.color.green;             //sets standard color
    private String[] data;
    /**
     * Static, so each new adapter replaces the inflater shared by every instance.
     */
    private static LayoutInflater inflater = null;
    private final String[] dues;
    private final String[] duedates;
    private final String[] renewable;
    private final String[] itemtypes;

    /**
     * Every array must be at least as long as a_data, since getCount uses its length and getView
     * reads each array at the same position.
     */
    public RenewAdapter(Activity a, String[] a_data, String[] a_dues, String[] a_renewable, String[] a_duedates, String[] a_itemtypes) {
        dues = a_dues;            //get data concerning due status
        duedates = a_duedates;
        renewable = a_renewable;
        itemtypes = a_itemtypes;
        data = a_data;
        inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return data.length;
    }

    public Object getItem(int position) {
        // Returns the position itself rather than the row's data.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused as is; every field is set again below, so old values do not
        // carry over from the row it last showed.
        if (convertView == null)
            v = inflater.inflate(R.layout.list_row, null);

        TextView textTitle = (TextView) v.findViewById(R.id.title);
        TextView textDue = (TextView) v.findViewById(R.id.duedate);
        TextView textAuthor = (TextView) v.findViewById(R.id.author);
        ImageView arrow = (ImageView) v.findViewById(R.id.list_arrow);      //arrow or cross next to each item (whether it can be renewed)
        ImageView image = (ImageView) v.findViewById(R.id.list_image);      //image next to each item (whether type)
        ImageView imageRenew = (ImageView) v.findViewById(R.id.renew_image);

        imageRenew.setVisibility(View.GONE);  //tick/cross not needed here
        textTitle.setText(data[position]);
        textDue.setText(duedates[position]);

        String due;
        String renewFlag;
        String type;
        image.setImageResource(R.drawable.ic_launcher);
        textAuthor.setVisibility(View.GONE); //author not needed here
        renewFlag = renewable[position];         // YES/NO to whether can be automatically renewed
        due=dues[position];                 // DUE/NOT DUE
        type=itemtypes[position];           // type so can display image next to title

        // Only the exact string "DUE" turns the date red; any other value, including an empty one,
        // shows green.
        if(due.equals("DUE"))  {
            textDue.setBackgroundResource(RED);
        } else {
            textDue.setBackgroundResource(GREEN);
        }

        // Only exactly "NO" shows the cancel cross; any other value shows the grey arrow.
        if (renewFlag.equals("NO")) {
            arrow.setImageResource(R.drawable.button_cancel);
        } else {
            arrow.setImageResource(R.drawable.right_grey);
        }

        // Maps the type code to a case number: for example "CD-AUD" gives 4 (song icon), while an
        // unlisted type such as "DVD" keeps 0 and is moved to 3, the book icon.
        int select = 0;
        if (type.equals("BK"))    {select=3;}
        if (type.equals("VID"))   {select=9;}
        if (type.equals("CD-AUD")){select=4;}
        if (type.equals("CD-ROM")){select=5;}
        if (select == 0)          {select=3;}   // unknown types are shown as books
        // Since select can only be 3, 4, 5 or 9 here, each row gets its icon from one of those
        // cases, which replaces the ic_launcher image set earlier.
        switch (select){      // image displayed next to each row is determined by item type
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
