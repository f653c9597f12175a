/*
 * Loads settings from a merged properties file on external storage and opens the shared
 * preferences it names, then drives a two-stage load of the library screen. startDownloads fires
 * background tasks on the thread pool and hands each of them this handler. The public completion
 * flags and response strings are the shared state that continueDownloads checks to start the
 * library parser and, after it, the my documents parser. libraryDownloadComplete hides the
 * progress bar and renders the list. The show methods read the database and build a tile, big or
 * small list whose taps onItemClick turns into the reader or the detail view.
 */
package com.evsalia.tabook.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.MainActivity;
import com.evsalia.tabook.R;
import com.evsalia.tabook.ReaderActivity;
import com.evsalia.tabook.communications.UrlBuilder;
import com.evsalia.tabook.communications.bgtasks.BannerDownloader;
import com.evsalia.tabook.communications.bgtasks.GroupDownloader;
import com.evsalia.tabook.communications.bgtasks.LanguageDownloader;
import com.evsalia.tabook.communications.bgtasks.LibraryDownloader;
import com.evsalia.tabook.communications.bgtasks.LibraryParser;
import com.evsalia.tabook.communications.bgtasks.MyDocumentsDownloader;
import com.evsalia.tabook.communications.bgtasks.MyDocumentsParser;
import com.evsalia.tabook.communications.bgtasks.TitleDownloader;
import com.evsalia.tabook.communications.bgtasks.TopicDownloader;
import com.evsalia.tabook.core.UniqueDeviceId;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.ui.listadapter.IssueBigListAdapter;
import com.evsalia.tabook.ui.listadapter.IssueSmallListAdapter;
import com.evsalia.tabook.ui.listadapter.IssueTileListAdapter;
import com.evsalia.tabook.ui.listadapter.TitleBigListAdapter;
import com.evsalia.tabook.ui.listadapter.TitleListElement;
import com.evsalia.tabook.ui.listadapter.TitleSmallListAdapter;
import com.evsalia.tabook.ui.listadapter.TitleTileListAdapter;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Handles the Donwloading of the data and the display of the downloaded data.
 */
public class IssueDisplayHandler implements AdapterView.OnItemClickListener {

    /**
     * Used for view lookups, preferences, the database context and starting activities;
     * onItemClick and the banner path cast it to MainActivity, so taps need that activity type.
     */
    private Activity mActivity;
    /**
     * May be null; displayIssues then treats the drawer as closed. libraryDownloadComplete
     * replaces it with a new drawer.
     */
    private NavigationDrawer mNavDrawer;
    /**
     * Rebuilt by every setAdapterView call, in the variant chosen by the stored view mode flags.
     */
    private ListAdapter mIssueListAdapter;
    private ListAdapter mTitleListAdapter;
    /**
     * Both views are recreated on each display, so the references only point at the latest list or
     * grid.
     */
    private ListView mListView;
    private GridView mGridView;
    /**
     * Filled by showIssues or showMyDocuments and null before either has run; onItemClick and
     * getItemPositionWithIssueId index into it by position.
     */
    private LinkedList<CustomerHasDocumentsInterface> mCustomerDocList;
    /**
     * Once showTitles has run this stays set even after switching back to issues, which is why
     * onItemClick also checks the config and the isMyDocuments flag before reading it.
     */
    private List<TitleListElement> mTitleList;
    /**
     * Read from preferences in startDownloads, 0 when nothing is stored; restartFailedDownload
     * reuses this field, so it holds 0 if startDownloads has not run.
     */
    private int mCustomerId;
    private SharedPreferences mSharedPrefs;
    /**
     * Stays empty when the config file cannot be read, so every getProperty or get lookup then
     * returns null and no "0"/"1" comparison matches.
     */
    private Properties mProps;
    private boolean mIsUser;
    /**
     * Set true only by displayIssuesForIssueId and false by displayIssues. It decides whether
     * setAdapterView selects mIssueToScroll.
     */
    private Boolean mHasScrollToIssue;
    /**
     * Issue id searched for by getItemPositionWithIssueId; only meaningful while mHasScrollToIssue
     * is true.
     */
    private int mIssueToScroll;

    /**
     * Raw library response; continueDownloads sets it back to null once it is passed to the
     * parser, which also marks it as consumed.
     */
    public String mLibraryResponseString;
    public boolean mHasFinishedLibraryDownloader;
    public boolean mHasFinishedLibraryParser;

    /**
     * Raw my documents response, consumed the same way as the library response.
     */
    public String mMyDocumentsResponseString;
    public boolean mHasFinishedMyDocumentsDownloader;

    /**
     * These four gate all parsing in continueDownloads; startDownloads sets them true up front
     * when the metadata downloads are skipped.
     */
    public boolean mHasFinishedTopicDownloader;
    public boolean mHasFinishedTitleDownloader;
    public boolean mHasFinishedLanguageDownloader;
    public boolean mHasFinishedGroupDownloader;


    /**
     * Constructor
     *
     * @param activity   reference to the current activity
     * @param navDrawer  reference to the current nav drawer
     */
    public IssueDisplayHandler(Activity activity, NavigationDrawer navDrawer) {
        mActivity = activity;
        mNavDrawer = navDrawer;
        // Starts false so a plain refresh does not select any row.
        mHasScrollToIssue = false;

        mProps = new Properties();
        try {
            // The file is looked up at the root of external storage, not in app-private storage.
            File root = Environment.getExternalStorageDirectory();
            File mergedConfig = new File(root, "mergedConfig.properties");
            FileInputStream fis = new FileInputStream(mergedConfig);
            try {
                // The finally block closes the stream even when load throws.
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

        // The preferences are opened privately. The file name comes from the merged config.
        mSharedPrefs = mActivity.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
    }

    /**
     * Checks the shared preferences to determine whether all data or only the library
     * and my documents have to be downloaded from the server.
     *
     * @param hideBanners banners are only downloaded if this is "0"
     */
	public void startDownloads(String hideBanners) {
        Log.d(getClass().getSimpleName(), "startDownloads");

        // Missing credentials become empty strings and are still passed to the URL builder.
        String publisherId = mSharedPrefs.getString("publisherId", "");
        String uid = UniqueDeviceId.getUniqueDeviceId(mActivity.getApplicationContext()).toString();
        String sessionId = mSharedPrefs.getString("sessionId", "");
        // Only the language code of the device locale, such as "de", is used, not the country.
        String lang = Locale.getDefault().getLanguage();
        Log.d(getClass().getSimpleName(), "startDownloads - " + lang);

        // Cached in fields here so the download tasks and continueDownloads see the same customer
        // for this round.
        mCustomerId = mSharedPrefs.getInt("customerId", 0);
        mIsUser = mSharedPrefs.getBoolean("isUser", false);

        LinearLayout linlaHeaderProgress = (LinearLayout) mActivity.findViewById(R.id.progress_layout);
        // Stays visible until libraryDownloadComplete hides it.
        linlaHeaderProgress.setVisibility(View.VISIBLE);

        // The flag defaults to true, so the full set of downloads runs when it has never been
        // written.
        if (mSharedPrefs.getBoolean("my_first_time", true)) {
            Log.d(getClass().getSimpleName(), "my_first_time - true");

            // Clearing the responses and flags first makes continueDownloads wait until every task
            // of this round has reported, not rely on values from an earlier round.
            mLibraryResponseString = null;
            mMyDocumentsResponseString = null;
            mHasFinishedTopicDownloader = false;
            mHasFinishedTitleDownloader = false;
            mHasFinishedLanguageDownloader = false;
            mHasFinishedGroupDownloader = false;
            mHasFinishedLibraryDownloader = false;
            mHasFinishedLibraryParser = false;
            mHasFinishedMyDocumentsDownloader = false;

            try {
                // executeOnExecutor with the thread pool runs the tasks in parallel instead of one
                // after another on AsyncTask's default serial executor.
                new TopicDownloader(mActivity, mCustomerId, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getTopicUrl(publisherId, uid, sessionId, lang));
                new TitleDownloader(mActivity, mCustomerId, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getTitleUrl(publisherId, uid, sessionId));
                new LanguageDownloader(mActivity, mCustomerId, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getLanguagesUrl(publisherId, uid, sessionId, lang));
                new GroupDownloader(mActivity, mCustomerId, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getGroupUrl(publisherId, uid, sessionId));
                // Banners are fetched only for the exact string "0".
                if ("0".equals(hideBanners)) {
                    new BannerDownloader(mActivity, mCustomerId, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getBannerUrl(publisherId, uid, sessionId, lang));
                }
                new LibraryDownloader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getLibraryUrl(publisherId, uid, sessionId, "0", lang));
                new MyDocumentsDownloader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getMyDocumentsUrl(publisherId, uid, sessionId, "0"));
            } catch (ClassCastException e) {
                e.printStackTrace();
            }

            // The flag is cleared as soon as the tasks are started, so the next call takes the
            // short path whatever the outcome of these downloads.
            mSharedPrefs.edit().putBoolean("my_first_time", false).commit();

        } else {
            Log.d(getClass().getSimpleName(), "my_first_time - false");

            // Topic, title, language and group tasks are not started on this path, so their flags
            // are set true now; otherwise continueDownloads would never get past its first check.
            // Banners are not fetched here either.
            mHasFinishedTopicDownloader = true;
            mHasFinishedTitleDownloader = true;
            mHasFinishedLanguageDownloader = true;
            mHasFinishedGroupDownloader = true;
            mHasFinishedLibraryDownloader = false;
            mHasFinishedLibraryParser = false;
            mHasFinishedMyDocumentsDownloader = false;

            new LibraryDownloader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getLibraryUrl(publisherId, uid, sessionId, "0", lang));
            new MyDocumentsDownloader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getMyDocumentsUrl(publisherId, uid, sessionId, "0"));

        }
    }

    /**
     * continue downloads to know whether library can be parsed or not.
     */
    public void continueDownloads(boolean downloadIssues) {
        // Trace: on a first run the four metadata tasks finish, the library flag is true with a
        // response, so the library parser starts and the response is cleared. If my documents has
        // finished too, nothing more happens until a later call finds mHasFinishedLibraryParser
        // true.
        Log.d(getClass().getSimpleName(), "continueDownloads");

        try {
            // While any of the four metadata flags is false, the whole call does nothing, even if
            // library or my documents data is already waiting.
            if (mHasFinishedTopicDownloader && mHasFinishedTitleDownloader && mHasFinishedLanguageDownloader && mHasFinishedGroupDownloader) {
                // The library parser starts once its response is present and it has not yet
                // finished. The null check keeps a failed download from being handed to the
                // parser, and the response is handed over only once, so a later call while the
                // parser runs does not start a second one.
                if (mHasFinishedLibraryDownloader && !mHasFinishedLibraryParser && mLibraryResponseString != null) {
                    new LibraryParser(mActivity, this, mCustomerId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mLibraryResponseString);
                    mLibraryResponseString = null;
                }
                if (mHasFinishedMyDocumentsDownloader) {
                    // My documents are parsed only after the library parser has finished, even
                    // when the my documents response arrived first. A later call of this method
                    // starts that parser once both are ready, and hands the response over only once.
                    if (mHasFinishedLibraryParser && mMyDocumentsResponseString != null) {
                        new MyDocumentsParser(mActivity, this, mCustomerId, mIsUser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mMyDocumentsResponseString);
                        mMyDocumentsResponseString = null;
                    }
                }
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks which download has failed and create a new download for the task
     * with UrlBuilder.
     *
     * @param downloadNumber a digit identifier of the task
     */
    public void restartFailedDownload(int downloadNumber) {
        // Task numbers map as 0 topic, 1 title, 2 language, 3 group, 4 banner, 5 my documents, 6
        // library; any other value does nothing.
        Log.d(getClass().getSimpleName(), "restartFailedDownload = " + downloadNumber);

        // Credentials and language are read again, so a retry uses the current session id rather
        // than the one of the first attempt.
        String publisherId = mSharedPrefs.getString("publisherId", "");
        String uid = UniqueDeviceId.getUniqueDeviceId(mActivity.getApplicationContext()).toString();
        String sessionId = mSharedPrefs.getString("sessionId", "");
        String lang = Locale.getDefault().getLanguage();

        switch (downloadNumber) {
            case 0:
                try {
                    // Cases 0 to 4 and 6 only start the task again and leave every completion flag
                    // as it is.
                    new TopicDownloader(mActivity, mCustomerId, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getTopicUrl(publisherId, uid, sessionId, lang));
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    new TitleDownloader(mActivity, mCustomerId, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getTitleUrl(publisherId, uid, sessionId));
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    new LanguageDownloader(mActivity, mCustomerId, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getLanguagesUrl(publisherId, uid, sessionId, lang));
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                break;
            case 3:
                try {
                    new GroupDownloader(mActivity, mCustomerId, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getGroupUrl(publisherId, uid, sessionId));
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                break;
            case 4:
                try {
                    new BannerDownloader(mActivity, mCustomerId, this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getBannerUrl(publisherId, uid, sessionId, lang));
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                break;
            case 5:
                try {
                    // Marking everything except my documents as finished leaves the my documents
                    // download as the only open gate in continueDownloads. With the library parser
                    // also marked finished, the library parser is not started again by a later
                    // call.
                    mHasFinishedLibraryDownloader = true;
                    mHasFinishedLibraryParser = true;
                    mHasFinishedMyDocumentsDownloader = false;
                    mHasFinishedTopicDownloader = true;
                    mHasFinishedTitleDownloader = true;
                    mHasFinishedLanguageDownloader = true;
                    mHasFinishedGroupDownloader = true;

                    new MyDocumentsDownloader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getMyDocumentsUrl(publisherId, uid, sessionId, "0"));
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    new LibraryDownloader(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getLibraryUrl(publisherId, uid, sessionId, "0", lang));
                } catch (ClassCastException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Records the issue to select, then shows the same view that displayIssues would, but without
     * checking the navigation drawer. The selection only takes effect in setAdapterView, so the
     * grouped title list ignores it.
     */
    public void displayIssuesForIssueId(int issueId) {

        // Stays true until displayIssues runs, so a view switch in the meantime still selects this
        // issue.
        mHasScrollToIssue = true;
        mIssueToScroll = issueId;

        // isMyDocuments defaults to true, so my documents are shown until the preference is
        // written.
        if (mSharedPrefs.getBoolean("isMyDocuments", true)) {
            showMyDocuments();
        } else if ("1".equals(mProps.get("CST_MALL_LIBRARY_SHOW_ISSUES_GROUPED"))){
            showTitles();
        } else {
            showIssues();
        }
    }

    /**
     * Display the issues on the screen
     */
    public void displayIssues() {
        Log.i(getClass().getSimpleName(), "displayIssues");

        // Cleared so that a plain refresh does not jump back to an issue selected earlier.
        mHasScrollToIssue = false;

        // A missing drawer or drawer layout counts as closed.
        boolean drawerOpened;
        if (mNavDrawer != null) {
            if (mNavDrawer.getmDrawerLayout() == null) {
                drawerOpened = false;
            } else {
                drawerOpened = mNavDrawer.getmDrawerLayout().isDrawerOpen(mNavDrawer.getmDrawerLinearLayoutWrapper());
            }
        } else {
            drawerOpened = false;
        }

        // While the drawer is open nothing is redrawn, and the list keeps its previous contents.
        if (!drawerOpened) {
            if (mSharedPrefs.getBoolean("isMyDocuments", true)) {
                showMyDocuments();
            } else if ("1".equals(mProps.get("CST_MALL_LIBRARY_SHOW_ISSUES_GROUPED"))){
                showTitles();
            } else {
                showIssues();
            }
        }
    }

    /**
     * Gets filtered device or user issues out of the database and sets it to the
     * mCustomerDocList member variable.
     */
    private void showIssues() {
        Log.i(getClass().getSimpleName(), "showIssues");

        // All three show methods render into this same placeholder, so each replaces what another
        // drew.
        FrameLayout listLayoutPlaceholder = (FrameLayout) mActivity.findViewById(R.id.issues_list_placeholder);

        int customerId = mSharedPrefs.getInt("customerId", 0);
        // With no stored customer the list and placeholder keep their previous contents.
        if (customerId != 0) {
            if (mSharedPrefs.getBoolean("isUser", false)) {
                User user = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getUserByCustomerId(customerId);
                // The query result is wrapped in a new LinkedList so the field holds its own list
                // for the adapters and click handling.
                mCustomerDocList = new LinkedList<CustomerHasDocumentsInterface>(DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getFilteredUserIssues(user));
            } else {
                Device device = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getDeviceByCustomerId(customerId);
                mCustomerDocList = new LinkedList<CustomerHasDocumentsInterface>(DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getFilteredDeviceIssues(device));
            }

            setAdapterView(listLayoutPlaceholder);
        }
    }

    /**
     * Gets filtered device or user titles out of the database and sets it to the
     * mTitleList member variable.
     */
    private void showTitles() {
        Log.i(getClass().getSimpleName(), "showTitles");

        FrameLayout listLayoutPlaceholder = (FrameLayout) mActivity.findViewById(R.id.issues_list_placeholder);

        int customerId = mSharedPrefs.getInt("customerId", 0);
        if (customerId != 0) {
            if (mSharedPrefs.getBoolean("isUser", false)) {
                User user = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getUserByCustomerId(customerId);
                // Unlike the issue lists, the title list from the database is kept as returned.
                mTitleList = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getFilteredUserTitles(user);
            } else {
                Device device = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getDeviceByCustomerId(customerId);
                mTitleList = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getFilteredDeviceTitles(device);
            }

            // Old views are removed first so only one list is ever shown in the placeholder.
            listLayoutPlaceholder.removeAllViews();

            // Tile wins over big list, and the small list is the fallback when neither flag is
            // set. The configured default view mode is written only by setAdapterView, so if
            // titles are shown first with no stored flags, the small list appears.
            if (mSharedPrefs.getBoolean("isTileListActive", false)) {
                mTitleListAdapter = new TitleTileListAdapter(mActivity, mTitleList);

                LayoutInflater factory = mActivity.getLayoutInflater();
                View parentView = factory.inflate(R.layout.issue_list_layout_tile_list, null);

                mGridView = (GridView) parentView.findViewById(R.id.tile_list_grid_view);
                listLayoutPlaceholder.addView(mGridView);
                mGridView.setOnItemClickListener(this);
                mGridView.setAdapter(mTitleListAdapter);

            } else if (mSharedPrefs.getBoolean("isBigListActive", false)) {

                mTitleListAdapter = new TitleBigListAdapter(mActivity, mTitleList);

                mListView = new ListView(mActivity.getApplicationContext());
                mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                listLayoutPlaceholder.addView(mListView);
                mListView.setOnItemClickListener(this);
                mListView.setAdapter(mTitleListAdapter);

            } else {

                mTitleListAdapter = new TitleSmallListAdapter(mActivity, mTitleList);

                mListView = new ListView(mActivity.getApplicationContext());
                mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                listLayoutPlaceholder.addView(mListView);
                mListView.setOnItemClickListener(this);
                mListView.setAdapter(mTitleListAdapter);

            }

            // Covers are prefetched into Picasso's cache at twice their stored size; a 300 x 400
            // cover is fetched as 600 x 800. Entries with a zero width or height are skipped.
            for (int i = 0; i < mTitleList.size(); i++) {
                TitleListElement titleElement = mTitleList.get(i);

                if (titleElement != null) {
                    if (titleElement.getmIssue().getCoverWidth() > 0 && titleElement.getmIssue().getCoverHeight() > 0) {
                        Picasso.with(mActivity).load(titleElement.getmIssue().getCoverUrl()).resize(titleElement.getmIssue().getCoverWidth() * 2, titleElement.getmIssue().getCoverHeight() * 2).fetch();
                    }
                }
            }
        }
    }

    /**
     * Gets filtered device or user issues from mydocument table and sets it to the
     * mCustomerDocList member variable.
     */
    private void showMyDocuments() {
        Log.i(getClass().getSimpleName(), "showMyDocuments");

        FrameLayout listLayoutPlaceholder = (FrameLayout) mActivity.findViewById(R.id.issues_list_placeholder);

        int customerId = mSharedPrefs.getInt("customerId", 0);
        Log.i(getClass().getSimpleName(), "showMyDocuments - customerId = " + customerId);
        if (customerId != 0) {

            if (mSharedPrefs.getBoolean("isUser", false)) {
                User user = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getUserByCustomerId(customerId);
                // Same selection as showIssues, but from the my documents data, and the result is
                // rendered through setAdapterView.
                mCustomerDocList = new LinkedList<CustomerHasDocumentsInterface>(DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getFilteredUserMyDocuments(user));
            } else {
                Device device = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getDeviceByCustomerId(customerId);
                mCustomerDocList = new LinkedList<CustomerHasDocumentsInterface>(DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getFilteredDeviceMyDocuments(device));
            }

        	// The whole list is written to the log through its toString.
        	Log.i(getClass().getSimpleName(), "showMyDocuments - mCustomerDocList = " + mCustomerDocList);

            setAdapterView(listLayoutPlaceholder);

        }
    }

    /**
     * Removes the progressbar and calls the display method for the app.
     */
    public void libraryDownloadComplete() {
        Log.i(getClass().getSimpleName(), "libraryDownloadComplete");

        // remove the progress layout
        LinearLayout linlaHeaderProgress = (LinearLayout) mActivity.findViewById(R.id.progress_layout);
        // Hidden here because startDownloads made it visible when the round began.
        linlaHeaderProgress.setVisibility(View.GONE);

        Log.i(getClass().getSimpleName(), "libraryDownloadComplete - isMyDocuments = " + mSharedPrefs.getBoolean("isMyDocuments", true));
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        // The flag is written as false just before it is read below, so this method never shows my
        // documents; it shows titles when the grouped option is "1" and issues otherwise.
        editor.putBoolean("isMyDocuments", false);
        editor.commit();
        
        // check if we starting with my documents
        if (mSharedPrefs.getBoolean("isMyDocuments", true)) {
            showMyDocuments();
        } else if ("1".equals(mProps.get("CST_MALL_LIBRARY_SHOW_ISSUES_GROUPED"))){
            showTitles();
        } else {
            showIssues();
        }

        // Banners are added after the list so the slider is filled once the library has been
        // loaded.
        onAddBannersToLayout();

        // create the NavigationDrawer
        mNavDrawer = new NavigationDrawer(mActivity);

        if (mNavDrawer != null) {

            mNavDrawer.changeLoginText();

            // The topic filter is filled only when the config enables it with "1".
            if ("1".equals(mProps.getProperty("CST_HAS_TOPICFILTER"))) {
                mNavDrawer.populateTopicFilter(0);
            }
        }
    }

    /**
     * Routes a tap either to the detail view of a grouped title or, for issue rows, to the reader
     * or the detail view. The id passed in is used as a list index in both branches. Trace:
     * grouped option missing from the config, not in my documents, issue not downloaded; the first
     * branch and the inner check are both false, so the tap does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // In the grouped library, a tap opens the detail view for the title's representative
        // issue. The row id is used directly as the index into mTitleList. My documents show
        // issues even when grouped, so there the titles shown before are not read.
        if (mTitleList != null && "1".equals(mProps.get("CST_MALL_LIBRARY_SHOW_ISSUES_GROUPED")) && !mSharedPrefs.getBoolean("isMyDocuments", false)) {
            MainActivity mainActivity = (MainActivity) mActivity;
            TitleListElement titleElement = mTitleList.get((int) id);

            Intent intent = new Intent(mainActivity, PublicationDetailView.class);
            intent.putExtra("issue_id", titleElement.getmIssue().getIssueId());
            intent.putExtra("customer_id", mSharedPrefs.getInt("customerId", 0));

            mActivity.startActivity(intent);

        } else {
            CustomerHasDocumentsInterface customerDoc = mCustomerDocList.get((int) id);

            // Only a downloaded issue opens in the reader, which receives both the issue id and
            // the title id.
            if (customerDoc.getDownloadState().equals(DownloadState.DOWNLOADED)) {

                MainActivity mainActivity = (MainActivity) mActivity;

                Intent intent = new Intent(mainActivity, ReaderActivity.class);
                intent.putExtra("issue_id", customerDoc.getIssue().getIssueId());
                intent.putExtra("title_id", customerDoc.getIssue().getTitle().getTitle_id());

                mActivity.startActivity(intent);

            } else {
                // Undownloaded issues open the detail view only when the list is ungrouped ("0")
                // or shows my documents.
                if ("0".equals(mProps.get("CST_MALL_LIBRARY_SHOW_ISSUES_GROUPED")) || mSharedPrefs.getBoolean("isMyDocuments", false)) {
                    MainActivity mainActivity = (MainActivity) mActivity;

                    Intent intent = new Intent(mainActivity, PublicationDetailView.class);
                    intent.putExtra("issue_id", customerDoc.getIssue().getIssueId());
                    intent.putExtra("customer_id", mSharedPrefs.getInt("customerId", 0));

                    mActivity.startActivity(intent);
                }
            }
        }
    }

    /**
     * Set the banner list adapter to the image slider
     */
    public void onAddBannersToLayout() {
        // Does nothing when the activity is not a MainActivity.
        Log.d(getClass().getSimpleName(), "onAddBannersToLayout");
        if (mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).addImagesToBannerSlider();
        }
    }

    /**
     * Set the adapter to the layout
     *
     * @param listLayoutPlaceholder placeholder layout that receives the list view
     */
    private void setAdapterView(FrameLayout listLayoutPlaceholder) {
        Log.d(getClass().getSimpleName(), "setAdapterView");

        // Null when the config lacks the key; then none of the three modes below match and only
        // isFirstRun is cleared.
        String listTypeOnStart = mProps.getProperty("CST_MALL_LIBRARY_HAS_DEFAULT_VIEW_MODE");

        // The configured default view mode is applied once, on the first display only. After that,
        // the user's choice in the shared preferences is kept.
        Boolean isFirstRun = mSharedPrefs.getBoolean("isFirstRun", true);
        // Example: with "BIG_LIST" configured, the first call stores big true and small and tile
        // false, so the big list adapter is chosen below.
        if (isFirstRun) {
            Log.d(getClass().getSimpleName(), "setAdapterView - isFirstRun");

            if ("SMALL_LIST".equals(listTypeOnStart)) {
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putBoolean("isSmallListActive", true);
                editor.putBoolean("isBigListActive", false);
                editor.putBoolean("isTileListActive", false);
                editor.commit();
            } else if ("BIG_LIST".equals(listTypeOnStart)) {
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putBoolean("isSmallListActive", false);
                editor.putBoolean("isBigListActive", true);
                editor.putBoolean("isTileListActive", false);
                editor.commit();
            } else if ("TILE_LIST".equals(listTypeOnStart)) {
                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putBoolean("isSmallListActive", false);
                editor.putBoolean("isBigListActive", false);
                editor.putBoolean("isTileListActive", true);
                editor.commit();
            }

            // Cleared even when the property matched no mode, so a config fixed later is not
            // applied to this install.
            SharedPreferences.Editor editor = mSharedPrefs.edit();
            editor.putBoolean("isFirstRun", false);
            editor.commit();
        }


        // Previous views are removed so the new list replaces whatever another show method drew.
        listLayoutPlaceholder.removeAllViews();

        // Same precedence as showTitles: tile, then big, then small as the fallback.
        if (mSharedPrefs.getBoolean("isTileListActive", false)) {
            mIssueListAdapter = new IssueTileListAdapter(mActivity, mCustomerDocList);

            LayoutInflater factory = mActivity.getLayoutInflater();
            View parentView = factory.inflate(R.layout.issue_list_layout_tile_list, null);

            mGridView = (GridView) parentView.findViewById(R.id.tile_list_grid_view);
            listLayoutPlaceholder.addView(mGridView);
            mGridView.setOnItemClickListener(this);
            mGridView.setAdapter(mIssueListAdapter);

            if (mHasScrollToIssue) {
                // Selection happens right after the adapter is set; when the issue is not in the
                // list, the helper returns 0 and the first row is selected.
                mGridView.setSelection(getItemPositionWithIssueId(mIssueToScroll));
            }

        } else if (mSharedPrefs.getBoolean("isBigListActive", false)) {

            mIssueListAdapter = new IssueBigListAdapter(mActivity, mCustomerDocList);

            mListView = new ListView(mActivity.getApplicationContext());
            mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listLayoutPlaceholder.addView(mListView);
            mListView.setOnItemClickListener(this);
            mListView.setAdapter(mIssueListAdapter);

            if (mHasScrollToIssue) {
                mListView.setSelection(getItemPositionWithIssueId(mIssueToScroll));
            }

        } else {

            // The small list is the only variant that takes its row layout as an argument.
            mIssueListAdapter = new IssueSmallListAdapter(mActivity, mCustomerDocList, R.layout.issue_list_layout_small_list_item);

            mListView = new ListView(mActivity.getApplicationContext());
            mListView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listLayoutPlaceholder.addView(mListView);
            mListView.setOnItemClickListener(this);
            mListView.setAdapter(mIssueListAdapter);

            if (mHasScrollToIssue) {
                mListView.setSelection(getItemPositionWithIssueId(mIssueToScroll));
            }

        }

        // Prefetches the covers of the shown issues at double size, as showTitles does for titles.
        for (int i = 0; i < mCustomerDocList.size(); i++) {
            CustomerHasDocumentsInterface customerDoc = mCustomerDocList.get(i);

            if (customerDoc != null) {
                if (customerDoc.getIssue().getCoverWidth() > 0 && customerDoc.getIssue().getCoverHeight() > 0) {
                    Picasso.with(mActivity).load(customerDoc.getIssue().getCoverUrl()).resize(customerDoc.getIssue().getCoverWidth() * 2, customerDoc.getIssue().getCoverHeight() * 2).fetch();
                }
            }
        }
    }

    /**
     * Returns the index of the last entry whose issue id matches mIssueToScroll, or 0 when the
     * list has no match or is empty.
     */
    private int getItemPositionWithIssueId(int issueId) {
        Log.d(getClass().getSimpleName(), "setAdapterView - mIssueToScroll = " + mIssueToScroll);

        // Starting at 0 means a match on the first entry and no match at all give the same result.
        int position = 0;

        // The loop does not stop at a match, so the last one wins; for issue ids [5, 9, 5] and
        // mIssueToScroll 5 the result is 2.
        for (int i = 0; i < mCustomerDocList.size(); i++) {
            CustomerHasDocumentsInterface customerDoc = mCustomerDocList.get(i);

            if (customerDoc.getIssue().getIssueId() == mIssueToScroll) {
                position = i;
            }
        }

        return position;
    }
}
