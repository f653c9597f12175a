/*
 * Supplies rows for a checkbox list of one customer's titles, loaded through the database manager
 * and cut down to distinct entries in first-seen order. getView ticks a row when the shared static
 * title list in the issue filter parameters contains that title.
 */
package com.evsalia.tabook.ui.listadapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.FilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Title;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class TitleFilterDialogListAdapter extends BaseAdapter {

	private Context mContext = null;

	private ArrayList<Title> mTitleList;

	public TitleFilterDialogListAdapter(Context context, int customerID, boolean isUser) {
		mContext = context;
		// The cast requires an ArrayList from the manager; any other List implementation throws
		// ClassCastException here.
		mTitleList = (ArrayList<Title>) DatabaseSelectStatementManager.getInstance(mContext).getTitleByCustomerId(customerID, isUser);
		mTitleList = removeDuplicates(mTitleList);
	}

	@Override
	public int getCount() {
		return mTitleList.size();
	}

	@Override
	public Title getItem(int position) {
		return mTitleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.i("IndexDialogListAdapter", "getView");
		LayoutInflater inflater = (LayoutInflater) mContext
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Rows reuse the language filter item layout, so that layout must hold the title and
		// checkBox ids looked up below.
		View rowView = inflater.inflate(R.layout.sort_dialog_language_filter_item, parent, false);

		TextView textViewTitle = (TextView) rowView.findViewById(R.id.title);

		final Title item = mTitleList.get(position);
		textViewTitle.setText(item.getName());

		boolean selected = false;
		final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
		
		// contains relies on Title.equals, so an equal title object counts as selected even if it
		// is a different instance.
		if (FilterParameters.IssueFilterParameters.titleList.contains(item)) {
			selected = true;
		}

		if (selected) {
			checkBox.setChecked(true);
		} else {
			checkBox.setChecked(false);
		}

		return rowView;
	}
	
	/**
	 * A LinkedHashSet removes later copies by equals and hashCode and keeps the first order; for
	 * example [T1, T2, T1] gives [T1, T2].
	 */
	public ArrayList<Title> removeDuplicates(ArrayList<Title> titlesWithDuplicates) {
		Set<Title> titleSet = new LinkedHashSet<Title>(titlesWithDuplicates);
		return new ArrayList<Title>(titleSet);
	}

}
