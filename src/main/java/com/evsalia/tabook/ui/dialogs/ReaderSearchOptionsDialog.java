/*
 * Shows three checkboxes for text-search options (whole word, case sensitive, regular
 * expressions), seeded from a private preferences file and written back when the user saves. The
 * constructor only loads a properties file. onCreateDialog then resolves the reader control, reads
 * the three stored booleans, inflates the layout, binds the checkboxes and only then pushes the
 * values into them. The getters and setters touch the checkbox views directly, so they work only
 * after onCreateDialog has bound them. Save copies the live checkbox state into the fields and
 * commits all three keys in one editor.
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
import android.widget.Button;
import android.widget.CheckBox;

import com.evsalia.tabook.R;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * Dialog for three text-search options. They are read from and saved to a private preferences file
 * through the reader's context: that of the control set with setReaderViewControl, or of the
 * reader's view when the system recreated the dialog.
 */
public class ReaderSearchOptionsDialog extends DialogFragment {
	
	private ReaderViewControl mReaderViewControl;
	/**
	 * Cached option values, filled from preferences in onCreateDialog and from the checkboxes on
	 * save; until then they hold false.
	 */
	private boolean mMatchCase;
	private boolean mMatchWholeWord;
	private boolean mUseRegex;
	/**
	 * Null until onCreateDialog binds them, so every getter and setter below throws if called
	 * earlier.
	 */
	private CheckBox mCaseSensitive;
	private CheckBox mWholeWord;
	private CheckBox mUseReg;
	private SharedPreferences mSharedPrefs;
	/**
	 * Filled by the constructor from external storage; stays empty when the file is missing or
	 * unreadable.
	 */
	private Properties mProps = new Properties();
	
	/**
	 * Reads mergedConfig.properties from the external storage root. Both exceptions are logged and
	 * swallowed, so construction never fails because of the file.
	 */
	public ReaderSearchOptionsDialog() {
		 try {
			 File root = Environment.getExternalStorageDirectory();
		    File file = new File(root, "mergedConfig.properties"); 
		    FileInputStream fis = new FileInputStream(file);
		    try {
		    	mProps.load(fis);
		    } finally {
		    	// Runs in the finally block, so the stream is closed even when load throws.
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
		 
		 	Log.i("ReaderSearchOptionsDialog", "mReaderViewControl " + mReaderViewControl);
		 
            // Recreated by the system (after a rotation) without the setter: the reader's view is
            // taken, as the context comes from the reader control.
            if (mReaderViewControl == null)
                mReaderViewControl = (ReaderViewControl) getActivity().findViewById(R.id.readerView);
            // The reader must be resolved first because its context supplies the preferences; this
            // requires either the setter or an activity containing R.id.readerView.
            mSharedPrefs = mReaderViewControl.getContext().getSharedPreferences(
                    "com_soldebex_pdfnet_pdfviewctrl_prefs_file",
                    Context.MODE_PRIVATE);
            if (mSharedPrefs != null) {
                // Defaults apply when a key was never written: whole word off, case sensitive on,
                // regex off.
                mMatchWholeWord = mSharedPrefs.getBoolean("text_search_whole_word",
                        false);
                mMatchCase = mSharedPrefs.getBoolean("text_search_case_sensitive",
                        true);
                mUseRegex = mSharedPrefs.getBoolean("text_search_use_regs", false);

            }
			
			LayoutInflater inflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 
			View layout = inflater.inflate(R.layout.reader_search_options_dialog, null);
		 
			mCaseSensitive = (CheckBox) layout.findViewById(R.id.tools_dialog_textsearch_case_sensitive);
			mWholeWord = (CheckBox) layout.findViewById(R.id.tools_dialog_textsearch_wholeword);
			mUseReg = (CheckBox) layout.findViewById(R.id.tools_dialog_textsearch_regex);
                // These must follow the findViewById calls above, since each setter dereferences
                // its checkbox.
                setCaseSensitive(mMatchCase);
                setWholeWord(mMatchWholeWord);
                setRegExps(mUseRegex);
			
            AlertDialog.Builder searchOptionsDialogBuilder = new AlertDialog.Builder(getActivity());
            searchOptionsDialogBuilder.setView(layout);
            
            // The dialog is created before the listeners so both anonymous classes can capture it
            // as a final local.
            final Dialog dialog = searchOptionsDialogBuilder.create();
            
            Button cancelButton = (Button) layout.findViewById(R.id.reader_search_options_dialog_cancel);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            
            Button saveButton = (Button) layout.findViewById(R.id.reader_search_options_dialog_save);
            saveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();

                    // The checkbox objects stay referenced after dismiss, so their checked state
                    // is still readable here.
                    mMatchCase = getCaseSensitive();
                    mMatchWholeWord = getWholeWord();
                    mUseRegex = getRegExps();

                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.putBoolean(
                        "text_search_whole_word", mMatchWholeWord);
                    editor.putBoolean("text_search_case_sensitive",
                            mMatchCase);
                    editor.putBoolean("text_search_use_regs", mUseRegex);
                    // commit writes the three keys together and synchronously.
                    editor.commit();
                }
            });
            

            return dialog;
	}
	
	 /**
	  * Returns the live checkbox state, not the cached field, so it reflects unsaved toggles.
	  */
	 public boolean getWholeWord() {
         return mWholeWord.isChecked();
     }

     public boolean getCaseSensitive() {
         return mCaseSensitive.isChecked();
     }

     /**
      * 
      * @return true if the search uses regular expressions, false if not
      */
     public boolean getRegExps() {
         return mUseReg.isChecked();
     }

     public void setWholeWord(boolean value) {
         mWholeWord.setChecked(value);
     }

     public void setCaseSensitive(boolean value) {
         mCaseSensitive.setChecked(value);
     }

     public void setRegExps(boolean value) {
         mUseReg.setChecked(value);
     }
	
}
