/*
 * Robolectric tests that move through issues with the anchor buttons on their pages.
 * ReaderSteps.tapAnchor finds an Anchor button by its target issue and page and taps its middle.
 * AppDriver launches the library and obtains and opens downloaded issues. Each test starts from a
 * fresh library launch, so an issue that an anchor opens must be obtained and opened first. The
 * tests then read the action bar title, the page view's current page and page count, the thumbnail
 * slider label and whether the jump-back menu item is visible.
 */
package com.evsalia.tabook;

import static com.evsalia.tabook.ReaderSteps.button;
import static com.evsalia.tabook.ReaderSteps.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.TextView;

import com.evsalia.tabook.soldebex.data.Mail;
import com.evsalia.tabook.soldebex.reader.InlineVideoView;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Anchors on the pages (job 10) and the jump back after them (job 11). */
@RunWith(RobolectricTestRunner.class)
public class ReaderAnchorsTest {

    /**
     * Selects the jump-back item as the options menu would; each call undoes one anchor jump, most
     * recent first.
     */
    private static void jumpBack(ReaderActivity reader) {
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.jump_back));
    }

    /**
     * Reads the item from the options menu that the shadow activity holds; a hidden item is how
     * the tests see that no jump is left to undo.
     */
    private static boolean jumpBackShown(ReaderActivity reader) {
        return shadowOf(reader).getOptionsMenu().findItem(R.id.jump_back).isVisible();
    }

    /** The page label the thumbnail slider shows beside the thumb. */
    private static String sliderLabel(ReaderActivity reader) {
        // The label is the thumbseekbar's first child, a TextView; the SeekBar sits at index 1.
        return ((TextView) ((ViewGroup) reader.findViewById(R.id.thumbseekbar)).getChildAt(0)).getText().toString();
    }

    private static boolean showsInlineVideo(ReaderActivity reader) {
        ViewGroup view = page(reader);
        // Only the page view's direct children are scanned, so the check sees the overlays laid
        // out on the page, not views nested inside them.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof InlineVideoView) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void anchorsJumpToAPageAndToTheOtherIssueAndBackAgain() {
        MainActivity library = AppDriver.launch();
        // Issue 102 is obtained, opened and closed with back so that it is downloaded by the time
        // the anchor into it is tapped; only then is 101 opened.
        AppDriver.obtainAndOpen(library, 102).onBackPressed();
        ReaderActivity reader = AppDriver.obtainAndOpen(library, 101);

        // Target issue 0 is given for an anchor within the open issue, and the reader moves
        // straight to page 3 without swiping.
        ReaderSteps.tapAnchor(reader, 0, 3);
        assertEquals(3, page(reader).getCurrentPage());
        // Turning on to page 4 makes the first jump back below show the page shown when the
        // cross-issue anchor was tapped, not the page the first anchor landed on.
        ReaderSteps.turnTo(reader, 4);

        ReaderSteps.tapAnchor(reader, 102, 2);
        // The same activity now shows issue 102, with three pages against 101's four.
        assertEquals("Science 2/2026", reader.getActionBar().getTitle());
        assertEquals(3, page(reader).getDoc().getPageCount());
        assertEquals(2, page(reader).getCurrentPage());
        // issue 102's page 2 with its own two pictures, not 101's inline video; its labels start after its cover
        assertFalse(showsInlineVideo(reader));
        assertEquals(2, page(reader).getChildCount());
        assertEquals("1", sliderLabel(reader));
        assertTrue(jumpBackShown(reader));

        // The first jump back reopens issue 101 on page 4 and lays out that page's enrichments
        // again, the mail button among them.
        jumpBack(reader);
        assertEquals("Science 1/2026", reader.getActionBar().getTitle());
        assertEquals(4, page(reader).getCurrentPage());
        assertNotNull(button(reader, Mail.class, m -> true));
        // The second jump back lands on page 1, where the first anchor was tapped, not on page 3
        // where it landed; with nothing left to undo, the item hides.
        jumpBack(reader);
        assertEquals(1, page(reader).getCurrentPage());
        // the page labels of issue 101 still count from its first page
        assertEquals("1", sliderLabel(reader));
        assertFalse(jumpBackShown(reader));

        ReaderSteps.turnTo(reader, 4);
        // An anchor whose target page is -1 closes the reader instead of moving.
        ReaderSteps.tapAnchor(reader, 0, -1);
        assertTrue(reader.isFinishing());
    }

    @Test
    public void anchorToAnIssueNotDownloadedSaysItIsMissing() {
        MainActivity library = AppDriver.launch();
        ReaderActivity reader = AppDriver.obtainAndOpen(library, 101);
        ReaderSteps.turnTo(reader, 4);

        // Issue 102 was never opened in this test, so the anchor cannot open it.
        ReaderSteps.tapAnchor(reader, 102, 2);

        GenericErrorDialog missing = ReaderSteps.dialog(reader, "errorDialog");
        assertEquals(reader.getString(R.string.reader_dialog_publication_missing_title),
                ((TextView) missing.getDialog().findViewById(R.id.generic_error_title_textview)).getText().toString());
        // After the error the reader still shows 101 on page 4.
        assertEquals("Science 1/2026", reader.getActionBar().getTitle());
        assertEquals(4, page(reader).getCurrentPage());
    }

    @Test
    public void anchorOpensTheDownloadedIssueOfAnotherTitle() {
        MainActivity library = AppDriver.launch();
        // Issue 101 is opened and closed first so that it is downloaded before the anchor in 104
        // points at it.
        AppDriver.obtainAndOpen(library, 101).onBackPressed();
        AppDriver.redeem(library, "TABOOK-GIFT-104");
        // 104 is obtained by redeeming a code, and the test waits until the library lists it as
        // owned before opening it.
        AppDriver.waitUntilOwned(library, 104);
        ReaderActivity reader = AppDriver.obtainAndOpen(library, 104);
        ReaderSteps.turnTo(reader, 2);

        ReaderSteps.tapAnchor(reader, 101, 3);
        assertEquals("Science 1/2026", reader.getActionBar().getTitle());
        // The reader replaces 104's document with 101's four pages and opens it at the anchor's
        // page 3.
        assertEquals(4, page(reader).getDoc().getPageCount());
        assertEquals(3, page(reader).getCurrentPage());
    }
}
