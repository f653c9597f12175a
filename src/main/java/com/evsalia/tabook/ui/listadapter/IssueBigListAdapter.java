/*
 * Fills a list of large issue rows, each showing the cover, name, teaser, description, status
 * icon, menu icon and progress bar of one CustomerHasDocumentsInterface entry. The constructor
 * reads mergedConfig.properties for the preferences file name and loads the stored "customerId".
 * getView reuses rows through an IssueElement holder kept in each view's tag. It also hands the
 * row's progress bar to the item, so progress updates reach the row now showing it. A database
 * lookup for the current user or device decides between the refresh and accept icons, and the menu
 * icon opens an IssueActionDialog for the row's issue.
 */
package com.evsalia.tabook.ui.listadapter;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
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

public class IssueBigListAdapter extends BaseAdapter {
    private Activity mActivity;
    private List<CustomerHasDocumentsInterface> issueList;
    private LayoutInflater inflater;
    /**
     * Holder of the row currently being bound; each getView call overwrites it, so it is only
     * meaningful inside that call.
     */
    private IssueElement issueElement;
    private SharedPreferences mSharedPrefs;
    private Properties props;
    /**
     * The value is 0 when no customer id has been stored.
     */
    private int mCustomerId;
    public IssueBigListAdapter(Activity activity, List<CustomerHasDocumentsInterface> issues) {
        this.mActivity = activity;
        this.issueList = issues;
        this.inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        props = new Properties();
        try {
            File root = android.os.Environment.getExternalStorageDirectory();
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
        // If the config file could not be loaded, the name passed here is null.
        this.mSharedPrefs =
                mActivity.getSharedPreferences(props.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
        mCustomerId = mSharedPrefs.getInt("customerId", 0);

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
        // The id is just the position, so it follows the row slot rather than the issue when the
        // list changes.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final CustomerHasDocumentsInterface userDoc = this.getItem(position);
        // when view is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the view supplied
        // by ListView is null.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.issue_list_layout_big_list_item, null, false);

            // well set up the ViewHolder
            issueElement = new IssueElement();
            issueElement.thumbnailImage = (ImageView) convertView.findViewById(R.id.big_list_image_view);
            issueElement.publicationTitle = (TextView) convertView.findViewById(R.id.big_list_publicationname);
            issueElement.teaserText = (TextView) convertView.findViewById(R.id.big_list_teaser);
            issueElement.descriptionText = (TextView) convertView.findViewById(R.id.big_list_descrption_text);
            issueElement.statusIcon = (ImageView) convertView.findViewById(R.id.big_list_publication_status_icon);
            issueElement.actionMenu = (ImageView) convertView.findViewById(R.id.big_list_action_menu);
            issueElement.pBarView = (LinearLayout) convertView.findViewById(R.id.progress_bar);
            issueElement.pBar = (ProgressBar) convertView.findViewById(R.id.progress_bar_wheel);
            // A new row records its item here; the progress bar is attached near the end of
            // getView.
            issueElement.userHasDoc = userDoc;
            // store the holder with the view.
            convertView.setTag(issueElement);
        } else {
            // we've just avoided calling findViewById() on resource everytime
            // just use the viewHolder
            issueElement = (IssueElement) convertView.getTag();
            // A recycled row first detaches its bar from the item it showed before, so that item's
            // progress no longer moves a row now showing another issue; then the new item takes
            // the bar.
            issueElement.userHasDoc.setProgressBar(null);
            issueElement.userHasDoc = userDoc;
            issueElement.userHasDoc.setProgressBar(issueElement.pBar);
        }


        // The cover loads only when both stored dimensions are positive, decoded at twice that
        // size; for example 150 by 200 is loaded as 300 by 400.
        if (issueElement.userHasDoc.getIssue().getCoverWidth() > 0 && issueElement.userHasDoc.getIssue().getCoverHeight() > 0) {
            Picasso.with(mActivity).load(issueElement.userHasDoc.getIssue().getCoverUrl())

                    .placeholder(R.drawable.cover_placeholder)
                    .error(R.drawable.cover_placeholder)
                    .resize(issueElement.userHasDoc.getIssue().getCoverWidth() * 2, issueElement.userHasDoc.getIssue().getCoverHeight() * 2)
                    .into(issueElement.thumbnailImage);
        } else {
            // A recycled row drops the cover it showed, and the load still pending for it.
            Picasso.with(mActivity).cancelRequest(issueElement.thumbnailImage);
            issueElement.thumbnailImage.setImageResource(R.drawable.cover_placeholder);
        }


        issueElement.publicationTitle.setText(this.issueList.get(position).getIssue().getIssueName());
        issueElement.teaserText.setText(this.issueList.get(position).getIssue().getIssueTeaser());

        issueElement.descriptionText.setText(this.issueList.get(position).getIssue().getIssueDescription());
        // Both visibility values come from the item, so a recycled row cannot keep the previous
        // item's state.
        issueElement.pBarView.setVisibility(userDoc.getProgressBarVisibility());
        issueElement.statusIcon.setVisibility(userDoc.getMenuItemVisibility());
        issueElement.actionMenu.setVisibility(userDoc.getMenuItemVisibility());
        // The issue is fetched again by id from the database on every row bind, and this fetched
        // record is used to look up the customer's document.
        Issue issue = DatabaseSelectStatementManager.getInstance(mActivity.getBaseContext()).getIssueByIssueId(userDoc.getIssue().getIssueId());
        CustomerHasDocumentsInterface mCustomerHasDocuments;

        // The "isUser" preference selects user or device records, and the result is cast to User
        // or Device to match.
        if (mSharedPrefs.getBoolean("isUser", false)) {
            CustomerInteface mCustomer = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getUserByCustomerId(mCustomerId);
            mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getUserDocument(issue, (User) mCustomer);
        } else {
            CustomerInteface mCustomer = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getDeviceByCustomerId(mCustomerId);
            mCustomerHasDocuments = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getDeviceDocument(issue, (Device) mCustomer);
        }
        // With no matching record, the row shows the accept icon, the same as a document without
        // an update.
        if (mCustomerHasDocuments != null) {


            if (mCustomerHasDocuments.isHasUpdate()) {
                issueElement.statusIcon.setImageResource(R.drawable.ic_action_refresh);

            } else {
                issueElement.statusIcon.setImageResource(R.drawable.ic_action_accept);

            }
        } else {
            Log.d(getClass().getSimpleName(), "position = " + position + "title = " + issueList.get(position).getIssue().getIssueName());
            issueElement.statusIcon.setImageResource(R.drawable.ic_action_accept);
        }
        // The listener reads the position from the tag at tap time, and the tag is reset on every
        // bind.
        issueElement.actionMenu.setTag(position);
        issueElement.actionMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any fragment tagged "dialog" is removed in the same transaction that shows the
                // new one. Adding the transaction to the back stack lets Back reverse it.
                FragmentTransaction ft = mActivity.getFragmentManager().beginTransaction();
                Fragment prev = mActivity.getFragmentManager().findFragmentByTag("dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                IssueActionDialog issueActionDialog = IssueActionDialog.newInstance(issueList.get((Integer) v.getTag()).getIssue().getIssueId(), issueList.get((Integer) v.getTag()).getIssue().getTitle().getTitle_id());
                issueActionDialog.setZipDownloaderTask(ZipDownloader.ZipDonwloaderTask.BIG_LIST_ADAPTER);
                issueActionDialog.setActivity(mActivity);
                issueActionDialog.show(ft, "dialog");

            }
        });
        // The bar is set to the item's saved progress before the item is linked to it, so the row
        // shows the current value at once.
        issueElement.pBar.setProgress(userDoc.getProgress());
        userDoc.setProgressBar(issueElement.pBar);

        return convertView;
    }

    /**
     * View holder stored in each row's tag. It caches the child views and the item the row
     * currently shows, so the next bind can detach that item's progress bar.
     */
    class IssueElement {

        public ImageView thumbnailImage;
        public TextView publicationTitle;
        public TextView teaserText;
        public TextView descriptionText;
        public ImageView statusIcon;
        public ImageView actionMenu;
        public LinearLayout pBarView;
        public ProgressBar pBar;
        public CustomerHasDocumentsInterface userHasDoc;
    }
}
