/*
 * Robolectric tests of buying without billing and of voucher redemption, driven through the main
 * activity and the publication detail screen. Each test checks both what the app shows, mostly
 * dialog messages read through AppDriver, and what the replacement server recorded for the
 * customer id stored in the app's preferences. A matching dialog therefore cannot pass a step that
 * the server did not carry out.
 */
package com.evsalia.tabook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.evsalia.tabook.server.ReplacementServer;
import com.evsalia.tabook.ui.PublicationDetailView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Job 12: with billing unavailable (the stand-in), a paid issue can't be bought (the
     * not-available dialog), the subscription dialog offers nothing to buy, and restoring purchases
     * from the overflow menu fails with its dialog.
     */
    @Test
    public void paidIssueWithoutBilling() {
        MainActivity library = AppDriver.launch();
        AppDriver.tapIssue(library, 103);
        PublicationDetailView detail = AppDriver.follow(library, PublicationDetailView.class);

        detail.findViewById(R.id.publication_detail_buy_button).performClick();
        // With billing unavailable, the buy button ends in the not-available dialog and starts no
        // purchase.
        assertEquals(detail.getString(R.string.publication_detail_button_error_not_available_description), AppDriver.dialogMessage());

        Button subscribe = (Button) detail.findViewById(R.id.publication_detail_subscription_button);
        // The subscription button must still be offered for this paid issue.
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        subscribe.performClick();
        // Idling lets the dialog fragment be added before it is found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog subscriptions = ((DialogFragment) detail.getFragmentManager().findFragmentByTag("SubscriptionDialog")).getDialog();
        // A frame with no child views means no subscription offers were listed.
        assertEquals(0, ((ViewGroup) subscriptions.findViewById(R.id.subscription_frame_layout)).getChildCount());
        subscriptions.findViewById(R.id.subscription_dialog_buy_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing buy with nothing listed only closes the dialog.
        assertFalse(subscriptions.isShowing());
        int customerId = library.getSharedPreferences("tabook_prefs", 0).getInt("customerId", 0);
        // The server confirms that no subscription was recorded for this customer. The id reads as
        // 0 when none is stored.
        assertTrue(ReplacementServer.subscriptions(customerId).isEmpty());
        // Returns to the library, so the next menu item is selected on the main activity.
        AppDriver.back(detail, library);

        library.onOptionsItemSelected(new RoboMenuItem(340));
        assertEquals(library.getString(R.string.restore_in_app_billing_failed_message), AppDriver.dialogMessage());
    }

    /** Job 13: a voucher code grants its issue, which then shows in my documents; a wrong or empty code shows its error. */
    @Test
    public void voucherGrantsItsIssue() {
        MainActivity library = AppDriver.launch();

        // The empty code is tried first and then a wrong one, and each must show its own message.
        AppDriver.redeem(library, "");
        assertEquals(library.getString(R.string.voucher_error_empty_string), AppDriver.dialogMessage());
        AppDriver.redeem(library, "TABOOK-WRONG-1");
        assertEquals(library.getString(R.string.voucher_error_invalid_code), AppDriver.dialogMessage());

        AppDriver.redeem(library, "TABOOK-GIFT-104");
        assertEquals(library.getString(R.string.voucher_success_message), AppDriver.dialogMessage());
        int customerId = library.getSharedPreferences("tabook_prefs", 0).getInt("customerId", 0);
        // Ownership on the server alone is not enough, so waitUntilOwned then waits for the app's
        // library to show the issue as owned.
        assertTrue(ReplacementServer.ownedIssues(customerId).contains(104));
        AppDriver.waitUntilOwned(library, 104);

        ListView drawer = (ListView) library.findViewById(R.id.drawer_upper_list);
        drawer.performItemClick(null, 2, 2); // My documents
        AdapterView<?> myDocuments = AppDriver.libraryList(library);
        // Fewer than the full library's four issues shows that the list is filtered.
        assertTrue(myDocuments.getCount() < 4); // my documents, not the whole library
        AppDriver.row(library, 104); // fails unless 104 is among them
    }
}
