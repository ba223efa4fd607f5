/*
 * Builds borrowing-history rows from six parallel arrays read at the same position: title, type
 * code, author, borrow date, renewals and return date. getView reuses a recycled row or inflates
 * history_list_row, then fills every field on each call. The author is hidden when it is blank,
 * and the icon is chosen from the type code, with any unlisted code falling back to the book icon.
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

public class HistoryListAdapter extends BaseAdapter {

	/**
	 * The inflater is static, so every instance shares it and each constructor call replaces it.
	 */
	private static LayoutInflater inflater = null;

	private String[] data = null;
	private final String[] authors;
	private final String[] renewals;
	private final String[] date_borrowed;
	private final String[] date_returned;
	private final Integer[] types;

	/**
	 * The argument order (types, authors, date_borrowed, renewals, date_returned) differs from the
	 * field order, so callers must pass the arrays in this exact order.
	 */
	public HistoryListAdapter(Activity activity, String[] data, Integer[] types, String[] authors,
			String[] date_borrowed, String[] renewals, String[] date_returned) {
		this.types = types;
		this.authors = authors;
		this.renewals = renewals;
		this.date_borrowed = date_borrowed;
		this.date_returned = date_returned;
		this.data = data;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		if (convertView == null) {
			// Passing the parent with false takes its layout params without attaching the row; the
			// ListView adds the row itself.
			vi = inflater.inflate(R.layout.history_list_row, parent, false);
		}

		TextView title = (TextView) vi.findViewById(R.id.title); // title
		TextView author = (TextView) vi.findViewById(R.id.author); // author
		TextView date_borrowed = (TextView) vi.findViewById(R.id.date_borrowed); // date borrowed
		TextView renewals = (TextView) vi.findViewById(R.id.renewals); // renewals
		TextView date_returned = (TextView) vi.findViewById(R.id.date_returned); // date returned
		ImageView rightarrow = (ImageView) vi.findViewById(R.id.list_arrow); // list
																				// item
																				// right
																				// arrow
																				// image
		ImageView image = (ImageView) vi.findViewById(R.id.list_image); // list
																		// item
																		// icon
																		// image
		ImageView renewimg = (ImageView) vi.findViewById(R.id.renew_image);

		title.setText(data[position]);
		author.setText(authors[position]);
		// The literal text "null" is treated like a missing author. The VISIBLE branch is needed
		// because a recycled row may have been hidden for an earlier item.
		if (authors[position] == null || authors[position].equals("") || authors[position].equals("null")){
		    author.setVisibility(View.GONE);
	    	}else{
			author.setVisibility(View.VISIBLE);
		}
		// The this qualifier is required because the local TextViews shadow the array fields of
		// the same names.
		date_borrowed.setText(this.date_borrowed[position]);
		renewals.setText(this.renewals[position]);
		date_returned.setText(this.date_returned[position]);
		
		// History rows show the world_link image where loan rows show a grey arrow.
		rightarrow.setImageResource(R.drawable.world_link);
		
		renewimg.setVisibility(View.GONE);

		Integer type = types[position];
		// Unboxing a null type throws NullPointerException. Any unlisted code, such as 7, takes
		// the default book icon, so every row's image is set. These codes differ from
		// FineFeeListAdapter's, which uses 5 for the cfile icon where this uses 23.
		switch (type) {
		case 4: // lsong
			image.setImageResource(R.drawable.lsongs);
			break;
        case 2: // book types
		case 3:
		case 25:
		case 26:
						image.setImageResource(R.drawable.icon_book);
			break;
		case 23: // cfile
			image.setImageResource(R.drawable.icon_cfile);
			break;
		case 14: // ILL
			image.setImageResource(R.drawable.ill_book);
			break;
		case 9: // video
			image.setImageResource(R.drawable.video);
			break;
		default:
			image.setImageResource(R.drawable.icon_book);
			break;
		}

		return vi;
	}

}
