/*
 * Lets the user type a voucher code, redeems it with the server, and reports the outcome in a
 * GenericErrorDialog shown under the fragment tag "dialog". The constructor loads
 * mergedConfig.properties from external storage. onCreateDialog opens the shared preferences named
 * there, which supply publisherId and sessionId for the redeem URL. The redeem button sends the
 * code through a background task and waits for the JSON reply, then maps "success" or one of four
 * known "error" strings to a message. mVoucherDialogType, set by the caller, decides whether a
 * successful redemption also starts downloads.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.UrlBuilder;
import com.evsalia.tabook.communications.bgtasks.PurchaseCallsAsyncTask;
import com.evsalia.tabook.core.UniqueDeviceId;
import com.evsalia.tabook.ui.IssueDisplayHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherDialog extends DialogFragment
{
    /**
     * Where the dialog was opened from. Only the publication detail value suppresses the download
     * start after success; a null field behaves like the main activity value.
     */
    public enum VoucherDialogType {VOUCHER_DIALOG_MAIN_ACTIVITY, VOUCHER_DIALOG_PUBLICATION_DETAIL_ACTIVITY}
    public VoucherDialogType mVoucherDialogType;
    
    /**
     * Configuration from mergedConfig.properties; only the shared preferences file name is read
     * from it here.
     */
    private Properties mProps = new Properties();
    
    /**
     * To store the shared preferences
     */
    private SharedPreferences mSharedPrefs;
    
    /**
     * Voucher code input; it is read when redeem is tapped.
     */
    private EditText mEntryField;
    
    /**
     * Raw reply of the latest redeem request; it is logged and then parsed.
     */
    private String mCmsResponse;
    
    public VoucherDialog()
    {
        // On failure the error is logged and mProps stays empty, so the preferences lookup in
        // onCreateDialog receives a null name.
        try
        {   
            File root = Environment.getExternalStorageDirectory();
            File mergedConfig = new File(root,"mergedConfig.properties");
            FileInputStream fis = new FileInputStream(mergedConfig);
            try {
                mProps.load(fis);
            } finally {
                fis.close();
            }
        } catch (FileNotFoundException e)
        {
            Log.e(getClass().getSimpleName(), "FileNotFound");
            e.printStackTrace();
        } catch (IOException e)
        {
            Log.e(getClass().getSimpleName(), "IOException");
            e.printStackTrace();
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Opened here rather than in the constructor because getActivity() returns the host only
        // once the fragment is attached.
        mSharedPrefs = getActivity().getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        
        
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.voucher_dialog_layout, null);
        builder.setView(view);
        
        mEntryField = (EditText) view.findViewById(R.id.voucher_dialog_input_field);
        
        builder
        .setView(view);
        
        // Built before the handlers so both buttons can capture and dismiss it.
        final Dialog dialog = builder.create();
        
        Button redeemButton = (Button) view.findViewById(R.id.voucher_dialog_redeem_button);
        redeemButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // The entry dialog closes first, and every outcome, including the empty-code case,
                // is then shown in a separate result dialog.
                dialog.dismiss();
                String code = mEntryField.getText().toString();
                // An empty code skips the request and falls through to the empty-string message in
                // the else branch.
                if (code != null && ! code.isEmpty())
                {

                  UrlBuilder urlBuilder = new UrlBuilder();
                  String url = urlBuilder.getVourcherUrl(mSharedPrefs.getString("publisherId", ""), UniqueDeviceId.getUniqueDeviceId(getActivity().getApplicationContext()).getId(),
                          mSharedPrefs.getString("sessionId", ""), code);
                  
                  try
                  {
                      // get() waits for the task's result, so parsing starts only after the reply
                      // arrives. A reply that is not valid JSON throws JSONException, which is
                      // only printed and gives the user no feedback.
                      mCmsResponse = new PurchaseCallsAsyncTask().execute(url).get();
                      Log.d(getClass().getSimpleName(), "mCmsResponse = " + mCmsResponse);
                      JSONObject voucherObject = new JSONObject(mCmsResponse);
                      if (voucherObject.has("success"))
                      {
                          // Every result dialog is shown the same way. Any fragment already tagged
                          // "dialog" is removed in the same transaction, so only one fragment
                          // carries that tag, and the transaction is added to the back stack so it
                          // can be popped.
                          FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                          Fragment prev = getActivity().getFragmentManager().findFragmentByTag("dialog");
                          if (prev != null)
                          {
                            ft.remove(prev);
                          }
                          ft.addToBackStack(null);
                          GenericErrorDialog dialogX = GenericErrorDialog.newInstance(getString(R.string.voucher_success_title),
                                  getString(R.string.voucher_success_message));
                          dialogX.show(ft, "dialog");
                          
                          dismiss();                          
                          Log.d(getClass().getSimpleName(), "mVoucherDialogType = " + mVoucherDialogType);
                          // Starts downloads unless the dialog was opened from the publication
                          // detail screen; a null type also starts them.
                          if (mVoucherDialogType != VoucherDialogType.VOUCHER_DIALOG_PUBLICATION_DETAIL_ACTIVITY)
                          {
                              IssueDisplayHandler handler = new IssueDisplayHandler(getActivity(), null);
                              handler.startDownloads("1");
                          }
                          
                      } else if (voucherObject.has("error"))
                      {
                          // get returns an Object, which is compared with equals against four
                          // known messages. An error string outside these four, or a reply with
                          // neither "success" nor "error", shows no dialog at all.
                          if (voucherObject.get("error").equals("invalid code"))
                          {
                              FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                              Fragment prev = getActivity().getFragmentManager().findFragmentByTag("dialog");
                              if (prev != null)
                              {
                                ft.remove(prev);
                              }
                              ft.addToBackStack(null);
                              GenericErrorDialog dialogX = GenericErrorDialog.newInstance(getString(R.string.voucher_error_title),
                                      getString(R.string.voucher_error_invalid_code));
                              dialogX.show(ft, "dialog");
                          } else if (voucherObject.get("error").equals("volume code exhausted"))
                          {
                              FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                              Fragment prev = getActivity().getFragmentManager().findFragmentByTag("dialog");
                              if (prev != null)
                              {
                                ft.remove(prev);
                              }
                              ft.addToBackStack(null);
                              GenericErrorDialog dialogX = GenericErrorDialog.newInstance(getString(R.string.voucher_error_title),
                                      getString(R.string.voucher_error_volume_exhausted));
                              dialogX.show(ft, "dialog");
                          } else if (voucherObject.get("error").equals("invalid voucher type"))
                          {
                              FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                              Fragment prev = getActivity().getFragmentManager().findFragmentByTag("dialog");
                              if (prev != null)
                              {
                                ft.remove(prev);
                              }
                              ft.addToBackStack(null);
                              GenericErrorDialog dialogX = GenericErrorDialog.newInstance(getString(R.string.voucher_error_title),
                                      getString(R.string.voucher_error_invalid_type));
                              dialogX.show(ft, "dialog");
                          } else if (voucherObject.get("error").equals("invalid customer_id or no title"))
                          {
                              FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                              Fragment prev = getActivity().getFragmentManager().findFragmentByTag("dialog");
                              if (prev != null)
                              {
                                ft.remove(prev);
                              }
                              ft.addToBackStack(null);
                              GenericErrorDialog dialogX = GenericErrorDialog.newInstance(getString(R.string.voucher_error_title),
                                      getString(R.string.voucher_error_invalid_customer));
                              dialogX.show(ft, "dialog");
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
                } else {
                    // Reached only for an empty code, so no request is sent and only the
                    // empty-string message appears.
                    FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
                    Fragment prev = getActivity().getFragmentManager().findFragmentByTag("dialog");
                    if (prev != null)
                    {
                      ft.remove(prev);
                    }
                    ft.addToBackStack(null);
                    GenericErrorDialog dialogX = GenericErrorDialog.newInstance(getString(R.string.voucher_error_title),
                            getString(R.string.voucher_error_empty_string));
                    dialogX.show(ft, "dialog");
                }
            }
            

            
        });

        Button cancelButton = (Button) view.findViewById(R.id.voucher_dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes the dialog without sending anything; the typed code is discarded.
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
