/*
 * Builds the action bar for the issue list: category tabs, an overflow menu whose optional entries
 * are switched on by values in mergedConfig.properties on external storage, and a collapsible
 * search field. The constructor loads those properties once and every method reads them from
 * mProps, so an unreadable file leaves all optional entries off. addMenuButtons stores the menu
 * and search view that menuActions and the expand and collapse callbacks use later. Search submits
 * write FilterParameters.IssueFilterParameters.searchString and call displayIssues, while menu
 * selections open dialogs, web views, a FAQ PDF, a support e-mail or the drawer.
 */
package com.evsalia.tabook;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.evsalia.tabook.communications.NetworkingHelper;
import com.evsalia.tabook.core.UniqueDeviceId;
import com.evsalia.tabook.persistence.FilterParameters;
import com.evsalia.tabook.ui.IssueDisplayHandler;
import com.evsalia.tabook.ui.NavigationDrawer;
import com.evsalia.tabook.ui.WeblinkWebView;
import com.evsalia.tabook.ui.dialogs.DisplayOptionsDialog;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;
import com.evsalia.tabook.ui.dialogs.LoginDialog;
import com.evsalia.tabook.ui.dialogs.SortDialog;
import com.evsalia.tabook.ui.dialogs.TitleFilterDialog;
import com.evsalia.tabook.ui.dialogs.VoucherDialog;
import com.evsalia.tabook.ui.dialogs.WiFiDialog;
import com.evsalia.tabook.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Registered as the expand/collapse listener of the search action item in addMenuButtons, which is
 * how the two callbacks at the end show and hide the search field.
 */
public class MenuSetupHelper implements MenuItem.OnActionExpandListener {

    /**
     * Item ids for the entries added in code by addMenuButtons. menuActions tests the R.id values
     * first and takes the first matching branch, so each id here must differ from the others and
     * from those resource ids.
     */
    private static final int LINK_ONE_MENU = 220;
    private static final int LINK_TWO_MENU = 240;
    private static final int LINK_THREE_MENU = 260;
    private static final int WIFI_MENU = 280;
    private static final int FAQ_MENU = 300;
    private static final int VOUCHER_MENU = 320;
    private static final int RESTORE_PURCHASE_MENU = 340;
    private static final int SUPPORT_MENU = 360;
    /**
     * Receives displayIssues() calls after the search string changes, and is handed to every
     * TabBarListener created for the tabs.
     */
    private IssueDisplayHandler mDisplayHandler;
    /**
     * Kept as this package's MainActivity rather than a plain Activity because menuActions calls
     * onRestorePurchases on it; its fragment manager also hosts the login and no-connection
     * dialogs.
     */
    private MainActivity mActivity;
    /**
     * Loaded once in the constructor and only read afterwards; if the merged file could not be
     * loaded it stays empty and getProperty returns null for every key.
     */
    private Properties mProps;
    private NetworkingHelper mNetHelper;
    /**
     * Supplies the isUserLoggedIn and isUser flags that decide whether the voucher entry asks for
     * a login first.
     */
    private SharedPreferences mSharedPrefs;
    /**
     * Set in addMenuButtons; menuActions reads it only after confirming mSearchView is non-null,
     * which implies that method already ran.
     */
    private Menu mMenu;
    private SearchView mSearchView;

    /**
     * Reads the file that PropertiesDifference writes to the external storage root. Open and read
     * failures are only logged, so construction goes on with whatever properties were loaded,
     * possibly none.
     */
    public MenuSetupHelper(MainActivity activity, IssueDisplayHandler displayHandler) {
        this.mDisplayHandler = displayHandler;
        this.mActivity = activity;
        mProps = new Properties();

        try {

            File root = Environment.getExternalStorageDirectory();
            File mergedConfig = new File(root, "mergedConfig.properties");
            FileInputStream fis = new FileInputStream(mergedConfig);
            // The finally block closes the stream even when load throws, before the outer catch
            // logs the error.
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
        mNetHelper = new NetworkingHelper(mActivity);
        // Depends on the load above for the preferences file name; with a missing key or file,
        // getProperty passes null here.
        mSharedPrefs = activity.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);

    }

    /**
     * Adds a tab for each enabled category plus an "all" tab, and configures the action bar.
     */
    public void setUpNavigationTabs(Activity activity, String hasFeatured, String hasTopseller, String hasArrivals) {
        // i is the insert position for the next tab, so enabled tabs keep the fixed order
        // featured, topseller, arrivals, and the all tab, the only one added as selected, goes
        // last. Only the exact string "1" enables a category; e.g. hasTopseller and hasArrivals
        // "1" with hasFeatured null gives topseller at 0, arrivals at 1 and all at 2.
        int i = 0;
        //only if there is at least one tab
        if ("1".equals(hasFeatured) || "1".equals(hasTopseller) || "1".equals(hasArrivals)) {
            Log.d(getClass().getSimpleName(), "Act = " + activity + " actionBar " + activity.getActionBar());

            //add tabs depending on the properties button configurations
            if ("1".equals(hasFeatured)) {
                String featuredCaption = activity.getResources().getString(R.string.featuredString);
                activity.getActionBar().addTab(activity.getActionBar().newTab().setText(featuredCaption)
                        .setTabListener(TabBarListener.getInstance(activity.getApplicationContext(),
                                mDisplayHandler)), i);
                i++;

            }
            if ("1".equals(hasTopseller)) {
                String topsellerCaption = activity.getResources().getString(R.string.topsellerString);
                activity.getActionBar().addTab(activity.getActionBar().newTab().setText(topsellerCaption)
                        .setTabListener(TabBarListener.getInstance(activity.getApplicationContext(),
                                mDisplayHandler)), i);
                i++;
            }
            if ("1".equals(hasArrivals)) {
                String arrivalsCaption = activity.getResources().getString(R.string.arrivalsString);
                activity.getActionBar().addTab(activity.getActionBar().newTab().setText(arrivalsCaption)
                        .setTabListener(TabBarListener.getInstance(activity.getApplicationContext(),
                                mDisplayHandler)), i);
                i++;
            }
            //get string
            String alleCaption = activity.getResources().getString(R.string.alleString);
            //create tab entry
            activity.getActionBar().addTab(
                    activity.getActionBar()
                            .newTab()
                            .setText(alleCaption)
                            .setTabListener(
                                    TabBarListener.getInstance(activity.getApplicationContext(),
                                            mDisplayHandler)), i, true);
        }

        // Tab mode and the title settings are applied even when no category is "1", in which case
        // no tab at all is added, not even the all tab.
        activity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        activity.getActionBar().setDisplayHomeAsUpEnabled(true);
        activity.getActionBar().setHomeButtonEnabled(true);
        activity.getActionBar().setDisplayShowTitleEnabled(true);
        activity.getActionBar().setTitle(activity.getResources().getString(R.string.app_name));
        Utility.setHasEmbeddedTabs(activity.getActionBar(), false);
    }

    /**
     * Dispatches a selected item by id and returns true when it handled it. Network-gated entries
     * show the no-connection dialog and fall through to the final false when neither Wi-Fi nor
     * mobile is connected; the voucher entry also returns false when it shows the login dialog
     * instead of the voucher dialog.
     */
    public boolean menuActions(MenuItem item, Activity activity, NavigationDrawer navDrawer) {
        if (item.getItemId() == R.id.title_filter_menu) {
            TitleFilterDialog titleDialog = new TitleFilterDialog();
            titleDialog.show(activity.getFragmentManager(), "titleFilterDialog");
            return true;
        } else if (item.getItemId() == R.id.sort_menu) {
            SortDialog sortDialog = new SortDialog();
            sortDialog.show(activity.getFragmentManager(), "SortDialog");
            return true;
        } else if (item.getItemId() == R.id.display_options) {
            DisplayOptionsDialog displayDialog = new DisplayOptionsDialog();
            displayDialog.show(activity.getFragmentManager(), "DisplayDialog");
            return true;

        } else if (item.getItemId() == R.id.search_action) {
            // SearchView is expanded or collpased if an item in the action bar was touched
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Swaps the action bar icon for a back arrow while searching on API 18 and later;
                // onMenuItemActionCollapse puts ic_launcher back.
                activity.getActionBar().setIcon(R.drawable.ic_arrow_back);  //setIcon != setHomeAs..
            }

            return true;
        } else if (item.getItemId() == LINK_ONE_MENU) {
            // These entries exist only when their website property is non-empty (see
            // addMenuButtons); the property value is passed to WeblinkWebView as the "url" extra.
            if (mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected()) {
                Intent intent = new Intent(activity, WeblinkWebView.class);
                intent.putExtra("url", mProps.getProperty("CITRIX_WEBSITE"));
                activity.startActivity(intent);

                return true;
            } else {
                showNoInternetConnectionDialog();
            }
        } else if (item.getItemId() == LINK_TWO_MENU) {
            if (mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected()) {
                Intent intent = new Intent(activity, WeblinkWebView.class);
                intent.putExtra("url", mProps.getProperty("UNILI_WEBSITE"));
                activity.startActivity(intent);
                return true;
            } else {
                showNoInternetConnectionDialog();
            }
        } else if (item.getItemId() == LINK_THREE_MENU) {
            if (mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected()) {
                Intent intent = new Intent(activity, WeblinkWebView.class);
                intent.putExtra("url", mProps.getProperty("UNILI2_WEBSITE"));
                activity.startActivity(intent);
                return true;
            } else {
                showNoInternetConnectionDialog();
            }
        } else if (item.getItemId() == WIFI_MENU) {
            WiFiDialog wifiDialog = new WiFiDialog();
            wifiDialog.show(activity.getFragmentManager(), "Wifi");
            return true;
        } else if (item.getItemId() == FAQ_MENU) {
            displayFaqPdf(activity);
            return true;

        } else if (item.getItemId() == VOUCHER_MENU) {
            Log.d(getClass().getSimpleName(), "VOUCHER_MENU");
            if (mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected()) {
                Log.d(getClass().getSimpleName(), "There is internet");
                //check if user is logged in and there is the need to login
                if ("1".equals(mProps.getProperty("CST_HAS_LOGIN_WHEN_REDEEM"))
                        && "1".equals(mProps.getProperty("CST_HAS_LOGIN"))
                        && (mSharedPrefs.getBoolean("isUserLoggedIn", false) == false || mSharedPrefs.getBoolean("isUser", false) == false)) {
                    // Reached when both CST_HAS_LOGIN_WHEN_REDEEM and CST_HAS_LOGIN are "1" and
                    // either preference flag is false or missing, since both default to false;
                    // e.g. isUserLoggedIn true with no isUser key still lands here. A dialog
                    // already under the same tag is dismissed first so only one login dialog is
                    // shown.
                    LoginDialog loginDialog = (LoginDialog) mActivity.getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_REDEEM_TAG");
                    if (loginDialog != null) {
                        loginDialog.getDialog().dismiss();
                    }
                    loginDialog = new LoginDialog();
                    loginDialog.show(mActivity.getFragmentManager(), "MAIN_ACTIVITY_REDEEM_TAG");

                    //else show redeem dialog
                } else {
                    VoucherDialog voucherDialog = new VoucherDialog();
                    voucherDialog.mVoucherDialogType = VoucherDialog.VoucherDialogType.VOUCHER_DIALOG_MAIN_ACTIVITY;
                    voucherDialog.show(activity.getFragmentManager(), "redeemVoucher");
                    return true;
                }
            } else {

                showNoInternetConnectionDialog();
            }
        } else if (item.getItemId() == RESTORE_PURCHASE_MENU) {
            if (mNetHelper.isMobileConnected() || mNetHelper.isWifiConnected()) {
                // Calls the stored mActivity rather than the activity argument, since only that
                // type declares onRestorePurchases.
                mActivity.onRestorePurchases();
                return true;
            } else {
                showNoInternetConnectionDialog();
            }
        } else if (item.getItemId() == SUPPORT_MENU) {
            if (mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected()) {
                sendSupportEmail(activity);
                return true;
            } else {
                showNoInternetConnectionDialog();
            }
        } else {
            // Any other id, such as the home button enabled in setUpNavigationTabs. A visible
            // search field takes priority: the press collapses and clears it and returns false.
            // Otherwise the item goes to the drawer toggle, but only when the drawer layout
            // exists.
            Log.d(getClass().getSimpleName(), "menuActions - else");
            if (mSearchView != null && mSearchView.getVisibility() == View.VISIBLE) {
                Log.d(getClass().getSimpleName(), "menuActions - Close SearchView");
                MenuItem searchMenuItem = mMenu.findItem(R.id.search_action);
                searchMenuItem.collapseActionView();
                // Passing false clears the text without submitting, so onQueryTextSubmit is not
                // called; the empty text reaches onQueryTextChange, which resets the search filter
                // and redisplays.
                mSearchView.setQuery("", false);
                return false;
            } else {
                //if drawer layout is nulls the menu_drawer wont work
                if (navDrawer.getmDrawerLayout() != null) {
                    Log.d(getClass().getSimpleName(), "menuActions - ToggleDrawer");
                    if (navDrawer.getmDrawerToggle().onOptionsItemSelected(item)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Stores the menu, adds each optional entry only when its property enables it, and wires up
     * the search action view; entries appear in the order added, since all use Menu.NONE as their
     * order.
     */
    @SuppressLint("NewApi")
    public void addMenuButtons(SharedPreferences sharedPrefs, Menu menu, Activity activity) {
        mMenu = menu;

        // Website entries need a non-null, non-empty value, while the remaining entries need
        // exactly "1"; e.g. CST_SETTINGS_HAS_FAQ set to "true" leaves the FAQ entry out.
        if (mProps.getProperty("CITRIX_WEBSITE") != null && !mProps.get("CITRIX_WEBSITE").toString().isEmpty()) {
            menu.add(Menu.NONE, LINK_ONE_MENU, Menu.NONE, activity.getResources().getString(R.string.dropdown_menu_link_one));
        }

        if (mProps.getProperty("UNILI_WEBSITE") != null && !mProps.get("UNILI_WEBSITE").toString().isEmpty()) {
            menu.add(Menu.NONE, LINK_TWO_MENU, Menu.NONE, activity.getResources().getString(R.string.dropdown_menu_link_two));
        }
        if (mProps.getProperty("UNILI2_WEBSITE") != null && !mProps.get("UNILI2_WEBSITE").toString().isEmpty()) {
            menu.add(Menu.NONE, LINK_THREE_MENU, Menu.NONE, activity.getResources().getString(R.string.dropdown_menu_link_three));
        }
        if ("1".equals(mProps.getProperty("CST_SETTINGS_HAS_WIFI_DOWNLOAD"))) {
            menu.add(Menu.NONE, WIFI_MENU, Menu.NONE, activity.getResources().getString(R.string.dropdown_menu_wifi_settings));
        }
        if ("1".equals(mProps.getProperty("CST_SETTINGS_HAS_FAQ"))) {
            menu.add(Menu.NONE, FAQ_MENU, Menu.NONE, activity.getResources().getString(R.string.dropdown_menu_FAQ));
        }
        if ("1".equals(mProps.getProperty("CST_SETTINGS_HAS_VOUCHER_CODE"))) {
            menu.add(Menu.NONE, VOUCHER_MENU, Menu.NONE, activity.getResources().getString(R.string.dropdown_menu_voucher_code));
        }

        if ("1".equals(mProps.getProperty("CST_SETTINGS_HAS_RESTORE_PURCHASE"))) {
            menu.add(Menu.NONE, RESTORE_PURCHASE_MENU, Menu.NONE, activity.getResources().getString(R.string.dropdown_menu_restore_purchase));
        }

        if ("1".equals(mProps.getProperty("CST_SETTINGS_HAS_REQUEST_SUPPORT"))) {
            menu.add(Menu.NONE, SUPPORT_MENU, Menu.NONE, activity.getResources().getString(R.string.dropdown_menu_support));
        }

        // Expand or Collapse ActionItemView kann als Suchfeld implementiert werden
        menu.findItem(R.id.search_action).setOnActionExpandListener(this);

        // Associate searchable configuration with the SearchView
        SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
        // With no action view on the item this is null, the styling and listeners below are
        // skipped, and menuActions then treats the search field as not showing.
        mSearchView = (SearchView) menu.findItem(R.id.search_action).getActionView();
        if (mSearchView != null) {
            mSearchView.setSearchableInfo(searchManager
                    .getSearchableInfo(activity.getComponentName()));
            //start invisible
            mSearchView.setVisibility(View.INVISIBLE);

            // Platform view ids are looked up by name at run time, and both resulting views are
            // null-checked, so when one is not found that styling step is simply skipped.
            int searchTextId = mSearchView.getContext().getResources()
                    .getIdentifier("android:id/search_src_text", null, null);
            TextView searchText = (TextView) mSearchView.findViewById(searchTextId);
            if (searchText != null) {
                searchText.setTextColor(mActivity.getResources().getColor(
                        R.drawable.mall_action_bar_search_bar_text_color));
            }

            int searchPlateId = mSearchView.getContext().getResources()
                    .getIdentifier("android:id/search_plate", null, null);
            View searchPlate = mSearchView.findViewById(searchPlateId);
            if (searchPlate != null) {
                searchPlate.setBackgroundResource(R.drawable
                        .tabook_theme_action_bar_search_view);
            }

            mSearchView
                    .setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

                        public void onFocusChange(View view,
                                                  boolean queryTextFocused) {
                        }
                    });

            // Typing alone does not filter: only a submit sets the search string. A change to
            // empty text, e.g. from the clear button, resets it to "" and redisplays the full
            // list.
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextChange(String newText) {
                    //Delete the search string and start displayissues when the cross/erase button was pressed
                    if (newText == null || newText.isEmpty()) {
                        FilterParameters.IssueFilterParameters.searchString = "";
                        mDisplayHandler.displayIssues();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    //set searchstring and start browsing
                    FilterParameters.IssueFilterParameters.searchString = query;
                    mDisplayHandler.displayIssues();
                    return true;

                }
            });
        }
    }

    /**
     * Copies the asset named by FAQPDFBASENAME plus ".pdf" into a faqPdf folder on external
     * storage and opens it in any app that handles application/pdf; e.g. FAQPDFBASENAME=faq copies
     * faq.pdf to <external root>/faqPdf/faq.pdf. A failed copy is only printed, and the viewer
     * opens whenever a file of that name exists there, even from an earlier copy. With no file
     * nothing is shown, and with no PDF app a toast appears.
     */
    private void displayFaqPdf(Activity activity) {
        String filePath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + "/faqPdf/";
        String fileName = mProps.getProperty("FAQPDFBASENAME") + ".pdf";
        AssetManager assetManager = activity.getAssets();
        InputStream pdfFileStream;
        try {
            String pdfFileName = mProps.getProperty("FAQPDFBASENAME");
            pdfFileStream = assetManager.open(pdfFileName + ".pdf");
            CreateFileFromInputStream(pdfFileStream, filePath, fileName);
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        Log.d(getClass().getSimpleName(), "PDF Copied to public area");
        File pdfFile = new File(filePath, fileName);
        if (pdfFile.exists()) {
            Log.d(getClass().getSimpleName(), "pdfFile Exists");
            Uri path = Uri.fromFile(pdfFile);
            Intent objIntent = new Intent(Intent.ACTION_VIEW);
            objIntent.setDataAndType(path, "application/pdf");
            objIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            try {
                activity.startActivity(objIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(activity, "No Application Available to View PDF",
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The message/rfc822 type narrows the chooser to apps that handle e-mail; the recipient comes
     * from SETTINGS_REQUEST_SUPPORT_ADDRESS and the HTML body is converted by Html.fromHtml into
     * styled text.
     */
    private void sendSupportEmail(Activity activity) {
        String eMailAddress = mProps.getProperty("SETTINGS_REQUEST_SUPPORT_ADDRESS");
        String eMailSubject = activity.getResources().getString(R.string.support_email_subject);
        String eMailBody = createSupportEmailBody(activity);
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{eMailAddress});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, eMailSubject);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(eMailBody));
        activity.startActivity(Intent.createChooser(emailIntent, ""));
    }

    /**
     * Appends diagnostic lines separated by <br> tags, which Html.fromHtml turns into line breaks;
     * e.g. SDK 19 and versionCode 42 give "Android Version:19" and "App Version: 42".
     */
    private String createSupportEmailBody(Activity activity) {
        String userMessage = activity.getResources().getString(R.string.support_email_bodytext);
        return userMessage + "<br><br><br><br>"
                + "Device ID: " + UniqueDeviceId.getUniqueDeviceId(activity.getApplicationContext()).getId() + "<br>"
                + "Android Version:" + Integer.toString(Build.VERSION.SDK_INT) + "<br>"
                + "App Version: " + getAppVersion(activity) + "<br>";
    }

    /**
     * Creates the target directory if needed, overwrites any file of that name, and copies in
     * 1024-byte chunks until read returns -1. Both streams are closed here, so the caller must not
     * use inStream afterwards.
     */
    private void CreateFileFromInputStream(InputStream inStream,
                                           String filePath, String fileName) throws IOException {
        File datPath = new File(filePath);
        datPath.mkdirs();
        OutputStream out = new FileOutputStream(new File(
                datPath.getAbsolutePath(), fileName));

        byte[] bytes = new byte[1024];

        int read;
        while ((read = inStream.read(bytes)) != -1) {
            out.write(bytes, 0, read);
        }
        inStream.close();
        out.flush();
        out.close();
    }

    /**
     * Reports the integer versionCode rather than the version name, and an empty string when the
     * package lookup fails.
     */
    private String getAppVersion(Activity activity) {
        PackageInfo pInfo;
        String version;
        try {
            pInfo = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0);
            version = Integer.toString(pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "";
        }
        return version;
    }

    /**
     * show(ft, tag) commits this transaction, so removing an earlier fragment tagged "dialog", the
     * back-stack entry and the new error dialog take effect together, and pressing back undoes
     * them as one step.
     */
    private void showNoInternetConnectionDialog() {
        FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
        Fragment prev = mActivity.getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        GenericErrorDialog dialog = GenericErrorDialog.newInstance(
                mActivity.getResources().getString(R.string.no_internet_connection_title),
                mActivity.getResources().getString(R.string.no_internet_connection_message));
        dialog.show(ft, "errorDialog");
    }

    /**
     * Makes the search field visible and stretches it to full width; returning true lets the item
     * expand.
     */
    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        Log.d(getClass().getSimpleName(), "onMenuItemActionExpand");
        mSearchView.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mSearchView.setLayoutParams(params);
        return true;
    }

    /**
     * Puts back the launcher icon that menuActions replaced with the back arrow and hides the
     * field again; returning true lets the collapse go ahead.
     */
    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        Log.d(getClass().getSimpleName(), "onMenuItemActionCollapse");
        mActivity.getActionBar().setIcon(R.drawable.ic_launcher);
        mSearchView.setVisibility(View.INVISIBLE);
        return true;
    }

}
