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
import com.evsalia.tabook.soldebex.data.Publication;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.ui.listadapter.ReaderBookmarkDialogListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * This class creates and manages the Bookmarks dialog, that is shown in the
 * reader, if the bookmarks buttons is clicked.
 */
public class ReaderBookmarksDialog extends DialogFragment {
	private Properties mProps = new Properties();
	private Publication mPublication;
	private ReaderViewControl mReaderViewControl;
	private SharedPreferences mSharedPrefs;

	/**
	 * Constructor, loads properties
	 */
	public ReaderBookmarksDialog() {
		/* Loads the properties */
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
	}

	public void setPublication(Publication publication) {
		mPublication = publication;
	}

	public void setReaderViewControl(ReaderViewControl readerViewControl) {
		mReaderViewControl = readerViewControl;
	}

	/**
	 * Creates the Bookmarks dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		/* Recreated by the system (after a rotation) without the setters: the reader's view holds both */
		if (mReaderViewControl == null) {
			mReaderViewControl = (ReaderViewControl) getActivity().findViewById(R.id.readerView);
			mPublication = mReaderViewControl.getPublication(false);
		}

		/* Get the layout inflater of the context and add view to this dialog */
		LayoutInflater layoutInflater = (LayoutInflater) getActivity()
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(
				R.layout.reader_bookmarks_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		final Dialog dialog = builder.create();

		/* Finds the Cancel button and add an onClick-listener to it */
		Button cancelButton = (Button) view.findViewById(R.id.reader_bookmarks_dialog_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			/** If clicked, the dialog dismisses */
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		/* Find and set the list view for the bookmarks */
		mSharedPrefs = getActivity().getSharedPreferences(
				mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"),
				Context.MODE_PRIVATE);
		int customerId = mSharedPrefs.getInt("customerId", 0);
		User user = DatabaseSelectStatementManager.getInstance(
				getActivity().getBaseContext()).getUserByCustomerId(customerId);
		Boolean isUser = true;
		if (user == null)
			isUser = false;
		Log.i("ReaderBookmarksDialog", "showFavoritesDialog - isUser " + isUser);
		ListView modeList = (ListView) view
				.findViewById(R.id.reader_bookmarks_dialog_list_view);
		final ReaderBookmarkDialogListAdapter listAdapter = new ReaderBookmarkDialogListAdapter(getActivity().getBaseContext(),
				customerId, mPublication.getIssue_id(), isUser, mPublication.getIndex_start());
		modeList.setAdapter(listAdapter);
		modeList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				Log.i("ReaderActivity", "onItemLongClick");
				LayoutInflater layoutInflater = (LayoutInflater) getActivity()
						.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View deleteView = layoutInflater.inflate(R.layout.reader_bookmarks_dialog_delete_bookmark, null);
				AlertDialog.Builder builderAlert = new AlertDialog.Builder(getActivity());
				builderAlert.setView(deleteView);
				final Dialog dialogRemove = builderAlert.create();
				
				/* Finds the Cancel button and add an onClick-listener to it */
				Button cancelButton = (Button) deleteView.findViewById(R.id.reader_bookmarks_dialog_delete_bookmark_cancel);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					/** If clicked, the dialog dismisses */
					@Override
					public void onClick(View v) {
						dialogRemove.dismiss();
					}
				});
				
				/* Finds the Delete button and add an onClick-listener to it */
				Button deleteButton = (Button) deleteView.findViewById(R.id.reader_bookmarks_dialog_delete_bookmark_delete);
				deleteButton.setOnClickListener(new View.OnClickListener() {
					/** If clicked, the dialog dismisses and the bookmark is removed */
					@Override
					public void onClick(View v) {
						dialogRemove.dismiss();
						listAdapter.remove(position);
						listAdapter.notifyDataSetChanged();
					}
				});
				
				dialogRemove.show();
				
				return true;
			}
		});
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog.dismiss();
				mReaderViewControl.setCurrentPage(listAdapter.getPage(position));
			}
		});
		
		return dialog;
	}
}
