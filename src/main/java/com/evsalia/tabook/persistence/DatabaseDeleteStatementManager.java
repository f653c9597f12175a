package com.evsalia.tabook.persistence;

import android.content.Context;

import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceDocumentBookmarks;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.persistence.dbclasses.UserDocumentBookmark;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

/**
 * Class with methods, where these methods delete data in the database
 */
public class DatabaseDeleteStatementManager {

    /** the (singleton) instance of the DatabaseDeleteStatementManager */
    private static DatabaseDeleteStatementManager instance;

    /** the DatabaseHelper used for all queries */
    private DatabaseHelper helper;

    /** the application context, necessary for DatabaseSelectStatementManager */
    private Context mContext;

    /**
     * This manager opens its own DatabaseHelper, separate from the create manager.
     */
    private DatabaseDeleteStatementManager(Context mContext) {
        super();
        this.helper = new DatabaseHelper(mContext);
        this.mContext = mContext;
    }

    /**
     * Method to get the (singelton) instance of the DatabaseDeleteStatementManager
     *
     * @param context the application context, will automatically be available in all Fragments and Activities
     * @return the (singelton) instance of the DatabaseDeleteStatementManager
     */
    public static DatabaseDeleteStatementManager getInstance(Context context) {
        // The instance is created lazily. The context of the first call is kept and used by the
        // bookmark methods.
        if (instance == null) {
            instance = new DatabaseDeleteStatementManager(context);
        }
        return instance;
    }

    /**
     * Method to mark an issue as not downloaded for the User/Device and to delete its files
     * when no entry still has it downloaded
     *
     * @param issueId the ID of the issue to delete (will check if another User/Device still holds the issue)
     * @param titleId the title id of the issue, will prepare the filesystem delete
     * @param customerId the customer id of the User/Device (will update the entries in the database only, not delete it)
     * @param context the application context, will automatically be available in all Fragments and Activities
     * @param isUser boolean to determine if it is a user account or a device
     * @throws IOException declared for the file system access
     */
    public void deleteIssue(int issueId, int titleId, int customerId, Context context, boolean isUser) throws IOException {
        // The order matters. The caller's own row is marked NOT_DOWNLOADED first, so the check
        // below no longer counts it, and files survive only if another row still shows DOWNLOADED.
        try {
            if (isUser) {
                Issue issue = DatabaseSelectStatementManager.getInstance(context).getIssueByIssueId(issueId);
                User user = DatabaseSelectStatementManager.getInstance(context).getUserByCustomerId(customerId);
                // The row is found by issue together with user. Only this one row is changed, and
                // other users keep their state.
                UserHasDocuments deletedIssue = this.getDbHelper().getUserHasDocumentsDao().queryForFirst(this.getDbHelper().getUserHasDocumentsDao().queryBuilder().where().eq("issue_id", issue).and().eq("user_id", user).prepare());
                deletedIssue.setDownloadState(DownloadState.NOT_DOWNLOADED);
                this.getDbHelper().getUserHasDocumentsDao().update(deletedIssue);
                // This list holds every user row for the issue, including the one just updated.
                // Device rows are not consulted on this branch.
                List<UserHasDocuments> userDocList = this.getDbHelper().getUserHasDocumentsDao().query(this.getDbHelper().getUserHasDocumentsDao().queryBuilder().where().eq("issue_id", issue).prepare());
                if (userDocList == null || userDocList.isEmpty()) {
                    return;
                } else {
                    // A single DOWNLOADED row anywhere in the list is enough to keep the files on
                    // disk.
                    boolean isDownloadedAtLeastOnce = false;
                    for (UserHasDocuments userDoc : userDocList) {
                        if (userDoc.getDownloadState() == DownloadState.DOWNLOADED) {
                            isDownloadedAtLeastOnce = true;
                        }
                    }

                    if (!isDownloadedAtLeastOnce) {
                        // titleId is used only to build the folder path. The database rows are
                        // found by issueId and customerId.
                        File dir = FolderStructureHelper.getInstance().getPublicationsDirectory(context, Integer.toString(titleId), Integer.toString(issueId));
                        File[] content = dir.listFiles();
                        // listFiles() returns null when the directory does not exist
                        if (content != null) {
                            // Only the direct entries of the folder are removed, and the folder
                            // itself stays. File.delete() returns false for a non-empty
                            // subdirectory, and that result is ignored here.
                            for (int i = 0; i < content.length; i++) {
                                content[i].delete();
                            }
                        }
                    }
                }
            } else {
                Issue issue = DatabaseSelectStatementManager.getInstance(context).getIssueByIssueId(issueId);
                Device device = DatabaseSelectStatementManager.getInstance(context).getDeviceByCustomerId(customerId);
                // The device branch applies the same rule as the user branch. It marks this
                // device's row first, then checks only the device rows for the issue.
                DeviceHasDocuments deletedIssue = this.getDbHelper().getDeviceHasDocumentsDao().queryForFirst(this.getDbHelper().getDeviceHasDocumentsDao().queryBuilder().where().eq("issue_id", issue).and().eq("device_id", device).prepare());
                deletedIssue.setDownloadState(DownloadState.NOT_DOWNLOADED);
                this.getDbHelper().getDeviceHasDocumentsDao().update(deletedIssue);
                // Only device rows are consulted here; user rows for the same issue do not keep
                // the files.
                List<DeviceHasDocuments> deviceDocList = this.getDbHelper().getDeviceHasDocumentsDao().query(this.getDbHelper().getDeviceHasDocumentsDao().queryBuilder().where().eq("issue_id", issue).prepare());
                if (deviceDocList == null || deviceDocList.isEmpty()) {
                    return;
                } else {
                    boolean isDownloadedAtLeastOnce = false;
                    for (DeviceHasDocuments deviceDoc : deviceDocList) {
                        if (deviceDoc.getDownloadState().equals(DownloadState.DOWNLOADED)) {
                            isDownloadedAtLeastOnce = true;
                        }
                    }

                    if (!isDownloadedAtLeastOnce) {
                        File dir = FolderStructureHelper.getInstance().getPublicationsDirectory(context, Integer.toString(titleId), Integer.toString(issueId));
                        File[] content = dir.listFiles();
                        // listFiles() returns null when the directory does not exist
                        if (content != null) {
                            for (int i = 0; i < content.length; i++) {
                                content[i].delete();
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // SQLException is only printed, so a failed update leaves the files untouched and the
            // caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * Method to delete a bookmark from the UserDocumentBookmark or the DeviceDocumentBookmark Table in the database
     *
     * @param customerId the ID of the (active) customer
     * @param issueId the ID of the issue, in which the bookmark will be deleted
     * @param page the pagenumber of the bookmarked page
     * @param bookmarkTitle the title of the bookmark
     * @param isUser boolean to determine if it is a user account or a device
     */
    public void deleteBookmark(int customerId, int issueId, int page, String bookmarkTitle, boolean isUser) {
        // Every row matching holder, issue, page and title is removed, so duplicates go together.
        // No error is raised when nothing matches.
        try {
            if (isUser) {
                User user = DatabaseSelectStatementManager.getInstance(this.mContext).getUserByCustomerId(customerId);
                Issue issue = DatabaseSelectStatementManager.getInstance(this.mContext).getIssueByIssueId(issueId);
                DeleteBuilder<UserDocumentBookmark, Integer> deleteBuilder = this.getDbHelper().getUserDocumentBookmarkDao().deleteBuilder();
                deleteBuilder.where().eq("user_id", user).and().eq("issue_id", issue).and().eq("bookmark_page", page).and().eq("bookmark_title", bookmarkTitle);
                deleteBuilder.delete();
            } else {
                Device device = DatabaseSelectStatementManager.getInstance(this.mContext).getDeviceByCustomerId(customerId);
                Issue issue = DatabaseSelectStatementManager.getInstance(this.mContext).getIssueByIssueId(issueId);
                DeleteBuilder<DeviceDocumentBookmarks, Integer> deleteBuilder = this.getDbHelper().getDeviceDocumentBookmarkDao().deleteBuilder();
                deleteBuilder.where().eq("device_id", device).and().eq("issue_id", issue).and().eq("bookmark_page", page).and().eq("bookmark_title", bookmarkTitle);
                deleteBuilder.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to delete all bookmarks from the UserDocumentBookmark or the DeviceDocumentBookmark Table in the database
     *
     * @param customerId the ID of the (active) customer
     * @param issueId the ID of the issue, in which all bookmarks will be deleted
     * @param isUser boolean to determine if it is a user account or a device
     */
    public void deleteAllBookmarks(int customerId, int issueId, boolean isUser) {
        // All bookmarks of this holder in the issue are removed, whatever their page or title.
        // Bookmarks of other users or devices stay.
        try {
            if (isUser) {
                User user = DatabaseSelectStatementManager.getInstance(this.mContext).getUserByCustomerId(customerId);
                Issue issue = DatabaseSelectStatementManager.getInstance(this.mContext).getIssueByIssueId(issueId);
                DeleteBuilder<UserDocumentBookmark, Integer> deleteBuilder = this.getDbHelper().getUserDocumentBookmarkDao().deleteBuilder();
                deleteBuilder.where().eq("user_id", user).and().eq("issue_id", issue);
                deleteBuilder.delete();
            } else {
                Device device = DatabaseSelectStatementManager.getInstance(this.mContext).getDeviceByCustomerId(customerId);
                Issue issue = DatabaseSelectStatementManager.getInstance(this.mContext).getIssueByIssueId(issueId);
                DeleteBuilder<DeviceDocumentBookmarks, Integer> deleteBuilder = this.getDbHelper().getDeviceDocumentBookmarkDao().deleteBuilder();
                deleteBuilder.where().eq("device_id", device).and().eq("issue_id", issue);
                deleteBuilder.delete();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }



//********************
// getter
//***********************

    /**
     * Getter Method for the databasehelper
     *
     * @return the databasehelper
     */
    private DatabaseHelper getDbHelper() {
        return this.helper;
    }
}
