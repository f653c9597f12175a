/*
 * Shows the store's subscription offers as radio buttons, and lets the user pick one or cancel.
 * onCreateDialog loads mergedConfig.properties from external storage, opens the shared preferences
 * file it names, and starts billing setup with the license key from the same file. Once setup
 * succeeds, it queries inventory for the identifiers passed in the "subscriptions" argument, and
 * the query callback builds the radio group inside the layout's frame. The buy button hands the
 * checked button's SKU tag to the listener, which must be set first. A purchase callback reports a
 * finished purchase to the server in two requests, and on success flags a database refresh.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.evsalia.tabook.MainActivity;
import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.UrlBuilder;
import com.evsalia.tabook.communications.bgtasks.PurchaseCallsAsyncTask;
import com.evsalia.tabook.core.UniqueDeviceId;
import com.evsalia.tabook.util.IabHelper;
import com.evsalia.tabook.util.IabResult;
import com.evsalia.tabook.util.Inventory;
import com.evsalia.tabook.util.Purchase;
import com.evsalia.tabook.util.SkuDetails;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionDialog extends DialogFragment
{
    private static final String TAG = SubscriptionDialog.class.getSimpleName();
    
    /**
     * Created only when the inventory query succeeds, so it stays null until then; the buy handler
     * checks for that.
     */
    private RadioGroup mRadioGroup;
    
    /**
     * Index into mAppstoreIdentifyerArray; the purchase callback matches the purchased SKU against
     * this entry and sends this entry to the server.
     */
    private int mSelectedId;
    
    /**
     * Container from the inflated layout that receives the radio group built by createRadioButton.
     */
    private FrameLayout mFrameLayout;
    
    /**
     * Product identifiers from the "subscriptions" argument. They serve both as the inventory
     * query list and as the filter deciding which returned SKUs get a button.
     */
    private String[] mAppstoreIdentifyerArray;
    
    /**
     * Receives the chosen product identifier from the buy button, so it must be set through
     * setmSubscriptionDialogListener before the user taps buy.
     */
    private SubscriptionDialogListener mSubscriptionDialogListener;
    
    /**
     * Billing helper owned by this dialog; the cancel button disposes it and clears the field.
     */
    private IabHelper mHelper;
    
    /**
     * Configuration loaded from mergedConfig.properties; it supplies the shared preferences file
     * name and the billing license key.
     */
    private Properties mProps;
    /**
     * Source of publisherId and sessionId for the server URLs, and target of the ExecuteOnStart
     * flag after a successful subscription.
     */
    private SharedPreferences mSharedPrefs;
    
    /**
     * Runs when the inventory query, issued only after setup succeeds, completes. On success the
     * returned SKU details become radio buttons; on failure it only logs, so no radio group is
     * created.
     */
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv)
        {
            if (result.isFailure())
            {
                Log.d(getClass().getSimpleName(), "Subscription Query Failiure!");
            } else {
                Log.d(TAG, "Inventory Returned = " + inv.getSkuList().size());
                createRadioButton(inv.getSkuList());
            }
        }
    };
    
    /**
     * Handles a finished purchase. A failed result is only logged. When the SKU matches the
     * selected identifier, the receipt (original JSON and signature) is sent to the server first,
     * then the subscription is requested. The refresh flag is stored and the toast shown only if
     * both replies contain a "success" key.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "onIabPurchaseFinished result = " + result + " Purchase = " + purchase);
            if (result.isFailure() ) {
                Log.d(TAG, "Error purchasing: " + result);
                return;
            } else if (purchase.getSku().equals(mAppstoreIdentifyerArray[mSelectedId])) {
                    
                Log.d(getClass().getSimpleName(), "Purchase SKU equals Subscr. AppstoreIdentifyer");
                UrlBuilder urlBuilder = new UrlBuilder();
                String setCreditsUrl = urlBuilder.getCreditsUrl(mSharedPrefs.getString("publisherId", ""),
                                                                UniqueDeviceId.getUniqueDeviceId(getActivity().getApplicationContext()).getId(),
                                                                mSharedPrefs.getString("sessionId", ""), purchase.getOriginalJson(), purchase.getSignature(),
                                                                purchase.getSku());
                Log.d(getClass().getSimpleName(), "setCreditsUrl Url = " + setCreditsUrl);
                try
                {
                    // get() waits for the background task's result, so the subscription request
                    // below is sent only after this reply has arrived and been parsed.
                    String setCreditsResponse = new PurchaseCallsAsyncTask().execute(setCreditsUrl).get();
                    JSONObject jsonObject  = new JSONObject(setCreditsResponse);
                    // A reply without a "success" key ends the flow with no message to the user; a
                    // reply that is not valid JSON throws JSONException, which is caught below.
                    if (jsonObject.has("success"))
                    {
                        urlBuilder = new UrlBuilder();
                        String url = urlBuilder.getPurchaseSubscription(mSharedPrefs.getString("publisherId", ""), UniqueDeviceId.getUniqueDeviceId(getActivity().getApplicationContext()).toString(),
                                                                        mSharedPrefs.getString("sessionId", ""), mAppstoreIdentifyerArray[mSelectedId]);
                        Log.d(getClass().getSimpleName(), "purchase url = " + url);
                        String  response = new PurchaseCallsAsyncTask().execute(url).get();
                        Log.d(getClass().getSimpleName(), "purchase response = " + response);
                        // A null or empty second reply skips parsing instead of handing it to
                        // JSONObject.
                        if (response != null && !response.isEmpty())
                        {
                            jsonObject  = new JSONObject(response);
                            if (jsonObject.has("success"))
                            {
                                SharedPreferences.Editor myEditor = mSharedPrefs.edit();
                                // Stores the enum's string form under ExecuteOnStart; commit
                                // writes it synchronously before the toast appears.
                                myEditor.putString("ExecuteOnStart", MainActivity.ExecuteOnStart.REFRESH_DATABASE_DATA.toString());
                                myEditor.commit();
                                Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Subscribed!", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                } catch (ExecutionException e)
                {
                    e.printStackTrace();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    };
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // If the file is missing or unreadable, the error is logged and mProps stays empty, so the
        // getProperty lookups below return null.
        mProps = new Properties();
        try {
            File root = Environment.getExternalStorageDirectory();
            File mergedConfig = new File(root,"mergedConfig.properties");
            FileInputStream fis = new FileInputStream(mergedConfig);
            // The inner finally closes the stream even when load throws; the outer catch then
            // handles that IOException.
            try {
                mProps.load(fis);
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException e)
        {
            Log.e(getClass().toString(), "FileNotFound");
            e.printStackTrace();
        } catch (IOException e)
        {
            Log.e(getClass().toString(), "IOException");
            e.printStackTrace();
        }
        
        mSharedPrefs = getActivity().getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        
        // The fragment arguments must carry the "subscriptions" string array; it is logged entry
        // by entry below.
        mAppstoreIdentifyerArray = getArguments().getStringArray("subscriptions");
        
        for (int i = 0; i < mAppstoreIdentifyerArray.length; i++)
        {
          Log.d(TAG, "onCreateDialog - appstoreIdentifyerArray = " + mAppstoreIdentifyerArray[i]);
        }
      
        String base64EncodedPublicKey = mProps.getProperty("CST_INAPPBILLING_LICENSE_KEY");
           
           mHelper = new IabHelper(getActivity(), base64EncodedPublicKey);
           // Setup is asynchronous, so the inventory query is chained inside its callback. If
           // setup fails, the callback returns early and no radio buttons are ever created.
           mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
           {
               public void onIabSetupFinished(IabResult result)
               {
                        if (!result.isSuccess())
                        {
                            // Oh noes, there was a problem.
                            Log.d(TAG, "Problem setting up In-app Billing: " + result);
                            return;
                        }
                        Log.d(TAG, "success at Shop Setup!");
                        mHelper.queryInventoryAsync(true, Arrays.asList(mAppstoreIdentifyerArray), mQueryFinishedListener);
                    }
                });
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.subscription_dialog_layout, null);
        mFrameLayout = (FrameLayout) view.findViewById(R.id.subscription_frame_layout);
        builder.setView(view);

        // The dialog is built before the button handlers so that both handlers can capture it and
        // dismiss it.
        final Dialog dialog = builder
        .setView(view)
        .create();

        Button buttonSub = (Button) view.findViewById(R.id.subscription_dialog_buy_button);
        buttonSub.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
                // get selected radio button from radioGroup (there is none when the store offered no subscription)
                View rb = mRadioGroup == null ? null : mRadioGroup.findViewById(mRadioGroup.getCheckedRadioButtonId());
                // With nothing checked, getCheckedRadioButtonId returns -1, findViewById finds no
                // view, and the listener is not called. Otherwise the listener receives the SKU
                // string stored as the tag in createRadioButton.
                if (rb != null)
                    mSubscriptionDialogListener.onSubscriptionSelected(rb.getTag().toString());             
            }
        });

        Button buttonCancel = (Button) view.findViewById(R.id.subscription_dialog_cancel_button);
        buttonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Don't forget to shutdown!
                if (mHelper != null) mHelper.dispose();
                // Clearing the field after dispose means a later cancel tap skips dispose.
                mHelper = null;
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Adds one button for each pair in which a returned SKU equals a requested identifier, so SKUs
     * the store returns unrequested get no button. For example, requested {a, b} with returned [b,
     * c] yields a single button for b, labelled with b's title and price. mRadioGroup is replaced
     * by the new group, which is the one the buy handler reads.
     */
    private void createRadioButton(List<SkuDetails> skuList)
    {
        // Indexed by position in the returned list, so slots for unmatched SKUs stay null; the
        // group is what keeps the buttons.
        RadioButton rb[] = new RadioButton[skuList.size()];
        mRadioGroup = new RadioGroup(getActivity());
        mRadioGroup.setOrientation(RadioGroup.VERTICAL);
        
        
        for (int i = 0; i < skuList.size(); i++)
        {
            for (int j = 0; j < mAppstoreIdentifyerArray.length; j++)
            {
                if (skuList.get(i).getSku().equals(mAppstoreIdentifyerArray[j]))
                {
                    rb[i] = new RadioButton(getActivity());
                    rb[i].setText(" " + skuList.get(i).getTitle()  + "    " + skuList.get(i).getPrice());
                    // The tag carries the SKU, so the buy handler reads the product identifier
                    // back without parsing the label.
                    rb[i].setTag(skuList.get(i).getSku());
                    mRadioGroup.addView(rb[i]);
                }
            }    
        }
        mFrameLayout.addView(mRadioGroup);
    }
    
    public void setmSubscriptionDialogListener(SubscriptionDialogListener mSubscriptionDialogListener)
    {
        this.mSubscriptionDialogListener = mSubscriptionDialogListener;
    }




    /**
     * Callback for the buy button; productIdentifier is the SKU tag of the checked radio button.
     */
    public interface SubscriptionDialogListener
    {
        void onSubscriptionSelected(String productIdentifier);
    }

}
