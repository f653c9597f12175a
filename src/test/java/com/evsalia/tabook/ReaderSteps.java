package com.evsalia.tabook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.soldebex.data.AbstractEnrichment;
import com.evsalia.tabook.soldebex.data.Anchor;
import com.evsalia.tabook.soldebex.reader.EnrichmentButton;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

/** What a reader's user does: touches on the page, the bottom bar, the reader's dialogs, and the way back to the library. */
final class ReaderSteps {

    private ReaderSteps() {
    }

    static ReaderViewControl page(Activity reader) {
        return (ReaderViewControl) reader.findViewById(R.id.readerView);
    }

    /** One finger from (x, y) moved by (dx, dy) in steps and lifted; no move is a tap. */
    static void touch(View view, float x, float y, float dx, float dy) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10 && (dx != 0 || dy != 0); i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap in the middle of the page. */
    static void tapPage(Activity reader) {
        View view = page(reader);
        touch(view, view.getWidth() / 2f, view.getHeight() / 2f, 0, 0);
    }

    /** A horizontal swipe across the page: to the left (negative) turns on, to the right back. */
    static void swipe(Activity reader, float fraction) {
        View view = page(reader);
        float from = fraction < 0 ? view.getWidth() * 0.9f : view.getWidth() * 0.1f;
        touch(view, from, view.getHeight() / 2f, view.getWidth() * fraction, 0);
    }

    /** Swipes on until the page shows. */
    static void turnTo(Activity reader, int pageNumber) {
        for (int i = 0; i < 10 && page(reader).getCurrentPage() < pageNumber; i++) {
            swipe(reader, -0.6f);
        }
        if (page(reader).getCurrentPage() != pageNumber) {
            throw new AssertionError("page " + pageNumber + " can't be reached, shows " + page(reader).getCurrentPage());
        }
    }

    /** The enrichment shown as a button on the page that matches, or null. */
    @SuppressWarnings("unchecked")
    static <T extends AbstractEnrichment> EnrichmentButton button(Activity reader, Class<T> type, Matcher<T> matcher) {
        ReaderViewControl view = page(reader);
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof EnrichmentButton) {
                Object enrichment = ReflectionHelpers.getField(view.getChildAt(i), "mEnrichment");
                if (type.isInstance(enrichment) && matcher.matches((T) enrichment)) {
                    return (EnrichmentButton) view.getChildAt(i);
                }
            }
        }
        return null;
    }

    interface Matcher<T> {
        boolean matches(T enrichment);
    }

    /** A tap on the middle of an enrichment's button, through the page it lies on. */
    static void tap(Activity reader, View button) {
        ReaderViewControl view = page(reader);
        touch(view, (button.getLeft() + button.getRight()) / 2f - view.getScrollX(),
                (button.getTop() + button.getBottom()) / 2f - view.getScrollY(), 0, 0);
    }

    static void tapAnchor(Activity reader, int issue, int pageNumber) {
        tap(reader, button(reader, Anchor.class, a -> a.getTargetIssue() == issue && a.getTargetPage() == pageNumber));
    }

    static void click(Activity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T dialog(Activity activity, String tag) {
        activity.getFragmentManager().executePendingTransactions();
        return (T) activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** Taps a row of a list that a dialog shows. */
    static void tapRow(DialogFragment dialog, int listId, int position) {
        ListView list = (ListView) dialog.getDialog().findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user is back on the library screen: it resumes and shows the issue downloaded. */
    static void backToLibrary(final MainActivity library, final int downloadedIssue) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(library);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(library);
        AppDriver.idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppDriver.row(library, downloadedIssue).getDownloadState() == DownloadState.DOWNLOADED;
            }
        }, 20000);
    }

    /** Taps the library row of a downloaded issue, which starts the reader; created only, as the system would before it shows. */
    static ActivityController<ReaderActivity> tapDownloaded(MainActivity library, int issueId) {
        AppDriver.tapIssue(library, issueId);
        Intent next = shadowOf(library).getNextStartedActivity();
        return Robolectric.buildActivity(ReaderActivity.class, next).create();
    }

    /** Opens a downloaded issue from its library row and shows the reader. */
    static ActivityController<ReaderActivity> openDownloaded(MainActivity library, int issueId) {
        ActivityController<ReaderActivity> reader = tapDownloaded(library, issueId).start().postCreate(null).resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return reader;
    }
}
