/*
 * Opens issues 101 and 102 in the reader and exercises the enrichments on their pages. These
 * include inline and popup audio, video, galleries and pictures, a comment, web views, a map,
 * hidden audio, and buttons that start other activities. Enrichments are found as child views of
 * the reader view, either by a point just inside their top left corner or by exact class, and are
 * driven with clicks. Popups are read from the popup layer, and started activities from the
 * activity's shadow. Audio must be registered with the shadow media player before the reader
 * opens, and playback and gallery timers move only when the main looper is idled or advanced.
 */
package com.evsalia.tabook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evsalia.tabook.AppDriver;
import com.evsalia.tabook.R;
import com.evsalia.tabook.ReaderActivity;
import com.evsalia.tabook.soldebex.reader.AudioView;
import com.evsalia.tabook.soldebex.reader.AutoScrollViewPager;
import com.evsalia.tabook.soldebex.reader.EnrichmentButton;
import com.evsalia.tabook.soldebex.reader.InlineMapView;
import com.evsalia.tabook.soldebex.reader.InlineVideoView;
import com.evsalia.tabook.soldebex.reader.PopupLayer;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;
import com.google.android.gms.maps.model.LatLng;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Job 10: the enrichments on the pages of issues 101 and 102, but the anchors. */
@RunWith(RobolectricTestRunner.class)
public class ReaderEnrichmentsTest {

    private ReaderActivity reader;
    private ReaderViewControl view;
    /**
     * Holds at most the open popup's content as its first child, and its visibility tells whether
     * a popup is showing.
     */
    private PopupLayer popup;

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The issue's folder, its media registered with the host's media player as a device would play them. */
    private static File issue(int issueId, String... audio) {
        // The issue's files lie under publisher folder 1 of the app's external files directory.
        File folder = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "Publications/1/" + issueId);
        for (String name : audio) {
            // MediaInfo takes the duration, 3000 ms, and a preparation delay of 0, so the shadow
            // player prepares these files at once; an unregistered source would not play.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(folder, "audio/" + name).getAbsolutePath()),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        return folder;
    }

    private void open(int issueId) {
        reader = AppDriver.obtainAndOpen(AppDriver.launch(), issueId);
        view = (ReaderViewControl) reader.findViewById(R.id.readerView);
        popup = (PopupLayer) reader.findViewById(R.id.popupLayer);
    }

    private void page(int page) {
        view.setCurrentPage(page);
        idle();
    }

    /** The enrichment on the page whose top left corner is at x, y of the publication's 768 x 1024 page. */
    private View at(int x, int y) {
        // Page y counts up from the bottom, so the top-down y is flipped and moved 2 points
        // inward: at(40, 200) probes page point 42, 822.
        double[] p = view.convPagePtToScreenPt(x + 2, 1024 - y - 2, view.getCurrentPage());
        // Bounds are compared in screen pixels, and the first child in child order that contains
        // the point wins.
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            if (child.getLeft() <= p[0] && p[0] <= child.getRight() && child.getTop() <= p[1] && p[1] <= child.getBottom()) {
                return child;
            }
        }
        throw new AssertionError("no enrichment at " + x + ", " + y);
    }

    /** The inline enrichment of exactly that class on the page (buttons are TextViews too). */
    @SuppressWarnings("unchecked")
    private <T extends View> T inline(Class<T> type) {
        // Exact class equality rather than instanceof, and the first match in child order is
        // returned.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i).getClass() == type) {
                return (T) view.getChildAt(i);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " on page " + view.getCurrentPage());
    }

    private void tap(View enrichment) {
        enrichment.performClick();
        idle();
    }

    /** What the open popup shows. */
    private View popupContent() {
        // Fails unless a popup is showing, so callers never read content of a hidden layer.
        assertEquals(View.VISIBLE, popup.getVisibility());
        return popup.getChildAt(0);
    }

    private void tapOutsidePopup() {
        // A single down event at 1, 1 of the layer is expected to count as a touch outside the
        // popup's content and close it; no up event follows.
        MotionEvent down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0);
        popup.dispatchTouchEvent(down);
        down.recycle();
        idle();
    }

    private static void play(AudioView audio) {
        // The first child of an audio view is the control that starts and stops playing.
        audio.getChildAt(0).performClick();
        idle();
    }

    private Intent started() {
        // Each call removes the intent it returns, so consecutive calls check separate starts;
        // null means nothing was started.
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void audioVideoAndGalleryPlayInlineAndInPopups() {
        // intro.wav is registered before the reader opens so that both the inline and the popup
        // audio can play it.
        File issue = issue(101, "intro.wav");
        open(101);

        AudioView inlineAudio = inline(AudioView.class);
        play(inlineAudio);
        assertTrue(inlineAudio.isPlaying());
        // This button on page 1 opens an audio popup.
        tap(at(40, 200));
        AudioView popupAudio = (AudioView) popupContent();
        play(popupAudio);
        assertTrue(popupAudio.isPlaying());
        // Closing the popup must also stop its audio.
        tapOutsidePopup();
        assertEquals(View.GONE, popup.getVisibility());
        assertFalse(popupAudio.isPlaying());

        page(2);
        InlineVideoView inlineVideo = inline(InlineVideoView.class);
        VideoView video = (VideoView) inlineVideo.findViewById(R.id.reader_inline_video);
        String clip = new File(issue, "video/clip.mp4").getAbsolutePath();
        assertEquals(clip, shadowOf(video).getVideoPath());
        tap(at(140, 800));
        assertEquals(clip, shadowOf((VideoView) popupContent()).getVideoPath());
        // While the popup plays the same clip the inline video is hidden, and it is shown again
        // once the popup closes.
        assertEquals("the inline video waits under the popup", View.INVISIBLE, video.getVisibility());
        // Back closes the open popup instead of leaving the reader.
        reader.onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals(View.VISIBLE, video.getVisibility());

        tap(at(40, 800));
        ViewPager gallery = (ViewPager) popupContent();
        assertEquals(2, gallery.getAdapter().getCount());
        // Five seconds of looper time move the gallery from its first picture to the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, gallery.getCurrentItem());
        reader.onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());
        // Back with a popup open only closes the popup, so the reader is not finishing.
        assertFalse(reader.isFinishing());
    }

    @Test
    public void commentLinkPdfMailAndMapShowInlineOrOpenTheirApps() {
        File issue = issue(101);
        open(101);

        page(3);
        // The comment on page 3 shows inline as a plain TextView, which is why exact class
        // matching matters here.
        assertEquals("An axolotl can regrow its heart.", inline(TextView.class).getText().toString());
        tap(at(40, 300));
        assertEquals("The axolotl keeps its larval gills for life.", ((TextView) popupContent()).getText().toString());
        tapOutsidePopup();
        assertEquals(View.GONE, popup.getVisibility());
        // The inline link is loaded in a web view on the page instead of starting an activity.
        assertEquals("http://127.0.0.1:8765/links/one.html", shadowOf(inline(WebView.class)).getLastLoadedUrl());
        tap(at(140, 300));
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://127.0.0.1:8765/links/two.html"), browser.getData());
        tap(at(240, 300));
        // The PDF opens with a view intent typed as application/pdf on a file Uri, and the file
        // must exist in the issue's folder.
        Intent pdf = started();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals(Uri.fromFile(new File(issue, "pdf/extra.pdf")), pdf.getData());
        assertTrue(new File(issue, "pdf/extra.pdf").exists());

        page(4);
        tap(at(40, 300));
        // The mail button starts a chooser wrapping a send intent that carries the recipient and
        // the attachment file as its stream.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("editors@tabook.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(Uri.fromFile(new File(issue, "attachment/notes.txt")), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        // The inline map places a marker at the coordinates that the map button below sends as a
        // geo Uri.
        LatLng office = inline(InlineMapView.class).getMap().getMarkers().get(0).getPosition();
        assertEquals(47.3769, office.latitude, 1e-9);
        assertEquals(8.5417, office.longitude, 1e-9);
        tap(at(140, 300));
        assertEquals(Uri.parse("geo:47.3769,8.5417"), started().getData());
    }

    @Test
    public void hiddenAudioPlaysAndStopsAndPicturesShowInlineAndInPopups() {
        issue(102, "chime.wav");
        open(102);

        // The inline gallery on issue 102 advances every five seconds and wraps from the last of
        // its two items back to the first.
        AutoScrollViewPager gallery = inline(AutoScrollViewPager.class);
        assertEquals(2, gallery.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, gallery.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("back to the first after the last", 0, gallery.getCurrentItem());

        // The hidden audio button is fully transparent yet still takes clicks.
        EnrichmentButton chime = (EnrichmentButton) at(680, 40);
        assertEquals(0f, chime.getAlpha(), 0);
        // Each tap toggles playing: start, stop, start.
        tap(chime);
        AudioView hidden = (AudioView) chime.getContentView();
        assertTrue(hidden.isPlaying());
        tap(chime);
        assertFalse(hidden.isPlaying());
        tap(chime);
        assertTrue(hidden.isPlaying());
        // Pausing the activity stops the hidden audio; resuming afterwards lets the test go on
        // with the reader in its usual state.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(reader);
        assertFalse("stopped when the reader is left", hidden.isPlaying());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(reader);

        page(2);
        // The inline picture on page 2 has its image loaded.
        assertNotNull(inline(ImageView.class).getDrawable());
        tap(at(40, 800));
        assertNotNull(((ImageView) popupContent()).getDrawable());
        reader.onBackPressed();
        assertEquals(View.GONE, popup.getVisibility());

        page(3);
        tap(at(140, 920));
        // The popup still opens as an ImageView even though the action lists no pictures.
        assertTrue("a picture popup whose action lists no pictures opens empty", popupContent() instanceof ImageView);
        tapOutsidePopup();
        assertEquals(View.GONE, popup.getVisibility());
    }
}
