/*
 * Runs the library screen's jobs under Robolectric as a user runs them, against the replacement
 * server on a local port. Tests launch MainActivity through AppDriver, act through drawer rows,
 * dialogs, tabs and menu items, idle the main looper, and read the outcome back from list
 * adapters, dialog fragments found by tag, the "tabook_prefs" preferences and files on external
 * storage. Sync that runs in the background is awaited by polling, chiefly through waitForList.
 * The helpers at the end fill in the login dialog, tap adapter rows, load the server's account
 * pages and give the reader account an issue by calling the server's API directly. One test sets
 * IssueDisplayHandler's flags by hand and holds AsyncTask work back to count the parsers it
 * starts.
 */
package com.evsalia.tabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.ui.IssueDisplayHandler;
import com.evsalia.tabook.ui.PublicationDetailView;
import com.evsalia.tabook.ui.listadapter.IssueBigListAdapter;
import com.evsalia.tabook.ui.listadapter.IssueSmallListAdapter;
import com.evsalia.tabook.ui.listadapter.IssueTileListAdapter;
import com.evsalia.tabook.ui.listadapter.NavigationDrawerListViewAdapter;
import com.evsalia.tabook.ui.listadapter.TitleListElement;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The library screen's jobs (start-up, login, offline login, account pages, lists, my documents, sorting and
 * filtering, topics), run as the user runs them against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

    /**
     * Credentials of the reader account on the replacement server; the login tests type them into
     * the login dialog.
     */
    private static final String EMAIL = "reader@tabook.example";
    private static final String PASSWORD = "tabook123";
    /**
     * Base of the server's API for the direct calls in readerOwns; it is the merged config's API
     * base with "1/" added.
     */
    private static final String API = "http://127.0.0.1:8765/api/1/";

    /**
     * Start-up writes the merged config, logs the device in, stores the catalogue and lists the
     * four issues; the banner image arrives last.
     */
    @Test
    public void startUpMergesTheConfigLogsTheDeviceInSyncsTheCatalogueAndShowsTheList() throws Exception {
        MainActivity library = AppDriver.launch();

        Properties merged = new Properties();
        // The merged config is read back as a Properties file from the root of external storage.
        try (InputStream in = new FileInputStream(new File(Environment.getExternalStorageDirectory(), "mergedConfig.properties"))) {
            merged.load(in);
        }
        assertEquals("http://127.0.0.1:8765/api/", merged.getProperty("CST_API_CHECK1"));
        assertEquals("tabook_prefs", merged.getProperty("SHARED_PREFERENCES_FILE_NAME"));
        assertTrue(prefs(library).getBoolean("isDeviceLoggedIn", false));
        assertEquals(Arrays.asList(101, 102, 103, 104), shownIssues(library));
        // Titles, languages and groups are looked up by id or code in the app's database, which
        // start-up filled from the catalogue.
        DatabaseSelectStatementManager db = DatabaseSelectStatementManager.getInstance(library);
        assertEquals("Tabook Travel", db.getTitleByTitleId(2).getName());
        assertEquals("Deutsch", db.getLanguageByLanguageCode("de").getName());
        assertEquals("Staff", db.getGroupByGroupId(2).getName());
        assertEquals(Arrays.asList("Topics", "Science", "Travel"), rows((ListView) library.findViewById(R.id.drawer_lower_list)));
        // Banners download in the background after the list shows, so the banner image file is
        // polled for up to 10 seconds.
        final File banner = new File(library.getExternalFilesDir(null), "Banners/2/2.png");
        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banner.isFile();
            }
        }, 10000);
    }

    @Test
    public void aFirstStartWithoutNetworkTellsThatTheDeviceCannotLogIn() {
        // With no network before the first start the device login can't happen, and the
        // invalid-login error shows.
        AppDriver.network(false, false);
        MainActivity library = AppDriver.firstStart();
        assertEquals(library.getString(R.string.invalid_login_errormessage), errorMessage(library));
    }

    @Test
    public void whenTheStoredConfigCanNoLongerBeReadTheScreensStillOpenWithItsFeaturesOff() throws Exception {
        MainActivity library = AppDriver.launch();
        // Issue 101 is obtained, opened, closed and the library shown again, so a downloaded issue
        // exists before the config breaks.
        AppDriver.obtainAndOpen(library, 101).onBackPressed();
        ReaderSteps.backToLibrary(library, 101);
        AppDriver.tapIssue(library, 102);
        PublicationDetailView detail = AppDriver.follow(library, PublicationDetailView.class);
        File config = new File(Environment.getExternalStorageDirectory(), "mergedConfig.properties");
        // Both steps must succeed: the config file is replaced by a directory of the same name, so
        // it can no longer be read as a file.
        assertTrue(config.delete() && config.mkdir());
        // the user leaves the issue's details for the home screen, comes back and returns to the library: no login is asked for
        leaveForHome(detail);
        // The detail view is finished and the library started again, as a return from the home
        // screen does; the idle lets that start run.
        detail.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(library);
        shadowOf(Looper.getMainLooper()).idle();
        // Although the config is unreadable, the restart asks for no login.
        assertNull(library.getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_LOGIN_TAG"));

        // The downloaded issue still opens and is closed with Back.
        ReaderSteps.openDownloaded(library, 101).get().onBackPressed();
        ListView topics = (ListView) library.findViewById(R.id.drawer_lower_list);
        // Two taps on row 1 go into Science and then into its subtopic Space; the back button then
        // goes one level up.
        tapRow(topics, 1);
        tapRow(topics, 1);
        assertEquals(Collections.singletonList("Space"), rows(topics));
        library.findViewById(R.id.topic_list_back_button).performClick();
        assertEquals(Arrays.asList("Science", "Space"), rows(topics));
        // The login row opens the login dialog; continuing without login closes it.
        AppDriver.drawerRow(library, 1);
        shown(library, "MAIN_ACTIVITY_LOGIN_TAG").getDialog().findViewById(R.id.login_dialog_login_without_button).performClick();

        // After a relaunch the drawer has no user row, each of its three rows can be tapped, and
        // the action bar has no tabs.
        library = AppDriver.relaunch();
        assertEquals(Arrays.asList("My account", "My documents", "All publications"), drawerRows(library));
        for (int row = 0; row < drawerRows(library).size(); row++) {
            AppDriver.drawerRow(library, row);
        }
        assertTrue(library.getActionBar().getTabCount() == 0);
    }

    @Test
    public void syncStartsOneLibraryParserWhenMyDocumentsArriveWhileItParses() {
        // The handler gets a bare Activity, so only its download flags and parser start are
        // exercised.
        IssueDisplayHandler sync = new IssueDisplayHandler(Robolectric.buildActivity(Activity.class).get(), null);
        final List<Runnable> started = new ArrayList<Runnable>();
        // AsyncTasks are kept in started instead of being run, so the library parser started below
        // is still pending when my documents arrive.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable task) {
                started.add(task);
            }
        });
        // as the downloaders leave it: the catalogue and the library are in, so the library parser starts
        sync.mHasFinishedTopicDownloader = sync.mHasFinishedTitleDownloader = true;
        // All catalogue flags and the library flag are set with a library answer of an empty
        // array, so the first continueDownloads starts the library parser.
        sync.mHasFinishedLanguageDownloader = sync.mHasFinishedGroupDownloader = true;
        sync.mHasFinishedLibraryDownloader = true;
        sync.mLibraryResponseString = "[]";
        sync.continueDownloads(true);
        // my documents arrive before that parser is done
        sync.mHasFinishedMyDocumentsDownloader = true;
        sync.mMyDocumentsResponseString = "{}";
        // With my documents in while that parser is pending, the second continueDownloads queues
        // no second parser: started holds one task.
        sync.continueDownloads(true);
        assertEquals(1, started.size());
    }

    @Test
    public void userLogsInFromTheDrawerIsRememberedLogsOutAndContinuesWithoutLogin() throws Exception {
        MainActivity library = AppDriver.launch();

        AppDriver.drawerRow(library, 1);
        // A wrong password is refused with the invalid-login error; the error dialog's cancel
        // button closes it and leaves the login dialog for the next try.
        logIn(library, EMAIL, "wrong", false);
        assertEquals(library.getString(R.string.invalid_login_errormessage), errorMessage(library));
        shown(library, "errorDialog").getDialog().findViewById(R.id.reader_generic_error_dialog_cancel).performClick();
        // This time remember me is checked, which keeps the user logged in across the relaunch
        // below.
        logIn(library, EMAIL, PASSWORD, true);
        // an issue tapped while the user's library syncs, before the user has its row: the detail view closes
        AppDriver.tapIssue(library, 102);
        assertTrue(AppDriver.follow(library, PublicationDetailView.class).isFinishing());
        waitForList(library);
        // The login toast shows and the drawer gains the user's address row and a Log out row.
        assertEquals(library.getString(R.string.login_toast_string), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(EMAIL, "My account", "Log out", "My documents", "All publications"), drawerRows(library));
        ListView drawer = (ListView) library.findViewById(R.id.drawer_upper_list);
        // Row 1's view is passed back as the recycled view for row 2; the adapter sets row 2's
        // text on it, so it reads "Log out".
        View recycled = drawer.getAdapter().getView(2, drawer.getAdapter().getView(1, null, drawer), drawer);
        assertEquals("Log out", ((TextView) recycled.findViewById(R.id.drawer_item_textbox)).getText().toString());

        // the user leaves the app for the home screen and comes back later: still logged in
        leaveForHome(library);
        // After the relaunch the user row and the stored flag show the user still logged in.
        library = AppDriver.relaunch();
        assertEquals(EMAIL, drawerRows(library).get(0));
        assertTrue(prefs(library).getBoolean("isUserLoggedIn", false));

        // Row 2 is Log out; after it the login row is back and the stored flag is cleared.
        AppDriver.drawerRow(library, 2);
        waitForList(library);
        assertEquals(library.getString(R.string.logout_toast_string), ShadowToast.getTextOfLatestToast());
        assertEquals("Log in", drawerRows(library).get(1));
        assertFalse(prefs(library).getBoolean("isUserLoggedIn", true));

        // The session id is kept before continuing without login, and the second read defaults to
        // that same id, so a missing key fails the check too; the device login gives a new session
        // and all four issues again.
        String session = prefs(library).getString("sessionId", "");
        AppDriver.drawerRow(library, 1);
        shown(library, "MAIN_ACTIVITY_LOGIN_TAG").getDialog().findViewById(R.id.login_dialog_login_without_button).performClick();
        waitForList(library);
        assertTrue(prefs(library).getBoolean("isDeviceLoggedIn", false));
        assertFalse(session.equals(prefs(library).getString("sessionId", session)));
        assertEquals(4, AppDriver.libraryList(library).getCount());
    }

    /** A user whose e-mail address holds a character that URLs reserve ('+') logs in. */
    @Test
    public void userWithAPlusInTheAddressLogsIn() {
        // The address with '+' logs in as the server's customer 501, while the plain address is
        // customer 500 in the offline test.
        MainActivity library = AppDriver.launch();
        AppDriver.drawerRow(library, 1);
        logIn(library, "reader+news@tabook.example", PASSWORD, false);
        waitForList(library);
        assertEquals(501, prefs(library).getInt("customerId", 0));
    }

    /** The server can't be reached though the device has a network (a Wi-Fi without internet): the login fails with its error. */
    @Test
    public void loginWithTheServerUnreachableShowsTheError() {
        AppDriver.launch();
        // The first launch logs the device in; the relaunch points the API at a port that takes no
        // connection while the device's network stays up, so the login gets the default error, not
        // the invalid-login one.
        MainActivity library = AppDriver.relaunch("CST_API_CHECK1=http://127.0.0.1:1/");
        AppDriver.drawerRow(library, 1);
        logIn(library, EMAIL, PASSWORD, false);
        assertEquals(library.getString(R.string.default_login_errormessage), errorMessage(library));
    }

    @Test
    public void withoutNetworkTheStoredUserAndDeviceLogIn() throws Exception {
        MainActivity library = AppDriver.launch();
        // The reader owns issue 101 on the server, so the user's list differs from the device's.
        readerOwns(101);
        // The device's customer id is kept to check that logging out returns to it.
        int device = prefs(library).getInt("customerId", 0);
        // A login and logout while online leave the user's credentials stored for the offline
        // login below.
        AppDriver.drawerRow(library, 1);
        logIn(library, EMAIL, PASSWORD, false);
        waitForList(library);
        AppDriver.drawerRow(library, 2);
        waitForList(library);

        AppDriver.network(false, false);
        AppDriver.drawerRow(library, 1);
        Dialog loginDialog = shown(library, "MAIN_ACTIVITY_LOGIN_TAG").getDialog();
        // Offline, the login dialog hides the create-account button and the forgot-password link.
        assertEquals(View.GONE, loginDialog.findViewById(R.id.login_dialog_create_button).getVisibility());
        assertEquals(View.GONE, loginDialog.findViewById(R.id.forgot_password_textfield).getVisibility());
        // Offline, a wrong password gives the default error rather than the invalid-login one
        // shown online.
        logIn(library, EMAIL, "wrong", false);
        assertEquals(library.getString(R.string.default_login_errormessage), errorMessage(library));
        shown(library, "errorDialog").getDialog().findViewById(R.id.reader_generic_error_dialog_cancel).performClick();
        // The stored password logs in offline as customer 500, with the user's row, and lists only
        // the owned issue 101.
        logIn(library, EMAIL, PASSWORD, false);
        assertEquals(500, prefs(library).getInt("customerId", 0));
        assertEquals(EMAIL, drawerRows(library).get(0));
        assertEquals(Collections.singletonList(101), shownIssues(library));

        // Logging out offline goes back to the device's customer id and device login.
        AppDriver.drawerRow(library, 2);
        assertEquals(device, prefs(library).getInt("customerId", 0));
        assertTrue(prefs(library).getBoolean("isDeviceLoggedIn", false));
        assertEquals("Log in", drawerRows(library).get(1));
    }

    @Test
    public void accountPagesOpenInTheWebViewAndCiaoViewClosesThem() throws Exception {
        MainActivity library = AppDriver.launch();
        String account = "http://127.0.0.1:8765/account/1/";
        // The locale appears in the page URLs as Locale.toString() gives it, such as "en_US".
        String locale = Locale.getDefault().toString();

        AppDriver.drawerRow(library, 1);
        // The create button opens a web view dialog tagged createAccount at the register page;
        // page checks the URL loaded and fetches the same page from the server.
        shown(library, "MAIN_ACTIVITY_LOGIN_TAG").getDialog().findViewById(R.id.login_dialog_create_button).performClick();
        assertTrue(page(library, "createAccount", account + "register/lang/" + locale + "/").contains("Create account"));
        closePage(library, "createAccount");
        // The forgot-password link opens the same dialog tag at the forgot page; after each page
        // is closed the login dialog still shows for logIn.
        shown(library, "MAIN_ACTIVITY_LOGIN_TAG").getDialog().findViewById(R.id.forgot_password_textfield).performClick();
        assertTrue(page(library, "createAccount", account + "forgot/lang/" + locale + "/").contains("Reset password"));
        closePage(library, "createAccount");
        logIn(library, EMAIL, PASSWORD, false);
        waitForList(library);

        AppDriver.drawerRow(library, 1);
        // Logged in, the account row opens the profile page, whose URL ends with the current
        // session id.
        String profile = account + "profile/lang/" + locale + "/session_id/" + prefs(library).getString("sessionId", "");
        assertTrue(page(library, "showAccount", profile).contains(EMAIL));
        closePage(library, "showAccount");
        // Closing the profile leaves no login dialog behind.
        assertNull(library.getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_LOGIN_TAG"));

        // the page asks for a support mail with three fields, the text left empty
        AppDriver.drawerRow(library, 1);
        WebView web = (WebView) shown(library, "showAccount").getDialog().findViewById(R.id.web_view_dialog_web_view);
        // The openmail URL carries a JSON array of three strings, the third being the subject; the
        // mail intent comes inside the started intent's EXTRA_INTENT, as a chooser intent carries
        // it.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "openmail://[\"help@tabook.example\",\"Reader\",\"Question\"]");
        Intent mail = shadowOf(library).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Question", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void displayOptionsShowSmallBigAndTileListsAndGroupedTitles() throws Exception {
        MainActivity library = AppDriver.launch();
        assertTrue(AppDriver.libraryList(library).getAdapter() instanceof IssueSmallListAdapter);
        // The small list is the default, and its recycled rows drop a cover too.
        recycledRowDropsItsCover(AppDriver.libraryList(library), R.id.small_list_image_view);

        // Positions 0, 1 and 2 of the display options give the small list, the big list and the
        // tile grid.
        displayAs(library, 1);
        AdapterView<?> list = AppDriver.libraryList(library);
        assertTrue(list instanceof ListView && list.getAdapter() instanceof IssueBigListAdapter);
        assertEquals("Science 1/2026", text(list, 0, R.id.big_list_publicationname));
        recycledRowDropsItsCover(list, R.id.big_list_image_view);
        displayAs(library, 2);
        list = AppDriver.libraryList(library);
        assertTrue(list instanceof GridView && list.getAdapter() instanceof IssueTileListAdapter);
        assertEquals("Travel Spring 2026", text(list, 3, R.id.tile_list_publicationname));
        recycledRowDropsItsCover(list, R.id.tile_list_image_view);
        displayAs(library, 0);
        assertTrue(AppDriver.libraryList(library).getAdapter() instanceof IssueSmallListAdapter);
        // Owning 104 lets my documents list it later in this test.
        AppDriver.redeem(library, "TABOOK-GIFT-104");
        AppDriver.waitUntilOwned(library, 104);

        // Relaunched with issues grouped by title, the list holds two title rows; tapping the
        // Travel row opens its issue 104.
        MainActivity grouped = AppDriver.relaunch("CST_MALL_LIBRARY_SHOW_ISSUES_GROUPED=1");
        waitForList(grouped);
        AdapterView<?> titles = AppDriver.libraryList(grouped);
        assertEquals(2, titles.getCount());
        assertEquals("Tabook Science", text(titles, 0, R.id.small_list_publicationname));
        assertEquals("Tabook Travel", text(titles, 1, R.id.small_list_publicationname));
        recycledRowDropsItsCover(titles, R.id.small_list_image_view);
        titles.performItemClick(null, 1, titles.getItemIdAtPosition(1));
        assertEquals(104, AppDriver.follow(grouped, PublicationDetailView.class).getIntent().getIntExtra("issue_id", 0));

        // my documents, shown again by the tab bar, which showed the titles before: a tap opens the tapped issue
        AppDriver.drawerRow(grouped, 2);
        // Selecting tab 0 shows my documents again in the tab bar, which showed titles before; the
        // tap on 104 still opens 104.
        grouped.getActionBar().selectTab(grouped.getActionBar().getTabAt(0));
        AppDriver.tapIssue(grouped, 104);
        assertEquals(104, AppDriver.follow(grouped, PublicationDetailView.class).getIntent().getIntExtra("issue_id", 0));
    }

    /** A row showing the first issue's (or title's) cover, recycled for the second one, which has no cover size, shows the placeholder. */
    private static void recycledRowDropsItsCover(AdapterView<?> list, int imageId) {
        // Row 0 gets a fresh view; each poll advances the looper 250 ms until its cover is no
        // longer the placeholder.
        View row = list.getAdapter().getView(0, null, list);
        final ImageView cover = (ImageView) row.findViewById(imageId);
        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // Picasso hands loaded covers over in batches
                return shadowOf(cover.getDrawable()).getCreatedFromResId() != R.drawable.cover_placeholder;
            }
        }, 30000);
        // The second item is a TitleListElement in the grouped list and an issue row otherwise; a
        // cover width of 0 leaves its issue with no cover size.
        Object second = list.getItemAtPosition(1);
        (second instanceof TitleListElement ? ((TitleListElement) second).getmIssue()
                : ((CustomerHasDocumentsInterface) second).getIssue()).setCoverWidth(0);
        // Row 0's view is recycled for row 1, and its image is the placeholder again rather than
        // row 0's cover.
        list.getAdapter().getView(1, row, list);
        assertEquals(R.drawable.cover_placeholder, shadowOf(cover.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void drawerSwitchesBetweenMyDocumentsAndAllPublications() throws Exception {
        MainActivity library = AppDriver.launch();
        // The reader owns only 101 on the server, so my documents holds one issue.
        readerOwns(101);
        AppDriver.drawerRow(library, 1);
        logIn(library, EMAIL, PASSWORD, false);
        waitForList(library);
        assertEquals(Arrays.asList(101, 102, 103, 104), shownIssues(library));
        // After the login All publications is the only highlighted row.
        assertEquals(Collections.singletonList("All publications"), highlightedDrawerRows(library));

        // the list changes as the drawer slides shut
        AppDriver.tapDrawerRow(library, 3);
        assertEquals(Collections.singletonList(101), shownIssues(library));
        assertEquals(Collections.singletonList("My documents"), highlightedDrawerRows(library));
        // The slide is ended before the next tap.
        AppDriver.endDrawerSlide(library);
        AppDriver.tapDrawerRow(library, 4);
        assertEquals(Arrays.asList(101, 102, 103, 104), shownIssues(library));
        assertEquals(Collections.singletonList("All publications"), highlightedDrawerRows(library));
    }

    @Test
    public void tabsSortAndFilterDialogsAndSearchNarrowAndOrderTheList() throws Exception {
        MainActivity library = AppDriver.launch();
        ActionBar bar = library.getActionBar();
        // Each of tabs 0 to 2 shows its own subset of the issues; tab 3 shows all four.
        bar.selectTab(bar.getTabAt(0));
        assertEquals(Arrays.asList(101, 104), shownIssues(library));
        bar.selectTab(bar.getTabAt(1));
        assertEquals(Arrays.asList(103, 104), shownIssues(library));
        bar.selectTab(bar.getTabAt(2));
        assertEquals(Arrays.asList(101, 102), shownIssues(library));
        bar.selectTab(bar.getTabAt(3));
        assertEquals(Arrays.asList(101, 102, 103, 104), shownIssues(library));

        library.onOptionsItemSelected(new RoboMenuItem(R.id.sort_menu));
        View sort = shown(library, "SortDialog").getView();
        // In the sort dialog a second tap on the same filter row turns that filter off again.
        tapRow(sort, R.id.filter_group_view, 1);
        assertEquals(Arrays.asList(103, 104), shownIssues(library));
        tapRow(sort, R.id.filter_group_view, 1);
        tapRow(sort, R.id.filter_language_view, 1);
        assertEquals(Arrays.asList(102, 104), shownIssues(library));
        tapRow(sort, R.id.filter_language_view, 1);
        // Sort row 2 puts 103 first and 101 last; sort row 0 brings back 101 to 104 in order.
        tapRow(sort, R.id.sort_list_view, 2);
        List<Integer> byDate = shownIssues(library);
        assertEquals(Arrays.asList(103, 101), Arrays.asList(byDate.get(0), byDate.get(3)));
        tapRow(sort, R.id.sort_list_view, 0);
        assertEquals(Arrays.asList(101, 102, 103, 104), shownIssues(library));
        sort.findViewById(R.id.sort_filter_cancel_button).performClick();

        library.onOptionsItemSelected(new RoboMenuItem(R.id.title_filter_menu));
        View titles = shown(library, "titleFilterDialog").getView();
        // The title filter's row 1 leaves only 104; tapping it again clears that filter.
        tapRow(titles, R.id.filter_title_view, 1);
        assertEquals(Collections.singletonList(104), shownIssues(library));
        tapRow(titles, R.id.filter_title_view, 1);
        titles.findViewById(R.id.title_filter_cancel_button).performClick();

        MenuItem searchItem = shadowOf(library).getOptionsMenu().findItem(R.id.search_action);
        searchItem.expandActionView();
        SearchView search = (SearchView) searchItem.getActionView();
        // Searching "nature" leaves 101 and 102, and tab 0 narrows that to 101, so search and tab
        // apply together; tab 3 and an empty query restore all four.
        search.setQuery("nature", true);
        assertEquals(Arrays.asList(101, 102), shownIssues(library));
        bar.selectTab(bar.getTabAt(0));
        assertEquals(Collections.singletonList(101), shownIssues(library));
        bar.selectTab(bar.getTabAt(3));
        search.setQuery("", false);
        assertEquals(Arrays.asList(101, 102, 103, 104), shownIssues(library));
    }

    @Test
    public void topicsInTheDrawerGoIntoATopicAndItsSubtopicAndBack() throws Exception {
        MainActivity library = AppDriver.launch();
        ListView topics = (ListView) library.findViewById(R.id.drawer_lower_list);
        View back = library.findViewById(R.id.topic_list_back_button);

        // Each topic level shows the back button; two taps on it return to the top list with all
        // four issues and hide it.
        tapRow(topics, 1);
        assertEquals(Arrays.asList("Science", "Space"), rows(topics));
        assertEquals(Arrays.asList(101, 102, 103), shownIssues(library));
        assertEquals(View.VISIBLE, back.getVisibility());
        tapRow(topics, 1);
        assertEquals(Collections.singletonList("Space"), rows(topics));
        assertEquals(Collections.singletonList(101), shownIssues(library));

        back.performClick();
        assertEquals(Arrays.asList("Science", "Space"), rows(topics));
        back.performClick();
        assertEquals(Arrays.asList("Topics", "Science", "Travel"), rows(topics));
        assertEquals(Arrays.asList(101, 102, 103, 104), shownIssues(library));
        assertEquals(View.GONE, back.getVisibility());
    }

    // ---- helpers ----

    /** The user leaves the shown screen for the home screen: the launcher is the top task as the screen pauses. */
    private static void leaveForHome(Activity shown) {
        // A launcher task is set as the top task in the shadow activity manager before the pause,
        // so the pause runs with the home screen on top.
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Home");
        shadowOf((ActivityManager) shown.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(shown);
    }

    private static SharedPreferences prefs(Context context) {
        // Mode 0 is MODE_PRIVATE; the file name matches SHARED_PREFERENCES_FILE_NAME in the merged
        // config.
        return context.getSharedPreferences("tabook_prefs", 0);
    }

    /** The dialog fragment shown under the tag. */
    private static DialogFragment shown(MainActivity library, String tag) {
        // Idling first runs pending fragment transactions; the fragment must then exist and its
        // dialog be showing, else the test fails naming the tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) library.getFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " is not shown", dialog);
        assertTrue(tag + " is not shown", dialog.getDialog().isShowing());
        return dialog;
    }

    /** Fills in the login dialog that shows and taps its login button. */
    private static void logIn(MainActivity library, String email, String password, boolean rememberMe) {
        // The login dialog must already show; the login runs from the button tap, and callers wait
        // for its result themselves.
        Dialog dialog = shown(library, "MAIN_ACTIVITY_LOGIN_TAG").getDialog();
        ((EditText) dialog.findViewById(R.id.username_textfield)).setText(email);
        ((EditText) dialog.findViewById(R.id.password_textfield)).setText(password);
        ((CheckBox) dialog.findViewById(R.id.remember_me_checkbox)).setChecked(rememberMe);
        dialog.findViewById(R.id.login_download_dialog_login_button).performClick();
    }

    /** Chooses the list kind in the display options dialog (0 small, 1 big, 2 tiles). */
    private static void displayAs(MainActivity library, int position) {
        // The display options dialog lists the list kinds by position.
        library.onOptionsItemSelected(new RoboMenuItem(R.id.display_options));
        tapRow(shown(library, "DisplayDialog").getDialog().findViewById(R.id.list_display_options_list_view), position);
    }

    private static void tapRow(View parent, int listId, int position) {
        tapRow(parent.findViewById(listId), position);
    }

    private static void tapRow(View list, int position) {
        AdapterView<?> rows = (AdapterView<?>) list;
        // A laid-out row is found by subtracting the first visible position from its position; a
        // row not laid out gets a fresh adapter view instead, and the looper idles after the tap
        // so its handlers run.
        View row = rows.getChildAt(position - rows.getFirstVisiblePosition());
        rows.performItemClick(row != null ? row : rows.getAdapter().getView(position, null, rows), position, rows.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text the list shows in its row's view. */
    private static String text(AdapterView<?> list, int position, int viewId) {
        // A fresh adapter view is asked for, so the row need not be on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(viewId)).getText().toString();
    }

    private static String errorMessage(MainActivity library) {
        return ((TextView) shown(library, "errorDialog").getDialog().findViewById(R.id.generic_error_textview)).getText().toString();
    }

    private static void waitForList(final MainActivity library) {
        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done when the progress layout is no longer visible and a library list exists.
                return library.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE
                        && AppDriver.libraryList(library) != null;
            }
        }, 30000);
    }

    private static List<Integer> shownIssues(MainActivity library) {
        // Issue ids are read from the adapter's items, so this works for list and grid alike and
        // needs no layout.
        AdapterView<?> list = AppDriver.libraryList(library);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < list.getCount(); i++) {
            ids.add(((CustomerHasDocumentsInterface) list.getItemAtPosition(i)).getIssue().getIssueId());
        }
        return ids;
    }

    private static List<String> rows(ListView list) {
        // Titles come from the drawer adapter's items, not from its views.
        NavigationDrawerListViewAdapter adapter = (NavigationDrawerListViewAdapter) list.getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).getTitle());
        }
        return titles;
    }

    private static List<String> drawerRows(MainActivity library) {
        return rows((ListView) library.findViewById(R.id.drawer_upper_list));
    }

    private static List<String> highlightedDrawerRows(MainActivity library) {
        NavigationDrawerListViewAdapter adapter = (NavigationDrawerListViewAdapter) ((ListView) library.findViewById(R.id.drawer_upper_list)).getAdapter();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Only rows whose selected flag is set are kept.
            if (adapter.getItem(i).ismIsSelected()) {
                titles.add(adapter.getItem(i).getTitle());
            }
        }
        return titles;
    }

    /** The web view dialog shown under the tag loads the URL; returns the page the server gives there. */
    private static String page(MainActivity library, String tag, String url) throws Exception {
        WebView web = (WebView) shown(library, tag).getDialog().findViewById(R.id.web_view_dialog_web_view);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        String html = get(url);
        assertTrue(html.contains("href=\"ciao://view\""));
        return html;
    }

    /** Taps the page's "ciao://view" link. */
    private static void closePage(MainActivity library, String tag) {
        WebView web = (WebView) shown(library, tag).getDialog().findViewById(R.id.web_view_dialog_web_view);
        // The link is handed to the web view client as a URL load; after an idle the dialog
        // fragment is gone.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ciao://view");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(library.getFragmentManager().findFragmentByTag(tag));
    }

    private static String get(String url) throws Exception {
        // Reads the whole response in 8192-byte chunks and decodes it as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** The reader's account owns the issue on the server, as after a purchase on another device. */
    private static void readerOwns(int issueId) throws Exception {
        // Logs in to the API directly and uses the session id from its JSON answer to record the
        // purchase; the purchase's answer is not read.
        JSONObject login = new JSONObject(get(API + "authenticate.php?uid=a1&email=" + EMAIL + "&password=9972c922d7f088b1b0946b7ffc7c52e6"));
        get(API + "setPurchaseIssue.php?uid=a1&trial=0&session_id=" + login.getString("session_id") + "&issue_id=" + issueId);
    }
}
