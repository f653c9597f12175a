/*
 * Binds a list of customer documents to compact rows, each showing a cover thumbnail, name,
 * teaser, download progress, a status icon and an action menu. The constructor reads
 * mergedConfig.properties from external storage to get the shared preferences file name. getView
 * then uses the stored isUser flag and customerId to look up the matching user or device document
 * record, whose isHasUpdate flag picks the refresh or accept status icon. Each bound row hands its
 * ProgressBar to its item so progress updates reach the visible row, and the action menu opens an
 * IssueActionDialog for that row's issue.
 */
package com.evsalia.tabook.ui.listadapter;

import android.app.Activity;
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
import com.evsalia.tabook.ui.dialogs.IssueActionDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class IssueSmallListAdapter extends BaseAdapter {

	/**
	 * Held by reference as passed in, so positions index straight into the caller's list and the
	 * count follows its current size.
	 */
	private List<CustomerHasDocumentsInterface> issueList;
	private LayoutInflater inflater;
	private Activity mActivity;
	/**
	 * Holder of the row being bound; getView reassigns it on every call, so only the value set in
	 * the current call is meaningful.
	 */
	private IssueElement issueElement;
	/**
	 * Filled once in the constructor; if the config file is missing or unreadable the error is
	 * only logged and lookups on it return null.
	 */
	private Properties props;
	/**
	 * Opened once in the constructor and read on every getView for the isUser flag and customerId.
	 */
	private SharedPreferences mSharedPrefs;

	public IssueSmallListAdapter(Activity activity,
			List<CustomerHasDocumentsInterface> issues, int layout) {

		// initiate instance variables
		this.mActivity = activity;
		this.issueList = issues;
		// Taken from the application context, so inflated rows do not keep a reference to the
		// activity's context through the inflater.
		this.inflater = (LayoutInflater) mActivity
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		props = new Properties();
		// The finally block closes the stream even when load throws; both exceptions are caught
		// and logged so construction always continues.
		try {
			File root = Environment.getExternalStorageDirectory();
			File mergedConfig = new File(root, "mergedConfig.properties");
			FileInputStream fis = new FileInputStream(mergedConfig);
			try {
				this.props.load(fis);
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException ex) {
			Log.e(this.getClass().toString(), "FileNotFound");
			ex.printStackTrace();
		} catch (IOException e) {
			Log.e(this.getClass().toString(), "IOException");
			e.printStackTrace();
		}
		// getProperty returns null when SHARED_PREFERENCES_FILE_NAME is absent, and that null is
		// passed on as the file name.
		this.mSharedPrefs = mActivity
				.getSharedPreferences(
						props.getProperty("SHARED_PREFERENCES_FILE_NAME"),
						Context.MODE_PRIVATE);

	}

	@Override
	public int getCount() {
		return this.issueList.size();
	}

	@Override
	public CustomerHasDocumentsInterface getItem(int position) {
		return this.issueList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so an id is not tied to a particular item if the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		CustomerHasDocumentsInterface userDoc = getItem(position);

		// A fresh row is inflated and its child views are cached in a holder stored as the view's
		// tag, so recycled rows skip the findViewById lookups.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.issue_list_layout_small_list_item,
					null, false);

			issueElement = new IssueElement();

			// link sector to corresponding view (Textview, ImageView, ...)
			issueElement.thumbnailImage = (ImageView) convertView
					.findViewById(R.id.small_list_image_view);
			issueElement.publicationTitle = (TextView) convertView
					.findViewById(R.id.small_list_publicationname);
			issueElement.teaserText = (TextView) convertView
					.findViewById(R.id.small_list_teaser);
			issueElement.statusIcon = (ImageView) convertView
					.findViewById(R.id.small_list_publication_status_icon);
			issueElement.actionMenu = (ImageView) convertView
					.findViewById(R.id.small_list_action_menu);
			issueElement.pBarView = (LinearLayout) convertView
					.findViewById(R.id.progress_bar);
			issueElement.pBar = (ProgressBar) convertView.findViewById(R.id.progress_bar_wheel);
			// The holder records which item currently owns this row, so the next recycle knows
			// whose progress bar link to drop.
			issueElement.userHasDoc = userDoc;

			convertView.setTag(issueElement);

		} else {

			// Recycled row: the previous owner is unlinked before userHasDoc is overwritten,
			// because afterwards its reference is gone and its download would keep driving a bar
			// that now shows another item.
			issueElement = (IssueElement) convertView.getTag();
			// unlink progressbar from user Object
			issueElement.userHasDoc.setProgressBar(null);
			issueElement.userHasDoc = userDoc;
			// link new progressbar to new user
			issueElement.userHasDoc.setProgressBar(issueElement.pBar);
		}

		// check if valid cover size was set
		if (issueElement.userHasDoc.getIssue().getCoverWidth() > 0
				&& issueElement.userHasDoc.getIssue().getCoverHeight() > 0) {
			// load image with picasso at double the cover size
			Picasso.with(this.mActivity)
					.load(issueElement.userHasDoc.getIssue().getCoverUrl())
					.placeholder(R.drawable.cover_placeholder)
					.error(R.drawable.cover_placeholder)
					.resize(issueElement.userHasDoc.getIssue().getCoverWidth() * 2,
							issueElement.userHasDoc.getIssue().getCoverHeight() * 2)
					.into(issueElement.thumbnailImage);
		} else {
			// A recycled row drops the cover it showed, and the load still pending for it.
			Picasso.with(this.mActivity).cancelRequest(issueElement.thumbnailImage);
			issueElement.thumbnailImage.setImageResource(R.drawable.cover_placeholder);
		}
		// The cover block above calls Picasso only when both cover dimensions are above 0.
		// Example: a 150x200 cover is loaded at 300x400. If either dimension is 0 or less, the
		// thumbnail shows the placeholder.
		issueElement.publicationTitle.setText(this.issueList.get(position)
				.getIssue().getIssueName());
		issueElement.teaserText.setText(this.issueList.get(position)
				.getIssue().getIssueTeaser());
		issueElement.pBarView.setVisibility(userDoc.getProgressBarVisibility());
		issueElement.statusIcon.setVisibility(userDoc.getMenuItemVisibility());
		issueElement.actionMenu.setVisibility(userDoc.getMenuItemVisibility());

		// The issue is read again from the database by id instead of using the list item's Issue
		// object, and that fresh record is passed to the document lookup.
		Issue issue = DatabaseSelectStatementManager.getInstance(
				mActivity.getBaseContext()).getIssueByIssueId(
				userDoc.getIssue().getIssueId());
		CustomerHasDocumentsInterface mCustomerHasDocuments = null;
		Log.d(this.getClass().getSimpleName(), "isUser = " + mSharedPrefs.getBoolean("isUser", false));
		Log.d(this.getClass().getSimpleName(), "customerId = " + mSharedPrefs.getInt("customerId", 0));
		// isUser true selects the User lookup and getUserDocument; otherwise the Device pair is
		// used. A missing customerId reads as 0 in both branches.
		if (mSharedPrefs.getBoolean("isUser", false)) {
			Log.d(this.getClass().getSimpleName(), "user");
			// The lookup returns a CustomerInteface, which is cast to User here to match
			// getUserDocument's parameter.
			CustomerInteface mCustomer = DatabaseSelectStatementManager.getInstance(
				mActivity.getApplicationContext()).getUserByCustomerId(
				mSharedPrefs.getInt("customerId", 0));
			Log.d(this.getClass().getSimpleName(), "mCustomer = " + mCustomer);
			mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(
				mActivity.getApplicationContext()).getUserDocument(
				issue,
				(User) mCustomer);
		} else {
			Log.d(this.getClass().getSimpleName(), "device");
			CustomerInteface mCustomer = DatabaseSelectStatementManager.getInstance(
				mActivity.getApplicationContext()).getDeviceByCustomerId(
				mSharedPrefs.getInt("customerId", 0));
			mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(
				mActivity.getApplicationContext()).getDeviceDocument(
				issue,
				(Device) mCustomer);
				
		}
		
		// A record with hasUpdate true shows the refresh icon. A record without an update, or no
		// record at all, shows the accept icon.
		if (mCustomerHasDocuments != null) {
			if (mCustomerHasDocuments.isHasUpdate()) {
				issueElement.statusIcon.setImageResource(R.drawable.ic_action_refresh);
			} else {
				issueElement.statusIcon.setImageResource(R.drawable.ic_action_accept);
			}
		} else {
			Log.d(this.getClass().getSimpleName(), "position = " + position + "title = " + this.issueList.get(position).getIssue().getIssueName());
			issueElement.statusIcon.setImageResource(R.drawable.ic_action_accept);
		}
		// The position is stored on the menu view, and the listener reads it back from the clicked
		// view at click time.
		issueElement.actionMenu.setTag(position);
		issueElement.actionMenu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// DialogFragment.show() will take care of adding the fragment
				// in a transaction. We also want to remove any currently
				// showing dialog, so make our own transaction and take care of
				// that here.

				FragmentTransaction ft = mActivity
						.getFragmentManager().beginTransaction();
				// Any dialog still tagged "dialog" is removed in the same transaction that shows
				// the new one, so only one is open at a time.
				Fragment prev = mActivity
						.getFragmentManager()
						.findFragmentByTag("dialog");
				if (prev != null) {
					ft.remove(prev);
				}
				// Adding the transaction to the back stack lets back reverse it, dismissing the
				// new dialog and restoring any removed one.
				ft.addToBackStack(null);

				// The dialog receives the clicked row's issue id and the id of that issue's title.
				IssueActionDialog issueActionDialog = IssueActionDialog
						.newInstance(issueList
								.get((Integer) v.getTag())
								.getIssue()
								.getIssueId(), 
							issueList
								.get((Integer) v.getTag()).getIssue().getTitle().getTitle_id());
				// Marks the small-list adapter as the origin of any download the dialog starts.
				issueActionDialog.setZipDownloaderTask(ZipDownloader.ZipDonwloaderTask.SMALL_LIST_ADAPTER);
				issueActionDialog.setActivity(mActivity);

				// Create and show the dialog.
				issueActionDialog.show(ft, "dialog");
			}
		});

		// The bar first shows the item's current progress, then is handed to the item so later
		// updates reach this row.
		issueElement.pBar.setProgress(userDoc.getProgress());
		userDoc.setProgressBar(issueElement.pBar);

		return convertView;
	}

	/**
	 * Per-row cache of child views plus the item currently bound to that row; stored as the row
	 * view's tag.
	 */
	class IssueElement {

		public ImageView thumbnailImage;
		public TextView publicationTitle;
		public TextView teaserText;
		public ImageView statusIcon;
		public ImageView actionMenu;
		public LinearLayout pBarView;
		public ProgressBar pBar;
		/**
		 * Item that last bound this row; it must be kept current so recycling can unlink its
		 * progress bar.
		 */
		public CustomerHasDocumentsInterface userHasDoc;
	}
}
