/*
 * Builds and updates a two-part navigation drawer: an upper account list filled from a string
 * array, and a lower topic list read from the database through DatabaseSelectStatementManager. The
 * constructor loads a properties file from external storage and opens the SharedPreferences it
 * names. Flags in that file turn the login row and the topic filter on or off.
 * populateNavDrawerList creates both adapters, so it must run before populateTopicFilter, which
 * clears and refills the topic adapter. changeLoginText rebuilds the upper list and relabels its
 * rows by login state, while a stack of parent topic ids lets back navigation step up the topic
 * tree.
 */
package com.evsalia.tabook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.TopicItemClickListener;
import com.evsalia.tabook.TopicListBackClickListener;
import com.evsalia.tabook.listeners.DrawerItemClickListener;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.FilterParameters;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.Topic;
import com.evsalia.tabook.ui.listadapter.NavigationDrawerListViewAdapter;
import com.evsalia.tabook.ui.listadapter.NavigationDrawerListViewItemModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

public class NavigationDrawer {

    public static NavigationDrawer instance = null;

	public DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;
    private ListView mDrawerUpperListView;
    private ListView mDrawerLowerListView;
    private LinearLayout mDrawerLinearLayoutWrapper;

    private Activity mActivity;
    private Properties mProps;
    private SharedPreferences mSharedPrefs;

    private NavigationDrawerListViewAdapter mAdapterTopicList;
    private NavigationDrawerListViewAdapter mAdapterAccountList;

	/**
	 * Parent topic ids recorded while drilling into subtopics, most recent on top;
	 * getPreviousParentId pops them to walk back toward the root.
	 */
	private Stack<Integer> mParentIdHistory;

    public NavigationDrawer(Activity activity) {
        this.mActivity = activity;

        // If the file is missing or unreadable, the errors are only logged and mProps stays empty,
        // so every "1".equals(...) flag check below is false and those features stay off.
        mProps = new Properties();
        try {
            File root = Environment.getExternalStorageDirectory();
            File mergedConfig = new File(root,"mergedConfig.properties");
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

        // The preference file name comes from the loaded properties, so this lookup depends on the
        // load above having succeeded.
        mSharedPrefs = mActivity.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);

		mParentIdHistory = new Stack<Integer>();

    }

    public void setUpNavDrawer() {
        Log.d(getClass().getSimpleName(), "setUpNavDrawer");
        // Lookup happens here rather than in the constructor because the activity's layout must
        // already be inflated; if the layout has no drawer, the toggle and action bar setup are
        // skipped.
        mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.main_drawer_layout);
        if (mDrawerLayout != null) {
            mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT | GravityCompat.START);

            // The two string ids after the drawer icon are the open and close descriptions the
            // toggle passes to accessibility services.
            mDrawerToggle = new ActionBarDrawerToggle(mActivity, mDrawerLayout, R.drawable.ic_drawer, R.string.app_name, R.string.login_button) {
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    mActivity.getActionBar().setTitle(mActivity.getResources().getString(R.string.app_name));
                    mActivity.invalidateOptionsMenu();
                    // Closing the drawer clears focusable, clickable and enabled on the layout,
                    // and onDrawerOpened sets them back, so these flags track whether the drawer
                    // is showing.
                    mDrawerLayout.setFocusable(false);
                    mDrawerLayout.setClickable(false);
                    mDrawerLayout.setEnabled(false);
                }

                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    mActivity.getActionBar().setTitle(mActivity.getResources().getString(R.string.app_name));
                    mActivity.invalidateOptionsMenu();
                    mDrawerLayout.setFocusable(true);
                    mDrawerLayout.setClickable(true);
                    mDrawerLayout.setEnabled(true);
                }
            };
            // Registering the toggle as the drawer listener is what makes the onDrawerOpened and
            // onDrawerClosed overrides above run.
            mDrawerLayout.setDrawerListener(mDrawerToggle);

            // Turns on the action bar home button so it can act as the drawer control.
            mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
            mActivity.getActionBar().setHomeButtonEnabled(true);
        }

    }

    public void populateNavDrawerList() {

        Log.d(getClass().getSimpleName(), "populateNavDrawerList");

        // Fresh adapters on each call discard any earlier rows; the topic adapter starts empty and
        // is filled only by populateTopicFilter.
        mAdapterTopicList = new NavigationDrawerListViewAdapter(mActivity);
        mAdapterAccountList = new NavigationDrawerListViewAdapter(mActivity);

        mAdapterAccountList.addHeader("Account");

        String accountList[] = mActivity.getResources().getStringArray(R.array.nav_drawer_top_list);
        // Icons are matched to accountList by index, so the string array may hold at most four
        // entries or get(i) throws IndexOutOfBoundsException.
        List<Integer> iconIdList = new LinkedList<Integer>();
        iconIdList.add(R.drawable.navdrawer_anmelden_icon); //anmelden
        iconIdList.add(R.drawable.navdrawer_mydocuments_icon);
        iconIdList.add(R.drawable.navdrawer_myupdates_icon); //updates
        iconIdList.add(R.drawable.navdrawer_home_icon);

        for(int i = 0; i < accountList.length; i++) {
            //not adding the login button if login should be disabled
            if(i != 0 || "1".equals(mProps.getProperty("CST_HAS_LOGIN"))) {
                mAdapterAccountList.addItem(new NavigationDrawerListViewItemModel(accountList[i], iconIdList.get(i)));
            }
        }

        mDrawerLinearLayoutWrapper = (LinearLayout) mActivity.findViewById(R.id.drawer_linear_layout);
        mDrawerUpperListView = (ListView) mActivity.findViewById(R.id.drawer_upper_list);
        mDrawerUpperListView.setAdapter(mAdapterAccountList);
        // The click listener receives this drawer so it can call back into its methods.
        mDrawerUpperListView.setOnItemClickListener(new DrawerItemClickListener(mActivity, this));

    }

    public void populateTopicFilter(int topicParentId) {

        Log.d(getClass().getSimpleName(), "populateTopicFilter");
        // With CST_HAS_TOPICFILTER absent or not "1", the method does nothing and the lower list
        // is left untouched.
        if("1".equals(mProps.getProperty("CST_HAS_TOPICFILTER"))) {
            Button backButton = (Button) mActivity.findViewById(R.id.topic_list_back_button);
            backButton.setVisibility(View.VISIBLE);
            backButton.setOnClickListener(new TopicListBackClickListener(mActivity, this));
            // Throws a NullPointerException if populateNavDrawerList has not yet created the topic
            // adapter.
            mAdapterTopicList.clear();

            // Parent id 0 means the top level and gets the generic header; any other id is looked
            // up so its topic name becomes the header.
            if(topicParentId == 0)
                mAdapterTopicList.addHeader(mActivity.getResources().getString(R.string.nav_drawer_topic_header_string));
            else {
                Topic currentTopic = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getTopicByTopicId(topicParentId);
                mAdapterTopicList.addHeader(currentTopic.getName());
            }

            List<Topic> topicListByParentId = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getTopicByParentId(topicParentId);

            LinkedList<Topic> displayingTopicList = new LinkedList<Topic>();

            for (Topic topic : topicListByParentId) {

                //Checking if there are any issues with that topic, in mall case, we just have to check its sub topics
                if("0".equals(mProps.get("CST_MALL_LIBRARY_HAS_ALL_THE_TOPICS"))) {
                    if(topicHasChildIssues(topic)) {
                        mAdapterTopicList.addItem(new NavigationDrawerListViewItemModel(topic.getName(), -1));
                        displayingTopicList.add(topic);
                    }
                    // Skips the unconditional add below so a filtered topic is never listed twice.
                    continue;
                }

                mAdapterTopicList.addItem(new NavigationDrawerListViewItemModel(topic.getName(), -1));
                displayingTopicList.add(topic);

            }

            mDrawerLowerListView = (ListView) mActivity.findViewById(R.id.drawer_lower_list);
            mDrawerLowerListView.setAdapter(mAdapterTopicList);
            // displayingTopicList holds exactly the topics added as items, in the same order, so
            // the click listener can map a clicked row back to its Topic.
            mDrawerLowerListView.setOnItemClickListener(new TopicItemClickListener(mActivity, this, displayingTopicList));

            //back button part
            if(topicParentId != 0) {
                Log.d(getClass().getSimpleName(), "Back button is visible!");

                backButton.setVisibility(View.VISIBLE);
            }
            else {
                backButton.setVisibility(View.GONE);

            }

        }

    }

    public void changeLoginText() {

        Log.d(getClass().getSimpleName(), "changeLoginText");

        // Rebuilds the upper list and drawer toggle first, so the relabelling below works on a
        // freshly created adapter.
        populateNavDrawerList();
        setUpNavDrawer();

        String accountList[] = mActivity.getResources().getStringArray(R.array.nav_drawer_top_list);

        if(mAdapterAccountList != null) {

            //we should have a login button
            if ("1".equals(mProps.getProperty("CST_HAS_LOGIN"))) {
                // Logged in: rows 0 to 3 are relabelled as username, account, logout and my
                // documents, and a home row is appended at index 4. These indices assume the row
                // layout just built by populateNavDrawerList.
                if (mSharedPrefs.getBoolean("isUserLoggedIn", false)) {
                    Log.i(getClass().getSimpleName(), "changeLoginText - loginName");
                    NavigationDrawerListViewItemModel titleView = mAdapterAccountList.getItem(0);
                    titleView.setTitle(mSharedPrefs.getString("loginUsername", ""));
                    NavigationDrawerListViewItemModel myAccountView = mAdapterAccountList.getItem(1);
                    myAccountView.setTitle(mActivity.getResources().getString(R.string.nav_drawer_account_string));
                    myAccountView.setIconId(R.drawable.navdrawer_anmelden_icon);
                    NavigationDrawerListViewItemModel logOutView = mAdapterAccountList.getItem(2);
                    logOutView.setTitle(mActivity.getResources().getString(R.string.nav_drawer_logout_string));
                    logOutView.setIconId(R.drawable.navdrawer_anmelden_icon);
                    NavigationDrawerListViewItemModel myDocumentsView = mAdapterAccountList.getItem(3);
                    myDocumentsView.setTitle(accountList[1]);
                    myDocumentsView.setIconId(R.drawable.navdrawer_mydocuments_icon);
                    mAdapterAccountList.addItem(new NavigationDrawerListViewItemModel(accountList[2], R.drawable.navdrawer_home_icon));

                    //to select the right item in the list
                    if(mSharedPrefs.getBoolean("isMyDocuments", false)) {
                        ListView upperListView = getmDrawerUpperListView();
                        upperListView.setItemChecked(3, true);
                        upperListView.setItemChecked(4, false);
                        getmAdapterAccountList().getItem(3).setmIsSelected(true);
                        getmAdapterAccountList().getItem(4).setmIsSelected(false);
                        getmAdapterAccountList().setNotifyOnChange(true);
                    } else {
                        ListView upperListView = getmDrawerUpperListView();
                        upperListView.setItemChecked(3, false);
                        upperListView.setItemChecked(4, true);
                        getmAdapterAccountList().getItem(3).setmIsSelected(false);
                        getmAdapterAccountList().getItem(4).setmIsSelected(true);
                        getmAdapterAccountList().setNotifyOnChange(true);
                    }
                } else {
                    Log.i(getClass().getSimpleName(), "changeLoginText - device");

                    // Logged out with more than four rows: the row at index 2 is removed, so the
                    // my-documents row shifts down to index 2 before it is relabelled below.
                    if(mAdapterAccountList.getCount() > 4) {
                        mAdapterAccountList.remove(mAdapterAccountList.getItem(2));
                    }

                    NavigationDrawerListViewItemModel titleView = mAdapterAccountList.getItem(0);
                    titleView.setTitle(mActivity.getResources().getString(R.string.nav_drawer_account_string));
                    NavigationDrawerListViewItemModel loginView = mAdapterAccountList.getItem(1);
                    loginView.setTitle(mActivity.getResources().getString(R.string.nav_drawer_login_string));
                    loginView.setIconId(R.drawable.navdrawer_anmelden_icon);
                    NavigationDrawerListViewItemModel myDocumentsView = mAdapterAccountList.getItem(2);
                    myDocumentsView.setTitle(accountList[1]);
                    myDocumentsView.setIconId(R.drawable.navdrawer_mydocuments_icon);

                    //to select the right item in the list
                    if(mSharedPrefs.getBoolean("isMyDocuments", false)) {
                        ListView upperListView = getmDrawerUpperListView();
                        upperListView.setItemChecked(2, true);
                        upperListView.setItemChecked(3, false);
                        getmAdapterAccountList().getItem(2).setmIsSelected(true);
                        getmAdapterAccountList().getItem(3).setmIsSelected(false);
                        getmAdapterAccountList().setNotifyOnChange(true);
                    } else {
                        ListView upperListView = getmDrawerUpperListView();
                        upperListView.setItemChecked(2, false);
                        upperListView.setItemChecked(3, true);
                        getmAdapterAccountList().getItem(2).setmIsSelected(false);
                        getmAdapterAccountList().getItem(3).setmIsSelected(true);
                        getmAdapterAccountList().setNotifyOnChange(true);
                    }

                }
            } else { //we should have no login button --> device
                Log.i(getClass().getSimpleName(), "changeLoginText - device");

                NavigationDrawerListViewItemModel titleView = mAdapterAccountList.getItem(0);
                titleView.setTitle(mActivity.getResources().getString(R.string.nav_drawer_account_string));

                //to select the right item in the list
                if(mSharedPrefs.getBoolean("isMyDocuments", false)) {
                    ListView upperListView = getmDrawerUpperListView();
                    upperListView.setItemChecked(1, true);
                    upperListView.setItemChecked(2, false);
                    getmAdapterAccountList().getItem(1).setmIsSelected(true);
                    getmAdapterAccountList().getItem(2).setmIsSelected(false);
                    getmAdapterAccountList().setNotifyOnChange(true);
                } else {
                    ListView upperListView = getmDrawerUpperListView();
                    upperListView.setItemChecked(1, false);
                    upperListView.setItemChecked(2, true);
                    getmAdapterAccountList().getItem(1).setmIsSelected(false);
                    getmAdapterAccountList().getItem(2).setmIsSelected(true);
                    getmAdapterAccountList().setNotifyOnChange(true);
                }
            }
        }

    }

	/**
	 * Called before moving into a subtopic so that a later back press can return to this parent.
	 */
	public void pushParentIdToStack(int parentId) {

		Log.d(getClass().getSimpleName(), "pushParentIdToStack - parentId = " + parentId);
		mParentIdHistory.push(parentId);

	}

	public int getPreviousParentId() {

		Log.d(getClass().getSimpleName(), "getPreviousParentId");
		// An empty stack yields 0, the root id, so repeated back presses stop at the top level
		// instead of throwing EmptyStackException.
		return (!mParentIdHistory.empty()) ? mParentIdHistory.pop() : 0;

	}

    /**
     * Adds the topic to the static issue filter, then recurses depth-first into each child from
     * getTopicByParentId. No path returns true (leaves return false, and parents return true only
     * if a child does), so the loop visits every descendant. For example, a root with children A
     * and B, where A has child C, adds root, A, C and then B.
     */
    public boolean addSubtopicsToFilter(Topic topic) {
        Log.d(getClass().getSimpleName(), "subtopic added =  " + topic.getName());
        //set the topic into the global static filter
        FilterParameters.IssueFilterParameters.addToTopicList(topic);

        List<Topic> topicList = DatabaseSelectStatementManager.getInstance(mActivity).getTopicByParentId(topic.getTopicId());
        if(topicList != null && !topicList.isEmpty()) {
            for(Topic t : topicList) {
                if(addSubtopicsToFilter(t)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns true as soon as the topic or any descendant has at least one issue, checking the
     * topic's own issues before recursing into its children. Each level makes its own database
     * queries, so deep trees cost one lookup per visited topic.
     */
    private boolean topicHasChildIssues(Topic topic) {

        List<Issue> issueList = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getIssueByTopic(topic);

        if(issueList != null && !issueList.isEmpty()) {
            return true;
        } else {
            List<Topic> topicList = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getTopicByParentId(topic.getTopicId());
            for(Topic t : topicList) {
                if(topicHasChildIssues(t)) {
                    return true;
                }
            }
            return false;
        }

    }

    /*
     * GETTER / SETTER
     */
    public DrawerLayout getmDrawerLayout() {
        // Looks up the view again on every call and overwrites the field, so the result reflects
        // the activity's current layout even if setUpNavDrawer was never run.
        mDrawerLayout = (DrawerLayout) mActivity.findViewById(R.id.main_drawer_layout);
        return mDrawerLayout;
    }

    public void setmDrawerLayout(DrawerLayout mDrawerLayout) {
        this.mDrawerLayout = mDrawerLayout;
    }

    public ActionBarDrawerToggle getmDrawerToggle() {
        return mDrawerToggle;
    }

    public void setmDrawerToggle(ActionBarDrawerToggle mDrawerToggle) {
        this.mDrawerToggle = mDrawerToggle;
    }

    public ListView getmDrawerUpperListView() {
        return mDrawerUpperListView;
    }

    public void setmDrawerUpperListView(ListView mDrawerUpperListView) {
        this.mDrawerUpperListView = mDrawerUpperListView;
    }

    public ListView getmDrawerLowerListView() {
        return mDrawerLowerListView;
    }

    public void setmDrawerLowerListView(ListView mDrawerLowerListView) {
        this.mDrawerLowerListView = mDrawerLowerListView;
    }

    public LinearLayout getmDrawerLinearLayoutWrapper() {
        return mDrawerLinearLayoutWrapper;
    }

    public void setmDrawerLinearLayoutWrapper(LinearLayout mDrawerLinearLayoutWrapper) {
        this.mDrawerLinearLayoutWrapper = mDrawerLinearLayoutWrapper;
    }

    public NavigationDrawerListViewAdapter getmAdapterTopicList() {
        return mAdapterTopicList;
    }

    public void setmAdapterTopicList(NavigationDrawerListViewAdapter mAdapterTopicList) {
        this.mAdapterTopicList = mAdapterTopicList;
    }

    public NavigationDrawerListViewAdapter getmAdapterAccountList() {
        return mAdapterAccountList;
    }

    public void setmAdapterAccountList(NavigationDrawerListViewAdapter mAdapterAccountList) {
        this.mAdapterAccountList = mAdapterAccountList;
    }

}
