/*
 * Offers four page-presentation modes for the reader and applies the one the user taps. The
 * constructor loads a properties file whose SHARED_PREFERENCES_FILE_NAME entry names the
 * preferences file. onCreateDialog resolves the reader control, preselects the mode from four
 * stored boolean flags and builds a list whose positions 0 to 3 match those flags. A tap dismisses
 * the dialog, rewrites the flags so exactly one is true, and passes a mode number to
 * setPagePresentationMode. That order keeps the preselection and the reader in step on the next
 * open.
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
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;
import com.evsalia.tabook.ui.listadapter.ReaderViewModesDialogListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class ReaderViewModesDialog extends DialogFragment {
	 
	private ReaderViewControl mReaderViewControl;
	/**
	 * Loaded once in the constructor; its SHARED_PREFERENCES_FILE_NAME entry supplies the
	 * preferences file name.
	 */
	private Properties props = new Properties();
	private SharedPreferences sharedPrefs;
	
	/**
	 * Same loading as the other dialogs: read errors are logged and leave props empty rather than
	 * failing construction.
	 */
	public ReaderViewModesDialog() {
		 try {
			 File root = Environment.getExternalStorageDirectory();
		    File file = new File(root, "mergedConfig.properties"); 
		    FileInputStream fis = new FileInputStream(file);
		    try {
		    	props.load(fis);
		    } finally {
		    	fis.close();
		    }
		}
		catch (FileNotFoundException e) {
		    Log.e(getClass().toString(), "FileNotFound");    
		    e.printStackTrace();
		}
		catch (IOException e) {
		    Log.e(getClass().toString(), "IOException");
		    e.printStackTrace();
		}
	 }
	
	public void setReaderViewControl(ReaderViewControl readerViewControl) {
        mReaderViewControl = readerViewControl;
	}
	
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
		 // Recreated by the system (after a rotation) without the setter: the reader's view is taken.
		 if (mReaderViewControl == null)
			 mReaderViewControl = (ReaderViewControl) getActivity().findViewById(R.id.readerView);
		 
		 // The file name depends entirely on the properties loaded in the constructor.
		 sharedPrefs = getActivity().getSharedPreferences(props.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
		 
		 // Starts at 2 (single page) so that a fresh install with no flags set preselects single
		 // page.
		 int currentSelection = 2;
		 // Preselect the view mode stored in the preferences
		 if (sharedPrefs.getBoolean("isSingleContinuous", false))
		 {
			currentSelection = 0;
		 }
		 else if (sharedPrefs.getBoolean("isDoubleContinuous", false))
		 {
			 currentSelection = 1;
		 }
		 else if (sharedPrefs.getBoolean("isSinglePage", false))
		 {
			 currentSelection = 2;
		 }
		 else if (sharedPrefs.getBoolean("isDoublePage", false))
		 {
			 currentSelection = 3;
		 }
			
		 
		 LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
		 View layout = inflater.inflate(R.layout.reader_view_modes_dialog, null);
			
		 AlertDialog.Builder viewModesDialogBuilder = new AlertDialog.Builder(getActivity());
		 viewModesDialogBuilder.setView(layout);
            
		 final Dialog dialog = viewModesDialogBuilder.create();
            
		 // Only dismisses; no preference or reader state changes.
		 Button cancelButton = (Button) layout.findViewById(R.id.reader_view_modes_dialog_button);
		 cancelButton.setOnClickListener(new View.OnClickListener() {
		 public void onClick(View v) {
			 dialog.dismiss();
		 	}
		 });
		 
		 ListView viewModesList = (ListView) layout.findViewById(R.id.reader_view_modes_dialog_list_view);
		   
		 // The array order fixes the positions: 0 single continuous, 1 double continuous, 2 single
		 // page, 3 double page. The preselection above and the switch below both rely on it.
		 final String[] stringArray = { 
				 getString(R.string.reader_view_modes_dialog_single_continuous),
				 getString(R.string.reader_view_modes_dialog_double_continuous),
				 getString(R.string.reader_view_modes_dialog_single_page),
				 getString(R.string.reader_view_modes_dialog_double_page) 
		 };
		   
		 List<String> myResArrayList = Arrays.asList(stringArray);
		 // Given currentSelection so the stored mode appears selected when the list opens.
		 final ReaderViewModesDialogListAdapter readerViewModesDialogListAdapter = new ReaderViewModesDialogListAdapter(
				   getActivity().getBaseContext(), myResArrayList, currentSelection);
		   
		 viewModesList.setAdapter(readerViewModesDialogListAdapter);
		 viewModesDialogBuilder.setView(viewModesList);
		   
	  
		 // Selecting an item applies the mode to the reader control (the one set, or the reader's
		 // view when the system recreated the dialog).
		 viewModesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		 @Override
		 public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			 		
			 		// Dismiss the menu
			 		dialog.dismiss();
			 		// Updates the adapter's selection, although the dialog has already been
			 		// dismissed.
			 		readerViewModesDialogListAdapter.setSelectedItem(position);
				    readerViewModesDialogListAdapter.notifyDataSetChanged();
				    
				    SharedPreferences.Editor viewModePrefs;
				    viewModePrefs = sharedPrefs.edit();
				    
				    // Each case writes all four flags with exactly one true, so the preselection
				    // chain finds a single match next time. It then maps the position to a mode
				    // number: 0 to 2, 1 to 6, 2 to 1, 3 to 5.
				    switch(position){
				        case 0:
				        	viewModePrefs.putBoolean("isSingleContinuous", true);
				        	viewModePrefs.putBoolean("isDoubleContinuous", false);
				        	viewModePrefs.putBoolean("isSinglePage", false);
				        	viewModePrefs.putBoolean("isDoublePage", false);
				        	viewModePrefs.commit();
				        	// Needs mReaderViewControl to be non-null, which onCreateDialog
				        	// ensures through the setter or findViewById.
				        	mReaderViewControl.setPagePresentationMode(2);
				            break;
				        case 1:
				        	viewModePrefs.putBoolean("isSingleContinuous", false);
				        	viewModePrefs.putBoolean("isDoubleContinuous", true);
				        	viewModePrefs.putBoolean("isSinglePage", false);
				        	viewModePrefs.putBoolean("isDoublePage", false);
				        	viewModePrefs.commit();
				        	mReaderViewControl.setPagePresentationMode(6);
				            break;
				        case 2:
				        	viewModePrefs.putBoolean("isSingleContinuous", false);
				        	viewModePrefs.putBoolean("isDoubleContinuous", false);
				        	viewModePrefs.putBoolean("isSinglePage", true);
				        	viewModePrefs.putBoolean("isDoublePage", false);
				        	viewModePrefs.commit();
				        	mReaderViewControl.setPagePresentationMode(1);
				            break;
				        case 3:
				        	viewModePrefs.putBoolean("isSingleContinuous", false);
				        	viewModePrefs.putBoolean("isDoubleContinuous", false);
				        	viewModePrefs.putBoolean("isSinglePage", false);
				        	viewModePrefs.putBoolean("isDoublePage", true);
				        	viewModePrefs.commit();
				        	mReaderViewControl.setPagePresentationMode(5);
				            break;
				        // Any other position leaves the editor uncommitted, so nothing is written
				        // and the mode is unchanged.
				        default:
				            break;
				    }
			 	   			    			    
			    }
			});
            return dialog;
	}
}
