/*
 * Offers actions on one downloaded issue: delete it, open its details, and, when the stored record
 * says an update exists, download it again. newInstance passes the issue and title ids as
 * arguments, and the caller sets the downloader task, activity and detail view through setters
 * before showing it. onCreateDialog loads the customer from shared preferences, looks up the user
 * or device document record for the issue, and builds a list of two or three actions. deleteIssue
 * and updateIssue remove the local copy through the delete manager. updateIssue then starts a
 * ZipDownloader whose callback either saves the record as downloaded or shows a
 * GenericErrorDialog.
 */
package com.evsalia.tabook.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.Interface.CustomerInteface;
import com.evsalia.tabook.Interface.FileCallbackListener;
import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.UrlBuilder;
import com.evsalia.tabook.communications.bgtasks.ZipDownloader;
import com.evsalia.tabook.core.UniqueDeviceId;
import com.evsalia.tabook.listeners.UiUpdateListener;
import com.evsalia.tabook.persistence.DatabaseDeleteStatementManager;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.DatabaseUpdateStatementManager;
import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;
import com.evsalia.tabook.ui.IssueDisplayHandler;
import com.evsalia.tabook.ui.PublicationDetailView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/**
 * This class provides the logic handling of all the functionality for the
 * issue action dialog: deleting an issue, showing its details and updating it.
 * 
 */
public class IssueActionDialog extends DialogFragment {

	/**
	 * Set by the caller. deleteIssue compares it with RELATED_ISSUES_LIST to choose what to
	 * refresh, and updateIssue passes it on to ZipDownloader.
	 */
	public ZipDownloader.ZipDonwloaderTask mZipDownloaderTask;


	public void setZipDownloaderTask(ZipDownloader.ZipDonwloaderTask mZipDownloaderTask) {
		this.mZipDownloaderTask = mZipDownloaderTask;
	}

	/**
	 * Copied from the arguments in onCreateDialog and used by every action.
	 */
	private int mIssueId;

	/**
	 * Either a user or a device document record, chosen by the isUser preference. It supplies the
	 * hasUpdate flag, the issue name and id, and it is the object updateIssue saves after a
	 * successful download.
	 */
	private CustomerHasDocumentsInterface mCustomerHasDocuments;

	private SharedPreferences mSharedPrefs;

	/**
	 * Filled by the constructor. onCreateDialog loads the same file into a separate local
	 * Properties and takes the preferences file name from that one.
	 */
	private Properties props;

	private int mTitleId;

	private Activity mActivity;

	private PublicationDetailView mPublicationDetailView;

	/**
	 * Stores both ids in the arguments bundle, where onCreateDialog reads them back by the keys
	 * "issueId" and "titleId".
	 */
	public static IssueActionDialog newInstance(int issueId,int titleId) {
		IssueActionDialog dialog = new IssueActionDialog();
		Bundle args = new Bundle();
		args.putInt("issueId", issueId);
		args.putInt("titleId", titleId);
		dialog.setArguments(args);

		return dialog;
	}

	/**
	 * mActivity is used for the delete toast and by the download callback, including its fragment
	 * manager and strings.
	 */
	public void setActivity(Activity activity) {
		this.mActivity = activity;
	}

	public void setPublicationDetailView(PublicationDetailView publicationDetailView) {
		mPublicationDetailView = publicationDetailView;
	}

	/**
	 * If mergedConfig.properties cannot be read, the error is logged and props stays empty.
	 */
	public IssueActionDialog() {
		props = new Properties();
		try {
			File root = Environment.getExternalStorageDirectory();
			File file = new File(root, "mergedConfig.properties");
			FileInputStream fIn = new FileInputStream(file);
			try {
				props.load(fIn);
			} finally {
				fIn.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(getClass().toString(), "FileNotFound");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(getClass().toString(), "IOException");
			e.printStackTrace();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// These two ids are used by the delete, details and update actions.
		mIssueId = getArguments().getInt("issueId");
		mTitleId = getArguments().getInt("titleId");
		// Define a properties file that sets all the needed parameters.
		Properties props = new Properties();
		// Try to load it from the File system
		try {
			File root = Environment.getExternalStorageDirectory();
			File file = new File(root, "mergedConfig.properties");
			FileInputStream fIn = new FileInputStream(file);
			try {
				props.load(fIn);
			} finally {
				fIn.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(getClass().toString(), "FileNotFound");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(getClass().toString(), "IOException");
			e.printStackTrace();
		}

		mSharedPrefs = this.getActivity().getSharedPreferences(props.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
		// Falls back to customer id 0 when no id is stored.
		int customerId = mSharedPrefs.getInt("customerId", 0);

		Issue issue = DatabaseSelectStatementManager.getInstance(getActivity().getBaseContext()).getIssueByIssueId(mIssueId);

		// The isUser flag decides which table the customer and document record come from. The cast
		// to User or Device matches the lookup method used.
		if(mSharedPrefs.getBoolean("isUser",false)){
			CustomerInteface mCustomer = DatabaseSelectStatementManager.getInstance(this.getActivity().getApplicationContext()).getUserByCustomerId(customerId);
			mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(this.getActivity().getApplicationContext()).getUserDocument(issue, (User)mCustomer);
		}else{
			CustomerInteface mCustomer = DatabaseSelectStatementManager.getInstance(this.getActivity().getApplicationContext()).getDeviceByCustomerId(customerId);
			mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(this.getActivity().getApplicationContext()).getDeviceDocument(issue, (Device)mCustomer);
		}

		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		final View view = inflater.inflate(R.layout.issue_action_dialog, null);
		builder.setView(view);

		final Dialog dialog = builder.create();

		Button cancelButton = (Button) view.findViewById(R.id.issue_action_dialog_cancel);

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		final ListView modeList=(ListView)view.findViewById(R.id.issue_action_dialog_list_view);
		// The delete and details actions are always listed; update is added only when the record
		// reports an update.
		int numberOfElements = 2;
		if(mCustomerHasDocuments.isHasUpdate()){
			numberOfElements = 3;
		}

		String[] stringArray = new String[numberOfElements];

		// Fills labels by index. With hasUpdate false the array is [delete, details], so position
		// 2 and updateIssue can never be tapped.
		for (int i = 0; i < stringArray.length; ++i) {
			switch (i){
			case 0:
				stringArray[i] = getString(R.string.issue_delete_label);
				break;
			case 1:
				stringArray[i] = getString(R.string.issue_show_details_label);
				break;
			case 2:
				stringArray[i] = getString(R.string.issue_update_label);
				break;
			}
		}

		ArrayAdapter<String> modeAdapter= new ArrayAdapter<String>(this.getActivity(),
				R.layout.reader_share_options_dialog_list_item, android.R.id.text1,
				stringArray);

		modeList.setAdapter(modeAdapter);

		builder.setView(modeList);

		// Each list position maps to the same index used to build the labels: 0 deletes, 1 shows
		// details and 2 updates.
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				switch (position) {
				case 0:
					deleteIssue();
					break;
				case 1:
					viewIssueDetails();
					break;
				case 2:
					updateIssue();
					break;
				}
				// Runs after every action, including viewing details, which does not close the
				// dialog itself.
				dialog.dismiss();
			}
		});

		return dialog;
	}

	/**
	 * Removes the issue and its bookmarks for the current customer, refreshes the view that listed
	 * it, and shows a toast with the issue name.
	 */
	private void deleteIssue() {
		Log.d(getClass().getSimpleName(), "Deletion Method entered!");
		int customerId  = mSharedPrefs.getInt("customerId", 0);
		boolean isUser = mSharedPrefs.getBoolean("isUser", false);
		try {
			// The issue is deleted before its bookmarks. An IOException from either call is only
			// printed, and the refresh and toast below still run.
			DatabaseDeleteStatementManager.getInstance(getActivity().getApplicationContext()).deleteIssue(mIssueId,mTitleId,customerId,getActivity().getApplicationContext(),isUser);
			DatabaseDeleteStatementManager.getInstance(getActivity().getApplicationContext()).deleteAllBookmarks(customerId, mIssueId,isUser);
		} catch (IOException e) {
			
			//TODO: Handle this more elegantly
			
			e.printStackTrace();
		}
		// For the related issues list, only the detail view's list is rebuilt, and only when a
		// detail view was set. In every other case a new IssueDisplayHandler redisplays the
		// issues.
		if(mZipDownloaderTask==ZipDownloader.ZipDonwloaderTask.RELATED_ISSUES_LIST){
			if(mPublicationDetailView!=null){
				mPublicationDetailView.populateRelatedIssuesList();
			}
		}else{
			new IssueDisplayHandler(getActivity(),null).displayIssues();
		}
		// The name comes from the record loaded in onCreateDialog, which the delete calls above do
		// not change.
		Toast.makeText(mActivity.getApplicationContext(), mCustomerHasDocuments.getIssue().getIssueName()+" deleted", Toast.LENGTH_LONG).show();
		dismiss();
	}

	/**
	 * Opens PublicationDetailView for this issue, passing the issue id and the stored customer id
	 * (0 if none) as extras. The list click handler dismisses the dialog afterwards.
	 */
	private void viewIssueDetails() {
		Intent detailsIntent = new Intent(getActivity(), PublicationDetailView.class);
		detailsIntent.putExtra("issue_id", mIssueId);
		detailsIntent.putExtra("customer_id", mSharedPrefs.getInt("customerId", 0));
		startActivity(detailsIntent);     
	}

	private void updateIssue() {
		Log.d(getClass().getSimpleName(), "Update Method entered!");

		int customerId  = mSharedPrefs.getInt("customerId", 0);
		boolean isUser = mSharedPrefs.getBoolean("isUser", false);


		try {
			// The local copy is deleted before the new download starts. A failed delete is only
			// printed, and the download still goes ahead.
			DatabaseDeleteStatementManager.getInstance(getActivity().getApplicationContext()).deleteIssue(mIssueId,mTitleId,customerId,getActivity().getApplicationContext(),isUser);
		} catch (IOException e) {
			//TODO: Handle this more elegantly
			e.printStackTrace();
		}

		//Download Issue from server
		String url = new UrlBuilder().getDownloadUrl(mSharedPrefs.getString("publisherId", ""),
				UniqueDeviceId.getUniqueDeviceId(getActivity().getApplicationContext()).getId(), mSharedPrefs.getString("sessionId", ""),
				"generateSoldeBexIssue", Integer.toString(mCustomerHasDocuments.getIssue().getIssueId()));

		// The download URL is built from the stored publisher id, the device id, the session id, a
		// fixed action name and the issue id; missing preference strings become empty. A non-null
		// file in the callback means success: the record is marked DOWNLOADED with hasUpdate
		// false, saved through the update manager and followed by a global UI update.
		ZipDownloader mZipDownloader = new ZipDownloader(new FileCallbackListener() {

			@Override
			public void onRemoteCallComplete(File downloadedFileName) {
				//Everything went fine. Document is downloaded. set hasUpdate to false
				if (downloadedFileName != null) {
					Log.d(getClass().getSimpleName(), "download complete!");
					mCustomerHasDocuments.setDownloadState(DownloadState.DOWNLOADED);
					mCustomerHasDocuments.setHasUpdate(false);
					// isUser is read again here, and it must match the record type chosen in
					// onCreateDialog for the cast to hold.
					if(mSharedPrefs.getBoolean("isUser", false)){
						DatabaseUpdateStatementManager.getInstance(mActivity.getApplicationContext()).updateUserHasDocument((UserHasDocuments)mCustomerHasDocuments);
					}else{
						DatabaseUpdateStatementManager.getInstance(mActivity.getApplicationContext()).updateDeviceHasDocument((DeviceHasDocuments)mCustomerHasDocuments);
					}

					//Trigger Ui update
					UiUpdateListener.getInstance().updateUi();
				} else {

					//Something went wrong. Show an error dialog

					FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
					// A null file means the download failed. Any earlier dialog tagged
					// "errorDialog" is removed in the same transaction, so only one is shown.
					Fragment prev = mActivity.getFragmentManager().findFragmentByTag("errorDialog");
					if (prev != null) {
						ft.remove(prev);
					}
					// Adds the error dialog transaction to the back stack, so pressing back can
					// undo it.
					ft.addToBackStack(null);

					// Create and show the dialog.
					DialogFragment newFragment = GenericErrorDialog.newInstance(mActivity.getString(R.string.publication_detail_button_error_downloading_title),
							mActivity.getString(R.string.publication_detail_button_error_downloading_description));
					newFragment.show(ft, "errorDialog");
				}
				
			}
		}, mActivity,mPublicationDetailView, null,mCustomerHasDocuments,mSharedPrefs.getInt("customerId", 0),mSharedPrefs.getBoolean("isUser", false),mZipDownloaderTask,mIssueId);
		// Starts the download with the built URL. The result arrives later through the callback
		// above.
		mZipDownloader.execute(url);

		// Closes this dialog right after the download starts. The callback then reaches the UI
		// through mActivity and not through the fragment.
		dismiss();
	}

}
