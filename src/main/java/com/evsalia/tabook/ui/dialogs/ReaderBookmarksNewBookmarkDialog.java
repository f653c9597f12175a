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
import android.widget.Button;
import android.widget.EditText;

import com.evsalia.tabook.R;
import com.evsalia.tabook.soldebex.data.Publication;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;
import com.evsalia.tabook.persistence.DatabaseCreateStatementManager;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.dbclasses.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * This class creates and manages the new Bookmark dialog, that is shown
 * in the reader, if the add bookmarks button is clicked.
 */
public class ReaderBookmarksNewBookmarkDialog extends DialogFragment {
	
	private Properties mProps = new Properties();
	private SharedPreferences mSharedPrefs;
	private Publication mPublication;
	private ReaderViewControl mReaderViewControl;
		
	/**
	 * Constructor, loads properties
	 */
	public ReaderBookmarksNewBookmarkDialog() {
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
			Log.e(getClass().toString(),"FileNotFound");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(getClass().toString(),"IOException");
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
	 * Creates the new Bookmark dialog 
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		/* Recreated by the system (after a rotation) without the setters: the reader's view holds both */
		if (mReaderViewControl == null) {
			mReaderViewControl = (ReaderViewControl) getActivity().findViewById(R.id.readerView);
			mPublication = mReaderViewControl.getPublication(false);
		}

		/* Get the layout inflater of the context and add view to this dialog */
		LayoutInflater layoutInflater = (LayoutInflater) getActivity().getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = layoutInflater.inflate(R.layout.reader_bookmarks_dialog_new_bookmark, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(view);
		final Dialog dialog = builder.create();
		
		/* Finds the Cancel button and add an onClick-listener to it */
		Button cancelButton = (Button) view.findViewById(R.id.reader_bookmarks_dialog_new_bookmark_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			/** If clicked, the dialog dismisses */
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		

		Button saveButton = (Button) view.findViewById(R.id.reader_bookmarks_dialog_new_bookmark_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				/* Reads the bookmark name from the input field, falls back to "Bookmark" if empty */
				EditText input = (EditText) view.findViewById(R.id.reader_bookmarks_dialog_new_bookmark_imput_text);
				String name = ""+input.getText();
				if(name.equals("")){
					name = "Bookmark";
				}
				
				mSharedPrefs = getActivity().getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
				int customerId = mSharedPrefs.getInt("customerId", 0);
				User user = DatabaseSelectStatementManager.getInstance(getActivity().getApplicationContext()).getUserByCustomerId(customerId);
				Log.i("ReaderNewBookmarkDialog",  "add_bookmark - user " + user);
				Boolean isUser = true;
				if(user==null)
					isUser=false;
				DatabaseCreateStatementManager.getInstance(getActivity().getBaseContext()).saveBookmark(customerId, mPublication.getIssue_id(), mReaderViewControl.getCurrentPage(), name, isUser);
			}

		});

		return dialog; 
	}
}
