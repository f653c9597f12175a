/*
 * Backs a single-choice list of sort options whose labels come from a string-array resource and
 * whose chosen state lives in shared preferences. The preferences file is named by a key in a
 * properties file read from external storage. The constructor seeds five boolean flags, with the
 * first option on, when none are saved. getView ticks each of the first five rows from its flag,
 * and setItemSelected writes one flag true and the rest false. Positions map to keys in a fixed
 * order (0 all, 1 title, 2 date, 3 language, 4 author), so the resource array must list the
 * options in that order.
 */
package com.evsalia.tabook.ui.listadapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evsalia.tabook.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Properties;

public class SortingDialogSortingListAdapter extends BaseAdapter {

	private Context mContext = null;

	// Properties
	private Properties mProps = new Properties();

	private LinkedList<String> mSortingOptions;
	private SharedPreferences mSharedPrefs;

	public SortingDialogSortingListAdapter(Context context) {

		// Load failures are only logged; if the file is absent, getProperty below returns null for
		// the preferences file name.
		try {
			File root = Environment.getExternalStorageDirectory();

			File mergedConfig = new File(root, "mergedConfig.properties");
			FileInputStream fis = new FileInputStream(mergedConfig);
			try {
				mProps.load(fis);
			} finally {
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

		mSortingOptions = new LinkedList<String>();

		// The option count equals the resource array's length; only positions 0 to 4 have a flag
		// behind them.
		String[] sortArrayVals = mContext.getResources().getStringArray(R.array.sort_array_values);
		for (int i = 0; i < sortArrayVals.length; i++) {
			mSortingOptions.add(sortArrayVals[i]);
		}

		mSharedPrefs = mContext.getSharedPreferences(
		        mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);

		// Only sortingAll is checked for presence; once it exists, the other four flags are left
		// as stored. commit writes the seeds synchronously, so they are in place before any row is
		// drawn.
		if (!mSharedPrefs.contains("sortingAll")) {
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putBoolean("sortingAll", true);
			editor.putBoolean("sortingTitle", false);
			editor.putBoolean("sortingDate", false);
			editor.putBoolean("sortingLanguage", false);
			editor.putBoolean("sortingAuthor", false);
			editor.commit();
		}
	}

	@Override
	public int getCount() {
		return mSortingOptions.size();
	}

	@Override
	public String getItem(int position) {
		return mSortingOptions.get(position);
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

		// No row reuse: each call inflates a new row from the sorting item layout.
		View rowView = inflater.inflate(R.layout.sort_dialog_sorting_item, parent, false);

		TextView textViewTitle = (TextView) rowView.findViewById(R.id.title);

		String item = mSortingOptions.get(position);
		textViewTitle.setText(item);

		// The preferences are fetched again by the same name on each bind, so the values
		// setItemSelected committed are the ones read.
		mSharedPrefs = mContext.getSharedPreferences(
		        mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);

		CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBox);
		// The true default in each getBoolean applies only to a missing key; after seeding, all
		// five keys exist unless sortingAll was stored without the others.
		switch (position) {
		case 0:
			if (mSharedPrefs.getBoolean("sortingAll", true)) {
				checkBox.setChecked(true);
			}
			else {
				checkBox.setChecked(false);
			}
			break;
		case 1:
			if (mSharedPrefs.getBoolean("sortingTitle", true)) {
				checkBox.setChecked(true);
			}
			else {
				checkBox.setChecked(false);
			}
			break;
		case 2:
			if (mSharedPrefs.getBoolean("sortingDate", true)) {
				checkBox.setChecked(true);
			}
			else {
				checkBox.setChecked(false);
			}
			break;
		case 3:
			if (mSharedPrefs.getBoolean("sortingLanguage", true)) {
				checkBox.setChecked(true);
			}
			else {
				checkBox.setChecked(false);
			}
			break;
		case 4:
			if (mSharedPrefs.getBoolean("sortingAuthor", true)) {
				checkBox.setChecked(true);
			}
			else {
				checkBox.setChecked(false);
			}
			break;
		// Rows past position 4 keep whatever checked state the layout declares.
		default:
			break;

		}

		return rowView;
	}

	public void setItemSelected(int position) {
		mSharedPrefs = mContext.getSharedPreferences(
		        mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		// Each case writes all five flags, so exactly one is true afterwards; for example,
		// position 2 leaves sortingDate true and the other four false. An unknown position writes
		// nothing, and the commit leaves the stored flags as they were.
		switch (position) {
		case 0:
			editor.putBoolean("sortingAll", true);
			editor.putBoolean("sortingTitle", false);
			editor.putBoolean("sortingDate", false);
			editor.putBoolean("sortingLanguage", false);
			editor.putBoolean("sortingAuthor", false);
			break;
		case 1:
			editor.putBoolean("sortingAll", false);
			editor.putBoolean("sortingTitle", true);
			editor.putBoolean("sortingDate", false);
			editor.putBoolean("sortingLanguage", false);
			editor.putBoolean("sortingAuthor", false);
			break;
		case 2:
			editor.putBoolean("sortingAll", false);
			editor.putBoolean("sortingTitle", false);
			editor.putBoolean("sortingDate", true);
			editor.putBoolean("sortingLanguage", false);
			editor.putBoolean("sortingAuthor", false);
			break;
		case 3:
			editor.putBoolean("sortingAll", false);
			editor.putBoolean("sortingTitle", false);
			editor.putBoolean("sortingDate", false);
			editor.putBoolean("sortingLanguage", true);
			editor.putBoolean("sortingAuthor", false);
			break;
		case 4:
			editor.putBoolean("sortingAll", false);
			editor.putBoolean("sortingTitle", false);
			editor.putBoolean("sortingDate", false);
			editor.putBoolean("sortingLanguage", false);
			editor.putBoolean("sortingAuthor", true);
			break;
		default:
			break;

		}
		// The new choice appears on screen only once getView runs again for the visible rows.
		editor.commit();
	}
}
