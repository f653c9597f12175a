package com.evsalia.tabook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.persistence.TestLibrary;
import com.evsalia.tabook.server.ReplacementServer;
import com.evsalia.tabook.ui.PublicationDetailView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.Callable;

/** Starts the app as the launcher does, against the replacement server, and lets it run. */
public final class AppDriver {

    private AppDriver() {
    }

    /** Runs the main looper (and so the background tasks' results) until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for the app");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The library list the screen shows, or null while there is none. */
    public static AdapterView<?> libraryList(MainActivity activity) {
        ViewGroup placeholder = (ViewGroup) activity.findViewById(R.id.issues_list_placeholder);
        for (int i = 0; placeholder != null && i < placeholder.getChildCount(); i++) {
            if (placeholder.getChildAt(i) instanceof AdapterView) {
                return (AdapterView<?>) placeholder.getChildAt(i);
            }
        }
        return null;
    }

    /** Sets the device's networks as a device reports them (Robolectric's have no type names). */
    public static void network(boolean wifi, boolean mobile) {
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo active = null;
        for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
            boolean on = type == ConnectivityManager.TYPE_WIFI ? wifi : mobile;
            NetworkInfo info = ShadowNetworkInfo.newInstance(
                    on ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                    on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
            ReflectionHelpers.setField(info, "mTypeName", type == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
            connectivity.setNetworkInfo(type, info);
            if (on && active == null) {
                active = info;
            }
        }
        connectivity.setActiveNetworkInfo(active);
    }

    /** Starts the launcher activity, follows it to the library screen and waits for the synced list. */
    public static MainActivity launch() {
        network(true, false);
        final MainActivity activity = firstStart();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AdapterView<?> list = libraryList(activity);
                return activity.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE
                        && list != null && list.getCount() > 0;
            }
        }, 30000);
        return activity;
    }

    /** A first start on the device's networks: starts the launcher activity and follows it to the library screen. */
    public static MainActivity firstStart() {
        // Picasso keeps one instance for the JVM. Its dispatcher's delayed messages go by Robolectric's clock, which each
        // test starts again, so a batch or retry left by the test before would hold this test's covers back: a new one.
        ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
        ReplacementServer.start();
        ReplacementServer.reset();
        try {
            TestLibrary.reset();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ch.nortario.tabook.MainActivity launcher =
                Robolectric.buildActivity(ch.nortario.tabook.MainActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Creates and resumes the activity that the given one started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, was " + next);
        }
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The library row showing the issue. */
    public static CustomerHasDocumentsInterface row(MainActivity library, int issueId) {
        AdapterView<?> list = libraryList(library);
        for (int i = 0; i < list.getCount(); i++) {
            CustomerHasDocumentsInterface doc = (CustomerHasDocumentsInterface) list.getItemAtPosition(i);
            if (doc.getIssue().getIssueId() == issueId) {
                return doc;
            }
        }
        throw new AssertionError("issue " + issueId + " is not in the list");
    }

    /** Taps the library row of the issue. */
    public static void tapIssue(MainActivity library, int issueId) {
        AdapterView<?> list = libraryList(library);
        for (int i = 0; i < list.getCount(); i++) {
            if (((CustomerHasDocumentsInterface) list.getItemAtPosition(i)).getIssue().getIssueId() == issueId) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("issue " + issueId + " is not in the list");
    }

    /** From the library: opens the free issue's detail view, obtains and downloads it, and opens it in the reader. */
    public static ReaderActivity obtainAndOpen(MainActivity library, int issueId) {
        PublicationDetailView detail = obtain(library, issueId);
        ((Button) detail.findViewById(R.id.publication_detail_buy_button)).performClick();
        return follow(detail, ReaderActivity.class);
    }

    /** From the library: the issue's detail view, whose buy button obtains the issue and downloads it. */
    public static PublicationDetailView obtain(MainActivity library, int issueId) {
        tapIssue(library, issueId);
        final PublicationDetailView detail = follow(library, PublicationDetailView.class);
        final Button buy = (Button) detail.findViewById(R.id.publication_detail_buy_button);
        buy.performClick();
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return buy.isEnabled() && buy.getText().toString().equals(detail.getString(R.string.publication_detail_button_open));
            }
        }, 30000);
        return detail;
    }

    /**
     * Starts the app again from the launcher, as when the user comes back to it, and creates and resumes the library
     * screen; settings ("KEY=value") are written into mergedConfig.properties after the launcher wrote it and before
     * the library screen starts. Does not wait for a sync.
     */
    public static MainActivity relaunch(String... settings) {
        ch.nortario.tabook.MainActivity launcher =
                Robolectric.buildActivity(ch.nortario.tabook.MainActivity.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        configure(settings);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Writes settings ("KEY=value") into mergedConfig.properties, which the app reads again as it goes. */
    public static void configure(String... settings) {
        if (settings.length == 0) {
            return;
        }
        try (FileWriter config = new FileWriter(new File(Environment.getExternalStorageDirectory(), "mergedConfig.properties"), true)) {
            for (String setting : settings) {
                config.write(setting + "\n");
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the drawer, taps the row of its upper (account) list and lets the drawer close. */
    public static void drawerRow(MainActivity library, int position) {
        tapDrawerRow(library, position);
        endDrawerSlide(library);
    }

    /** Opens the drawer and taps the row of its upper (account) list; the drawer then starts to slide shut. */
    public static void tapDrawerRow(MainActivity library, int position) {
        ((DrawerLayout) library.findViewById(R.id.main_drawer_layout)).openDrawer(Gravity.LEFT, false);
        ListView rows = (ListView) library.findViewById(R.id.drawer_upper_list);
        rows.performItemClick(null, position, rows.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Ends the drawer's slide: it runs on drawn frames, which Robolectric does not draw. */
    public static void endDrawerSlide(MainActivity library) {
        ((DrawerLayout) library.findViewById(R.id.main_drawer_layout)).closeDrawer(Gravity.LEFT, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses back on the activity on top and resumes the one below it, as the system would. */
    public static void back(Activity top, Activity below) {
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(below);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(below);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The on-screen row of the library list that shows the issue. */
    public static View rowView(MainActivity library, int issueId) {
        AdapterView<?> list = libraryList(library);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((CustomerHasDocumentsInterface) list.getItemAtPosition(list.getFirstVisiblePosition() + i)).getIssue().getIssueId() == issueId) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("issue " + issueId + " is not shown");
    }

    /** The message of the error or info dialog shown last (GenericErrorDialog). */
    public static String dialogMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.generic_error_textview)).getText().toString();
    }

    /** Waits until the library sync has finished and the issue's row shows it owned (no purchase needed). */
    public static void waitUntilOwned(final MainActivity library, final int issueId) {
        idleUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return library.findViewById(R.id.progress_layout).getVisibility() != View.VISIBLE
                        && row(library, issueId).getHideSingleButton() == 1;
            }
        }, 30000);
    }

    /** Overflow menu: redeem voucher, with the code typed in. */
    public static void redeem(MainActivity library, String code) {
        library.onOptionsItemSelected(new RoboMenuItem(320));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog voucher = ((DialogFragment) library.getFragmentManager().findFragmentByTag("redeemVoucher")).getDialog();
        ((EditText) voucher.findViewById(R.id.voucher_dialog_input_field)).setText(code);
        voucher.findViewById(R.id.voucher_dialog_redeem_button).performClick();
    }
}
