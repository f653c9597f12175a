/*
 * Drives the search tool bar of the reader on issue 101. A search is typed into the bar's field
 * and submitted with Enter, a hit moves to its page and is highlighted through a path the bar
 * exposes, and two buttons step to the next and previous hit. A long press on the field opens the
 * options dialog for case, whole word and regex matching. Every test starts from the setup, which
 * launches the app, opens the issue and shows the bar. Errors appear as a dialog fragment tagged
 * "dialog", which the helper reads and closes so that later searches start without it.
 */
package com.evsalia.tabook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.RectF;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalia.tabook.AppDriver;
import com.evsalia.tabook.R;
import com.evsalia.tabook.ReaderActivity;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;
import com.evsalia.tabook.ui.toolbars.ReaderSearchToolBar;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Job 8: the search bar of the reader, on issue 101 (axolotl twice on page 3, heliopause on page 4). */
@RunWith(RobolectricTestRunner.class)
public class ReaderSearchTest {

    private ReaderActivity reader;
    private ReaderViewControl view;
    private ReaderSearchToolBar bar;
    private EditText field;

    @Before
    public void openSearchBar() {
        reader = AppDriver.obtainAndOpen(AppDriver.launch(), 101);
        view = (ReaderViewControl) reader.findViewById(R.id.readerView);
        reader.onOptionsItemSelected(new RoboMenuItem(R.id.search_action));
        idle();
        bar = (ReaderSearchToolBar) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(bar.isShowing());
        field = (EditText) bar.getContentView().findViewById(1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void search(String text) {
        field.setText(text);
        // Only the key-down of Enter is dispatched, which submits the search.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    private void press(int id) {
        bar.getContentView().findViewById(id).performClick();
        idle();
    }

    /** The hit as highlighted over the page, in view pixels. */
    private RectF highlight() {
        RectF bounds = new RectF();
        // With exact bounds an empty path yields an empty rectangle, which is how a cleared
        // highlight is recognised.
        bar.getSelectedTextPath().computeBounds(bounds, true);
        return bounds;
    }

    /** The highlight, checked to lie over the hit as the page shows it. */
    private RectF highlightAtHit() {
        RectF shown = highlight();
        int page = view.getSelectionBeginPage();
        // The first quad point is the hit's corner that the highlight's left and bottom edges are
        // compared with, after mapping to screen pixels within one pixel.
        double[] quads = view.getSelection(page).getQuads();
        double[] corner = view.convPagePtToScreenPt(quads[0], quads[1], page);
        assertEquals(corner[0], shown.left, 1);
        assertEquals(corner[1], shown.bottom, 1);
        return shown;
    }

    /** The title of the error dialog shown, which is then closed; null when none shows. */
    private String errorShown() {
        DialogFragment error = (DialogFragment) reader.getFragmentManager().findFragmentByTag("dialog");
        // Null means no error dialog fragment exists.
        if (error == null) {
            return null;
        }
        Dialog dialog = error.getDialog();
        String title = ((TextView) dialog.findViewById(R.id.generic_error_title_textview)).getText().toString();
        // Cancelling closes the dialog, so a later call does not report the same error again.
        dialog.findViewById(R.id.reader_generic_error_dialog_cancel).performClick();
        idle();
        return title;
    }

    private void setOptions(boolean matchCase, boolean wholeWord, boolean regex) {
        // A long press on the search field opens the options dialog tagged "Search Options".
        field.performLongClick();
        idle();
        Dialog options = ((DialogFragment) reader.getFragmentManager().findFragmentByTag("Search Options")).getDialog();
        ((CheckBox) options.findViewById(R.id.tools_dialog_textsearch_case_sensitive)).setChecked(matchCase);
        ((CheckBox) options.findViewById(R.id.tools_dialog_textsearch_wholeword)).setChecked(wholeWord);
        ((CheckBox) options.findViewById(R.id.tools_dialog_textsearch_regex)).setChecked(regex);
        options.findViewById(R.id.reader_search_options_dialog_save).performClick();
        idle();
    }

    @Test
    public void findsShowsAndHighlightsHitsThenTheNextAndPrevious() {
        // A search of only blanks neither moves the page nor shows an error.
        search("   ");
        assertEquals(1, view.getCurrentPage());
        assertNull(errorShown());

        search("axolotl");
        assertEquals(3, view.getCurrentPage());
        FrameLayout overlay = (FrameLayout) reader.findViewById(R.id.overlay_fragment_container);
        // While the bar is showing, the overlay container holds one view, which is gone once the
        // bar is dismissed.
        assertEquals(1, overlay.getChildCount());
        RectF first = highlightAtHit();

        // button6 moves to the next hit, which lies on a lower line of the same page; button5 goes
        // back to the first hit's exact rectangle.
        press(R.id.button6);
        RectF second = highlight();
        assertEquals(3, view.getCurrentPage());
        assertTrue("the next hit is the line below", second.top > first.bottom);

        press(R.id.button5);
        assertEquals(first, highlight());

        reader.findViewById(R.id.buttonPageViewOptions).performClick();
        idle();
        ListView modes = (ListView) ((DialogFragment) reader.getFragmentManager().findFragmentByTag("View Modes"))
                .getDialog().findViewById(R.id.reader_view_modes_dialog_list_view);
        // The first view mode scrolls the pages, so a hit on page 4 must scroll past the pages
        // above it.
        modes.performItemClick(modes.getChildAt(0), 0, 0);
        search("heliopause");
        assertEquals(4, view.getCurrentPage());
        assertTrue("the pages above are scrolled past", view.getScrollY() > 0);
        highlightAtHit();

        search("zebra");
        assertEquals(reader.getString(R.string.reader_search_not_found_title), errorShown());
        // A search with no hit shows the not-found error and clears the highlight.
        assertTrue(highlight().isEmpty());

        // The action bar is hidden while the bar is open and comes back 200 ms after it is
        // dismissed.
        assertFalse(reader.getActionBar().isShowing());
        bar.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, overlay.getChildCount());
        assertTrue(reader.getActionBar().isShowing());
    }

    @Test
    public void optionsMatchCaseWholeWordsAndRegularExpressions() {
        // Matching is case-sensitive until the options turn that off.
        search("AXOLOTL");
        assertEquals(reader.getString(R.string.reader_search_not_found_title), errorShown());
        setOptions(false, false, false);
        search("AXOLOTL");
        assertNull(errorShown());
        assertEquals(3, view.getCurrentPage());

        // With whole words off, the partial word "heliopaus" still finds page 4.
        search("heliopaus");
        assertEquals(4, view.getCurrentPage());
        setOptions(false, true, false);
        search("axolot");
        // With whole words on, "axolot" finds nothing and the page stays where the last hit left
        // it.
        assertEquals(reader.getString(R.string.reader_search_not_found_title), errorShown());
        assertEquals(4, view.getCurrentPage());

        search("Aur.ra");
        assertEquals(reader.getString(R.string.reader_search_not_found_title), errorShown());
        // With regex on, the dot matches any character, so "Aur.ra" finds a hit on page 1.
        setOptions(false, true, true);
        search("Aur.ra");
        assertNull(errorShown());
        assertEquals(1, view.getCurrentPage());
        // An unbalanced parenthesis is an invalid pattern and yields the invalid-input error while
        // the reader stays open.
        search("(aurora");
        assertEquals(reader.getString(R.string.reader_search_invalid_input_title), errorShown());
        assertFalse(reader.isFinishing());
    }
}
