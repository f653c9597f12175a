/*
 * Reacts to action bar tab selection by setting the static filter flags in IssueFilterParameters
 * for featured, top seller, new arrivals or all, then asking the IssueDisplayHandler to show
 * issues again. The constructor reads mergedConfig.properties from external storage only to get
 * the SharedPreferences file name. Those preferences decide whether a customer's device issues are
 * looked up before display. Because the filter flags are static, each later reader of
 * IssueFilterParameters sees the last tab chosen.
 */
package com.evsalia.tabook;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.ui.IssueDisplayHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class TabBarListener implements ActionBar.TabListener{
    private SharedPreferences sharedPrefs;
    private Properties props;
    /**
     * Returned by getInstance when it is not null.
     */
    private static TabBarListener instance = null;
    private IssueDisplayHandler displayHandler;
    private Context mContext;

    /**
     * If the config file is missing or unreadable, the error is only logged and props stays empty,
     * so the property lookup at the end yields null as the preferences name.
     */
    private TabBarListener(Context context, IssueDisplayHandler displayHandler){
        super();
        mContext = context;
        this.displayHandler = displayHandler;
        props = new Properties();
        try {
            File sdcard;
            // To access device storage . in real life scenario you should check if media is available
            sdcard = Environment.getExternalStorageDirectory();
            File file = new File(sdcard, "mergedConfig.properties");

            FileInputStream fis = new FileInputStream(file);
            try {
                props.load(fis);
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

        sharedPrefs = mContext.getSharedPreferences(props.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored instance when one is set; otherwise builds a listener from the given
     * context and handler.
     */
    public static TabBarListener getInstance(Context context, IssueDisplayHandler displayHandler){

        if(instance == null) {
            return new TabBarListener(context, displayHandler);
        }else{
            return instance;
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        if (tab.getText().equals(mContext.getResources().getString(R.string.featuredString))) {
            IssueFilterParameters.topseller = 0;
            IssueFilterParameters.featured = 1;
            IssueFilterParameters.arrival = 0;

            // A missing "isUser" key counts as false, so the device lookup runs, and a missing
            // "customerId" makes it look up customer id 0.
            if (!sharedPrefs.getBoolean("isUser", false)) {
                Device device = DatabaseSelectStatementManager.getInstance(mContext).getDeviceByCustomerId(sharedPrefs.getInt("customerId", 0));
                //Get all issues which are related to that customer
                DatabaseSelectStatementManager.getInstance(mContext).getFilteredDeviceIssues(device);
            }
            displayHandler.displayIssues();
        } else if (tab.getText().equals(mContext.getResources().getString(R.string.topsellerString))) {

            IssueFilterParameters.topseller = 1;
            IssueFilterParameters.featured = 0;
            IssueFilterParameters.arrival = 0;

            if (!sharedPrefs.getBoolean("isUser", false)) {
                Device device = DatabaseSelectStatementManager.getInstance(mContext).getDeviceByCustomerId(sharedPrefs.getInt("customerId", 0));
                //Get all issues which are related to that customer
                DatabaseSelectStatementManager.getInstance(mContext).getFilteredDeviceIssues(device);
            }

            displayHandler.displayIssues();
        } else if (tab.getText().equals(mContext.getResources().getString(R.string.arrivalsString))) {

            IssueFilterParameters.topseller = 0;
            IssueFilterParameters.featured = 0;
            IssueFilterParameters.arrival = 1;

            if (!sharedPrefs.getBoolean("isUser", false)) {
                Device device = DatabaseSelectStatementManager.getInstance(mContext).getDeviceByCustomerId(sharedPrefs.getInt("customerId", 0));
                //Get all issues which are related to that customer
                DatabaseSelectStatementManager.getInstance(mContext).getFilteredDeviceIssues(device);
            }
            displayHandler.displayIssues();
        } else if (tab.getText().equals(mContext.getResources().getString(R.string.alleString))) {

            // All three flags at 0 is the unfiltered case.
            IssueFilterParameters.featured = 0;
            IssueFilterParameters.topseller = 0;
            IssueFilterParameters.arrival = 0;

            if (!sharedPrefs.getBoolean("isUser", false)) {
                Device device = DatabaseSelectStatementManager.getInstance(mContext).getDeviceByCustomerId(sharedPrefs.getInt("customerId", 0));
                //Get all issues which are related to that customer
                DatabaseSelectStatementManager.getInstance(mContext).getFilteredDeviceIssues(device);
            }
            displayHandler.displayIssues();
        }
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }


}
