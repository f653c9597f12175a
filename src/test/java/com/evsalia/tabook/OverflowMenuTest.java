/*
 * Robolectric test that selects overflow-menu items by id on the main activity and checks each
 * outcome. The outcomes are a saved preference and the dialog that reflects it, started activities
 * taken from the shadow activity's queue, a web view's loaded page, and the no-internet dialog
 * once the network is off. The select helper calls the menu handler directly and then drains the
 * main looper, so the dialogs and activities the handler posts exist before the assertions run.
 */
package com.evsalia.tabook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Switch;

import com.evsalia.tabook.ui.WeblinkWebView;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OverflowMenuTest {

    /** Job 15: the Wi-Fi setting, the FAQ PDF, the support e-mail and the external links of the overflow menu. */
    @Test
    public void overflowItems() throws Exception {
        MainActivity library = AppDriver.launch();

        // Wi-Fi setting: saved, and shown when the dialog opens again
        select(library, 280);
        Dialog wifi = ShadowDialog.getLatestDialog();
        ((Switch) wifi.findViewById(R.id.wi_fi_download_switch)).setChecked(true);
        wifi.findViewById(R.id.wi_fi_download_dialog_save_button).performClick();
        // The switch is saved under this key in the app's preferences file. The test reads it with
        // false as the default, so only a real save can pass.
        assertTrue(library.getSharedPreferences("tabook_prefs", 0).getBoolean("wifiOnlyDownload", false));
        select(library, 280);
        // Reopening the dialog shows that it loads the saved value rather than a fixed default.
        assertTrue(((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.wi_fi_download_switch)).isChecked());

        // FAQ: the PDF of the assets, handed to a PDF viewer
        select(library, 300);
        // Each getNextStartedActivity call removes the next intent from the queue, so later checks
        // see only newer intents.
        Intent faq = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("application/pdf", faq.getType());
        InputStream asset = library.getAssets().open("faq.pdf");
        // The intent's data points at a file whose bytes must equal the bundled asset exactly.
        assertArrayEquals(IOUtils.toByteArray(asset), IOUtils.toByteArray(new File(faq.getData().getPath()).toURI()));
        asset.close();

        // support e-mail, through the chooser
        select(library, 360);
        Intent chooser = shadowOf(library).getNextStartedActivity();
        // The chooser carries the real send intent in EXTRA_INTENT, so the mail fields are read
        // from that inner intent.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@tabook.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(library.getString(R.string.support_email_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // external links open in the web view
        String[] pages = {"one", "two", "three"};
        for (int i = 0; i < 3; i++) {
            // Gives item ids 220, 240 and 260 for i = 0, 1 and 2, paired with the pages one, two
            // and three.
            select(library, 220 + 20 * i);
            WeblinkWebView web = AppDriver.follow(library, WeblinkWebView.class);
            // The page is loaded in the web view that is the first child of the activity's content
            // view.
            assertTrue(shadowOf((WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0))
                    .getLastLoadedUrl().endsWith("/links/" + pages[i] + ".html"));
        }

        // without a network, links and support are refused with the no-internet message
        AppDriver.network(false, false);
        select(library, 220);
        assertEquals(library.getString(R.string.no_internet_connection_message), AppDriver.dialogMessage());
        select(library, 360);
        assertEquals(library.getString(R.string.no_internet_connection_message), AppDriver.dialogMessage());
        // Null shows that the refused link and support items started no activity.
        assertEquals(null, shadowOf(library).getNextStartedActivity());
    }

    private static void select(MainActivity library, int itemId) {
        // The fake menu item is built from the id alone.
        library.onOptionsItemSelected(new RoboMenuItem(itemId));
        // Draining the looper runs what the handler posted, such as showing a dialog, before the
        // caller inspects it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
