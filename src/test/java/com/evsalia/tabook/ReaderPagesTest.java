/*
 * Robolectric tests that open issue 101 from the library and work the reader as a user would.
 * ReaderSteps dispatches swipes, taps and clicks and idles the main looper after each. Results are
 * read from the page view (current page, presentation mode, enrichment buttons) and from dialog
 * fragments found by their tags. The rows helper renders a dialog list's rows through its adapter.
 * One test switches the resource qualifiers to landscape before opening the reader. The view modes
 * test also reads the boolean flags stored in the tabook_prefs preferences.
 */
package com.evsalia.tabook;

import static com.evsalia.tabook.ReaderSteps.click;
import static com.evsalia.tabook.ReaderSteps.dialog;
import static com.evsalia.tabook.ReaderSteps.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evsalia.tabook.soldebex.data.Comment;
import com.evsalia.tabook.soldebex.data.Mail;
import com.evsalia.tabook.soldebex.data.Picture;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Moving through an issue: pages, slider and bars (job 2), index and chapters (job 3), bookmarks (job 4), view modes (job 6). */
@RunWith(RobolectricTestRunner.class)
public class ReaderPagesTest {

    /** Title and page label of each row of a reader dialog's list. */
    private static List<String> rows(DialogFragment dialog, int listId) {
        // Each row view is built by the adapter's getView with no recycled view, so rows are read
        // even if the list has not laid them out; a row becomes "title / description", for example
        // "Welcome / Page 1".
        ListView list = (ListView) dialog.getDialog().findViewById(listId);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " / " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        return rows;
    }

    private static ReaderActivity open101() {
        // Launches the library anew each time, so each test starts on page 1 of a fresh reader.
        return AppDriver.obtainAndOpen(AppDriver.launch(), 101);
    }

    @Test
    public void swipesTheSliderAndATapTurnPagesAndShowOrHideTheBars() {
        ReaderActivity reader = open101();
        ViewGroup slider = (ViewGroup) reader.findViewById(R.id.thumbseekbar);
        // The SeekBar is the slider's second child; the first is the page label.
        SeekBar seekBar = (SeekBar) slider.getChildAt(1);

        // The swipe starts at 0.9 of the page width and moves 0.6 of it to the left, turning to
        // page 2; the seek bar's progress counts from zero, so page 2 shows as 1.
        ReaderSteps.swipe(reader, -0.6f);
        assertEquals(2, page(reader).getCurrentPage());
        assertEquals(1, seekBar.getProgress());
        ReaderSteps.swipe(reader, 0.6f);
        assertEquals(1, page(reader).getCurrentPage());

        // the thumb dragged to the slider's end shows the last page with its enrichments
        ReaderSteps.touch(seekBar, seekBar.getWidth() * 0.2f, seekBar.getHeight() / 2f, seekBar.getWidth() * 0.8f, 0);
        assertEquals(4, page(reader).getCurrentPage());
        // Issue 101's labels count from its first page, so page 4 is labelled "4".
        assertEquals("4", ((TextView) slider.getChildAt(0)).getText().toString());
        assertNotNull(ReaderSteps.button(reader, Mail.class, m -> true));

        // A tap without movement hides the action bar, the slider and the bottom buttons; a second
        // tap shows them all again.
        ReaderSteps.tapPage(reader);
        assertFalse(reader.getActionBar().isShowing());
        assertEquals(View.GONE, slider.getVisibility());
        assertEquals(View.GONE, reader.findViewById(R.id.bottomBarButtons).getVisibility());
        ReaderSteps.tapPage(reader);
        assertTrue(reader.getActionBar().isShowing());
        assertEquals(View.VISIBLE, slider.getVisibility());
        assertEquals(View.VISIBLE, reader.findViewById(R.id.bottomBarButtons).getVisibility());
    }

    @Test
    public void theIndexAndTheChapterButtonsGoToTheirPages() {
        ReaderActivity reader = open101();

        // From page 1 the next-chapter button goes to page 2.
        click(reader, R.id.buttonNextChapter);
        assertEquals(2, page(reader).getCurrentPage());

        click(reader, R.id.buttonIndex);
        DialogFragment index = dialog(reader, "Index");
        // Six entries in page order, some of them sharing a page; the row at position 4, The
        // axolotl, leads to page 3, and tapping it closes the dialog.
        assertEquals("[Welcome / Page 1, Aurora over Tromso / Page 1, Features / Page 2, The quasar / Page 2, "
                + "The axolotl / Page 3, Beyond the heliopause / Page 4]", rows(index, R.id.reader_index_dialog_list_view).toString());
        ReaderSteps.tapRow(index, R.id.reader_index_dialog_list_view, 4);
        assertEquals(3, page(reader).getCurrentPage());
        assertNull(dialog(reader, "Index"));

        // back to the start of the chapter, then to the one before
        click(reader, R.id.buttonPreviousChapter);
        // From page 3 the first press goes back to page 2. The second press goes from page 2 to
        // page 1, so a press on the page where a chapter starts goes to the chapter before it.
        assertEquals(2, page(reader).getCurrentPage());
        click(reader, R.id.buttonPreviousChapter);
        assertEquals(1, page(reader).getCurrentPage());
    }

    @Test
    public void bookmarksAreAddedListedJumpedToAndDeleted() {
        ReaderActivity reader = open101();
        ReaderSteps.turnTo(reader, 3);
        // Each add opens the New Bookmark dialog. The first bookmark is saved under the name typed
        // in. The second, on page 4, is saved with the field untouched and is listed under the
        // name Bookmark.
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.add_bookmark));
        Dialog add = dialog(reader, "New Bookmark").getDialog();
        ((EditText) add.findViewById(R.id.reader_bookmarks_dialog_new_bookmark_imput_text)).setText("Axolotl");
        add.findViewById(R.id.reader_bookmarks_dialog_new_bookmark_save).performClick();
        ReaderSteps.turnTo(reader, 4);
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.add_bookmark));
        dialog(reader, "New Bookmark").getDialog().findViewById(R.id.reader_bookmarks_dialog_new_bookmark_save).performClick();

        click(reader, R.id.buttonBookmarks);
        DialogFragment bookmarks = dialog(reader, "Bookmarks");
        // Only the rows' contents are asserted, not their order, so the row to tap is looked up by
        // its text.
        List<String> rows = rows(bookmarks, R.id.reader_bookmarks_dialog_list_view);
        assertEquals(2, rows.size());
        assertTrue(rows.toString(), rows.contains("Axolotl / Page 3") && rows.contains("Bookmark / Page 4"));
        ReaderSteps.tapRow(bookmarks, R.id.reader_bookmarks_dialog_list_view, rows.indexOf("Axolotl / Page 3"));
        assertEquals(3, page(reader).getCurrentPage());

        // a long press on the unnamed one, and Delete
        click(reader, R.id.buttonBookmarks);
        bookmarks = dialog(reader, "Bookmarks");
        ListView list = (ListView) bookmarks.getDialog().findViewById(R.id.reader_bookmarks_dialog_list_view);
        int unnamed = rows.indexOf("Bookmark / Page 4");
        // The long press goes straight to the list's listener with a freshly built row view, and
        // both the position and the id are the row's index; the Delete button is then found on the
        // latest dialog shown.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(unnamed, null, list), unnamed, unnamed);
        ShadowDialog.getLatestDialog().findViewById(R.id.reader_bookmarks_dialog_delete_bookmark_delete).performClick();
        // The open dialog's list drops the deleted row at once, and reopening the dialog reads the
        // same single row back.
        assertEquals("[Axolotl / Page 3]", rows(bookmarks, R.id.reader_bookmarks_dialog_list_view).toString());
        click(reader, R.id.buttonBookmarks);
        assertEquals("[Axolotl / Page 3]", rows(dialog(reader, "Bookmarks"), R.id.reader_bookmarks_dialog_list_view).toString());
    }

    @Test
    public void aPortraitIssueStaysPortraitAndTheViewModesDialogSetsTheMode() {
        // The landscape qualifier is set before the reader is created, so the reader starts in a
        // landscape configuration.
        RuntimeEnvironment.setQualifiers("+land");
        ReaderActivity reader = open101();
        // Issue 101 is portrait only, so the reader requests portrait, explains this in the error
        // dialog and starts in presentation mode 1.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, reader.getRequestedOrientation());
        GenericErrorDialog portraitOnly = dialog(reader, "errorDialog");
        assertEquals(reader.getString(R.string.reader_dialog_only_portrait_mode_message),
                ((TextView) portraitOnly.getDialog().findViewById(R.id.generic_error_textview)).getText().toString());
        assertEquals(1, page(reader).getPagePresentationMode());

        SharedPreferences prefs = reader.getSharedPreferences("tabook_prefs", 0);
        // Rows 0 to 3 of the View Modes dialog give presentation modes 2, 6, 1 and 5 and set the
        // four flags in the same order.
        int[] modes = {2, 6, 1, 5};
        String[] flags = {"isSingleContinuous", "isDoubleContinuous", "isSinglePage", "isDoublePage"};
        for (int row = 0; row < 4; row++) {
            click(reader, R.id.buttonPageViewOptions);
            ReaderSteps.tapRow(dialog(reader, "View Modes"), R.id.reader_view_modes_dialog_list_view, row);
            assertEquals(modes[row], page(reader).getPagePresentationMode());
            for (int flag = 0; flag < 4; flag++) {
                // After each tap only the flag of the tapped row is true; the flag's name is the
                // failure message.
                assertEquals(flags[flag], flag == row, prefs.getBoolean(flags[flag], false));
            }
        }
    }

    @Test
    public void inDoublePageModeEachEnrichmentLiesOnItsOwnPage() {
        ReaderActivity reader = open101();
        click(reader, R.id.buttonPageViewOptions);
        // Row 3 selects double-page mode, so turning to page 3 shows pages 2 and 3 together.
        ReaderSteps.tapRow(dialog(reader, "View Modes"), R.id.reader_view_modes_dialog_list_view, 3);
        ReaderSteps.turnTo(reader, 3);

        // both at x 40 of their page: page 2's picture button left of page 3's comment button
        View picture = ReaderSteps.button(reader, Picture.class, p -> true);
        View comment = ReaderSteps.button(reader, Comment.class, c -> true);
        // The failure message prints both edges.
        assertTrue(picture.getRight() + " <= " + comment.getLeft(), picture.getRight() <= comment.getLeft());
    }
}
