/*
 * Builds the rows of a checkbox list of one customer's groups. The constructor loads a properties
 * file from external storage, fetches the groups for the customer id and user flag from the
 * database manager, and drops repeated entries while keeping first-seen order. getView draws each
 * group name and ticks its checkbox when the shared static group list in the issue filter
 * parameters already holds that group, so the checked state comes from that list.
 */
package com.evsalia.tabook.ui.listadapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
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
import com.evsalia.tabook.persistence.dbclasses.Group;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

@SuppressLint("ViewHolder")
public class SortingDialogGroupFilterListAdapter extends BaseAdapter {

	private Context mContext = null;

	// Properties
	private Properties mProps = new Properties();

	private ArrayList<Group> mGroupList;

	public SortingDialogGroupFilterListAdapter(Context context, int customerID, boolean isUser) {
		// A missing file or a read error is logged and swallowed, leaving mProps empty or partly
		// filled; construction carries on and the group list is still loaded.
		try {
			File root = Environment.getExternalStorageDirectory();

			File mergedConfig = new File(root, "mergedConfig.properties");
			FileInputStream fis = new FileInputStream(mergedConfig);
			try {
				mProps.load(fis);
			} finally {
				// Closing in finally releases the stream even when load throws.
				fis.close();
			}

		} catch (FileNotFoundException e) {
			Log.e(getClass().toString(), "FileNotFound");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(getClass().toString(), "IOException");
			e.printStackTrace();
		}
		mContext = context;
		// The cast needs the manager to return an ArrayList; any other List type fails here with a
		// ClassCastException.
		mGroupList = (ArrayList<Group>) DatabaseSelectStatementManager.getInstance(context).getGroupsByCustomerId(customerID, isUser);
		mGroupList = removeDuplicates(mGroupList);
	}

	@Override
	public int getCount() {
		return mGroupList.size();
	}

	@Override
	public Group getItem(int position) {
		return mGroupList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position itself, so ids move when entries shift.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Log.i("IndexDialogListAdapter", "getView");
		LayoutInflater inflater = (LayoutInflater) mContext
		        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// convertView is not reused, so every call inflates a new row; passing parent with
		// attachToRoot false applies the parent's layout params without adding the row to it.
		View rowView = inflater.inflate(R.layout.sort_dialog_group_filter_item, parent, false);

		TextView textViewTitle = (TextView) rowView.findViewById(R.id.title);

		final Group item = mGroupList.get(position);
		textViewTitle.setText(item.getName());
		
		boolean selected = false;
		final CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
		
		Group group = getItem(position);
		// contains compares with Group.equals, so an equal group from another query also counts as
		// selected.
		if (FilterParameters.IssueFilterParameters.groupList.contains(group)) {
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
	 * LinkedHashSet keeps the first copy of each group, judged by equals and hashCode, in original
	 * order; for example [A, B, A, C] becomes [A, B, C], and an empty list stays empty.
	 */
	public ArrayList<Group> removeDuplicates(ArrayList<Group> groupsWithDuplicates) {
		Set<Group> groupSet = new LinkedHashSet<Group>(groupsWithDuplicates);
		return new ArrayList<Group>(groupSet);
	}

	public void setItemSelected(int position) {
	}

	public void setItemNotSelected(int position) {
	}

}
