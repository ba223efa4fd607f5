/*
 * Turns two parallel arrays, titles and type codes, into list rows; getView reads both at the same
 * position, so types must be at least as long as data. It uses the list_row layout that
 * ItemListAdapter uses, but hides the author, due date, arrow and renew views, which leaves only
 * the title and an icon chosen from the type code.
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

public class FineFeeListAdapter extends BaseAdapter {

	/**
	 * The inflater is static, so every instance shares it and each constructor call replaces it.
	 */
	private static LayoutInflater inflater = null;

	private String[] data = null;
	private final Integer[] types;

	public FineFeeListAdapter(Activity activity, String[] data, Integer[] types) {
		this.types = types;
		this.data = data;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		// The row count comes from data alone; a null data array throws here.
		return data.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the title at that position.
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
			// A new row is inflated only when the list has none to recycle. With a null parent,
			// the layout params on the row's root are ignored.
			vi = inflater.inflate(R.layout.list_row, null);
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
		// These are hidden on every call, not only on first inflation, because a recycled row must
		// be reset each time.
		rightarrow.setVisibility(View.GONE);
		renewimg.setVisibility(View.GONE);
		duedate.setVisibility(View.GONE);
		author.setVisibility(View.GONE);

		Integer type=types[position];
		// The Integer is unboxed here, so a null type throws NullPointerException. Codes not
		// listed show no icon.
		switch (type) {
		// Type 17, for example, has no case of its own and falls through to the book icon below.
		case 14: // ILL
			image.setImageResource(R.drawable.ill_book);
			break;
		case 4: // lsong
			image.setImageResource(R.drawable.lsongs);
			break;
		case 5: // cfile
			image.setImageResource(R.drawable.icon_cfile);
			break;
		case 9: // video
			image.setImageResource(R.drawable.video);
			break;
		case 1: // book types
		case 3:
		case 7:
		case 17:
		case 19:
			image.setImageResource(R.drawable.icon_book);
			break;
		default: // a recycled row keeps no earlier icon
			image.setImageDrawable(null);
		}

		return vi;
	}

}
