/*
 * Shows one publication issue with its cover, metadata, related issues and action buttons, and
 * gets the issue onto the device. Free or already owned issues are claimed on the server and
 * downloaded, paid issues go through in-app billing first, and subscriptions are picked in a
 * dialog and bought through the same billing helper. onCreate loads the issue and the customer's
 * row for it from the database, builds the UI, and, when online and the issue has a price, asks
 * the billing helper for the store price, which redraws the buttons. A tap on the buy button runs
 * onBuyButtonClick, then doPurchaseProcess, then purchaseIssue, obtainIssue or downloadIssue;
 * billing results reach mPurchaseFinishedListener through onActivityResult. A disabled buy button
 * marks a running claim or download, and other screens are signalled through the ExecuteOnStart
 * key in shared preferences.
 */
package com.evsalia.tabook.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.Interface.CustomerInteface;
import com.evsalia.tabook.Interface.FileCallbackListener;
import com.evsalia.tabook.Interface.NoticeDialogListener;
import com.evsalia.tabook.MainActivity;
import com.evsalia.tabook.R;
import com.evsalia.tabook.ReaderActivity;
import com.evsalia.tabook.communications.AuthenticationHandler;
import com.evsalia.tabook.communications.NetworkingHelper;
import com.evsalia.tabook.communications.UrlBuilder;
import com.evsalia.tabook.communications.bgtasks.PurchaseCallsAsyncTask;
import com.evsalia.tabook.communications.bgtasks.ZipDownloader;
import com.evsalia.tabook.core.UniqueDeviceId;
import com.evsalia.tabook.listeners.LoginDialogListener;
import com.evsalia.tabook.persistence.DatabaseCreateStatementManager;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.DatabaseUpdateStatementManager;
import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.Subscription;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;
import com.evsalia.tabook.ui.dialogs.LoginDialog;
import com.evsalia.tabook.ui.dialogs.SubscriptionDialog;
import com.evsalia.tabook.ui.listadapter.RelatedIssueSmallListAdapter;
import com.evsalia.tabook.util.IabHelper;
import com.evsalia.tabook.util.IabResult;
import com.evsalia.tabook.util.Inventory;
import com.evsalia.tabook.util.Purchase;
import com.evsalia.tabook.util.SkuDetails;
import com.evsalia.tabook.util.Utility;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class PublicationDetailView extends Activity implements AdapterView.OnItemClickListener, SubscriptionDialog.SubscriptionDialogListener, NoticeDialogListener {

    private static final String TAG = PublicationDetailView.class.getSimpleName();

    // The helper object
    private IabHelper mHelper;
    /**
     * Either a User or a Device, chosen in onCreate by the isUser preference. Later code casts it
     * to the matching type, so it must be reloaded whenever that preference may have changed, as
     * both login dialog callbacks do.
     */
    private CustomerInteface mCustomer;
    /**
     * The customer's row for this issue, holding its price, its download state and the
     * hideSingleButton flag, which this class sets to 1 once the issue is owned. Every button and
     * purchase decision reads this row, and obtainIssue and the download callback write it back to
     * the user or device table.
     */
    private CustomerHasDocumentsInterface mCustomerHasDocuments;
    private Issue mIssue;
    private SharedPreferences mSharedPrefs;
    private NetworkingHelper mNetHelper;
    private ProgressBar mSpinningWheel;
    private ProgressBar mProgressBar;
    /**
     * Raw purchase data and signature extras, copied in onActivityResult before the billing helper
     * handles the result. The single-issue credits request sends these two fields to the server,
     * rather than values taken from the Purchase object.
     */
    private String mPurchaseReceipt;
    private String mDigitalSignature;
    private String mSku;
    /**
     * Becomes true once the customer chooses device login in the login dialog. From then on
     * purchaseIssue stops asking for a login for the rest of this activity's life.
     */
    private Boolean mLoginDialogDismissed;
    private LoginDialogListener mLoginDialogListener;
    /**
     * Read from the customerId preference, with 0 when the key is absent, and read again after
     * each successful login.
     */
    private int mCustomerId;
    /**
     * Configuration loaded in the constructor. Every flag is compared as a string, so a missing
     * file or key reads as null, and any check for "1" then counts as off.
     */
    private Properties mProps = new Properties();

    /**
     * Issues related to this one by title, without the current issue, backing the related list. It
     * stays empty unless related issues are enabled in configuration, and an empty list makes
     * populatePublicationDetails hide the list placeholder.
     */
    private LinkedList<CustomerHasDocumentsInterface> mRelatedCustomerList = new LinkedList<CustomerHasDocumentsInterface>();

    private TextView mIssueInfoLabelTextView;

    private TextView mPublicationNameTextView;
    private TextView mPublicationTeaserTextView;
    private TextView mPublicationDescriptionTextView;
    private ImageView mThumbnail;
    private Button mBuyButton;
    private Button mVoucherButton;
    private Button mSubscriptionButton;
    /**
     * Subscriptions that include this issue. Their store identifiers fill the subscription dialog,
     * and a non-empty list is one of the conditions for showing the subscription button.
     */
    private List<Subscription> mIssueSubscriptionList;
    /**
     * Store identifier picked in the subscription dialog. The purchase callback compares a
     * finished purchase's SKU with it to tell a subscription from a single issue.
     */
    private String mSubscriptionSKU;
    /**
     * Formatted store price for this issue's identifier, filled by the inventory query. It stays
     * null when the device is offline, when the issue is free, when the query fails, or when the
     * store does not know the identifier. onBuyButtonClick, populateButtons and doPurchaseProcess
     * all branch on whether it is null.
     */
    private String mPrice = null;

    /**
     * Runs when the activity object is created, before onCreate, so the configuration is ready
     * when onCreate reads it. The file mergedConfig.properties is read from the root of external
     * storage; a missing or unreadable file is only logged, and mProps stays empty.
     */
    public PublicationDetailView() {
        FileInputStream fis = null;

        try {
            File sdcard = Environment.getExternalStorageDirectory();
            File mergedConfig = new File(sdcard,"mergedConfig.properties");
            fis = new FileInputStream(mergedConfig);
            try {
                mProps.load(fis);
            } finally {
                // Closing in finally releases the stream even when load throws. An IOException
                // from load or close is caught by the outer handler.
                fis.close();
            }
        }
        catch (FileNotFoundException ex) {
            Log.e(this.getClass().toString(),"FileNotFound");
            ex.printStackTrace();
        }
        catch (IOException ex) {
            Log.e(this.getClass().toString(),"IOException");
            ex.printStackTrace();
        }
    }

    public ProgressBar getProgressBar() {
        return mProgressBar;
    }

    public void setProgressBar(ProgressBar pBar) {
        this.mProgressBar = pBar;
    }

    /**
     * Relies on mProgressBar having been set, which onCreate does from the layout.
     */
    public void setProgressBarProgress(int progress) {
        this.mProgressBar.setProgress(progress);
    }

    /**
     * The bar is visible only while the row's state is DOWNLOADING; every other state hides it.
     */
    public void setProgressBarVisibility() {
        if (mCustomerHasDocuments.getDownloadState().equals(DownloadState.DOWNLOADING)) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns here from the billing purchase screen. Receipt and signature are copied into
        // fields first because mHelper.handleActivityResult, called below, can hand the result on
        // to mPurchaseFinishedListener, and that listener reads these fields for single-issue
        // purchases.
        Log.d(TAG, "onActivityResult = " + requestCode + "," + resultCode + "," + data);

        mPurchaseReceipt = data.getStringExtra("INAPP_PURCHASE_DATA");
        mDigitalSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Log.d(TAG, "onActivityResult - mPurchaseReceipt = " + mPurchaseReceipt);
        Log.d(TAG, "onActivityResult - mDigitalSignature = " + mDigitalSignature);

        // productId is parsed only for an OK result that carries a receipt. A receipt that is not
        // valid JSON is logged and otherwise ignored.
        if (resultCode == RESULT_OK) {
            try {
                if (mPurchaseReceipt != null) {
                    JSONObject o = new JSONObject(mPurchaseReceipt);
                    mSku = o.getString("productId");
                    Log.d(TAG, "onActivityResult - mSku = " + mSku);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Pass on the activity result to the helper for handling
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");

            // 1001 is the request code onSubscriptionSelected passes to the billing helper, so
            // this branch marks a finished subscription flow; it is only logged.
            if (requestCode == 1001) {
                Log.d(TAG, "onActivityResult handled by IABUtil. - 1001");
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, since every view field comes
        // from it.
        setContentView(R.layout.detail_view_layout);

        Log.d(this.getClass().getSimpleName(), "onCreate");

        // The billing license key comes from configuration, so with an empty mProps the helper is
        // built with a null key.
        String base64EncodedPublicKey = mProps.getProperty("CST_INAPPBILLING_LICENSE_KEY");
        Log.d(this.getClass().getSimpleName(), "base64EncodedPublicKey = " + base64EncodedPublicKey);
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.enableDebugLogging(true);

        mProgressBar = (ProgressBar)findViewById(R.id.publication_detail_progress_bar);
        mSpinningWheel = (ProgressBar)findViewById(R.id.progress_bar);

        // The shared preferences file name also comes from configuration. Login state, session id,
        // publisher id and the ExecuteOnStart key all live in this file.
        mSharedPrefs = getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"),MODE_PRIVATE);
        mLoginDialogDismissed = false;

        getActionBar().setDisplayHomeAsUpEnabled(true);

        // issue id.
        int issueId = getIntent().getIntExtra("issue_id", 0);
        // The issue based on the id passed in the intent
        mIssue = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getIssueByIssueId(issueId);
        // The issueSubscriptionList if we have subscriptions for it.
        mIssueSubscriptionList = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getSubscriptionsByIssue(mIssue);
        // The subscription list is read before the customer lookup; it depends only on the issue,
        // not on who is logged in.
        Log.d(TAG, "Subscription Length = " + mIssueSubscriptionList.size());

        for (int i = 0; i < mIssueSubscriptionList.size(); i++) {
            Log.d(TAG, "onCreateDialog - mIssueSubscriptionList = " + mIssueSubscriptionList.get(i));
        }

        // customerId
        mCustomerId = mSharedPrefs.getInt("customerId",0);
        Log.d(this.getClass().getSimpleName(), "customerId = " + mCustomerId);

        // isUser decides both the customer table and the document table. The User and Device casts
        // that follow only hold when the customer and the row come from the same branch.
        Boolean isUser = mSharedPrefs.getBoolean("isUser",false);
        if (isUser) {
            Log.d(this.getClass().getSimpleName(), "isUser - true");

            mCustomer = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserByCustomerId(mCustomerId);
            mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserDocument(mIssue, (User) mCustomer);
        } else {
            Log.d(this.getClass().getSimpleName(), "isUser - false");

            mCustomer = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getDeviceByCustomerId(mCustomerId);
            mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getDeviceDocument(mIssue, (Device) mCustomer);
        }

        Log.d(TAG, "mCustomer = " + mCustomer);
        Log.d(TAG, "mCustomerHasDocuments = " + mCustomerHasDocuments);
        // Without the customer's row for the issue (not synced yet) there is nothing to show.
        if (mCustomerHasDocuments == null) {
            finish();
            return;
        }

        mBuyButton = (Button)findViewById(R.id.publication_detail_buy_button);

        // Connectivity checks through this helper gate billing setup and most of the button
        // handlers.
        mNetHelper = new NetworkingHelper(this);

        // Processes the login dialog's submissions for onDialogPositiveClick and
        // onDialogNeutralClick, using the same preferences and configuration.
        mLoginDialogListener = new LoginDialogListener(this, mSharedPrefs, mProps);

        // Billing setup only starts when there is a network connection and the issue's stored
        // price is above zero. For free issues or offline starts mPrice therefore stays null for
        // this activity's life.
        if ((mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected()) && mCustomerHasDocuments != null && mCustomerHasDocuments.getPrice()>0) {
            // Setup finishes asynchronously. On success it queries details for exactly one
            // identifier, this issue's, and mQueryFinishedListener receives the result; on failure
            // only a log line is written and the buttons keep their first rendering.
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    if (!result.isSuccess()) {
                        // Oh noes, there was a problem.
                        Log.d(TAG, "Problem setting up In-app Billing: " + result);
                    } else {
                        // Hooray, IAB is fully set up!
                        Log.d(TAG, "success at Shop Setup!");
                        ArrayList<String> appIdList = new ArrayList<String>();
                        appIdList.add(mCustomerHasDocuments.getIssue().getAppstoreIdentifier());
                        Log.d(TAG, "mCustomerHasDocuments.getIssue().getAppstoreIdentifier() = " + mCustomerHasDocuments.getIssue().getAppstoreIdentifier());
                        Log.d(TAG, "appIdList = " + appIdList);
                        Log.d(TAG, "appIdList.size() = " + appIdList.size());
                        mHelper.queryInventoryAsync(true, appIdList, mQueryFinishedListener);
                    }
                }
            });
        }

        // The UI is built at once, with mPrice still null, and populateButtons runs again when the
        // inventory answer arrives. The related list must be filled before
        // populatePublicationDetails, which hides its placeholder when the list is empty, and
        // populateThumbnail sets mThumbnail, which startsDownloadingItem needs.
        populateThumbnail();
        if ("1".equals(mProps.get("CST_PURCHASE_POPUP_HAS_RELATED_ISSUES"))) {
            populateRelatedIssuesList();
        }
        populateIssueInfos();
        populatePublicationDetails();
        populateButtons();

    }

    @Override
    public void onResume() {
        Log.d(this.getClass().getSimpleName(), "onResume");
        super.onResume();
        // An empty value, which is also the default, means no action is pending.
        String executeOnStart = mSharedPrefs.getString("ExecuteOnStart","");
        Log.d(this.getClass().getSimpleName(), "onResume - executeOnStart = " + executeOnStart);
        if (!executeOnStart.isEmpty() && !executeOnStart.equals("")) {
            // Only the publication-loading failure is handled here; any other pending value is
            // left in place for the screen that reads it.
            MainActivity.ExecuteOnStart executeOnStartEnum = MainActivity.ExecuteOnStart.valueOf(executeOnStart);
            switch (executeOnStartEnum) {
                case SHOW_LOADING_PUBLICATION_FAILED_DIALOG:
                    Log.d(this.getClass().getSimpleName(), "onResume - SHOW_LOADING_PUBLICATION_FAILED_DIALOG");

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    Fragment prev = getFragmentManager().findFragmentByTag("errorDialog");
                    if (prev != null) {
                        ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    DialogFragment newFragment = GenericErrorDialog.newInstance(
                            getString(R.string.reader_dialog_publication_loading_error_title),
                            getString(R.string.reader_dialog_publication_loading_error_message));
                    // The key is cleared only after the error dialog has been shown, so the dialog
                    // appears once and not on every resume.
                    newFragment.show(ft, "errorDialog");

                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.putString("ExecuteOnStart", "");
                    editor.commit();

                    break;
                default:
                    break;
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(this.getClass().getSimpleName(), "onPause");

        // Whether the whole app went to the background is worked out by Utility and stored under
        // isSendToBackground for other code to read.
        Boolean isSendToBackground = Utility.isApplicationSentToBackground(getApplicationContext());
        Log.d(this.getClass().getSimpleName(), "onPause - isSendToBackground = " + isSendToBackground);

        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putBoolean("isSendToBackground", isSendToBackground);
        editor.commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button closes the screen unless a claim or download is running. While one runs,
        // isCurrentlyDownloadingItem shows a warning instead, and the event is still reported as
        // handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (! isCurrentlyDownloadingItem()) {
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the billing helper's resources. Setting the field to null afterwards keeps the
        // disposed helper from being used again.
        if (mHelper != null) mHelper.dispose();
        mHelper = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press counts, not the repeats sent while the key is held. Blocking
        // during a download works as for the Up button, and the key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            Log.d(this.getClass().getSimpleName(), "onKeyDown");
            if (! isCurrentlyDownloadingItem()) {
                finish();
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Chooses the action from connectivity, the store price and the row. The view argument is
     * never used, which lets finishesDownloadingItem call this with null.
     */
    public void onBuyButtonClick(View v) {
        Log.d(this.getClass().getSimpleName(), "onBuyButtonClick - price = " + mPrice);

        Log.d(this.getClass().getSimpleName(), "mCustomerHasDocuments.getPrice() " + mCustomerHasDocuments.getPrice());

        if (! mNetHelper.isWifiConnected() && ! mNetHelper.isMobileConnected()) {
            showNoInternetConnectionDialog();
        } else if (mPrice != null && mCustomerHasDocuments.getPrice()>0 || mPrice == null && mCustomerHasDocuments.getPrice()<=0) {
            doPurchaseProcess();
        } else if (mCustomerHasDocuments.getHideSingleButton() == 1) {
            // user-device already bought publication
            doPurchaseProcess();
        } else if (mPrice == null && mCustomerHasDocuments.getPrice()>0) {
            showNotAvailableDialog();
        } else {
            showNoInAppBillingDialog();
        }
    }

    /**
     * Vouchers are redeemed elsewhere. This writes SHOW_VOUCHER_DIALOG under ExecuteOnStart and
     * closes, leaving it to whatever screen reads that key next; this class's own onResume does
     * not act on it.
     */
    public void onVoucherButtonClick(View v) {
        if (! isCurrentlyDownloadingItem()) {
            if (!mNetHelper.isWifiConnected() && !mNetHelper.isMobileConnected()) {
                showNoInternetConnectionDialog();
            } else {
                Log.d(this.getClass().getSimpleName(), "There is internet");

                SharedPreferences.Editor editor = mSharedPrefs.edit();
                editor.putString("ExecuteOnStart", MainActivity.ExecuteOnStart.SHOW_VOUCHER_DIALOG.toString());
                editor.commit();

                finish();
            }
        }
    }

    /**
     * Only the store identifiers of the subscriptions go to SubscriptionDialog; the customer's
     * pick comes back through onSubscriptionSelected. With an empty list the array is empty,
     * though populateButtons hides the button in that case.
     */
    public void onSubscriptionButtonClick(View v) {
        if (! isCurrentlyDownloadingItem()) {
            if (mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected()) {
                // Get the appstoreIdentifyers from the subscriptions
                String[] appstoreIdentifyerArray = new String[mIssueSubscriptionList.size()];
                for (int i = 0; i < mIssueSubscriptionList.size(); i++) {
                    appstoreIdentifyerArray[i] = mIssueSubscriptionList.get(i).getAppstoreIdentifier();
                }

                // Create the dialog parameters
                Bundle args = new Bundle();
                args.putStringArray("subscriptions", appstoreIdentifyerArray);

                // Create the dialog and set parameters and add this activity as callback listener
                SubscriptionDialog dialog = new SubscriptionDialog();
                dialog.setmSubscriptionDialogListener(this);
                dialog.setArguments(args);

                // launch the dialog.
                dialog.show(this.getFragmentManager(), "SubscriptionDialog");
            } else {
                showNoInternetConnectionDialog();
            }
        }
    }

    /**
     * Receives the inventory query started in onCreate. On failure the buttons are redrawn with
     * mPrice still null. On success only this issue's SkuDetails count: its formatted price goes
     * into mPrice, and when the identifier is missing from the inventory mPrice stays null, so a
     * paid issue stays not purchasable.
     */
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
            Log.d(this.getClass().getSimpleName(), "QueryInventoryFinishedListener");
            Log.d(this.getClass().getSimpleName(), "result.getMessage = " + result.getMessage());
            Log.d(this.getClass().getSimpleName(), "result.getResponse = " + result.getResponse());
            Log.d(this.getClass().getSimpleName(), "result.isSuccess = " + result.isSuccess());

            if (result.isFailure()) {
                // handle error
                Log.d(this.getClass().getSimpleName(), "Shop Query Failiure!");
                populateButtons();
            } else {
                List<SkuDetails> listOfItems = inv.getSkuList();
                Log.d(this.getClass().getSimpleName(), "listOfItems.size() = " + listOfItems.size());
                // This loop only logs every returned item; the price is taken by identifier below.
                for (int i=0; i < listOfItems.size(); i++) {
                    SkuDetails details = listOfItems.get(i);
                    Log.d(this.getClass().getSimpleName(), "details.getTitle() = " + details.getTitle());
                    Log.d(this.getClass().getSimpleName(), "details.getPrice() = " + details.getPrice());
                }
                Log.d(this.getClass().getSimpleName(), "inv = " + inv);
                Log.d(this.getClass().getSimpleName(), "mCustomerHasDocuments.getIssue().getAppstoreIdentifier() = " + mCustomerHasDocuments.getIssue().getAppstoreIdentifier());
                SkuDetails details = inv.getSkuDetails(mCustomerHasDocuments.getIssue().getAppstoreIdentifier());
                Log.d(this.getClass().getSimpleName(), "details = " + details);

                if (details != null) {
                    mPrice = details.getPrice();
                }
                populateButtons();
            }
        }
    };

    /**
     * The cover is loaded only when the stored size is positive on both axes, and is resized to
     * twice that size, so a stored 150 by 200 becomes 300 by 400. The placeholder shows while
     * loading and on error; without a stored size the layout's own image remains. mThumbnail is
     * assigned even when no image is loaded.
     */
    private void populateThumbnail() {
        mThumbnail = (ImageView)findViewById(R.id.publication_detail_thumbnail);
        if (mCustomerHasDocuments != null && mCustomerHasDocuments.getIssue().getCoverWidth() > 0 && mCustomerHasDocuments.getIssue().getCoverHeight()>0) {
            Picasso.with(getApplicationContext()).
                    load(mCustomerHasDocuments.getIssue().getCoverUrl()).
                    placeholder(R.drawable.cover_placeholder).
                    error(R.drawable.cover_placeholder).
                    resize(mCustomerHasDocuments.getIssue().getCoverWidth()*2, mCustomerHasDocuments.getIssue().getCoverHeight()*2).
                    into(mThumbnail);
        }
    }

    private void populateIssueInfos() {

        mIssueInfoLabelTextView = (TextView)findViewById(R.id.publication_detail_issue_info_lables);

        // The resource array needs at least five entries. Index 1 labels the date, 2 the author, 3
        // the publisher, 0 the language code and 4 the page count, so the display order differs
        // from the array order.
        String[] issueInfoArr = getResources().getStringArray(R.array.publication_detail_issue_info_array);

        String date = getDate(mCustomerHasDocuments.getIssue().getStartTimestamp());

        // Each label is followed by its value in bold on the next line, built as an HTML string
        // and converted with Html.fromHtml. Author and publisher are inserted as they are, without
        // escaping.
        mIssueInfoLabelTextView.setText(Html.fromHtml(issueInfoArr[1] + "<br /><strong>" + date + "</strong><br />" +
                issueInfoArr[2] + "<br /><strong>" + mCustomerHasDocuments.getIssue().getAuthor() + "</strong><br />" +
                issueInfoArr[3] + "<br /><strong>" + mCustomerHasDocuments.getIssue().getPublisher() + "</strong><br />" +
                issueInfoArr[0] + "<br /><strong>" + mCustomerHasDocuments.getIssue().getLanguage().getTwoDigitLangCode() + "</strong><br />" +
                issueInfoArr[4] + "<br /><strong>" + Integer.toString(mCustomerHasDocuments.getIssue().getPages()) + "</strong>"));

        // A scrolling movement method lets the label scroll inside its own view when the text is
        // longer than the view.
        mIssueInfoLabelTextView.setMovementMethod(new ScrollingMovementMethod());
    }

    /**
     * Timestamps are stored in seconds, so they are multiplied by 1000 to get milliseconds; 1500
     * becomes 1500000. Because time is a long, the product does not overflow. The result is
     * formatted as dd.MM.yyyy in the device's default time zone.
     */
    private String getDate(long time) {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(time*1000);
        return DateFormat.format("dd.MM.yyyy", cal).toString();
    }

    /**
     * Fills name, teaser and description, and hides the related list's placeholder when
     * mRelatedCustomerList is empty. That check depends on onCreate having already run
     * populateRelatedIssuesList when the feature is on.
     */
    private void populatePublicationDetails() {
        mPublicationNameTextView = (TextView)findViewById(R.id.publication_detail_publication_name);
        mPublicationNameTextView.setText(mCustomerHasDocuments.getIssue().getIssueName());

        mPublicationTeaserTextView = (TextView)findViewById(R.id.publication_detail_publication_teaser);
        mPublicationTeaserTextView.setText(mCustomerHasDocuments.getIssue().getIssueTeaser());

        mPublicationDescriptionTextView = (TextView)findViewById(R.id.publication_detail_publication_description);
        mPublicationDescriptionTextView.setText(mCustomerHasDocuments.getIssue().getIssueDescription());
        mPublicationDescriptionTextView.setMovementMethod(new ScrollingMovementMethod());

        if (mRelatedCustomerList == null || mRelatedCustomerList.isEmpty()) {
            LinearLayout listPlaceholder = (LinearLayout)findViewById(R.id.issues_list_placeholder);
            listPlaceholder.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the related list the same way as populateRelatedIssuesList, then scrolls it to the
     * entry with the given issue id.
     */
    public void populateRelatedIssuesListForIssueId(int issueId) {
        Log.d(this.getClass().getSimpleName(), "populateRelatedIssuesListForIssueId");

        ListView relatedListView = (ListView)findViewById(R.id.related_issues_list_view);
        if (mSharedPrefs.getBoolean("isUser", false)) {
            // The query result is copied into a new LinkedList, so the removal below changes only
            // this screen's copy.
            mRelatedCustomerList = new LinkedList<CustomerHasDocumentsInterface>(DatabaseSelectStatementManager.getInstance(getApplicationContext()).getRelatedUserIssues(mCustomerHasDocuments.getIssue().getTitle(), (User) mCustomer));
        } else {
            mRelatedCustomerList = new LinkedList<CustomerHasDocumentsInterface>(DatabaseSelectStatementManager.getInstance(getApplicationContext()).getRelatedDeviceIssues(mCustomerHasDocuments.getIssue().getTitle(), (Device) mCustomer));
        }

        int issuePosition = 0;

        // Looks for the first entry with the shown issue's id; removing it keeps the current issue
        // out of its own related list.
        for (int i = 0; i < mRelatedCustomerList.size(); i++){
            CustomerHasDocumentsInterface customerDoc = mRelatedCustomerList.get(i);
            if (customerDoc.getIssue().getIssueId()==mCustomerHasDocuments.getIssue().getIssueId()) {
                issuePosition = i;
                break;
            }
        }
        mRelatedCustomerList.remove(issuePosition);

        RelatedIssueSmallListAdapter relatedIssuesAdapter = new RelatedIssueSmallListAdapter(this, mRelatedCustomerList, R.layout.list_layout_related_list);
        relatedListView.setAdapter(relatedIssuesAdapter);
        relatedListView.setOnItemClickListener(this);
        // The position is looked up after the removal, so it matches the adapter's indexes.
        relatedListView.setSelection(getItemPositionWithIssueId(issueId));
    }


    /**
     * Related issues are those sharing this issue's title, read for the user or the device
     * according to isUser. Taps on the list are handled by onItemClick.
     */
    public void populateRelatedIssuesList() {
        Log.d(this.getClass().getSimpleName(), "populateRelatedIssuesList");

        ListView relatedListView = (ListView)findViewById(R.id.related_issues_list_view);
        Log.d(this.getClass().getSimpleName(), "relatedListView = " + relatedListView);
        Log.d(this.getClass().getSimpleName(), "getTitle() = " + mCustomerHasDocuments.getIssue().getIssueName());
        Log.d(this.getClass().getSimpleName(), "mCustomer = " + mCustomer);
        if (mSharedPrefs.getBoolean("isUser", false)) {
            // The query result is copied into a new LinkedList, so the removal below changes only
            // this screen's copy.
            mRelatedCustomerList = new LinkedList<CustomerHasDocumentsInterface>(DatabaseSelectStatementManager.getInstance(getApplicationContext()).getRelatedUserIssues(mCustomerHasDocuments.getIssue().getTitle(), (User) mCustomer));
        } else {
            mRelatedCustomerList = new LinkedList<CustomerHasDocumentsInterface>(DatabaseSelectStatementManager.getInstance(getApplicationContext()).getRelatedDeviceIssues(mCustomerHasDocuments.getIssue().getTitle(), (Device) mCustomer));
        }

        int issuePosition = 0;

        // Finds the first entry with the shown issue's id and removes it, so the list shows only
        // other issues.
        for (int i = 0; i < mRelatedCustomerList.size(); i++){
            CustomerHasDocumentsInterface customerDoc = mRelatedCustomerList.get(i);
            if (customerDoc.getIssue().getIssueId()==mCustomerHasDocuments.getIssue().getIssueId()) {
                issuePosition = i;
                break;
            }
        }
        mRelatedCustomerList.remove(issuePosition);

        RelatedIssueSmallListAdapter relatedIssuesAdapter = new RelatedIssueSmallListAdapter(this, mRelatedCustomerList, R.layout.list_layout_related_list);
        relatedListView.setAdapter(relatedIssuesAdapter);
        relatedListView.setOnItemClickListener(this);
    }

    /**
     * Sets the buy button text by priority. Downloaded shows Open; owned and not downloaded shows
     * Download; no store price and free shows Obtain; no store price but paid leaves the text
     * unchanged. In the remaining case a store price is known: online it shows Buy plus the price
     * unless the issue is owned, offline it shows the offline label. This runs again after each
     * inventory answer and after failed claims or downloads.
     */
    private void populateButtons() {

        if (mCustomerHasDocuments.getDownloadState().equals(DownloadState.DOWNLOADED)) {
            mBuyButton.setText(getResources().getString(R.string.publication_detail_button_open));
        } else if (mCustomerHasDocuments.getHideSingleButton() == 1 && mCustomerHasDocuments.getDownloadState().equals(DownloadState.NOT_DOWNLOADED)) {
            mBuyButton.setText(getResources().getString(R.string.publication_detail_button_download));
        } else if (mPrice == null && mCustomerHasDocuments.getPrice()<=0) {
            mBuyButton.setText(getResources().getString(R.string.publication_detail_button_obtain));
        } else if (mPrice == null && mCustomerHasDocuments.getPrice()>0) {
            // do not show the buy button
        } else {
            if (mNetHelper.isMobileConnected() || mNetHelper.isWifiConnected()) {
                if (mPrice != null && mCustomerHasDocuments.getHideSingleButton()!=1) {
                    mBuyButton.setText(getResources().getString(R.string.publication_detail_button_buy) + " " + mPrice);
                }
            } else {
                mBuyButton.setText(getResources().getString(R.string.publication_detail_button_buy_offline));
            }
        }

        // The subscription button appears only with at least one subscription, hideAboButton not 1
        // and the configuration flag exactly "1"; otherwise it is hidden.
        if (mIssueSubscriptionList != null && !mIssueSubscriptionList.isEmpty() && mCustomerHasDocuments.getHideAboButton() != 1 && "1".equals(mProps.get("CST_PURCHASE_POPUP_HAS_SUBSCRIBER_BUTTON"))) {
            mSubscriptionButton = (Button)findViewById(R.id.publication_detail_subscription_button);
            mSubscriptionButton.setVisibility(View.VISIBLE);
        } else {
            Log.d(this.getClass().getSimpleName(), "voucher button redeemed!");
            mSubscriptionButton = (Button)findViewById(R.id.publication_detail_subscription_button);
            mSubscriptionButton.setVisibility(View.GONE);
        }

        // The voucher button is hidden only when the flag is exactly "0". A missing flag leaves
        // the button as the layout defines it.
        if ("0".equals(mProps.get("CST_PURCHASE_POPUP_HAS_REDEEM_VOUCHER_BUTTON"))) {
            Log.d(this.getClass().getSimpleName(), "voucher button redemmed!");
            mVoucherButton = (Button)findViewById(R.id.publication_detail_voucher_button);
            mVoucherButton.setVisibility(View.GONE);
        }
    }

    /**
     * Not owned and no store price: obtainIssue claims the issue without billing. Not owned with a
     * store price: purchaseIssue starts billing. Owned and NOT_DOWNLOADED: the issue is
     * downloaded. Owned and DOWNLOADED: the reader opens. An owned issue in any other state, such
     * as DOWNLOADING, gets no action.
     */
    private void doPurchaseProcess() {
        Log.d(this.getClass().getSimpleName(), "doPurchaseProcess");
        if (mCustomerHasDocuments.getHideSingleButton() != 1 && mPrice == null) {
            Log.d(this.getClass().getSimpleName(), "doPurchaseProcess - purchaseIssue");
            obtainIssue();
        } else if (mCustomerHasDocuments.getHideSingleButton() != 1 && mPrice != null) {
            purchaseIssue();
        } else if (mCustomerHasDocuments.getDownloadState().equals(DownloadState.NOT_DOWNLOADED)) {
            Log.d(this.getClass().getSimpleName(), "doPurchaseProcess - NOT_DOWNLOADED");
            // With wifiOnlyDownload on, the download starts only on wifi, and otherwise the
            // no-connection dialog appears. With it off, any connection is enough.
            if (mSharedPrefs.getBoolean("wifiOnlyDownload",false) && mNetHelper.isWifiConnected()) {
                downloadIssue();
            } else if (!mSharedPrefs.getBoolean("wifiOnlyDownload",false)) {
                downloadIssue();
            } else {
                showNoInternetConnectionDialog();
            }
        } else if (mCustomerHasDocuments.getDownloadState().equals(DownloadState.DOWNLOADED)) {
            Log.d(this.getClass().getSimpleName(), "doPurchaseProcess - DOWNLOADED");
            Intent newIntent = new Intent(PublicationDetailView.this, ReaderActivity.class);
            // ReaderActivity receives the issue id and the title id of this issue.
            newIntent.putExtra("issue_id", mCustomerHasDocuments.getIssue().getIssueId());
            newIntent.putExtra("title_id", mCustomerHasDocuments.getIssue().getTitle().getTitle_id());
            startActivity(newIntent);
        }
    }

    /**
     * When Buy Button is clicked.
     */
    private void purchaseIssue() {
        Log.d(this.getClass().getSimpleName(), "purchaseIssue!");

        // A login is requested first only when both login flags are "1", the user is not logged
        // in, and device login was not chosen earlier. After a successful login the dialog
        // callbacks run doPurchaseProcess again. Otherwise billing starts for this issue's
        // identifier with request code 10001 and an empty payload, and the result goes to
        // mPurchaseFinishedListener.
        if ("1".equals(mProps.getProperty("CST_HAS_LOGIN_WHEN_BUYING")) && "1".equals(mProps.getProperty("CST_HAS_LOGIN")) && !mSharedPrefs.getBoolean("isUserLoggedIn",false) && !mLoginDialogDismissed) {
            showLoginDialog();
        } else {
            mHelper.launchPurchaseFlow(this, mCustomerHasDocuments.getIssue().getAppstoreIdentifier(), 10001, mPurchaseFinishedListener, "");
        }
    }

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Handles the results of both the single-issue and the subscription flows. On failure,
        // only response 7 leads to obtainIssue, and every other response shows not available. On
        // success the purchase's SKU selects the branch: this issue's identifier, the chosen
        // subscription, or neither, which shows not available.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "onIabPurchaseFinished result = " + result + " Purchase = " + purchase);

            if (result.isFailure()) {
                // Handle error
                Log.d(TAG, "Error purchasing = " + result);
                if (result.getResponse()==7) {
                    // Item already bought, we need only recall the obtain command
                    obtainIssue();
                } else {
                    // Something else happened, we show not available.
                    showNotAvailableDialog();
                }
                return;
            }
            else if (purchase.getSku().equals(mCustomerHasDocuments.getIssue().getAppstoreIdentifier())) {
                Log.d(TAG, "Purchase SKU equals AppstoreIdentifier");
                UrlBuilder urlBuilder = new UrlBuilder();
                // The credits URL carries the publisher id, the device id, the session id, the
                // receipt and signature saved in onActivityResult, and the SKU.
                String setCreditsUrl = urlBuilder.getCreditsUrl(mSharedPrefs.getString("publisherId",""),
                        UniqueDeviceId.getUniqueDeviceId(getApplicationContext()).getId(),
                        mSharedPrefs.getString("sessionId",""),
                        mPurchaseReceipt, mDigitalSignature, purchase.getSku());

                Log.d(TAG, "setCreditsUrl = " + setCreditsUrl);

                try {
                    // execute().get() blocks the calling thread until the background request
                    // returns, so the steps run strictly in order. Only the presence of a
                    // "success" key counts as success. Interruption, task failure or a response
                    // that is not JSON is only logged, and the buttons stay as they were.
                    String setCreditsResponse = new PurchaseCallsAsyncTask().execute(setCreditsUrl).get();
                    JSONObject setCreditsJson = new JSONObject(setCreditsResponse);
                    Log.d(TAG, "setCreditsJson = " + setCreditsJson);

                    if (setCreditsJson.has("success")) {
                        obtainIssue();
                    } else {
                        showNotAvailableDialog();
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else if (purchase.getSku().equals(mSubscriptionSKU)){
                Log.d(this.getClass().getSimpleName(), "Purchase SKU equals Subscr. AppstoreIdentifier");
                UrlBuilder urlBuilder = new UrlBuilder();

                // For subscriptions, the credits request sends the purchase's own JSON and
                // signature instead of the fields set in onActivityResult.
                String setCreditsUrl = urlBuilder.getCreditsUrl(mSharedPrefs.getString("publisherId",""),
                        UniqueDeviceId.getUniqueDeviceId(getApplicationContext()).getId(),
                        mSharedPrefs.getString("sessionId",""),
                        purchase.getOriginalJson(), purchase.getSignature(), purchase.getSku());

                Log.d(this.getClass().getSimpleName(), "setCreditsUrl Url = " + setCreditsUrl);

                try {
                    String setCreditsResponse = new PurchaseCallsAsyncTask().execute(setCreditsUrl).get();
                    JSONObject setCreditsJson = new JSONObject(setCreditsResponse);

                    if (setCreditsJson.has("success")) {

                        // Once the credits are accepted, a second request books the subscription
                        // itself. A null or empty answer ends the flow without any message.
                        String url = urlBuilder.getPurchaseSubscription(mSharedPrefs.getString("publisherId",""),
                                UniqueDeviceId.getUniqueDeviceId(getApplicationContext()).toString(),
                                mSharedPrefs.getString("sessionId",""),
                                mSubscriptionSKU
                        );
                        Log.d(this.getClass().getSimpleName(),"purchase url = " + url);

                        String purchaseResponse = new PurchaseCallsAsyncTask().execute(url).get();
                        Log.d(this.getClass().getSimpleName(),"purchase response = " + purchaseResponse);

                        if (purchaseResponse != null && !purchaseResponse.isEmpty()) {
                            JSONObject purchaseJson = new JSONObject(purchaseResponse);

                            // On success, REFRESH_DATABASE_DATA asks the next screen to reload its
                            // data; this screen then closes, and a toast confirms the subscription
                            // using the application context.
                            if (purchaseJson.has("success")) {
                                // updating the last loading screen state to refresh data
                                SharedPreferences.Editor editor = mSharedPrefs.edit();
                                editor.putString("ExecuteOnStart", MainActivity.ExecuteOnStart.REFRESH_DATABASE_DATA.toString());
                                editor.commit();
                                // Close the PublicationDetailView.
                                PublicationDetailView.this.finish();
                                // Notify user that the subscription worked
                                Toast.makeText(getApplicationContext(),getResources().getString(R.string.subscription_succed),Toast.LENGTH_LONG).show();
                            }
                        }
                    }


                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Something else happened, 
                showNotAvailableDialog();
            }
        }
    };

    /**
     * Claims the issue on the server. It is reached for free issues, after a successful store
     * purchase, and when the store reports response 7. The UI is locked first, the request blocks
     * until it answers, and the failure paths call failedBuyingItem, which unlocks it again.
     */
    private void obtainIssue() {
        Log.d(this.getClass().getSimpleName(), "obtainIssue");

        startsDownloadingItem();
        UrlBuilder url = new UrlBuilder();

        String purchaseUrl = url.getPurchaseIsseUrl(
            mSharedPrefs.getString("publisherId",""),
            UniqueDeviceId.getUniqueDeviceId(getApplicationContext()).toString(),
            mSharedPrefs.getString("sessionId",""),
            Integer.toString(
            mCustomerHasDocuments.getIssue().getIssueId()));

        Log.d(this.getClass().getSimpleName(),"purchase url = " + purchaseUrl);

        String purchaseCallResponse;
        try {
            purchaseCallResponse = new PurchaseCallsAsyncTask().execute(purchaseUrl).get();
            Log.d(this.getClass().getSimpleName(),"purchase response = " + purchaseCallResponse);

            if (purchaseCallResponse != null && !purchaseCallResponse.isEmpty()) {
                JSONObject purchaseCallJsonObject = new JSONObject(purchaseCallResponse);
                if (purchaseCallJsonObject.has("success")) {
                    // On success the row is marked owned with hideSingleButton 1 and saved to the
                    // user or device table according to isUser, so populateButtons and
                    // doPurchaseProcess treat it as owned from now on; then the download starts.
                    mCustomerHasDocuments.setHideSingleButton(1);
                    if (mSharedPrefs.getBoolean("isUser", false)) {
                        DatabaseUpdateStatementManager.getInstance(getApplicationContext()).updateUserHasDocument((UserHasDocuments)mCustomerHasDocuments);
                    } else {
                        DatabaseUpdateStatementManager.getInstance(getApplicationContext()).updateDeviceHasDocument((DeviceHasDocuments)mCustomerHasDocuments);
                    }
                    downloadIssue();
                } else if (purchaseCallJsonObject.has("error")) {
                    // Here we check what error we got at buying, if item has been already purchased, we continue, if not,
                    // based on the situation we take action.
                    try {
                        String error = (String) purchaseCallJsonObject.get("error");
                        // The server's error text is compared exactly. "issue already purchased"
                        // is handled the same way as success.
                        if (error.equals("issue already purchased")) {
                            mCustomerHasDocuments.setHideSingleButton(1);
                            if (mSharedPrefs.getBoolean("isUser", false)) {
                                DatabaseUpdateStatementManager.getInstance(getApplicationContext()).updateUserHasDocument((UserHasDocuments)mCustomerHasDocuments);
                            } else {
                                DatabaseUpdateStatementManager.getInstance(getApplicationContext()).updateDeviceHasDocument((DeviceHasDocuments)mCustomerHasDocuments);
                            }
                            downloadIssue();
                        } else if (error.equals("session does not exist")){
                            AuthenticationHandler mAuthenticationHandler = new AuthenticationHandler(this);

                            if (mSharedPrefs.getBoolean("isUser", false)) {
                                User user = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserByCustomerId(mCustomerId);

                                if (user != null) {
                                    if (mAuthenticationHandler.authenticate(
                                            user.geteMailAddress(),
                                            user.getPassword(),
                                            false)
                                    ) {
                                        // If the user authentication is successfull we obtain the issue again.
                                        obtainIssue();
                                    } else {
                                        failedBuyingItem();
                                    }
                                } else {
                                    // Without a stored user row the login dialog is shown; its
                                    // callbacks then resume through doPurchaseProcess.
                                    showLoginDialog();
                                }
                            } else {
                                Boolean userAuthenticated = mAuthenticationHandler.authenticate(
                                        null,
                                        null,
                                        false);

                                if (userAuthenticated) {
                                    // If the user authentication is successfull we obtain the issue again.
                                    obtainIssue();
                                } else {
                                    failedBuyingItem();
                                }
                            }
                        } else {
                            failedBuyingItem();
                        }
                    } catch (JSONException e) {
                        failedBuyingItem();
                    }
                }
            } else {
                // the server could not be reached
                failedBuyingItem();
            }
        } catch (InterruptedException e) {
            failedBuyingItem();
            e.printStackTrace();
        } catch (ExecutionException e) {
            failedBuyingItem();
            e.printStackTrace();
        } catch (JSONException e) {
            failedBuyingItem();
            e.printStackTrace();
        }
    }

    /**
     * Download issue from the server.
     */
    private void downloadIssue() {

        // REFRESH_DATABASE_DATA is written before anything else, so the next screen reloads its
        // data even if this activity is left mid-download. The UI is then locked, and the download
        // URL is built from the publisher id, the device id, the session id, a fixed action name
        // and the issue id.
        Log.d(this.getClass().getSimpleName(), "downloadIssue");

        // updating the last loading screen state to refresh data
        SharedPreferences.Editor editor = mSharedPrefs.edit();
        editor.putString("ExecuteOnStart", MainActivity.ExecuteOnStart.REFRESH_DATABASE_DATA.toString());
        editor.commit();

        startsDownloadingItem();

        UrlBuilder builder = new UrlBuilder();
        String url = builder.getDownloadUrl(
                mSharedPrefs.getString("publisherId",""),
                UniqueDeviceId.getUniqueDeviceId(getApplicationContext()).getId(),
                mSharedPrefs.getString("sessionId",""),
                "generateSoldeBexIssue",
                Integer.toString(
                mCustomerHasDocuments.getIssue().getIssueId()));

        Log.d (this.getClass().getSimpleName(), "activity = " + this);

        ZipDownloader zipDownloader = new ZipDownloader(new FileCallbackListener() {
            @Override
            public void onRemoteCallComplete(File file) {
                // A null file means the download failed: failedDownloadingItem unlocks the UI and
                // shows an error. Otherwise the button becomes Open, the UI is unlocked, and the
                // row is set to DOWNLOADED with hasUpdate cleared and saved to the user or device
                // table.
                if (file != null) {
                    Log.d(this.getClass().getSimpleName(), "download complete!");

                    // Changes the buy-button to an open-button
                    mBuyButton.setText(getResources().getString(R.string.publication_detail_button_open));

                    // Reset the circle and spinning wheel
                    finishesDownloadingItem();
                    mCustomerHasDocuments.setDownloadState(DownloadState.DOWNLOADED); // Sets the downloadState to DOWNLOADED
                    mCustomerHasDocuments.setHasUpdate(false); // sets hasUpdate to false since we now downloaded the new version of the book
                    if (mSharedPrefs.getBoolean("isUser", false)) {
                        DatabaseUpdateStatementManager.getInstance(getApplicationContext()).updateUserHasDocument((UserHasDocuments)mCustomerHasDocuments);
                    } else {
                        DatabaseUpdateStatementManager.getInstance(getApplicationContext()).updateDeviceHasDocument((DeviceHasDocuments)mCustomerHasDocuments);
                    }
                } else {
                    failedDownloadingItem();
                }
            }
        }, this, this, null, mCustomerHasDocuments, mSharedPrefs.getInt("customerId", 0),
                mSharedPrefs.getBoolean("isUser", false), ZipDownloader.ZipDonwloaderTask.PUBLICATION_DETAIL_VIEW, -1);

        // ZipDownloader gets this activity, the row, the customer id, the isUser flag and its task
        // kind. The callback above runs later, and the UI stays locked until it does.
        zipDownloader.execute(url);
    }

    /**
     * Opens the tapped related issue in a new detail screen and finishes this one, so the detail
     * screens do not stack up. position indexes mRelatedCustomerList directly because the adapter
     * is built from that list. customer_id is forwarded, although onCreate reads only issue_id and
     * takes the customer from preferences.
     */
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

        if ( !isCurrentlyDownloadingItem() && mRelatedCustomerList != null && !mRelatedCustomerList.isEmpty()) {
            Intent newIntent = new Intent(PublicationDetailView.this, PublicationDetailView.class);
            newIntent.putExtra("issue_id", mRelatedCustomerList.get(position).getIssue().getIssueId());
            newIntent.putExtra("customer_id", getIntent().getIntExtra("customer_id", 0));
            startActivity(newIntent);
            this.finish();
        }
    }

    /**
     * Marks the screen busy. It dims the cover to 50 of 255 alpha, shows the spinner, replaces the
     * button text and disables the button, which is the flag isCurrentlyDownloadingItem reads.
     * setImageAlpha is used on versions above ICE_CREAM_SANDWICH_MR1, and setAlpha before that.
     */
    private void startsDownloadingItem() {

        // Sets the opacity of the thumbnail
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mThumbnail.setImageAlpha(50);
        } else {
            mThumbnail.setAlpha(50);
        }

        // Sets the spinningWheel for downloading visible
        mSpinningWheel.setVisibility(View.VISIBLE);
        // Changes the buy button text and disables it during the process.
        mBuyButton.setText(getResources().getString(R.string.publication_detail_button_downloading));
        mBuyButton.setEnabled(false);

        // The screen is locked to its current orientation so a rotation cannot recreate the
        // activity during the work. Rotation 0 or 180 with width above height is a device whose
        // natural orientation is landscape, so ROTATION_0 at 1280 by 800 gives LANDSCAPE. For 90
        // or 270: ROTATION_90 at 1280 by 800 gives LANDSCAPE, ROTATION_90 at 800 by 1280 gives
        // REVERSE_PORTRAIT, and ROTATION_270 at 800 by 1280 gives PORTRAIT.
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        Point size = new Point();
        display.getSize(size);
        int requestedOrientation;

        // Picks the orientation matching the current rotation and screen size,
        // so devices with a landscape natural orientation are handled too.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            if (size.x > size.y) {
                if (rotation == Surface.ROTATION_0) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                }
            } else if (rotation == Surface.ROTATION_0) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            }
        } else if (size.x > size.y) {
            if (rotation == Surface.ROTATION_90) {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            }
        } else if (rotation == Surface.ROTATION_90) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        // Locks the screen to the current rotation.
        setRequestedOrientation(requestedOrientation);
    }

    /**
     * Unlocks the UI. When CST_HAS_QUICKSTART is "1" it goes on through onBuyButtonClick with a
     * null view, taking the same route as a tap.
     */
    private void finishesDownloadingItem() {
        Log.d(this.getClass().getSimpleName(), "finishesDownloadingItem");
        releasesItem();

        String isQuickStartActive = mProps.getProperty("CST_HAS_QUICKSTART");
        Log.d(this.getClass().getSimpleName(), "isQuickStartActive = " + isQuickStartActive);

        if ("1".equals(isQuickStartActive)) {
            Log.d(this.getClass().getSimpleName(), "Opening Publication");
            onBuyButtonClick(null);
        }
    }

    /**
     * Gives back the thumbnail, the buy button and the orientation, and hides the spinner.
     */
    private void releasesItem() {
        // Sets the opacity of the thumbnail
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // Undoes the changes made by startsDownloadingItem and restores full alpha.
            // Re-enabling the button clears the busy flag; the button text is not restored here,
            // so callers either call populateButtons or set the text themselves.
            mThumbnail.setImageAlpha(255);
        } else {
            mThumbnail.setAlpha(255);
        }

        // Sets the spinningWheel for downloading invisible
        mSpinningWheel.setVisibility(View.GONE);

        // Enables the buy button again.
        mBuyButton.setEnabled(true);

        // Releases the orientation lock.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Returns the index of the last entry with the given issue id, or 0 when none matches.
     */
    private int getItemPositionWithIssueId(int issueId) {
        Log.d(this.getClass().getSimpleName(),"setAdapterView - mIssueToScroll = " + issueId);

        int pos = 0;
        for (int i = 0; i < mRelatedCustomerList.size(); i++){
            CustomerHasDocumentsInterface customerDoc = mRelatedCustomerList.get(i);
            if (customerDoc.getIssue().getIssueId()==issueId) {
                pos = i;
            }
        }
        return pos;
    }

    /**
     * Any login dialog already open under the same tag is dismissed before a new one is shown, so
     * only one is open at a time. The tag is what onDialogPositiveClick and onDialogNeutralClick
     * check.
     */
    private void showLoginDialog() {
        LoginDialog loginAutomaticDialog = (LoginDialog)getFragmentManager().findFragmentByTag("PUBLICATION_DETAIL_ACTIVITY_LOGIN_USER_TAG");
        if (loginAutomaticDialog != null) loginAutomaticDialog.getDialog().dismiss();
        // Create a new dialog to login in.
        LoginDialog dialog = new LoginDialog();
        dialog.show(getFragmentManager(), "PUBLICATION_DETAIL_ACTIVITY_LOGIN_USER_TAG");
    }

    private void showNoInternetConnectionDialog() {
        // Shows the no-connection error through the same fragment transaction pattern the other
        // dialog helpers use.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment newFragment = GenericErrorDialog.newInstance(
                getResources().getString(R.string.no_internet_connection_title),
                getResources().getString(R.string.no_internet_connection_message));
        newFragment.show(ft, "errorDialog");
    }

    /**
     * Unlocks the UI and redraws the buttons, which replaces the downloading text, then shows the
     * buying error. Any earlier fragment tagged errorDialog is removed first, and the new one is
     * added to the back stack.
     */
    private void failedBuyingItem() {
        releasesItem();
        populateButtons();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("errorDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment newFragment = GenericErrorDialog.newInstance(
                getString(R.string.publication_detail_button_error_title_buying),
                getString(R.string.publication_detail_button_error_description_buying));
        newFragment.show(ft, "errorDialog");
    }

    /**
     * Same steps as failedBuyingItem, but with the downloading error text.
     */
    private void failedDownloadingItem() {
        releasesItem();
        populateButtons();

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("errorDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment newFragment = GenericErrorDialog.newInstance(
                getString(R.string.publication_detail_button_error_downloading_title),
                getString(R.string.publication_detail_button_error_downloading_description));
        newFragment.show(ft, "errorDialog");
    }

    private boolean isCurrentlyDownloadingItem() {
        // The busy flag is the disabled buy button set by startsDownloadingItem. When busy, this
        // also shows a warning dialog, so callers only have to skip their action.
        Boolean currentlyDownloadingItem = ! mBuyButton.isEnabled(); // For now the buy button is disabled during downloads.
        if (currentlyDownloadingItem) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("errorDialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            DialogFragment newFragment = GenericErrorDialog.newInstance(
                    getString(R.string.publication_detail_currently_downloading_item_title),
                    getString(R.string.publication_detail_currently_downloading_item_description));
            newFragment.show(ft, "errorDialog");
        }
        return currentlyDownloadingItem;
    }

    /**
     * Shown when the store gives no price for a paid issue, when billing fails, or when the server
     * rejects credits.
     */
    private void showNotAvailableDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment newFragment = GenericErrorDialog.newInstance(
                getResources().getString(R.string.publication_detail_button_error_not_available_title),
                getResources().getString(R.string.publication_detail_button_error_not_available_description));
        newFragment.show(ft, "errorDialog");
    }

    /**
     * Shown by onBuyButtonClick when a store price exists but the stored price is not above zero
     * and the issue is not owned.
     */
    private void showNoInAppBillingDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("errorDialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        DialogFragment newFragment = GenericErrorDialog.newInstance(
                getString(R.string.restore_in_app_billing_failed_title),
                getString(R.string.restore_in_app_billing_failed_message));
        newFragment.show(ft, "errorDialog");
    }

    /**
     * The chosen SKU is stored before the flow starts, so mPurchaseFinishedListener can match
     * purchase.getSku() against it. Request code 1001 is the one onActivityResult logs.
     */
    @Override
    public void onSubscriptionSelected(String subscriptionSKU) {
        Log.i("PublicationDetailView", "onSubscriptionSelected");
        mSubscriptionSKU = subscriptionSKU;
        mHelper.launchSubscriptionPurchaseFlow(this, subscriptionSKU, 1001, mPurchaseFinishedListener, "");
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        Log.i("PublicationDetailView", "onDialogPositiveClick");
        try {
            LoginDialog loginDialog = (LoginDialog)dialog;
            // Submit automatic PUBLICATION_DETAIL_ACTIVITY_LOGIN_USER_TAG
            if (loginDialog.getTag().equals("PUBLICATION_DETAIL_ACTIVITY_LOGIN_USER_TAG")) {
                Log.i("PublicationDetailView", "onDialogPositiveClick - PUBLICATION_DETAIL_ACTIVITY_LOGIN_USER_TAG");
                if (mLoginDialogListener.loginUser(loginDialog)) {
                    Log.i("PublicationDetailView", "onDialogPositiveClick - purchaseIssue");
                    // updating the last loading screen state to refresh data
                    SharedPreferences.Editor editor = mSharedPrefs.edit();
                    editor.putString("ExecuteOnStart", MainActivity.ExecuteOnStart.REFRESH_DATABASE_DATA.toString());
                    editor.commit();

                    mCustomerId = mSharedPrefs.getInt("customerId", 0);

                    if (mSharedPrefs.getBoolean("isUser", false)) {
                        Log.d(this.getClass().getSimpleName(), "isUser - true");
                        mCustomer = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserByCustomerId(mCustomerId);
                        mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserDocument(mIssue, (User) mCustomer);

                        if (mCustomerHasDocuments == null) {
                            // A user without a row for this issue gets one created with the values
                            // 0.0, 0 and 0, and it is read back, so mCustomerHasDocuments is set
                            // before doPurchaseProcess uses it.
                            DatabaseCreateStatementManager.getInstance(getApplicationContext()).createNewUserToIssueRelation((User) mCustomer, mIssue, 0.0, 0, 0);
                            mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserDocument(mIssue, (User) mCustomer);
                        }
                    } else {
                        Log.d(this.getClass().getSimpleName(), "isUser - false");
                        mCustomer = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getDeviceByCustomerId(mCustomerId);
                        mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getDeviceDocument(mIssue, (Device) mCustomer);
                    }

                    doPurchaseProcess();

                }

            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
        Log.i("PublicationDetailView", "onDialogNeutralClick");
        try {
            LoginDialog loginDialog = (LoginDialog)dialog;
            if (loginDialog.getTag().equals("PUBLICATION_DETAIL_ACTIVITY_LOGIN_USER_TAG")) {
                Log.i("PublicationDetailView", "onDialogNeutralClick - PUBLICATION_DETAIL_ACTIVITY_LOGIN_USER_TAG");
                if (mLoginDialogListener.loginDeviceInDetailView()) {
                    Log.i("PublicationDetailView", "onDialogNeutralClick - purchaseIssue");
                    mCustomerId = mSharedPrefs.getInt("customerId", 0);

                    if (mSharedPrefs.getBoolean("isUser", false)) {
                        Log.d(this.getClass().getSimpleName(), "isUser - true");
                        mCustomer = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserByCustomerId(mCustomerId);
                        mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserDocument(mIssue, (User) mCustomer);

                        if (mCustomerHasDocuments == null) {
                            DatabaseCreateStatementManager.getInstance(getApplicationContext()).createNewUserToIssueRelation((User) mCustomer, mIssue, 0.0, 0, 0);
                            mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserDocument(mIssue, (User) mCustomer);
                        }
                    } else {
                        Log.d(this.getClass().getSimpleName(), "isUser - false");
                        mCustomer = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getDeviceByCustomerId(mCustomerId);
                        mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getDeviceDocument(mIssue, (Device) mCustomer);
                    }

                    mLoginDialogDismissed = true;
                    doPurchaseProcess();
                }
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
    }

}
