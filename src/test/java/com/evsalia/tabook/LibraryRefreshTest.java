/*
 * Robolectric tests of the library screen's hourly resync and session recovery, and of how the
 * four catalogue downloaders fail when the server cannot be reached. Time is moved forward by
 * idling the main looper for an hour, which runs whatever the screen has scheduled for that span.
 * Results are read back from the "tabook_prefs" shared preferences and from the library list view.
 * The in-process replacement server holds sessions and purchases, so a test can make it forget
 * sessions, or record a purchase without the app knowing, before the next refresh.
 */
package com.evsalia.tabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalia.tabook.communications.AuthenticationHandler;
import com.evsalia.tabook.communications.UrlBuilder;
import com.evsalia.tabook.communications.bgtasks.GroupDownloader;
import com.evsalia.tabook.communications.bgtasks.LanguageDownloader;
import com.evsalia.tabook.communications.bgtasks.TitleDownloader;
import com.evsalia.tabook.communications.bgtasks.TopicDownloader;
import com.evsalia.tabook.server.ReplacementServer;
import com.evsalia.tabook.ui.IssueDisplayHandler;
import com.evsalia.tabook.ui.PublicationDetailView;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryRefreshTest {

    /** Job 17: every hour the library screen syncs the library again; an hour without a network is skipped. */
    @Test
    public void libraryIsSyncedAgainEveryHour() {
        MainActivity library = AppDriver.launch();
        // Each test starts from a freshly launched activity, and the list captured here is the
        // instance that a finished sync must later replace.
        AdapterView<?> shown = AppDriver.libraryList(library);

        AppDriver.network(false, false);
        // Advancing the clock with the network off lets the hourly run come due while the screen
        // cannot reach the server.
        anHourLater();
        assertEquals(View.GONE, library.findViewById(R.id.progress_layout).getVisibility()); // no sync started

        AppDriver.network(true, false);
        anHourLater();
        // The second hour, with the network on, must produce a new list of four entries, which
        // waitForSync checks.
        waitForSync(library, shown);
    }

    /**
     * Job 16: the server forgets the session; the next refresh logs the device in again and
     * completes with the server's new answer (an issue the customer got since is owned).
     */
    @Test
    public void expiredSessionIsRenewedAndTheRefreshCompletes() throws Exception {
        MainActivity library = AppDriver.launch();
        // The empty string comes back when no session is stored, so the later inequality only
        // needs any new id.
        String oldSession = prefs(library).getString("sessionId", "");
        // Buys issue 102 directly against the server with the current session, outside the app, so
        // the app learns of the purchase only through its next refresh. Opening and closing the
        // stream is enough to send the request.
        InputStream in = new URL(new UrlBuilder().getPurchaseIsseUrl("1", "0", oldSession, "102")).openStream();
        in.close();
        // From here the stored session id is stale, so the hourly refresh must log in again before
        // it can read the purchase.
        ReplacementServer.forgetSessions();

        anHourLater();
        // Returns once the library reports 102 as owned, which shows that the refresh finished
        // after the re-login.
        AppDriver.waitUntilOwned(library, 102);
        // A changed id shows that the app replaced the rejected session rather than reusing it.
        assertNotEquals(oldSession, prefs(library).getString("sessionId", ""));
        AppDriver.tapIssue(library, 102);
        PublicationDetailView detail = AppDriver.follow(library, PublicationDetailView.class);
        // An owned issue offers download instead of buy on its detail screen, so the button text
        // is the visible check of ownership.
        assertEquals(detail.getString(R.string.publication_detail_button_download),
                ((TextView) detail.findViewById(R.id.publication_detail_buy_button)).getText().toString());
    }

    /** A logged-in user's session expires: the user is logged in again with the stored credentials. */
    @Test
    public void expiredUserSessionIsRenewed() {
        MainActivity library = AppDriver.launch();
        ((ListView) library.findViewById(R.id.drawer_upper_list)).performItemClick(null, 1, 1); // Login
        // Runs the work the drawer click posted, so the login dialog fragment is attached before
        // it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog login = ((DialogFragment) library.getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_LOGIN_TAG")).getDialog();
        ((EditText) login.findViewById(R.id.username_textfield)).setText("reader@tabook.example");
        ((EditText) login.findViewById(R.id.password_textfield)).setText("tabook123");
        login.findViewById(R.id.login_download_dialog_login_button).performClick();
        // Logging in starts a sync, and its finish gives the baseline session.
        waitForSync(library, AppDriver.libraryList(library));
        // Read after the login sync, so this is the logged-in user's session.
        String oldSession = prefs(library).getString("sessionId", "");
        ReplacementServer.forgetSessions();

        anHourLater();
        waitForSync(library, AppDriver.libraryList(library));
        assertNotEquals(oldSession, prefs(library).getString("sessionId", ""));
        // The customer id the server gives these credentials must still be stored after the
        // re-login.
        assertEquals(500, prefs(library).getInt("customerId", 0));
        // what the re-login stored still logs the user in without a network
        AppDriver.network(false, false);
        // With the network off, authentication can only succeed from what the re-login stored
        // locally.
        assertTrue(new AuthenticationHandler(library).authenticate("reader@tabook.example", "tabook123", false));
    }

    @Test
    public void catalogueDownloadsThatCannotReachTheServerEndWithNothingToParse() {
        MainActivity library = AppDriver.launch();
        // The handler gets null as its second argument and serves only as the shared place where
        // each downloader records that it has finished.
        final IssueDisplayHandler sync = new IssueDisplayHandler(library, null);
        // The test treats this address as unreachable, so every download fails at the connection.
        String nowhere = "http://127.0.0.1:1/";
        // The four downloaders run in parallel on the thread pool, and each must still report
        // completion to the shared handler.
        new TopicDownloader(library, 0, sync).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nowhere);
        new TitleDownloader(library, 0, sync).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nowhere);
        new LanguageDownloader(library, 0, sync).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nowhere);
        new GroupDownloader(library, 0, sync).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, nowhere);
        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Passes only when all four flags are set, that is, when each downloader reached
                // its end with nothing to parse. idleUntil stops polling at its limit of 10000.
                return sync.mHasFinishedTopicDownloader && sync.mHasFinishedTitleDownloader
                        && sync.mHasFinishedLanguageDownloader && sync.mHasFinishedGroupDownloader;
            }
        }, 10000);
    }

    private static SharedPreferences prefs(MainActivity library) {
        // Mode 0 opens the private preferences file under this name, the one the tests read
        // session and customer ids from.
        return library.getSharedPreferences("tabook_prefs", 0);
    }

    private static void anHourLater() {
        // idleFor runs every main-looper task that comes due within the next hour, including the
        // screen's hourly refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
    }

    /** Waits until the synced list replaces the one shown before. */
    private static void waitForSync(final MainActivity library, final AdapterView<?> before) {
        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AdapterView<?> list = AppDriver.libraryList(library);
                // A hidden progress layout also holds before any sync starts, so the list must
                // also be a new instance holding all four issues. The condition is polled until
                // idleUntil's limit of 30000.
                return library.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE
                        && list != before && list.getCount() == 4;
            }
        }, 30000);
    }
}
