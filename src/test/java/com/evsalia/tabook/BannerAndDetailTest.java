package com.evsalia.tabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.communications.UrlBuilder;
import com.evsalia.tabook.communications.bgtasks.BannerDownloader;
import com.evsalia.tabook.persistence.FolderStructureHelper;
import com.evsalia.tabook.ui.BannerFlipper;
import com.evsalia.tabook.ui.IssueDisplayHandler;
import com.evsalia.tabook.ui.PublicationDetailView;
import com.evsalia.tabook.ui.WeblinkWebView;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerAndDetailTest {

    /**
     * Job 9: the banners are downloaded and shown; a tap on each runs its target. Banners downloaded
     * after the screen's first resume show too, and a banner download removes the folders of
     * banners the server no longer has; a banner download that fails leaves the banners shown.
     */
    @Test
    public void bannersShowAndOpenTheirTargets() throws Exception {
        final MainActivity library = AppDriver.launch();
        waitForBanners(library, 2);
        BannerFlipper flipper = (BannerFlipper) ((ViewGroup) library.findViewById(R.id.banner_view_flipper)).getChildAt(0);

        Set<String> started = new HashSet<String>();
        for (int i = 0; i < 2; i++) {
            touch(flipper, 100, 100);
            Intent intent = shadowOf(library).peekNextStartedActivity();
            started.add(intent.getComponent().getClassName());
            if (intent.getComponent().getClassName().equals(PublicationDetailView.class.getName())) {
                PublicationDetailView detail = AppDriver.follow(library, PublicationDetailView.class);
                assertEquals("Science 2/2026", text(detail, R.id.publication_detail_publication_name));
            } else {
                WeblinkWebView web = AppDriver.follow(library, WeblinkWebView.class);
                assertTrue(shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0))
                        .getLastLoadedUrl().endsWith("/links/one.html"));
            }
            touch(flipper, 200, 100); // swipe to the next banner
        }
        assertEquals(2, started.size());

        // The screen starts again with only banner 1 on disk, beside folders of old banners (one with its image)
        final File root = FolderStructureHelper.getInstance().getBannerRootDirectory(library);
        FileUtils.deleteDirectory(new File(root, "2"));
        for (int id = 90; id < 95; id++) {
            assertTrue(new File(root, Integer.toString(id)).mkdir());
        }
        FileUtils.copyFile(new File(root, "1/1.png"), new File(root, "90/90.png"));
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForBanners(again, 2);
        String session = library.getSharedPreferences("tabook_prefs", 0).getString("sessionId", "");
        new BannerDownloader(again, 0, new IssueDisplayHandler(again, null))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new UrlBuilder().getBannerUrl("1", "0", session, "en"));
        // the folders are cleaned up in the background; the screen is not run meanwhile, as it reads them
        for (long end = System.currentTimeMillis() + 10000; root.list().length != 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(2, root.list().length);
        waitForBanners(again, 2);

        final View shown = ((ViewGroup) again.findViewById(R.id.banner_view_flipper)).getChildAt(0);
        new BannerDownloader(again, 0, new IssueDisplayHandler(again, null))
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "http://127.0.0.1:1/"); // no connection
        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ViewGroup) again.findViewById(R.id.banner_view_flipper)).getChildAt(0) != shown;
            }
        }, 10000);
        waitForBanners(again, 2);

        // offline, a banner whose image is missing shows no view: a tap on the banner shown runs that banner's target
        AppDriver.network(false, false);
        File first = root.listFiles()[0];
        assertTrue(new File(first, first.getName() + ".png").delete());
        MainActivity partial = AppDriver.relaunch();
        waitForBanners(partial, 1);
        touch(((ViewGroup) partial.findViewById(R.id.banner_view_flipper)).getChildAt(0), 100, 100);
        assertEquals((first.getName().equals("1") ? WeblinkWebView.class : PublicationDetailView.class).getName(),
                shadowOf(partial).getNextStartedActivity().getComponent().getClassName());

        // the banner folders without their properties files: a tap on a banner opens nothing
        for (File json : FileUtils.listFiles(root, new String[] {"json"}, true)) {
            assertTrue(json.delete());
        }
        MainActivity offline = AppDriver.relaunch();
        waitForBanners(offline, 1);
        touch(((ViewGroup) offline.findViewById(R.id.banner_view_flipper)).getChildAt(0), 100, 100);
        assertNull(shadowOf(offline).peekNextStartedActivity());
        // the clean-up deletes the banner folders while their banners still show: a tap opens nothing
        FileUtils.cleanDirectory(root);
        touch(((ViewGroup) offline.findViewById(R.id.banner_view_flipper)).getChildAt(0), 100, 100);
        assertNull(shadowOf(offline).peekNextStartedActivity());
    }

    private static void waitForBanners(MainActivity activity, final int count) {
        final ViewGroup frame = (ViewGroup) activity.findViewById(R.id.banner_view_flipper);
        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return frame.getChildCount() == 1 && ((ViewGroup) frame.getChildAt(0)).getChildCount() == count;
            }
        }, 30000);
    }

    /** Job 10: the detail view of an issue with its related issues; a related issue opens in its place. */
    @Test
    public void detailViewShowsTheIssueAndItsRelatedIssues() {
        MainActivity library = AppDriver.launch();
        AppDriver.tapIssue(library, 101);
        PublicationDetailView detail = AppDriver.follow(library, PublicationDetailView.class);

        assertEquals("Science 1/2026", text(detail, R.id.publication_detail_publication_name));
        assertTrue(text(detail, R.id.publication_detail_issue_info_lables).contains("en"));
        assertEquals(detail.getString(R.string.publication_detail_button_obtain), text(detail, R.id.publication_detail_buy_button));
        ListView related = (ListView) detail.findViewById(R.id.related_issues_list_view);
        assertEquals(2, related.getCount());
        assertEquals(102, ((CustomerHasDocumentsInterface) related.getItemAtPosition(0)).getIssue().getIssueId());
        assertEquals(103, ((CustomerHasDocumentsInterface) related.getItemAtPosition(1)).getIssue().getIssueId());

        related.performItemClick(null, 0, 0);
        PublicationDetailView next = AppDriver.follow(detail, PublicationDetailView.class);
        assertTrue(detail.isFinishing());
        assertEquals("Science 2/2026", text(next, R.id.publication_detail_publication_name));
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void touch(android.view.View view, float downX, float upX) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, downX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, upX, 10, 0));
    }
}
