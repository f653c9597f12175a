/*
 * Handles the back control of the drawer's topic list. It returns the drawer to the previous
 * parent level and resets the static topic filter to every topic under that parent, expanded to
 * subtopics when the config flag is "1", then redraws the issues. TopicItemClickListener pushes
 * parent ids into the drawer when a topic is opened, and this listener reads the drawer's previous
 * parent id. Unlike that listener, it loads mergedConfig.properties only for the flag and does not
 * open SharedPreferences.
 */
package com.evsalia.tabook;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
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

public class TopicListBackClickListener implements View.OnClickListener {
    private NavigationDrawer mNavDrawer;
    private Activity mActivity;
    private Properties mProps;

    public TopicListBackClickListener(Activity activity, NavigationDrawer navDrawer) {

        mNavDrawer = navDrawer;
        mActivity = activity;

        // On a failed load mProps stays empty, so the flag check in onClick is always false and
        // topics are added directly.
        mProps = new Properties();
        try {
            File sdcard;
            // To access device storage . in real life scenario you should check if media is available
            sdcard = Environment.getExternalStorageDirectory();
            File file = new File(sdcard, "mergedConfig.properties");

            FileInputStream fis = new FileInputStream(file);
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

    @Override
    public void onClick(View v) {
        // Read once and used both to rebuild the drawer and to query its child topics, so both
        // show the same level.
        int previousParentId = mNavDrawer.getPreviousParentId();
        mNavDrawer.populateTopicFilter(previousParentId);
        // Cleared before the loop so only the siblings at the restored level remain in the filter.
        IssueFilterParameters.topicList.clear();

        // The application context is passed so the manager does not hold this Activity.
        List<Topic> returnList = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getTopicByParentId(previousParentId);

        // For a parent with children 7 and 8, the filter ends up with topics 7 and 8, or with
        // their subtopics when the flag is "1". If the parent has no children, the filter stays
        // empty.
        for(Topic topic : returnList){
            if("1".equals(mProps.get("CST_MALL_LIBRARY_SHOW_ISSUES_IN_SUBTOPICS"))){
                mNavDrawer.addSubtopicsToFilter(topic);
            }else{
                IssueFilterParameters.addToTopicList(topic);
            }
        }
        new IssueDisplayHandler(mActivity, null).displayIssues();
    }


}
