/*
 * Shows display option labels as rows with a radio-style image that is on only for the row whose
 * position equals the selected index. The selection can be changed with setSelectedItem, which
 * takes effect on rows drawn afterwards.
 */
package com.evsalia.tabook.ui.listadapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsalia.tabook.R;

import java.util.List;

public class ListDisplayOptionsDialogListAdapter extends BaseAdapter {

	private Context mContext;
	private List<String> mItemsList;
	/**
	 * Position of the chosen row; a value outside 0..size-1, such as -1, leaves every row off.
	 */
	private int mSelected;

	public ListDisplayOptionsDialogListAdapter(Context context,
			List<String> items, int selected) {
		this.mContext = context;
		this.mItemsList = items;
		this.mSelected = selected;
	}

	@Override
	public int getCount() {
		return this.mItemsList.size();
	}

	@Override
	public String getItem(int position) {
		return this.mItemsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Log.i("BookmarkDialogListAdapter", "getView");
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused, so no state carries
		// over between rows.
		View rowView = inflater.inflate(
				R.layout.display_options_dialog_list_item, parent, false);
		TextView textViewTitle = (TextView) rowView.findViewById(R.id.title);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.image);

		String item = getItem(position);

		textViewTitle.setText(item);

		// Example: with mSelected 2 only the third row gets the "on" image.
		if (this.mSelected == position) {
			imageView.setBackgroundResource(R.drawable.tabook_theme_btn_radio_on_holo_dark);
		} else {
			imageView.setBackgroundResource(R.drawable.tabook_theme_btn_radio_off_holo_dark);
		}
		return rowView;
	}

	/**
	 * Only the field changes here; rows already on screen keep their image until the list redraws
	 * them.
	 */
	public void setSelectedItem(int id) {
		this.mSelected = id;
	}
}
