/*
 * Drives the reader on issue 101 through its drawing and text tools. It uses menu items, the popup
 * tool bar, dialogs found by fragment tag, and touch gestures given in page coordinates. It then
 * checks the annotations file written under the issue's folder, and the annotation types the
 * document holds after the reader is left and the issue is opened again. The helpers share the
 * reader and view fields, which reopen replaces, and every UI step drains the main looper so
 * posted work has run before the next assertion.
 */
package com.evsalia.tabook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.evsalia.tabook.AppDriver;
import com.evsalia.tabook.MainActivity;
import com.evsalia.tabook.R;
import com.evsalia.tabook.ReaderActivity;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;
import com.evsalia.tabook.ui.PublicationDetailView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import soldebex.PDF.Page;
import soldebex.PDF.Rect;

/** Job 9: the text and drawing tools of the reader and the annotations they leave, on issue 101. */
@RunWith(RobolectricTestRunner.class)
public class ReaderAnnotationsTest {

    /**
     * Reassigned by reopen, so the helpers always act on the reader instance currently on screen.
     */
    private ReaderActivity reader;
    private ReaderViewControl view;

    /**
     * Robolectric keeps work posted to the main looper pending until it is idled, so a click
     * followed directly by an assertion would otherwise see state from before the click ran.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a tool from the text or drawing tools menu. */
    private void tool(int menuItem, int button) {
        reader.onOptionsItemSelected(new RoboMenuItem(menuItem));
        idle();
        // The most recent popup window of the application is taken to be the tool bar the menu
        // item just opened, so no other popup may appear between these two steps.
        PopupWindow bar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        bar.getContentView().findViewById(button).performClick();
        idle();
    }

    private void click(int id) {
        reader.findViewById(id).performClick();
        idle();
    }

    private void touch(int action, long down, double[] pagePoint) {
        // Page points are mapped for whichever page is current, so a gesture always lands on the
        // page being shown; the page helpers place y larger toward the top of the page.
        double[] p = view.convPagePtToScreenPt(pagePoint[0], pagePoint[1], view.getCurrentPage());
        // Every event of one gesture carries the same down time, which is passed in by drag; the
        // pointer state argument is 0.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, (float) p[0], (float) p[1], 0);
        // Dispatch is synchronous, so the event can be recycled straight after.
        view.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger drawn over the page through the given page points. */
    private void drag(double[]... points) {
        long down = SystemClock.uptimeMillis();
        // For points a, b, c this sends DOWN at a, MOVE at b and at c, and UP at c; a single point
        // gives DOWN and UP at the same place with no MOVE.
        touch(MotionEvent.ACTION_DOWN, down, points[0]);
        for (int i = 1; i < points.length; i++) {
            touch(MotionEvent.ACTION_MOVE, down, points[i]);
        }
        touch(MotionEvent.ACTION_UP, down, points[points.length - 1]);
        idle();
    }

    private void tap(double x, double y) {
        // A tap is a one-point drag: DOWN and UP on the same page point with no movement between
        // them.
        drag(new double[] {x, y});
    }

    /** Types the text into the note or free-text dialog and saves it. */
    private void write(String tag, String text) {
        // The tag names the dialog the preceding tap is expected to have opened; the cast and
        // lookup throw if no fragment with that tag is showing, which fails the test.
        Dialog dialog = ((DialogFragment) reader.getFragmentManager().findFragmentByTag(tag)).getDialog();
        ((EditText) dialog.findViewById(R.id.reader_note_imput_text)).setText(text);
        dialog.findViewById(R.id.reader_note_button_save).performClick();
        idle();
    }

    /** Leaves the reader with Back and opens the issue again from the library row and the detail view. */
    private void reopen(MainActivity library) {
        // Back finishes this reader and returns to the given library activity; going through the
        // detail view's buy button then yields a new ReaderActivity, so later checks read the
        // document as stored, not the editing session's state.
        reader.onBackPressed();
        idle();
        AppDriver.tapIssue(library, 101);
        PublicationDetailView detail = AppDriver.follow(library, PublicationDetailView.class);
        detail.findViewById(R.id.publication_detail_buy_button).performClick();
        reader = AppDriver.follow(detail, ReaderActivity.class);
        view = (ReaderViewControl) reader.findViewById(R.id.readerView);
    }

    private static int count(String text, String part) {
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count is always
        // occurrences plus one, e.g. count("a-b-", "-") splits into "a", "b" and "", giving 2;
        // quoting makes part match literally instead of as a regex.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    /** The annotations file of the issue and the device's customer (1000). */
    private String annotations() throws Exception {
        File xfdf = new File(reader.getExternalFilesDir(null), "Publications/1/101/1000/annotations.xfdf");
        return new String(Files.readAllBytes(xfdf.toPath()), StandardCharsets.UTF_8);
    }

    /** The page's annotation types: 0 note, 2 free text, 3 line, 4 square, 5 circle, 8 highlight, 9 underline, 10 squiggly, 11 strikeout, 14 ink. */
    private String types(int page) throws Exception {
        Page p = view.getDoc().getPage(page);
        // Each type is followed by a space, so the string keeps a trailing space, e.g. "4 5 3 3 14
        // ", and lists the annotations in the page's own index order.
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < p.getNumAnnots(); i++) {
            s.append(p.getAnnot(i).getType()).append(' ');
        }
        return s.toString();
    }

    /** Page points of text line n (from 1) of a page, at x. */
    private static double[] line(int n, double x) {
        // For n = 1 this gives y = 1024 - 80 + 5 = 949 and for n = 2 it gives 919: lines are taken
        // as 30 points apart.
        return new double[] {x, 1024 - 80 - 30 * (n - 1) + 5};
    }

    /** Taps a swatch of the colour picker the button opens. */
    private void color(int button, int swatch) {
        // The button opens a dialog tagged "Color Picker", whose swatch is clicked once the looper
        // has run.
        click(button);
        ((DialogFragment) reader.getFragmentManager().findFragmentByTag("Color Picker")).getDialog().findViewById(swatch).performClick();
        idle();
    }

    /** Picks an entry of the quick menu the button opens. */
    private void quickMenu(int button, int entry) {
        click(button);
        // The entry is a child index within the popup's content, not an id.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) menu.getContentView()).getChildAt(entry).performClick();
        idle();
        // Picking an entry must close the quick menu, or the next tool step would find a stale
        // popup.
        assertFalse(menu.isShowing());
    }

    @Test
    public void drawingToolsWithTheTopBarsSettingsAreThereWhenReopened() throws Exception {
        MainActivity library = AppDriver.launch();
        reader = AppDriver.obtainAndOpen(library, 101);
        view = (ReaderViewControl) reader.findViewById(R.id.readerView);

        // Selecting the rectangle shows the fill colour button, which only the fill colour step
        // below needs.
        tool(R.id.drawing_tools, R.id.button_rectangle);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.button_fill_color).getVisibility());
        // Turning forward and back with the tool open must leave it usable and return to page 1,
        // where every shape below is drawn.
        click(R.id.button_next_page);
        assertEquals(2, view.getCurrentPage());
        click(R.id.button_previous_page);
        assertEquals(1, view.getCurrentPage());
        color(R.id.button_stroke_color, R.id.controls_simple_color_picker_dialog_btn_red);
        color(R.id.button_fill_color, R.id.controls_simple_color_picker_dialog_btn_green);
        // Entry 1 of the opacity menu and entry 2 of the width menu give the opacity 0.5 and width
        // 3.0 that the saved file is checked for.
        quickMenu(R.id.button_alpha, 1);
        quickMenu(R.id.button_line_width, 2);
        drag(new double[] {300, 300}, new double[] {400, 380}, new double[] {500, 450});
        // Closes the current tool so the next tool can be picked from the menu.
        click(R.id.button_remove);

        // The ellipse, line and arrow are drawn with the colour, opacity and width chosen for the
        // rectangle, which is why five annotations carry width 3.0 below.
        tool(R.id.drawing_tools, R.id.button_elipse);
        drag(new double[] {300, 100}, new double[] {500, 250});
        click(R.id.button_remove);
        tool(R.id.drawing_tools, R.id.button_line);
        drag(new double[] {100, 100}, new double[] {250, 200});
        click(R.id.button_remove);
        tool(R.id.drawing_tools, R.id.button_arrow);
        drag(new double[] {100, 300}, new double[] {250, 400});
        click(R.id.button_remove);

        // The freehand tool shows undo and redo; two strokes are drawn so that undo, redo and undo
        // end with only the first stroke.
        tool(R.id.drawing_tools, R.id.button_free);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.button_undo).getVisibility());
        drag(new double[] {550, 100}, new double[] {600, 150}, new double[] {650, 120});
        drag(new double[] {550, 300}, new double[] {600, 350}, new double[] {650, 320});
        click(R.id.button_undo);
        click(R.id.button_redo);
        click(R.id.button_undo);
        // Accepting commits the freehand strokes and hides the tool bar.
        click(R.id.button_accept);
        assertEquals(View.GONE, reader.findViewById(R.id.ToolsTopBar).getVisibility());

        // Read before reopening, so it shows what was written while the reader was still open.
        String saved = annotations();
        assertTrue(saved, saved.contains("<square color=\"#E00000\" flags=\"0\" interior-color=\"#00A000\" opacity=\"0.5\""));
        // One width attribute per shape: rectangle, ellipse, line, arrow and ink make five.
        assertEquals(5, count(saved, "width=\"3.0\""));
        // The arrow is stored as a line with an open-arrow tail.
        assertEquals(1, count(saved, "tail=\"OpenArrow\""));
        assertEquals("the second stroke undone, redone and undone", 1, count(saved, "<gesture>"));
        reopen(library);
        // The arrow counts as a line, hence two 3s after the square and circle, then one ink
        // annotation for the remaining stroke.
        assertEquals("4 5 3 3 14 ", types(1));
    }

    @Test
    public void textToolsAddNotesFreeTextAndMarkupsThatAreThereWhenReopened() throws Exception {
        MainActivity library = AppDriver.launch();
        reader = AppDriver.obtainAndOpen(library, 101);
        view = (ReaderViewControl) reader.findViewById(R.id.readerView);

        tool(R.id.text_tools, R.id.button_text_note);
        assertEquals(View.VISIBLE, reader.findViewById(R.id.ToolsTopBar).getVisibility());
        // The note tool hides the stroke colour button while keeping the tool bar.
        assertEquals(View.GONE, reader.findViewById(R.id.button_stroke_color).getVisibility());
        // Tapping with the note tool opens the dialog tagged "Note".
        tap(600, 500);
        write("Note", "Remember the aurora");
        click(R.id.button_remove);
        assertEquals(View.GONE, reader.findViewById(R.id.ToolsTopBar).getVisibility());

        // With the text select tool a tap opens the dialog tagged "Free Text".
        tool(R.id.text_tools, R.id.button_text_select);
        tap(300, 400);
        write("Free Text", "Northern lights");
        tap(300, 200);
        // Text of only blanks and a newline is rejected with a toast, so only one free text
        // annotation is stored.
        write("Free Text", " \n ");
        assertEquals(reader.getString(R.string.reader_free_text_not_added), ShadowToast.getTextOfLatestToast());
        click(R.id.button_remove);

        tool(R.id.text_tools, R.id.button_text_highlight);
        drag(line(2, 45), line(2, 80), line(2, 120));
        click(R.id.button_remove);
        int[] markups = {R.id.button_text_underline, R.id.button_text_squiggly, R.id.button_text_strikeout};
        for (int i = 0; i < markups.length; i++) {
            tool(R.id.text_tools, markups[i]);
            drag(line(1 + i, 130), line(1 + i, 200));
            click(R.id.button_remove);
        }
        String saved = annotations();
        assertTrue(saved, saved.contains("<contents>Remember the aurora</contents>"));
        assertTrue(saved, saved.contains("<contents>Northern lights</contents>"));
        reopen(library);
        // One note, one free text (the blank one was not added), then highlight, underline,
        // squiggly and strikeout in the order they were made.
        assertEquals("0 2 8 9 10 11 ", types(1));
        // Index 0 is the note, added first.
        assertEquals("Remember the aurora", view.getDoc().getPage(1).getAnnot(0).getContents());

        // free text near the bottom of a page scrolled to (pages scrolling): it is kept within the page
        click(R.id.buttonPageViewOptions);
        // The first entry of the view modes list is the scrolling mode the comment above refers
        // to.
        ListView modes = (ListView) ((DialogFragment) reader.getFragmentManager().findFragmentByTag("View Modes"))
                .getDialog().findViewById(R.id.reader_view_modes_dialog_list_view);
        modes.performItemClick(modes.getChildAt(0), 0, 0);
        // Page 3 lies below the first pages, so showing it in scrolling mode scrolls the view.
        view.setCurrentPage(3);
        tool(R.id.text_tools, R.id.button_text_select);
        // y 40 is near the page's bottom edge, so a three-line free text there would run past it
        // unless clipped.
        tap(300, 40);
        write("Free Text", "Tardigrades\nsurvive\nspace");
        Page page = view.getDoc().getPage(3);
        // The last annotation on the page is the free text just added.
        Rect box = page.getAnnot(page.getNumAnnots() - 1).getRect(), crop = page.getCropBox();
        assertTrue("scrolled", view.getScrollY() > 0);
        // Y1 is the bottom edge of both rectangles; within half a point the box must end at the
        // crop box's bottom.
        assertEquals("clipped to the page's bottom", crop.getY1(), box.getY1(), 0.5);
    }
}
