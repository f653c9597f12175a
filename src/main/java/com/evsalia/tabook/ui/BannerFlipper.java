/*
 * A ViewFlipper for banners that turns horizontal swipes into page changes and taps into actions.
 * Each constructor loads a properties file from the root of external storage and uses its
 * SHARED_PREFERENCES_FILE_NAME entry to open the preferences that the "register" action reads. A
 * tap reads the banner behind the displayed child through getBannerEvent and branches on its
 * target. "title" and "issue" open the publication detail view, "login" shows the login dialog,
 * "register" shows the account-creation page in a web dialog, and "link" opens a web view.
 * initialX carries state from ACTION_DOWN to the following ACTION_UP, so a down event must come
 * before the up event is judged.
 */
package com.evsalia.tabook.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ViewFlipper;

import com.evsalia.tabook.MainActivity;
import com.evsalia.tabook.communications.NetworkingHelper;
import com.evsalia.tabook.communications.UrlBuilder;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.Title;
import com.evsalia.tabook.ui.dialogs.LoginDialog;
import com.evsalia.tabook.ui.dialogs.WebViewDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerFlipper extends ViewFlipper {
    private MainActivity mActivity;
    /**
     * X coordinate of the last ACTION_DOWN, compared with the X of the next ACTION_UP.
     */
    private float initialX;
    /**
     * Settings loaded from mergedConfig.properties; if loading fails this stays empty.
     */
    private Properties mProps;
    private SharedPreferences mSharedPrefs;

    /**
     * Passes the application context to the superclass, while the two-argument constructor passes
     * the activity itself.
     */
    public BannerFlipper(MainActivity activity) {
        super(activity.getApplicationContext());

        mActivity = activity;
        mProps = new Properties();
        try {
            File root = Environment.getExternalStorageDirectory();
            File mergedConfig = new File(root, "mergedConfig.properties");
            FileInputStream fis = new FileInputStream(mergedConfig);
            try {
                mProps.load(fis);
            } finally {
                // Closing in finally releases the stream even when load throws.
                fis.close();
            }
        } catch (FileNotFoundException e) {
            // A missing or unreadable file is only logged, so construction goes on with whatever
            // properties were read.
            Log.e(getClass().toString(), "FileNotFound");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(getClass().toString(), "IOException");
            e.printStackTrace();
        }
        // The preferences file name comes from the loaded properties rather than being fixed in
        // code.
        mSharedPrefs = mActivity.getApplicationContext().getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
    }

    public BannerFlipper(MainActivity activity, AttributeSet attrs) {
        super(activity,attrs);

        mActivity = activity;
        mProps = new Properties();
        try {
            File root = Environment.getExternalStorageDirectory();
            File mergedConfig = new File(root, "mergedConfig.properties");
            FileInputStream fis = new FileInputStream(mergedConfig);
            try {
                mProps.load(fis);
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException e) {
            Log.e(getClass().toString(), "FileNotFound");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(getClass().toString(), "IOException");
            e.printStackTrace();
        }
        mSharedPrefs = mActivity.getApplicationContext().getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent) {
        Log.d(getClass().getSimpleName(), "Event = " + touchEvent);

        // Only ACTION_DOWN returns true, which keeps Android delivering the rest of the gesture,
        // including ACTION_UP, to this view. Every other action returns false.
        switch (touchEvent.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                initialX = touchEvent.getX();
                return true;
            }

            case MotionEvent.ACTION_UP: {
                float finalX = touchEvent.getX();

                // A movement of more than 10 pixels counts as a swipe. For example, down at 200
                // and up at 150 gives 50, so the next child is shown. Up at 205 differs by 5 in
                // either direction, so it counts as a tap.
                if (initialX - finalX > 10) {
                    showNext();
                } else if (finalX - initialX > 10) {
                    showPrevious();
                } else {
                    // get current displayed child (getDisplayedChild)
                    BannerImage image = getBannerEvent(getDisplayedChild());
                    // The displayed child has no readable banner, so the tap does nothing.
                    if (image == null) {
                        return false;
                    }
                    if (image.getTarget().equals("title")) {
                        Log.d(getClass().getSimpleName(), "onTouchEvent - title");

                        // For title banners the "url" field holds a numeric title id, not a web
                        // address.
                        Title title = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getTitleByTitleId(Integer.parseInt(image.getUrl()));
                        Log.d(getClass().getSimpleName(), "onTouchEvent - title - title = " +title);
                        if (title != null) {
                            List<Issue> issueList = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getIssueByTitle(title);
                            Log.d(getClass().getSimpleName(), "onTouchEvent - title - issueList = " +issueList);
                            // Nothing opens unless the title has at least one issue. The first
                            // issue returned is the one shown.
                            if ((issueList != null) && (issueList.size() > 0)) {
                                Log.d(getClass().getSimpleName(), "onTouchEvent - title - start intent");
                                Intent intent = new Intent(mActivity, PublicationDetailView.class);
                                intent.putExtra("issue_id", issueList.get(0).getIssueId());
                                intent.putExtra("title_id", issueList.get(0).getTitle().getTitle_id());
                                mActivity.startActivity(intent);
                            }
                        }
                    } else if (image.getTarget().equals("issue")) {
                        Log.d(getClass().getSimpleName(), "onTouchEvent - issue - issue id = " +Integer.parseInt(image.getUrl()));
                        // For issue banners the "url" field holds the numeric issue id.
                        Issue issue = DatabaseSelectStatementManager.getInstance(mActivity.getBaseContext()).getIssueByIssueId(Integer.parseInt(image.getUrl()));
                        Log.d(getClass().getSimpleName(), "onTouchEvent - issue - issue = " +issue);
                        if (issue != null) {
                            Intent intent = new Intent(mActivity, PublicationDetailView.class);
                            intent.putExtra("issue_id", issue.getIssueId());
                            intent.putExtra("title_id", issue.getTitle().getTitle_id());
                            mActivity.startActivity(intent);
                        }
                    } else if (image.getTarget().equals("login")) {
                        Log.d(getClass().getSimpleName(), "onTouchEvent - login");
                        // Any login dialog already shown under this tag is dismissed before a new
                        // one is added under the same tag.
                        if(mActivity.getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_LOGIN_TAG") != null) {
                            ((LoginDialog) mActivity.getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_LOGIN_TAG")).getDialog().dismiss();
                        }
                        LoginDialog loginDialog = new LoginDialog();
                        loginDialog.show(mActivity.getFragmentManager(),"MAIN_ACTIVITY_LOGIN_TAG");
                    } else if (image.getTarget().equals("register")) {
                        Log.d(getClass().getSimpleName(), "onTouchEvent - register");
                        // Builds the account-creation address from the stored publisherId, or an
                        // empty string if none is saved, and the device locale such as "en_US".
                        String url = new UrlBuilder().getCreateAccountUrl(mSharedPrefs.getString("publisherId", ""), Locale.getDefault().toString());
                        Log.d(getClass().getSimpleName(), "CreateAccount Url = " + url);
                        WebViewDialog webViewDialog = new WebViewDialog();
                        Bundle args = new Bundle();
                        args.putString("url", url);
                        webViewDialog.setArguments(args);
                        webViewDialog.show(mActivity.getFragmentManager(), "createAccount");
                    } else if (image.getTarget().equals("link")) {
                        Log.d(getClass().getSimpleName(), "onTouchEvent - link");
                        NetworkingHelper netHelper = new NetworkingHelper(mActivity);
                        // Links open only when Wi-Fi or mobile data is connected; otherwise the
                        // tap is ignored.
                        if (netHelper.isWifiConnected() || netHelper.isMobileConnected()) {
                            Intent intent = new Intent(mActivity, WeblinkWebView.class);
                            intent.putExtra("url", image.getUrl());
                            mActivity.startActivity(intent);
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Reads the banner at the given flipper position. The banner's view holds its folder (only
     * banners whose image shows have a view), and the folder holds a JSON file with "url" and
     * "target" keys. If a folder has several .json files, the last one read wins. Read or parse
     * errors, a folder that can't be listed and a folder without a .json file return null.
     */
    protected BannerImage getBannerEvent(int position) {
        JSONObject bannerJson = null;
        try {
            // Each child's tag is expected to be the File of the banner's folder.
            File imageDir = (File) getChildAt(position).getTag();
            File[] files = imageDir.listFiles();
            if (files == null) {
                return null;
            }
            for (File data : files) {
                if (data.getName().endsWith(".json")) {
                    BufferedReader reader = new BufferedReader(new FileReader(data));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    // Lines are joined without separators; JSON parsing still works because line
                    // breaks between tokens are only whitespace.
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    reader.close();
                    bannerJson = new JSONObject(stringBuilder.toString());
                }
            }
            if (bannerJson == null) {
                return null;
            }
            // getString throws JSONException if either key is missing, and that path also ends in
            // null.
            return new BannerImage(bannerJson.getString("url"), bannerJson.getString("target"));
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
