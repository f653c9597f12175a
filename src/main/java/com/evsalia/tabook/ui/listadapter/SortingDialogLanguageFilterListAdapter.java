/*
 * Supplies rows for a checkbox list of one customer's languages. The constructor loads them
 * through the database manager and removes repeats in first-seen order. getView draws each name
 * with its checkbox ticked when the shared static language list in the issue filter parameters
 * contains that language.
 */
package com.evsalia.tabook.ui.listadapter;

import android.annotation.SuppressLint;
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
import com.evsalia.tabook.persistence.dbclasses.Languages;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

@SuppressLint("ViewHolder")
public class SortingDialogLanguageFilterListAdapter extends BaseAdapter {

	private Context mContext = null;

	private ArrayList<Languages> mLangList;

	public SortingDialogLanguageFilterListAdapter(Context context, int customerID, boolean isUser) {
		mContext = context;
		// The cast only succeeds if the manager returns an ArrayList; any other List type throws
		// ClassCastException during construction.
		mLangList = (ArrayList<Languages>) DatabaseSelectStatementManager.getInstance(mContext).getLanguagesByCustomerId(customerID, isUser);
		mLangList = removeDuplicates(mLangList);
	}

	@Override
	public int getCount() {
		return mLangList.size();
	}

	@Override
	public Languages getItem(int position) {
		return mLangList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions serve as ids, so an id names a slot, not a particular language.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.i("IndexDialogListAdapter", "getView");
		LayoutInflater inflater = (LayoutInflater) mContext
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Each call inflates a fresh row and ignores convertView, so the checkbox is always set
		// from the filter list rather than from a previous row.
		View rowView = inflater.inflate(R.layout.sort_dialog_language_filter_item, parent, false);

		TextView textViewTitle = (TextView) rowView.findViewById(R.id.title);

		final Languages item = mLangList.get(position);
		textViewTitle.setText(item.getName());

		boolean selected = false;
		final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
		
		Languages language = getItem(position);
		// Matching uses Languages.equals, so a selection stored from a different query still ticks
		// the row if the objects compare equal.
		if (FilterParameters.IssueFilterParameters.languageList.contains(language)) {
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
	 * Repeats are dropped by equals and hashCode while order is kept; for example [en, de, en]
	 * becomes [en, de].
	 */
	public ArrayList<Languages> removeDuplicates(ArrayList<Languages> languagesWithDuplicates) {
		Set<Languages> languageSet = new LinkedHashSet<Languages>(languagesWithDuplicates);
		return new ArrayList<Languages>(languageSet);
	}

}
