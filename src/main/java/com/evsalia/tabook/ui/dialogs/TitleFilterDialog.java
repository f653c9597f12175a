/*
 * Lists titles in a dialog and toggles each tapped title in the shared issue filter, redrawing the
 * issue display after every change. The constructor loads mergedConfig.properties from external
 * storage. onCreateView uses the shared preferences file name found there to read the customer id
 * and user flag that the list adapter is built with. Selection state lives in the static
 * FilterParameters.IssueFilterParameters.titleList, not in this dialog, so it outlasts each dialog
 * instance. onCreateDialog only removes the window title.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.persistence.FilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Title;
import com.evsalia.tabook.ui.IssueDisplayHandler;
import com.evsalia.tabook.ui.listadapter.TitleFilterDialogListAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Properties;

/**
 * Dialog listing the titles to filter issues by, with a cancel button.
 */
public class TitleFilterDialog extends DialogFragment
{
    /**
     * To store the application properties
     */
    private Properties props = new Properties();

    /**
     * to store the shared preferences
     */
    private SharedPreferences sharedPrefs;

    /**
     * To store base view
     */
    private View baseView;

    /**
     * To handle display of the issues
     */
    private IssueDisplayHandler mDisplayHandler;

    /**
     * Create the TitleFilterDialog.
     */
    public TitleFilterDialog()
    {
        // The config file is read each time an instance is constructed. On failure props stays
        // empty, and the preferences lookup in onCreateView then receives a null file name.
        try
        {
            File root = Environment.getExternalStorageDirectory();
            File mergedConfig = new File(root,"mergedConfig.properties");
            FileInputStream fis = new FileInputStream(mergedConfig);
            try {
                props.load(fis);
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException e)
        {
            Log.e(getClass().toString(), "FileNotFound");
            e.printStackTrace();
        } catch (IOException e)
        {
            Log.e(getClass().toString(), "IOException");
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Rebuilt on each view creation and called after every toggle so the issue list reflects
        // the current filter.
        mDisplayHandler = new IssueDisplayHandler(getActivity(), null);
        baseView = inflater.inflate(R.layout.title_filter_dialog, container, false);
        sharedPrefs = getActivity().getApplicationContext().getSharedPreferences(props.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        // If the keys are absent, these default to 0 and false; both values are passed to the
        // adapter.
        int customerID = sharedPrefs.getInt("customerId", 0);
        boolean isUser = sharedPrefs.getBoolean("isUser", false);
        ListView titleFilterView = (ListView) baseView.findViewById(R.id.filter_title_view);
        final TitleFilterDialogListAdapter titleFilterDialogListAdapter = new TitleFilterDialogListAdapter(getActivity().getBaseContext(), customerID, isUser);
        titleFilterView.setAdapter(titleFilterDialogListAdapter);
        titleFilterView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id)
            {
                final boolean isAlreadyselected;

                final Title title = (Title) parent.getItemAtPosition(position);

                // Membership in the static title list, decided by Title equality, sets the toggle
                // direction: tapping a selected title removes it, and tapping any other title adds
                // it.
                if (FilterParameters.IssueFilterParameters.titleList.contains(title))
                {
                  isAlreadyselected = true;
                } else {
                  isAlreadyselected = false;
                }

                if (isAlreadyselected)
                {
                    FilterParameters.IssueFilterParameters.removeFromTitleList(title);
                    // The row's background and pressed state follow the new membership: white and
                    // unpressed when removed, tinted and pressed when added.
                    v.setBackgroundColor(Color.WHITE);
                    v.setPressed(false);
                    mDisplayHandler.displayIssues();
                } else {
                    FilterParameters.IssueFilterParameters.addToTitleList(title);
                    v.setBackgroundColor(0x22888888);
                    v.setPressed(true);
                    mDisplayHandler.displayIssues();
                }
                Log.d(getClass().getSimpleName(), "Group List size before display" +
                          FilterParameters.IssueFilterParameters.groupList.size());
                // Asks the list to rebind its rows after the filter change.
                titleFilterDialogListAdapter.notifyDataSetChanged();
            }
        });

        Button closeButton = (Button) baseView.findViewById(R.id.title_filter_cancel_button);
        closeButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return baseView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // requestWindowFeature has to come before the dialog's content is set; the view from
        // onCreateView is attached after this method returns, so the order holds.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * An helper method to get rid of duplicate titles.
     * @param initialList the titles, possibly with duplicates
     * @return the titles without duplicates, in their first order
     */
    public ArrayList<Title> removeDuplicates(ArrayList<Title> initialList)
    {
        // The LinkedHashSet keeps the first of each group of equal titles, in insertion order. For
        // example, [A, B, A, C] becomes [A, B, C], and an empty list stays empty.
        LinkedHashSet<Title> listToSet = new LinkedHashSet<Title>(initialList);
        return new ArrayList<Title>(listToSet);
    }
}
