/*
 * Feeds the related-issues list of a publication detail screen, one row per customer document in
 * the supplied list. Rows are recycled through an IssueElement tag, and each document is bound to
 * its row's progress bar so download progress reaches the visible row. Each getView also loads the
 * cover with Picasso. It reads the customer id and user/device choice from shared preferences
 * named in a properties file on external storage, then looks up the matching document record to
 * pick the status icon. Finally it wires the action menu to open an IssueActionDialog for that
 * issue.
 */
package com.evsalia.tabook.ui.listadapter;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.Interface.CustomerInteface;
import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.bgtasks.ZipDownloader;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.ui.PublicationDetailView;
import com.evsalia.tabook.ui.dialogs.IssueActionDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class RelatedIssueSmallListAdapter extends BaseAdapter {

	/**
	 * View holder stored as the row's tag; it also records which document currently owns the row's
	 * progress bar.
	 */
	class IssueElement {
		public ImageView thumbnailImage;
		public TextView publicationTitle;
		public TextView teaserText;
		public ImageView statusIcon;
		public ImageView actionMenu;
		public CustomerHasDocumentsInterface userHasDoc;
		public ProgressBar pBar;
		public LinearLayout pBarView;
	}

	private LayoutInflater inflater;
	private List<CustomerHasDocumentsInterface> issueList;
	private PublicationDetailView mActivity;
	private int mLayoutId;
	/**
	 * Loaded once in the constructor; if the file is missing or unreadable it stays empty and the
	 * error is only logged.
	 */
	private Properties props;
	private SharedPreferences mSharedPrefs;
	/**
	 * Shared by all getView calls and reassigned on each one, so it only holds the row being bound
	 * at that moment.
	 */
	private IssueElement issueElement;

	public RelatedIssueSmallListAdapter(PublicationDetailView activity,
			List<CustomerHasDocumentsInterface> issues, int layoutId) {
		super();
		mActivity = activity;
		issueList = issues;
		mLayoutId = layoutId;

		inflater = (LayoutInflater) mActivity.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		props = new Properties();
		// The stream is closed in the finally block whether or not load succeeds.
		try {
			File root = Environment.getExternalStorageDirectory();
			File mergedConfig = new File(root, "mergedConfig.properties");
			FileInputStream fis = new FileInputStream(mergedConfig);
			try {
				props.load(fis);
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
	}

	@Override
	public int getCount() {
		return issueList.size();
	}

	@Override
	public CustomerHasDocumentsInterface getItem(int position) {
		return issueList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		CustomerHasDocumentsInterface userDoc = getItem(position);
		View v = convertView;
		// New row: the child views are looked up once and kept in the tag.
		if (convertView == null) {
			issueElement = new IssueElement();
			v = inflater.inflate(mLayoutId, null, false);
			issueElement.thumbnailImage = (ImageView) v
					.findViewById(R.id.small_list_image_view);
			issueElement.publicationTitle = (TextView) v
					.findViewById(R.id.small_list_publicationname);
			issueElement.teaserText = (TextView) v
					.findViewById(R.id.small_list_teaser);
			issueElement.statusIcon = (ImageView) v.findViewById(R.id.small_list_publication_status_icon);
			issueElement.actionMenu = (ImageView) v.findViewById(R.id.small_list_action_menu);
			issueElement.pBarView = (LinearLayout) v.findViewById(R.id.progress_bar);
			issueElement.pBar = (ProgressBar) v.findViewById(R.id.progress_bar_wheel);
			
			issueElement.userHasDoc = userDoc;
			v.setTag(issueElement);
		} else {
			// detach the progress bar from the previously shown document before reusing the row
			issueElement = (IssueElement) v.getTag();
			issueElement.userHasDoc.setProgressBar(null);
			issueElement.userHasDoc = userDoc;
			issueElement.userHasDoc.setProgressBar(issueElement.pBar);
		}

		// Covers are requested at twice the stored size, e.g. 150 by 200 is resized to 300 by 400;
		// a zero or negative dimension skips the load.
		if (issueElement.userHasDoc.getIssue().getCoverWidth() > 0  && issueElement.userHasDoc.getIssue().getCoverHeight() > 0)
		{
			Picasso.with(mActivity)
				.load(issueElement.userHasDoc.getIssue().getCoverUrl())
				.placeholder(R.drawable.cover_placeholder)
				.error(R.drawable.cover_placeholder)
				.resize(
						issueElement.userHasDoc.getIssue().getCoverWidth()*2, 
						issueElement.userHasDoc.getIssue().getCoverHeight()*2)
				.into(issueElement.thumbnailImage);
		} else {
			// A recycled row drops the cover it showed, and the load still pending for it.
			Picasso.with(mActivity).cancelRequest(issueElement.thumbnailImage);
			issueElement.thumbnailImage.setImageResource(R.drawable.cover_placeholder);
		}
		
		issueElement.publicationTitle.setText(issueList.get(position).getIssue().getIssueName());
		
		issueElement.teaserText.setText(issueList.get(position).getIssue().getIssueTeaser());
		
		// Visibility values come straight from the document, so it decides whether the progress
		// area, status icon and action menu show.
		issueElement.pBarView.setVisibility(userDoc.getProgressBarVisibility());
		issueElement.statusIcon.setVisibility(userDoc.getMenuItemVisibility());
		issueElement.actionMenu.setVisibility(userDoc.getMenuItemVisibility());

		// The file name comes from the properties loaded in the constructor, and the preferences
		// are fetched again for every bound row.
		mSharedPrefs = mActivity.getSharedPreferences(props.getProperty("SHARED_PREFERENCES_FILE_NAME"),
				Context.MODE_PRIVATE);

		// Defaults to 0 when no customer id has been stored.
		int customerId = mSharedPrefs.getInt("customerId", 0);
		
		Issue issue = DatabaseSelectStatementManager.getInstance(mActivity.getBaseContext()).getIssueByIssueId(userDoc.getIssue().getIssueId());
		CustomerHasDocumentsInterface mCustomerHasDocuments;
		
		// The isUser preference, default false, selects whether the customer is a user or a device
		// and which document lookup runs; the cast must match that choice.
		if(mSharedPrefs.getBoolean("isUser", false)) {
			CustomerInteface mCustomer = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getUserByCustomerId(customerId);
			mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getUserDocument(issue, (User)mCustomer); 
		} else {
			CustomerInteface mCustomer = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getDeviceByCustomerId(customerId);
			mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getDeviceDocument(issue, (Device)mCustomer);
		}
		
		// When no document record is found, the status icon image is not set here.
		if(mCustomerHasDocuments != null){

			if(mCustomerHasDocuments.isHasUpdate()) {
			    Log.d(this.getClass().getSimpleName(), "position = " + position + "title = " + issueList.get(position).getIssue().getIssueName() +" - update");
			    issueElement.statusIcon.setImageResource(R.drawable.ic_action_refresh);
			}
	        else {  
	        	Log.d(this.getClass().getSimpleName(), "position = " + position + "title = " + issueList.get(position).getIssue().getIssueName());
	        	issueElement.statusIcon.setImageResource(R.drawable.ic_action_accept);
	        }
		} 
		
		// The position is stored on the view, and the click listener reads it back from the
		// clicked view's tag.
		issueElement.actionMenu.setTag(position);
		
		issueElement.actionMenu.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				// Any dialog already shown under the tag dialog is removed in the same
				// transaction, and the transaction goes on the back stack so Back reverses it.
				FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
			    Fragment prev =  mActivity.getFragmentManager().findFragmentByTag("dialog");
			    if (prev != null) {
			        ft.remove(prev);
			    }
			    ft.addToBackStack(null);
			    
			    IssueActionDialog issueActionDialog = IssueActionDialog.newInstance(
			    		issueList.get((Integer) v.getTag()).getIssue().getIssueId(), 
			    		issueList.get((Integer) v.getTag()).getIssue().getTitle().getTitle_id());
			    
			    issueActionDialog.setZipDownloaderTask(ZipDownloader.ZipDonwloaderTask.RELATED_ISSUES_LIST);
			    issueActionDialog.setPublicationDetailView(mActivity);
			    issueActionDialog.setActivity(mActivity);
			    
			    issueActionDialog.show(ft, "dialog");
			}
		});

		// The progress is set first and the document is then bound to the bar. This binding also
		// covers freshly inflated rows, which skip the rebinding done in the recycled branch.
		issueElement.pBar.setProgress(userDoc.getProgress());
		userDoc.setProgressBar(issueElement.pBar);

		return v;
	}
}
