/*
 * Shows current loans from five parallel arrays read at the same position: title, due date, due
 * flag, author and type code. Each row colours its due date red when the flag is "1" and green
 * otherwise, hides a blank author, and picks an icon from the type code with the same mapping as
 * HistoryListAdapter.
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

public class ItemListAdapter extends BaseAdapter {

	/**
	 * The inflater is static, so every instance shares it and each constructor call replaces it.
	 */
	private static LayoutInflater inflater = null;

	private String[] data = null;
	private final String[] duedates;
	private final String[] dueflags;
	private final String[] authors;
	private final Integer[] types;

	/**
	 * The argument order is data, duedates, dueflags, authors, types; every array must be at least
	 * as long as data.
	 */
	public ItemListAdapter(Activity activity, String[] data, String[] duedates, String[] dueflags,
			String[] authors, Integer[] types) {
		this.duedates = duedates;
		this.dueflags = dueflags;
		this.authors = authors;
		this.types = types;
		this.data = data;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;

		if (vi == null) {
			// Passing the parent with false takes its layout params without attaching the row; the
			// ListView adds the row itself.
			vi = inflater.inflate(R.layout.list_row, parent, false);
		}

		TextView title = (TextView) vi.findViewById(R.id.title); // title
		TextView author = (TextView) vi.findViewById(R.id.author); // author
		TextView duedate = (TextView) vi.findViewById(R.id.duedate); // duedate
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
		duedate.setText(duedates[position]);
		// Every row shows the grey arrow, and the renew image is always hidden.
		rightarrow.setImageResource(R.drawable.right_grey);
		renewimg.setVisibility(View.GONE);
		author.setText(authors[position]);
		// A null, empty or literal "null" author is hidden. Setting VISIBLE otherwise is needed to
		// undo hiding left on a recycled row.
		if (authors[position] == null || authors[position].equals("") || authors[position].equals("null")){
		    author.setVisibility(View.GONE);
	    	}else{
			author.setVisibility(View.VISIBLE);
		}

		// The flag entry must not be null, or equals throws. For example, "0" or "" both give
		// green. Both branches set a background so that a recycled row never keeps red from an
		// earlier item.
		if (dueflags[position].equals("1")) {
			// flagged item - red
			duedate.setBackgroundResource(R.color.red);
		} else {
			duedate.setBackgroundResource(R.color.green);

		}

		Integer type = types[position];
		// Unboxing a null type throws NullPointerException. Unlisted codes get the book icon, so
		// every row's image is reset.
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
