/*
 * Builds list rows the same way as the requests list: data gives each title and the parallel types
 * array a code choosing the cover icon, with getCount taken from data.length. Rows are inflated
 * against the parent without attaching, so the list_row root keeps its layout parameters. The
 * renew, due-date and author views are hidden on each bind.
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

public class SavedListAdapter extends BaseAdapter {
	
	private String[] data;
	/**
	 * Static field shared by every instance; the latest constructor's Activity supplies it.
	 */
	private static LayoutInflater inflater=null;
	private final Integer[] types;
	
	public SavedListAdapter(Activity a, String[] d,  Integer[] s) {
	        types = s;
			data = d;
	        inflater = (LayoutInflater)a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	 
	@Override
	public int getCount() {
	        return data.length;
	}
	
	@Override
	public Object getItem(int position) {
	        // Returns the boxed position, matching getItemId.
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
            vi = inflater.inflate(R.layout.list_row, parent, false);
        
        TextView ltitle = (TextView)vi.findViewById(R.id.title);
        TextView lauthor = (TextView)vi.findViewById(R.id.author);
        TextView ldue = (TextView)vi.findViewById(R.id.duedate);
        ImageView arrow = (ImageView) vi.findViewById(R.id.list_arrow);
        ImageView coverimage = (ImageView) vi.findViewById(R.id.list_image);
        ImageView renew = (ImageView) vi.findViewById(R.id.renew_image);
        	
        // Title is set and the three extra views hidden on every bind, so a reused row shows none
        // of its former state.
        ltitle.setText(data[position]);
        arrow.setImageResource(R.drawable.world_link);
        renew.setVisibility(View.GONE);
        ldue.setVisibility(View.GONE);
        lauthor.setVisibility(View.GONE);

        // A null element in types would throw NullPointerException when unboxed here.
        int type = types[position];
        
        // Example: code 23 shows icon_cfile, 9 video, 4 lsongs and 14 ill_book; 2, 3, 25 and 26
        // name icon_book explicitly.
        switch (type) {
        		case 2: coverimage.setImageResource(R.drawable.icon_book);
        			break;
        		case 3: coverimage.setImageResource(R.drawable.icon_book);
        			break;
        		case 4: coverimage.setImageResource(R.drawable.lsongs);
            	  	break;
            	case 14: coverimage.setImageResource(R.drawable.ill_book);
              	  	break;  
        		case 9: coverimage.setImageResource(R.drawable.video);
            	  	break;
        		case 23: coverimage.setImageResource(R.drawable.icon_cfile);
            	  	break;
	      	    case 25: coverimage.setImageResource(R.drawable.icon_book);
	      	    	break;
	      	    case 26: coverimage.setImageResource(R.drawable.icon_book);
      	    		break;
        	// Unlisted codes fall back to icon_book as well, so every row gets an image and
        	// recycled rows never keep an old one.
        	default:
        		  coverimage.setImageResource(R.drawable.icon_book);
        		  break;
        } // end switch
        
        return vi;
    }
} // end adaptor
