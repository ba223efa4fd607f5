/*
 * Supplies list rows from two parallel arrays: data gives each row's title and types gives a
 * numeric code that picks the row's cover icon. getCount follows data.length, so types must hold
 * at least as many entries. getView shows the title, arrow and cover image, and hides the renew,
 * due-date and author views.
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

public class RequestsListAdapter extends BaseAdapter {
	
	private String[] data;
	/**
	 * Static, so every instance shares one inflater and each constructor replaces it with one from
	 * its own Activity.
	 */
	private static LayoutInflater inflater=null;
	private final Integer[] types;
	
	public RequestsListAdapter(Activity a, String[] d,  Integer[] t) {
	        types = t;
			data = d;
	        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	 
	@Override
	public int getCount() {
	        return data.length;
	}
	
	@Override
	public Object getItem(int position) {
	        // Returns the boxed position rather than the title string, matching getItemId.
	        return position;
	}

    @Override
    public long getItemId(int position) {
            return position;
    }

    /**
     * @param position the row item to display
     * @param view the row view to reuse, or null to inflate a new one
     * @param parent the list the row belongs to
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View vi=view;
        if(view==null)
            vi = inflater.inflate(R.layout.list_row, null);
        
        TextView ltitle = (TextView)vi.findViewById(R.id.title);
        TextView lauthor = (TextView)vi.findViewById(R.id.author);
        TextView ldue = (TextView)vi.findViewById(R.id.duedate);
        ImageView arrow = (ImageView) vi.findViewById(R.id.list_arrow);
        ImageView coverimage = (ImageView) vi.findViewById(R.id.list_image);
        ImageView renew = (ImageView) vi.findViewById(R.id.renew_image);
        	
        // Title, arrow and hidden views are set on every bind, so a recycled row keeps none of its
        // former content.
        ltitle.setText(data[position]);
        arrow.setImageResource(R.drawable.world_link);
        renew.setVisibility(View.GONE);
        ldue.setVisibility(View.GONE);
        lauthor.setVisibility(View.GONE);

        // Unboxing a null entry in types would throw NullPointerException here.
        int type = types[position];
        
        // Example: code 4 shows lsongs and 14 shows ill_book, while 1, 3, 7, 17 and 19 all share
        // icon_book.
        switch (type) {
        		case 1: coverimage.setImageResource(R.drawable.icon_book);
        			break;
        		case 3:	coverimage.setImageResource(R.drawable.icon_book);
    				break;
        		case 4: coverimage.setImageResource(R.drawable.lsongs);
            	  	break;
        		case 5: coverimage.setImageResource(R.drawable.icon_cfile);
            	  	break;
        		case 7: coverimage.setImageResource(R.drawable.icon_book);
				  	break;				  	
        		case 9: coverimage.setImageResource(R.drawable.video);
			  		break;
        		case 14: coverimage.setImageResource(R.drawable.ill_book);
			  		break;	
        		case 17: coverimage.setImageResource(R.drawable.icon_book);
        			break;
        		case 19: coverimage.setImageResource(R.drawable.icon_book);
        			break;
        		
        	// Any other code clears the image, so a recycled row does not keep the previous row's
        	// icon.
        	default:
        		  coverimage.setImageDrawable(null);
        		  break;
        } // end switch
        
        return vi;
    }
} // end adaptor
