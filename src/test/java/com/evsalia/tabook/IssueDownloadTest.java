/*
 * Runs the issue jobs of obtaining, downloading, updating and deleting as a user does, through the
 * library and detail screens driven by AppDriver against ReplacementServer. Each test launches
 * MainActivity, acts, then polls with AppDriver.idleUntil until background tasks settle before it
 * checks the server's ownership record, the files in the issue's publications folder, the row's
 * DownloadState and the dialogs shown. publishUpdate, returnToLibrary and issueAction bundle waits
 * that several tests repeat, while the error tests break a step by forgetting the server's
 * sessions, pointing the API at a port that takes no connection, or holding AsyncTask work back.
 */
package com.evsalia.tabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.Interface.FileCallbackListener;
import com.evsalia.tabook.communications.bgtasks.ZipDownloader;
import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.FolderStructureHelper;
import com.evsalia.tabook.server.ReplacementServer;
import com.evsalia.tabook.ui.PublicationDetailView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IssueDownloadTest {

    /** Job 11: a free issue is obtained (the server records it), downloaded with progress and unpacked; the row then shows it downloaded. */
    @Test
    public void freeIssueIsObtainedAndDownloaded() throws Exception {
        MainActivity library = AppDriver.launch();
        // AppDriver.obtain hands back the detail view once the obtain and its download are
        // through, so the progress bar below is read at its end value, 100.
        PublicationDetailView detail = AppDriver.obtain(library, 101);

        // The customer id is the one the app stored in its preferences at the device login; the
        // server keeps ownership per customer id.
        int customerId = library.getSharedPreferences("tabook_prefs", 0).getInt("customerId", 0);
        assertTrue(ReplacementServer.ownedIssues(customerId).contains(101));
        assertEquals(100, ((ProgressBar) detail.findViewById(R.id.publication_detail_progress_bar)).getProgress());
        // Only the start of the toast is checked: it begins with the issue's name.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Science 1/2026"));
        // The unpacked issue lives in a folder named by the two keys, passed as strings; both the
        // PDF and emagic.mif must be regular files there.
        File issueDir = FolderStructureHelper.getInstance().getPublicationsDirectory(detail, "1", "101");
        assertTrue(new File(issueDir, "publication.pdf").isFile());
        assertTrue(new File(issueDir, "emagic.mif").isFile());

        // Going back waits for the sync to end and the row to read DOWNLOADED; row views read any
        // earlier could still show the state from before.
        returnToLibrary(detail, library, 101);
        // The action menu shows only on a downloaded row: 101 has it, while 102, never obtained,
        // keeps it GONE.
        assertEquals(View.VISIBLE, AppDriver.rowView(library, 101).findViewById(R.id.small_list_action_menu).getVisibility());
        assertEquals(View.GONE, AppDriver.rowView(library, 102).findViewById(R.id.small_list_action_menu).getVisibility());
    }

    /** Job 11 with an expired session (job 16): the app logs in again and obtains the issue before it downloads it. */
    @Test
    public void freeIssueIsObtainedAfterTheSessionExpired() {
        MainActivity library = AppDriver.launch();
        // With the sessions forgotten, the session the app holds is refused, so the obtain only
        // succeeds if the app logs in again first.
        ReplacementServer.forgetSessions();
        AppDriver.obtain(library, 101);

        int customerId = library.getSharedPreferences("tabook_prefs", 0).getInt("customerId", 0);
        assertTrue(ReplacementServer.ownedIssues(customerId).contains(101));
    }

    /**
     * Job 11's error paths: the download is refused, and then an obtain can't reach the server; after each error the
     * button is back and Back leaves.
     */
    @Test
    public void failedDownloadGivesTheButtonBack() {
        MainActivity library = AppDriver.launch();
        // Issue 104 is owned through a gift code and the sessions are then forgotten, so the
        // button tap goes straight to a download that the server refuses.
        AppDriver.redeem(library, "TABOOK-GIFT-104");
        AppDriver.waitUntilOwned(library, 104);
        ReplacementServer.forgetSessions();
        AppDriver.tapIssue(library, 104);
        final PublicationDetailView detail = AppDriver.follow(library, PublicationDetailView.class);
        detail.findViewById(R.id.publication_detail_buy_button).performClick();
        // The refused download ends on a background task, so the test idles until the error dialog
        // fragment is added, for up to 30 seconds.
        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return detail.getFragmentManager().findFragmentByTag("errorDialog") != null;
            }
        }, 30000);

        assertEquals(detail.getString(R.string.publication_detail_button_error_downloading_description), AppDriver.dialogMessage());
        // After the error the button is enabled again and the progress bar is hidden, so the user
        // can try again.
        assertTrue(detail.findViewById(R.id.publication_detail_buy_button).isEnabled());
        assertEquals(View.GONE, detail.findViewById(R.id.progress_bar).getVisibility());
        // The error dialog is closed first; Back then reaches the detail view and finishes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.reader_generic_error_dialog_ok).performClick();
        detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(detail.isFinishing());

        AppDriver.tapIssue(library, 101);
        PublicationDetailView free = AppDriver.follow(library, PublicationDetailView.class);
        // Issue 101 is free and not yet owned, so this tap obtains it first; with the API at a
        // port that takes no connection, the obtain fails and the buying error shows, not the
        // downloading one above.
        AppDriver.configure("CST_API_CHECK1=http://127.0.0.1:1/");
        free.findViewById(R.id.publication_detail_buy_button).performClick();
        assertEquals(free.getString(R.string.publication_detail_button_error_description_buying), AppDriver.dialogMessage());
        assertTrue(free.findViewById(R.id.publication_detail_buy_button).isEnabled());
        free.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(free.isFinishing());
    }

    /** Job 11's download is answered with a page that is no archive (as a Wi-Fi login page does): it fails. */
    @Test
    public void downloadOfNoArchiveFails() {
        MainActivity library = AppDriver.launch();
        CustomerHasDocumentsInterface row = AppDriver.row(library, 101);
        // The callback's file starts as a marker File, so the wait can tell a callback that has
        // not run from one that passed null.
        final File[] result = {new File("not called")};
        // The ZipDownloader is pointed at an HTML page of the local server instead of an archive.
        new ZipDownloader(new FileCallbackListener() {
            @Override
            public void onRemoteCallComplete(File file) {
                result[0] = file;
            }
        }, library, null, null, row, 0, false, ZipDownloader.ZipDonwloaderTask.SMALL_LIST_ADAPTER, -1)
                .execute("http://127.0.0.1:8765/links/one.html");
        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Done once the callback has run, with either null or any file other than the
                // marker.
                return result[0] == null || !result[0].getPath().equals("not called");
            }
        }, 30000);
        // A page that is no archive is reported as a null file, and the row is not marked
        // downloaded.
        assertNull(result[0]);
        assertNotEquals(DownloadState.DOWNLOADED, row.getDownloadState());
    }

    /**
     * Job 14: the actions of a downloaded issue: update (once the server has a newer version),
     * details, delete. Downloading it again is then refused without Wi-Fi when Wi-Fi-only is set.
     */
    @Test
    public void downloadedIssueIsUpdatedShownAndDeleted() throws Exception {
        final MainActivity library = AppDriver.launch();
        // Obtained and back in the library, the row reads DOWNLOADED before its actions are used.
        returnToLibrary(AppDriver.obtain(library, 101), library, 101);
        final File issueDir = FolderStructureHelper.getInstance().getPublicationsDirectory(library, "1", "101");

        // update
        publishUpdate(library, 101);
        // A row with an update shows the refresh icon, checked by the resource its drawable was
        // made from.
        assertEquals(R.drawable.ic_action_refresh, shadowOf(((ImageView) AppDriver.rowView(library, 101)
                .findViewById(R.id.small_list_publication_status_icon)).getDrawable()).getCreatedFromResId());
        // With an update pending the dialog offers three actions; as used below, position 2
        // updates, 1 opens the details and 0 deletes.
        assertEquals(3, issueAction(library, 101).getCount());
        issueAction(library, 101).performItemClick(null, 2, 2);
        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The row already read DOWNLOADED before the update, so its state alone would end
                // the wait at once; the unpacked emagic.mif's update_ts must also reach the new
                // value.
                File mif = new File(issueDir, "emagic.mif");
                return AppDriver.row(library, 101).getDownloadState() == DownloadState.DOWNLOADED && mif.isFile()
                        && new JSONObject(FileUtils.readFileToString(mif, "UTF-8")).getInt("update_ts") == 1767225600 + 86400;
            }
        }, 30000);
        assertFalse(AppDriver.row(library, 101).isHasUpdate());

        // details
        issueAction(library, 101).performItemClick(null, 1, 1);
        PublicationDetailView detail = AppDriver.follow(library, PublicationDetailView.class);
        // For a downloaded issue the detail button offers to open it.
        assertEquals(detail.getString(R.string.publication_detail_button_open),
                ((Button) detail.findViewById(R.id.publication_detail_buy_button)).getText().toString());
        AppDriver.back(detail, library);

        // delete: files and state
        issueAction(library, 101).performItemClick(null, 0, 0);
        // Idling the main looper lets the delete's toast and the row's state change run before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Science 1/2026 deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(issueDir, "publication.pdf").exists());
        assertEquals(DownloadState.NOT_DOWNLOADED, AppDriver.row(library, 101).getDownloadState());
        assertEquals(View.GONE, AppDriver.rowView(library, 101).findViewById(R.id.small_list_action_menu).getVisibility());

        // Wi-Fi-only (overflow Wi-Fi setting) and only a mobile network: downloading again is refused
        library.onOptionsItemSelected(new RoboMenuItem(280));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog wifi = ShadowDialog.getLatestDialog();
        ((Switch) wifi.findViewById(R.id.wi_fi_download_switch)).setChecked(true);
        wifi.findViewById(R.id.wi_fi_download_dialog_save_button).performClick();
        // Wi-Fi is off and only a mobile network is up, while the saved setting allows downloads
        // on Wi-Fi only.
        AppDriver.network(false, true);
        AppDriver.tapIssue(library, 101);
        detail = AppDriver.follow(library, PublicationDetailView.class);
        Button download = (Button) detail.findViewById(R.id.publication_detail_buy_button);
        // The files are gone but the issue is still owned, so the button offers a download.
        assertEquals(detail.getString(R.string.publication_detail_button_download), download.getText().toString());
        download.performClick();
        // The download is refused with the no-connection message, the button stays enabled and no
        // file is written.
        assertEquals(detail.getString(R.string.no_internet_connection_message), AppDriver.dialogMessage());
        assertTrue(download.isEnabled());
        assertFalse(new File(issueDir, "publication.pdf").exists());
    }

    /** Job 14's error path: the update's download is refused after its dialog closed; the library shows the error. */
    @Test
    public void failedUpdateShowsTheError() {
        MainActivity library = AppDriver.launch();
        returnToLibrary(AppDriver.obtain(library, 101), library, 101);
        publishUpdate(library, 101);
        ReplacementServer.forgetSessions();
        // the download runs once the dialog has closed
        List<Runnable> started = new ArrayList<Runnable>();
        ShadowPausedAsyncTask.overrideExecutor(started::add);
        issueAction(library, 101).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // The issue action dialog is gone before any held task has run.
        assertNull(library.getFragmentManager().findFragmentByTag("dialog"));
        // Running the held tasks now does the download the server refuses; the error dialog then
        // shows on the library itself.
        started.forEach(Runnable::run);
        assertEquals(library.getString(R.string.publication_detail_button_error_downloading_description), AppDriver.dialogMessage());
    }

    /** The server publishes a new version of the issue; the next (hourly) refresh marks its row. */
    private static void publishUpdate(final MainActivity library, final int issueId) {
        // Advancing the main looper's clock by an hour lets the hourly refresh run; the row is
        // then polled for up to 30 seconds until it reports the update.
        ReplacementServer.publishUpdate(issueId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.row(library, issueId).isHasUpdate();
            }
        }, 30000);
    }

    /** Back from the detail view: the library syncs again and shows the issue downloaded. */
    private static void returnToLibrary(PublicationDetailView detail, final MainActivity library, final int issueId) {
        // The progress layout must be hidden too, so the wait ends only once the library's sync is
        // over, not merely when the row's state is set.
        AppDriver.back(detail, library);
        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return library.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE
                        && AppDriver.row(library, issueId).getDownloadState() == DownloadState.DOWNLOADED;
            }
        }, 30000);
    }

    /** Taps the action menu of the issue's row: the list of the issue action dialog. */
    private static ListView issueAction(MainActivity library, int issueId) {
        // The tap on the row's action menu shows the fragment tagged "dialog" once the looper
        // idles; its list is returned so callers can pick an action by position.
        AppDriver.rowView(library, issueId).findViewById(R.id.small_list_action_menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ListView) ((DialogFragment) library.getFragmentManager().findFragmentByTag("dialog")).getDialog()
                .findViewById(R.id.issue_action_dialog_list_view);
    }
}
