/*
 * Supplies rows of a single-choice list. Each string becomes a title next to an image whose
 * background shows a selected or unselected radio state, chosen by comparing the row's position
 * with mSelected. setSelectedItem moves the mark, which only shows on rows drawn afterwards.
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

public class ReaderViewModesDialogListAdapter extends BaseAdapter {
	
	// Class Members
	private Context mContext;
	private List<String> mItemsList;
	/**
	 * Position of the marked row; a value outside 0 to size-1 leaves every row unmarked.
	 */
	private int mSelected;
	
	public ReaderViewModesDialogListAdapter(Context context, List<String> itemsList, int selected) {
		this.mContext = context;
		this.mItemsList = itemsList;
		this.mSelected = selected;
	}

	@Override
	public int getCount() {
		return mItemsList.size();
	}

	@Override
	public String getItem(int position) {
		return mItemsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.i("BookmarkDialogListAdapter","getView");
		
	    LayoutInflater inflater = (LayoutInflater) mContext
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A new row is inflated on each call and convertView is not reused.
		View rowView = inflater.inflate(R.layout.display_options_dialog_list_item,
			        parent, false);
		
		// initialize all the list items
		TextView textViewTitle = (TextView) rowView.findViewById(R.id.title);
		ImageView imageView = (ImageView) rowView.findViewById(R.id.image);
			
		String item = getItem(position);
		
		textViewTitle.setText(item);
		
		if(mSelected == position)
			imageView.setBackgroundResource(R.drawable.tabook_theme_btn_radio_on_holo_dark);
		else
			imageView.setBackgroundResource(R.drawable.tabook_theme_btn_radio_off_holo_dark);
		
		return rowView;
	}
	
	public void setSelectedItem(int item)
	{
		this.mSelected = item;
	}

}
