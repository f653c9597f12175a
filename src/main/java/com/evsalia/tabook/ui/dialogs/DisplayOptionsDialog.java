/*
 * Lets the reader pick one of three issue list layouts and stores the choice as three boolean
 * flags in shared preferences. The constructor loads a properties file from external storage, and
 * onCreateDialog takes the preferences file name from it. onCreateDialog then reads the flags to
 * find the row to mark and fills a list with a string array resource. A tap writes the matching
 * flags, has an IssueDisplayHandler redisplay the issues and closes the dialog.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.ui.IssueDisplayHandler;
import com.evsalia.tabook.ui.listadapter.ListDisplayOptionsDialogListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * This class is responsible to create the display options dialog with the
 * three different display options.
 */
public class DisplayOptionsDialog extends DialogFragment {

	/**
	 * Preference keys for the three layouts. Every tap writes all three, with exactly one set to
	 * true, and onCreateDialog checks them in this order to pick the marked row.
	 */
	public static final String IS_SMALL_LIST_ACTIVE = "isSmallListActive";
	public static final String IS_BIG_LIST_ACTIVE = "isBigListActive";
	public static final String IS_TILE_LIST_ACTIVE = "isTileListActive";

	private SharedPreferences mSharedPrefs;
	private Properties mProps;
	private IssueDisplayHandler mDisplayHandler;

	/**
	 * Loads mergedConfig.properties from the external storage root. If the file is missing or
	 * unreadable, the error is only logged and mProps stays empty, so a later getProperty call
	 * returns null.
	 */
	public DisplayOptionsDialog() {
		mProps = new Properties();
		try {
			File root = Environment.getExternalStorageDirectory();
			File file = new File(root, "mergedConfig.properties");
			FileInputStream fIn = new FileInputStream(file);
			try {
				mProps.load(fIn);
			} finally {
				// Runs in a finally block so the stream is closed even when load throws; that
				// IOException then reaches the outer catch.
				fIn.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(getClass().toString(), "FileNotFound");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(getClass().toString(), "IOException");
			e.printStackTrace();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mDisplayHandler = new IssueDisplayHandler(getActivity(), null);

		// Stays 0, the small list row, when none of the three flags is set.
		int position = 0;

		mSharedPrefs = getActivity().getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);

		// The first true flag in the order small, big, tile wins. For example, small false and big
		// true gives position 1.
		if (mSharedPrefs.getBoolean(IS_SMALL_LIST_ACTIVE, false)) {
			position = 0;
		} else if (mSharedPrefs.getBoolean(IS_BIG_LIST_ACTIVE, false)) {
			position = 1;
		} else if (mSharedPrefs.getBoolean(IS_TILE_LIST_ACTIVE, false)) {
			position = 2;
		}

		// Get the layout inflater
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = layoutInflater.inflate(R.layout.display_options_dialog, null);

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);

		String[] myResArray = getResources().getStringArray(R.array.list_view_values_array);
		List<String> myResArrayList = Arrays.asList(myResArray);

		final ListView listView = (ListView) view.findViewById(R.id.list_display_options_list_view);

		// The adapter gets the current position so that row is shown as selected when the dialog
		// opens.
		final ListDisplayOptionsDialogListAdapter listDisplayOptionsDialogListAdapter = new ListDisplayOptionsDialogListAdapter(getActivity().getBaseContext(), myResArrayList, position);
		listView.setAdapter(listDisplayOptionsDialogListAdapter);

		// Created before the listeners are attached so both the item listener and the close button
		// can capture it as a final local.
		final Dialog dialog = builder.create();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
				// This position is the tapped row and hides the outer one. The adapter is updated
				// and notified first so the mark moves to the tapped row.
				listDisplayOptionsDialogListAdapter.setSelectedItem(position);
				listDisplayOptionsDialogListAdapter.notifyDataSetChanged();
				if (position == 0) {
					// All three keys are written together so a flag from an earlier choice is
					// never left set to true.
					SharedPreferences.Editor edit = mSharedPrefs.edit();
					edit.putBoolean(IS_SMALL_LIST_ACTIVE, true);
					edit.putBoolean(IS_BIG_LIST_ACTIVE, false);
					edit.putBoolean(IS_TILE_LIST_ACTIVE, false);
					// commit writes synchronously, so the new flags are stored before
					// displayIssues runs and the dialog closes.
					edit.commit();
					mDisplayHandler.displayIssues();
					dialog.dismiss();
				} else if (position == 1) {
					SharedPreferences.Editor edit = mSharedPrefs.edit();
					edit.putBoolean(IS_SMALL_LIST_ACTIVE, false);
					edit.putBoolean(IS_BIG_LIST_ACTIVE, true);
					edit.putBoolean(IS_TILE_LIST_ACTIVE, false);
					edit.commit();
					mDisplayHandler.displayIssues();
					dialog.dismiss();
				} else if (position == 2) {
					SharedPreferences.Editor edit = mSharedPrefs.edit();
					edit.putBoolean(IS_SMALL_LIST_ACTIVE, false);
					edit.putBoolean(IS_BIG_LIST_ACTIVE, false);
					edit.putBoolean(IS_TILE_LIST_ACTIVE, true);
					edit.commit();
					mDisplayHandler.displayIssues();
					dialog.dismiss();
				}else{

					// Default is small list
					SharedPreferences.Editor edit = mSharedPrefs.edit();
					// Any position other than 0, 1 or 2 falls back to the same flags as position
					// 0, the small list.
					edit.putBoolean(IS_SMALL_LIST_ACTIVE, true);
					edit.putBoolean(IS_BIG_LIST_ACTIVE, false);
					edit.putBoolean(IS_TILE_LIST_ACTIVE, false);
					edit.commit();
					mDisplayHandler.displayIssues();
					dialog.dismiss();
				}
			}
		});


		// Closes the dialog without touching the stored flags.
		Button closeButton = (Button) view.findViewById(R.id.list_display_options_dialog_button);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});

		return dialog;
	}
}
