/*
 * Lets the user switch a "wifiOnlyDownload" flag and writes it to shared preferences only when
 * Save is pressed. The constructor loads mergedConfig.properties from the external storage root to
 * learn the preferences file name. onCreateDialog then reads the stored flag into currentState,
 * which the switch listener flips and the Save button writes. Cancel closes the dialog without
 * writing.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.evsalia.tabook.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class WiFiDialog extends DialogFragment {
	private SharedPreferences sharedPrefs;
	private Properties props;
    private boolean currentState;
    public WiFiDialog() {
    	super();
        props = new Properties();
        // If the file is missing or unreadable, props stays empty, and the later name lookup
        // returns null.
        try {
            File root = android.os.Environment.getExternalStorageDirectory();
            File mergedConfig = new File(root, "mergedConfig.properties");
            FileInputStream fis = new FileInputStream(mergedConfig);
            try {
                // The finally block closes the stream even when load throws.
                props.load(fis);
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(getClass().getSimpleName(), "FileNotFound");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(getClass().getSimpleName(), "IOException");
            e.printStackTrace();
        }
    }
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        sharedPrefs = getActivity().getSharedPreferences(props.getProperty("SHARED_PREFERENCES_FILE_NAME"), android.content.Context.MODE_PRIVATE);
        // When nothing has been saved yet, the flag defaults to false.
        currentState =sharedPrefs.getBoolean("wifiOnlyDownload",false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.wi_fi_download_dialog, null);
        builder.setView(view);
        Switch wifiOnlySwitch = (Switch) view.findViewById(R.id.wi_fi_download_switch);
        wifiOnlySwitch.setChecked(currentState);
        wifiOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag flips rather than copying isChecked. It stays in step because each
                // change event reverses it once, and setChecked above ran before the listener
                // existed, so it did not fire. For example, stored true, then off and on again,
                // gives false and then true.
                currentState=!currentState;
            }
        });

        final Dialog dialog = builder.create();

        Button saveButton = (Button) view.findViewById(R.id.wi_fi_download_dialog_save_button);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences.Editor prefsEditor;
                prefsEditor = sharedPrefs.edit();
                prefsEditor.putBoolean("wifiOnlyDownload",currentState);
                // commit writes synchronously, so the value is stored before the dialog closes.
                prefsEditor.commit();
                dialog.dismiss();
            }
        });
        Button cancelButton = (Button) view.findViewById(R.id.wi_fi_download_dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        return dialog;
    }

}
