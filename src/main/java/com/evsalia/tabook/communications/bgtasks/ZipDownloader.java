/*
 * Downloads one issue's zipped publication on a background thread, saves it as publication.zip in
 * that issue's directory and unpacks it there. onPreExecute marks the shared customer-document
 * record as downloading, saves it through the user or device path chosen by isUser, and refreshes
 * the screen named by the task enum. doInBackground streams the URL to disk, sends percentage
 * progress only to the detail view, clears the directory except the archive, then extracts the
 * entries. onPostExecute, given a non-null file, marks the record downloaded, saves that state,
 * notifies the listener, shows a toast and refreshes the screen again; given null, it only passes
 * null to the listener.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.Interface.FileCallbackListener;
import com.evsalia.tabook.R;
import com.evsalia.tabook.persistence.DatabaseUpdateStatementManager;
import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.FolderStructureHelper;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;
import com.evsalia.tabook.ui.IssueDisplayHandler;
import com.evsalia.tabook.ui.PublicationDetailView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;

/**
 * The input is the archive URL, progress is an Integer percentage, and the result is the archive
 * File, or null when the download or unpacking fails.
 */
public class ZipDownloader extends AsyncTask<String, Integer, File>{

    /**
     * Chooses the screen refreshed before and after the download; only PUBLICATION_DETAIL_VIEW
     * gets progress updates and supplies the context used to find the directory.
     */
    public static enum ZipDonwloaderTask
    {
        PUBLICATION_DETAIL_VIEW,
        TILE_LIST_ADAPTER,
        BIG_LIST_ADAPTER,
        SMALL_LIST_ADAPTER,
        RELATED_ISSUES_LIST;
    }

    private static final String TAG = "ZipDownloader";

    /**
     * Receives the archive from onPostExecute on success, or null on failure.
     */
    private FileCallbackListener listener;

    /**
     * Used without a null check when the task is PUBLICATION_DETAIL_VIEW; RELATED_ISSUES_LIST
     * checks it for null first.
     */
    private PublicationDetailView mPublicationDetailView;
    private Activity mActivity;
    /**
     * Its download flag and state are changed in onPreExecute and onPostExecute, and its issue
     * gives the title id and issue id that name the target directory.
     */
    private CustomerHasDocumentsInterface mCustomerHasDocuments;
    private int mCustomerId;
    /**
     * Decides whether the record is cast to UserHasDocuments or DeviceHasDocuments when saved, so
     * it must match the record's real type or the cast throws ClassCastException.
     */
    private boolean isUser;
    /**
     * Last published percentage; it is written on the worker thread and read by the Runnable
     * posted to the UI thread.
     */
    private int mProgress;
    public ZipDonwloaderTask mZipDownloaderTask;
    /**
     * Issue id passed to the display handler and to the related-issues refresh; the three list
     * tasks skip the display call when it is negative.
     */
    private int mIssueToScroll;

    public ZipDownloader(FileCallbackListener callback, Activity activity, PublicationDetailView publicationDetailView,
                         BaseAdapter dataAdapter, CustomerHasDocumentsInterface customerHasDocuments, int customerId,
                         boolean isAUser, ZipDonwloaderTask zipDownloaderTask, int issueToScroll)
    {
        listener = callback;
        mActivity = activity;
        mPublicationDetailView = publicationDetailView;
        mCustomerHasDocuments = customerHasDocuments;
        mCustomerId = customerId;
        isUser = isAUser;
        mZipDownloaderTask = zipDownloaderTask;
        mIssueToScroll = issueToScroll;

    }


    @Override
    public void onPreExecute()
    {
        // Both fields are set before the save below so that the stored row already shows the
        // download in progress.
        mCustomerHasDocuments.setIsDownloading(true);
        mCustomerHasDocuments.setDownloadState(DownloadState.DOWNLOADING);
        Log.d(this.getClass().getSimpleName(),"mActivity = " + mActivity);
        if (isUser)
        {
            DatabaseUpdateStatementManager.getInstance(mActivity.getApplicationContext()).updateUserHasDocument((UserHasDocuments)mCustomerHasDocuments);
        }
        else
        {
            DatabaseUpdateStatementManager.getInstance(mActivity.getApplicationContext()).updateDeviceHasDocument((DeviceHasDocuments)mCustomerHasDocuments);
        }

        // Each branch matches one enum value, and onPostExecute repeats the same choice after a
        // successful download.
        if (mZipDownloaderTask == ZipDonwloaderTask.PUBLICATION_DETAIL_VIEW)
        {
            // onPostExecute makes the same setProgressBarVisibility call again once the download
            // succeeds.
            mPublicationDetailView.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mPublicationDetailView.setProgressBarVisibility();
                }
            });
        }
        else if (mZipDownloaderTask == ZipDonwloaderTask.SMALL_LIST_ADAPTER)
        {
            // A negative id means there is no issue to display.
            if (mIssueToScroll >= 0)
            {
                new IssueDisplayHandler(mActivity, null).displayIssuesForIssueId(mIssueToScroll);
            }

        }

        else if (mZipDownloaderTask == ZipDonwloaderTask.BIG_LIST_ADAPTER)
        {
            if (mIssueToScroll >= 0)
            {
                new IssueDisplayHandler(mActivity, null).displayIssuesForIssueId(mIssueToScroll);
            }
        }

        else if (mZipDownloaderTask == ZipDonwloaderTask.TILE_LIST_ADAPTER)
        {
            if (mIssueToScroll >= 0)
            {
                new IssueDisplayHandler(mActivity, null).displayIssuesForIssueId(mIssueToScroll);
            }
        }
        else if (mZipDownloaderTask == ZipDonwloaderTask.RELATED_ISSUES_LIST)
        {
            if (mPublicationDetailView != null)
            {
                mPublicationDetailView.populateRelatedIssuesList();
            }
        }
    }

    @Override
    protected File doInBackground(String... params) {
        try{
            // A bad URL throws MalformedURLException, which the outer catch turns into a null
            // result.
            URL url = new URL(params[0]);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setDoOutput(false);
            connection.setDoInput(true);
            connection.connect();
            // Byte count reported by the server; it is the divisor for the percentage below.
            int lengthOfFile = connection.getContentLength();

            Log.d(this.getClass().getSimpleName(), "Length of File = " + lengthOfFile);

            InputStream input = new BufferedInputStream(connection.getInputStream());

            File directory;
            // Both branches build the same title and issue directory and differ only in which
            // object supplies the context.
            if (mZipDownloaderTask == ZipDonwloaderTask.PUBLICATION_DETAIL_VIEW)
            {
                directory = FolderStructureHelper.getInstance().getPublicationsDirectory(mPublicationDetailView.getApplicationContext(), Integer.toString(mCustomerHasDocuments.getIssue().getTitle().getTitle_id()), Integer.toString(mCustomerHasDocuments.getIssue().getIssueId()));
            }
            else
            {
                directory = FolderStructureHelper.getInstance().getPublicationsDirectory(mActivity.getApplicationContext(), Integer.toString(mCustomerHasDocuments.getIssue().getTitle().getTitle_id()), Integer.toString(mCustomerHasDocuments.getIssue().getIssueId()));

            }
            // Because the name is fixed, FileOutputStream truncates any earlier archive for the
            // same issue.
            File zipFile = new File(directory,"publication.zip");
            FileOutputStream output = new FileOutputStream(zipFile);
            byte data[] = new byte[1024];
            int count;
            long total = 0;

            mProgress = 0;
            // read returns -1 at end of stream; a partial read gives a count below 1024.
            while((count = input.read(data)) != -1)
            {
                total+=count;
                // publishing the progress....
                long progress_temp = total*100/lengthOfFile;
                // Posts only when the whole percentage changes; with lengthOfFile 2048, reads of
                // 1024 bytes give 50 and then 100, so there are two posts.
                if (mProgress != progress_temp) {
                    mProgress = (int) progress_temp;
                    if (mZipDownloaderTask == ZipDonwloaderTask.PUBLICATION_DETAIL_VIEW) {
                        mPublicationDetailView.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPublicationDetailView.setProgressBarProgress(mProgress);
                            }
                        });
                    }
                    Log.v(TAG,"mProgress = " + mProgress);

                }
                // Writes only count bytes, since the last read may fill the buffer only partly.
                output.write(data,0,count);

            }

            connection.disconnect();
            input.close();
            output.close();
            Log.v(TAG,"Download finished");



            // An archive that can't be unpacked, or unpacking stopped partway, is a failed download:
            // null is returned.
            try{
                Log.d(TAG,"Unzipping");
                /* WORKAROUND -> move file one up, clean directory, move file one down again */
                File tmp_file = new File(zipFile.getParentFile().getParentFile(), zipFile.getName());
                if(zipFile.exists()){
                    org.apache.commons.io.FileUtils.moveFile(zipFile,tmp_file);
                   //Cleaning directory
                    FileUtils.cleanDirectory(zipFile.getParentFile());
                //move back
                    org.apache.commons.io.FileUtils.moveFile(tmp_file, zipFile);
                }
                //Unzipping file
                ZipFile zip = new ZipFile(zipFile);
                try {
                    // The cast is needed because ZipFile.entries returns a wildcard type.
                    Enumeration<ZipEntry> en = (Enumeration<ZipEntry>) zip.entries();
                    while (en.hasMoreElements()) {
                        ZipEntry zipEntry = en.nextElement();
                        long time = System.currentTimeMillis();
                        System.out.println(zipEntry.getName());
                        // Entry names are resolved relative to the issue directory that holds the
                        // archive.
                        File dest = new File(zipFile.getParentFile(), zipEntry.getName());
                        // skip entries that would be written outside the target directory
                        if (!dest.getCanonicalPath().startsWith(zipFile.getParentFile().getCanonicalPath() + File.separator)) {
                            // An entry named ../x.png resolves into the title directory and fails
                            // the prefix test; the trailing separator stops a sibling such as
                            // issue10 from matching issue1.
                            continue;
                        }
                        // Creates parent directories for nested entries, because a file entry can
                        // come before its directory entry or have none.
                        new File(dest.getParent()).mkdirs();
                        // After the directory was cleared, an existing file is the archive itself
                        // or an earlier entry with the same name; the first one written is kept.
                        if (!dest.exists()) {
                            if (zipEntry.isDirectory()){
                                dest.mkdirs();
                            }else{
                                int bufferSize = 8 * 1024;
                                byte buffer[] = new byte[bufferSize];
                                BufferedOutputStream o_stream = null;
                                BufferedInputStream i_stream = null;
                                try {
                                    o_stream = new BufferedOutputStream(new FileOutputStream(dest));
                                    i_stream = new BufferedInputStream(zip.getInputStream(zipEntry));
                                    // Reuses count from the download loop, because the download no
                                    // longer needs it.
                                    while ( (count = i_stream.read(buffer)) != -1) {
                                        o_stream.write(buffer, 0, count);
                                    }
                                }
                                finally {
                                    // Closing here keeps a failure in one entry from leaving
                                    // streams open; the IOException still reaches the catch below,
                                    // which returns null.
                                    if (i_stream != null) {
                                        i_stream.close();
                                    }
                                    if (o_stream != null) {
                                        o_stream.close();
                                    }
                                }
                            }
                        }
                        System.out.println("completed in " + (System.currentTimeMillis() - time));
                    }
                }
                finally {
                    // Closes the archive even when extraction throws, before the outer catch runs.
                    zip.close();
                }

                System.out.println("done");

            }
        catch (IOException ioe){
                ioe.printStackTrace();
                return null;
            }

            // A non-null result means the download and unpacking finished; null from the end of this
            // method means the connection or the write failed.
            return zipFile;

        }catch (MalformedURLException e){
            // MalformedURLException is a subclass of IOException, so it has to be caught first or
            // this handler could never run.
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        // Reached only after one of the catches above.
        return null;
    }

    /**
     * Runs on the UI thread with the value returned by doInBackground.
     */
    @Override
    protected void onPostExecute(File zipFile)
    {
        if (zipFile != null)
        {
            mCustomerHasDocuments.setIsDownloading(false);
            mCustomerHasDocuments.setDownloadState(DownloadState.DOWNLOADED);
            // Saves the new state by issue, customer id and isUser, rather than saving the whole
            // record as onPreExecute does.
            DatabaseUpdateStatementManager.getInstance(mActivity.getApplicationContext()).updateDownloadState(mCustomerHasDocuments.getIssue(), mCustomerId, isUser, DownloadState.DOWNLOADED);
            // The listener is told before the toast and the screen refresh.
            listener.onRemoteCallComplete(zipFile);
            Toast.makeText(mActivity.getApplicationContext(), mCustomerHasDocuments.getIssue().getIssueName()  + " " + mActivity.getResources().getString(R.string.download_complete_string), Toast.LENGTH_LONG).show();
            if (mZipDownloaderTask == ZipDonwloaderTask.PUBLICATION_DETAIL_VIEW)
            {
                mPublicationDetailView.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mPublicationDetailView.setProgressBarVisibility();
                    }
                });
            }
            else if (mZipDownloaderTask == ZipDonwloaderTask.SMALL_LIST_ADAPTER)
            {
                if (mIssueToScroll >= 0)
                {
                    new IssueDisplayHandler(mActivity, null).displayIssuesForIssueId(mIssueToScroll);
                }

            }

            else if (mZipDownloaderTask == ZipDonwloaderTask.BIG_LIST_ADAPTER)
            {
                if (mIssueToScroll >= 0)
                {
                    new IssueDisplayHandler(mActivity, null).displayIssuesForIssueId(mIssueToScroll);
                }
            }

            else if (mZipDownloaderTask == ZipDonwloaderTask.TILE_LIST_ADAPTER)
            {
                if (mIssueToScroll >= 0)
                {
                    new IssueDisplayHandler(mActivity, null).displayIssuesForIssueId(mIssueToScroll);
                }
            }
            else if (mZipDownloaderTask == ZipDonwloaderTask.RELATED_ISSUES_LIST)
            {
                if (mPublicationDetailView != null)
                {
                    // Unlike onPreExecute, this refresh passes mIssueToScroll.
                    mPublicationDetailView.populateRelatedIssuesListForIssueId(mIssueToScroll);
                }
            }

        }
        else
        {
            // Only the listener is told; the record keeps the downloading state set in
            // onPreExecute.
            listener.onRemoteCallComplete(null);
        }
    }
}
