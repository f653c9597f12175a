/*
 * Opens issue 101 in the reader at page 3, shares it through the first option of the "Share"
 * dialog, and checks that a chooser wraps an e-mail send intent whose subject names the issue and
 * whose body adds the page shown.
 */
package com.evsalia.tabook.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.evsalia.tabook.AppDriver;
import com.evsalia.tabook.R;
import com.evsalia.tabook.ReaderActivity;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7: share by e-mail from the reader's bottom bar. */
@RunWith(RobolectricTestRunner.class)
public class ReaderShareTest {

    @Test
    public void shareByEmailSendsTheIssueAndThePageShown() {
        ReaderActivity reader = AppDriver.obtainAndOpen(AppDriver.launch(), 101);
        ((ReaderViewControl) reader.findViewById(R.id.readerView)).setCurrentPage(3);

        reader.findViewById(R.id.buttonShare).performClick();
        // Running the queued main-thread work lets the share dialog's fragment transaction commit,
        // so the lookup by tag finds it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ((AlertDialog) ((DialogFragment) reader.getFragmentManager().findFragmentByTag("Share"))
                .getDialog()).getListView();
        // Position 0 of the dialog's list is taken to be e-mail.
        options.performItemClick(options.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // The chooser carries the actual e-mail intent in EXTRA_INTENT.
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Tabook Science - Science 1/2026", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the subject, a newline, the localized page label and the page number set
        // earlier.
        assertEquals("Tabook Science - Science 1/2026\n" + reader.getString(R.string.reader_bookmarks_dialog_page) + " 3",
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
