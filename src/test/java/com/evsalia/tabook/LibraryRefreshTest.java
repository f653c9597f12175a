package com.evsalia.tabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.evsalia.tabook.communications.UrlBuilder;
import com.evsalia.tabook.server.ReplacementServer;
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

    /** Job 17: an hour after the start, the library screen syncs the library again. */
    @Test
    public void libraryIsSyncedAgainEveryHour() {
        final MainActivity library = AppDriver.launch();
        final AdapterView<?> shown = AppDriver.libraryList(library);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

        waitForSync(library, shown);
    }

    /**
     * Job 16: the server forgets the session; the next refresh logs the device in again and
     * completes with the server's new answer (an issue the customer got since is owned).
     */
    @Test
    public void expiredSessionIsRenewedAndTheRefreshCompletes() throws Exception {
        final MainActivity library = AppDriver.launch();
        final SharedPreferences prefs = library.getSharedPreferences("tabook_prefs", 0);
        final String oldSession = prefs.getString("sessionId", "");
        InputStream in = new URL(new UrlBuilder().getPurchaseIsseUrl("1", "0", oldSession, "102")).openStream();
        in.close();
        ReplacementServer.forgetSessions();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));

        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return library.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE
                        && AppDriver.row(library, 102).getHideSingleButton() == 1;
            }
        }, 30000);
        assertNotEquals(oldSession, prefs.getString("sessionId", ""));
        AppDriver.tapIssue(library, 102);
        PublicationDetailView detail = AppDriver.follow(library, PublicationDetailView.class);
        assertEquals(detail.getString(R.string.publication_detail_button_download),
                ((TextView) detail.findViewById(R.id.publication_detail_buy_button)).getText().toString());
    }

    /** Waits until the synced list replaces the one shown before. */
    private static void waitForSync(final MainActivity library, final AdapterView<?> before) {
        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AdapterView<?> list = AppDriver.libraryList(library);
                return library.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE
                        && list != before && list.getCount() == 4;
            }
        }, 30000);
    }
}
