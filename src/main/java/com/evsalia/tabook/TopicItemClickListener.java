/*
 * Handles a tap on a topic in the navigation drawer. It replaces the static topic filter with that
 * topic, or with its subtopics when the config flag is "1". It then records the topic's parent id
 * in the drawer for the back button, rebuilds the drawer's topic list for the clicked topic and
 * redraws the issues. The constructor loads mergedConfig.properties from external storage, which
 * supplies both the flag and the SharedPreferences file name.
 */
package com.evsalia.tabook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.evsalia.tabook.persistence.FilterParameters.IssueFilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Topic;
import com.evsalia.tabook.ui.IssueDisplayHandler;
import com.evsalia.tabook.ui.NavigationDrawer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class TopicItemClickListener implements AdapterView.OnItemClickListener {

    private NavigationDrawer mNavDrawer;
    /**
     * Indexed by adapter position minus one; see onItemClick.
     */
    private List<Topic> mTopicList;
    private Activity mActivity;
    private Properties props;
    private SharedPreferences sharedPrefs;

    public TopicItemClickListener(Activity activity, NavigationDrawer navDrawer, List<Topic> topicList) {
        mTopicList = topicList;
        mNavDrawer = navDrawer;
        mActivity = activity;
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
                fis.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(getClass().toString(), "FileNotFound");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(getClass().toString(), "IOException");
            e.printStackTrace();
        }

        // With an empty props after a failed load, the preferences name passed here is null.
        sharedPrefs = mActivity.getSharedPreferences(props.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
    }

    @Override
    public void onItemClick(AdapterView adapterView, View clickedView, int pos, long id) {

        // Clearing first makes the filter hold only the clicked topic's entries, not those of
        // earlier taps.
        IssueFilterParameters.topicList.clear();
        // Adapter positions are one ahead of mTopicList: position 1 maps to element 0, so position
        // 0 must never reach this line.
        Topic topic = mTopicList.get(pos - 1);
        // props.get returns the raw stored value; when the key is absent it is null, the
        // comparison fails and only the topic itself is added.
        if("1".equals(props.get("CST_MALL_LIBRARY_SHOW_ISSUES_IN_SUBTOPICS"))){
            mNavDrawer.addSubtopicsToFilter(topic);
        }else{
            IssueFilterParameters.addToTopicList(topic);
        }

        // Must run before populateTopicFilter so TopicListBackClickListener can later return to
        // this level.
        mNavDrawer.pushParentIdToStack(topic.getParentId());//Parent, where we should go back to if needed
        mNavDrawer.populateTopicFilter(topic.getTopicId());

        // A fresh handler is built per tap, with null as its second argument.
        new IssueDisplayHandler(mActivity, null).displayIssues();
    }


}
