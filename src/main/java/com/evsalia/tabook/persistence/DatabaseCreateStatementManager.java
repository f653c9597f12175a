package com.evsalia.tabook.persistence;

import android.content.Context;
import android.util.Log;

import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceDocumentBookmarks;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.DeviceMyDocuments;
import com.evsalia.tabook.persistence.dbclasses.Group;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.IssueHasGroups;
import com.evsalia.tabook.persistence.dbclasses.IssueHasSubscription;
import com.evsalia.tabook.persistence.dbclasses.Languages;
import com.evsalia.tabook.persistence.dbclasses.Subscription;
import com.evsalia.tabook.persistence.dbclasses.Title;
import com.evsalia.tabook.persistence.dbclasses.Topic;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.persistence.dbclasses.UserDocumentBookmark;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.UserMyDocuments;

import java.sql.SQLException;
import java.util.List;

/**
 * Class with methods, where these methods insert data into the database and update the entries
 */
public class DatabaseCreateStatementManager {
    /** the (singleton) instance of the DatabaseCreateStatementManager */
    private static DatabaseCreateStatementManager instance;

    /** the DatabaseHelper used for all queries */
    private DatabaseHelper helper;

    /** the application context, necessary for DatabaseSelectStatementManager */
    private Context mContext;

    /**
     * Each manager opens its own DatabaseHelper. The context is kept because saveBookmark resolves
     * the User or Device through DatabaseSelectStatementManager.
     */
    private DatabaseCreateStatementManager(Context mContext) {
        super();
        this.helper = new DatabaseHelper(mContext);
        this.mContext = mContext;
    }

    /**
     * Method to get the (singelton) instance of the DatabaseCreateStatementManager
     *
     * @param context the application context, will automatically be available in all Fragments and Activities
     * @return the (singelton) instance of the DatabaseCreateStatementManager
     */
    public static DatabaseCreateStatementManager getInstance(Context context) {
        // The instance is created lazily on the first call. Only the context passed on that first
        // call is kept; later calls ignore their argument.
        if (instance == null) {
            instance = new DatabaseCreateStatementManager(context);
        }
        return instance;
    }

    /**
     * Method to create a new Group in the database or update an existing one
     *
     * @param group the group to create or update in the database
     */
    public void createNewGroup(Group group) {
        try {
            // This is an upsert keyed on group_id_field, not on the DAO's own id. Only the name of
            // an existing row is overwritten, and every other stored column keeps its value.
            List<Group> groupList = this.getDbHelper().getGroupDao().query(this.getDbHelper().getGroupDao().queryBuilder().where().eq("group_id_field", group.getGroupId()).prepare());
            // An empty result means no row carries this group id yet, so the passed object itself
            // is inserted.
            if (groupList.isEmpty()) {
                this.getDbHelper().getGroupDao().create(group);
            } else {
                // Every row sharing the id is updated, so duplicate rows are kept in step rather
                // than merged into one.
                for (Group dbGroup : groupList) {
                    dbGroup.setName(group.getName());
                    this.getDbHelper().getGroupDao().update(dbGroup);
                }
            }
        } catch (SQLException e) {
            // SQLException is only printed. The caller gets no sign of whether the row was
            // written.
            e.printStackTrace();
        }
    }

    /**
     * Method to create a new Topic in the database or update an existing one
     *
     * @param topic the topic to create or update in the database
     */
    public void createNewTopic(Topic topic) {
        try {
            // The row is keyed on topic_id_field. The incoming selected flag and sort value
            // replace the stored ones, so any value kept locally is overwritten on every call.
            List<Topic> topicList = this.getDbHelper().getTopicDao().query(this.getDbHelper().getTopicDao().queryBuilder().where().eq("topic_id_field", topic.getTopicId()).prepare());
            if (topicList.isEmpty()) {
                this.getDbHelper().getTopicDao().create(topic);
            } else {
                for (Topic dbTopic : topicList) {
                    dbTopic.setName(topic.getName());
                    dbTopic.setParentId(topic.getParentId());
                    dbTopic.setSelected(topic.getSelected());
                    dbTopic.setSort(topic.getSort());
                    this.getDbHelper().getTopicDao().update(dbTopic);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to create a new Title in the database or update an existing one
     *
     * @param title the title to create or update in the database
     */
    public void createNewTitle(Title title) {
        try {
            // The row is keyed on title_id_field. The id set again below is the same one the row
            // was matched on, so it stays unchanged.
            List<Title> titleList = this.getDbHelper().getTitleDao().query(this.getDbHelper().getTitleDao().queryBuilder().where().eq("title_id_field", title.getTitle_id()).prepare());
            if (titleList.isEmpty()) {
                this.getDbHelper().getTitleDao().create(title);
            } else {
                for (Title dbTitle : titleList) {
                    dbTitle.setTitle_id(title.getTitle_id());
                    dbTitle.setDescription(title.getDescription());
                    dbTitle.setName(title.getName());
                    dbTitle.setSort(title.getSort());
                    this.getDbHelper().getTitleDao().update(dbTitle);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to create a new Subscription in the database or update an existing one
     *
     * @param subscription the subscription to create or update in the database
     */
    public void createNewSubscription(Subscription subscription) {
        try {
            // The row is keyed on the app store identifier rather than a numeric id. Two
            // subscriptions with the same store identifier end up in one row.
            List<Subscription> subscriptionList = this.getDbHelper().getSubscriptionDao().query(this.getDbHelper().getSubscriptionDao().queryBuilder().where().eq("subscription_appstore_id", subscription.getAppstoreIdentifier()).prepare());
            if (subscriptionList.isEmpty()) {
                this.getDbHelper().getSubscriptionDao().create(subscription);
            } else {
                for (Subscription dbSub : subscriptionList) {
                    dbSub.setAppstoreIdentifier(subscription.getAppstoreIdentifier());
                    dbSub.setName(subscription.getName());
                    dbSub.setPrice(subscription.getPrice());
                    this.getDbHelper().getSubscriptionDao().update(dbSub);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to create a new Issue in the database or update an existing one
     *
     * @param issue the issue to create or update in the database
     */
    public void createNewIssue(Issue issue) {
        try {
            // The row is keyed on issue_id_field. The field list below decides what an update
            // carries over, so a new Issue field that is not copied here keeps its old stored
            // value.
            List<Issue> issueList = this.getDbHelper().getIssueDao().query(this.getDbHelper().getIssueDao().queryBuilder().where().eq("issue_id_field", issue.getIssueId()).prepare());
            if (issueList.isEmpty()) {
                this.getDbHelper().getIssueDao().create(issue);
            } else {
                for (Issue dbIssue : issueList) {
                    dbIssue.setAppstoreIdentifier(issue.getAppstoreIdentifier());
                    dbIssue.setAuthor(issue.getAuthor());
                    dbIssue.setCoverHeight(issue.getCoverHeight());
                    dbIssue.setCoverOrientation(issue.getCoverOrientation());
                    dbIssue.setCoverUrl(issue.getCoverUrl());
                    dbIssue.setCoverWidth(issue.getCoverWidth());
                    dbIssue.setEndTimestamp(issue.getEndTimestamp());
                    dbIssue.setIssueArrivals(issue.getIssueArrivals());
                    dbIssue.setIssueDescription(issue.getIssueDescription());
                    dbIssue.setIssueFeatured(issue.getIssueFeatured());
                    dbIssue.setIssueName(issue.getIssueName());
                    dbIssue.setIssueNumber(issue.getIssueNumber());
                    dbIssue.setIssueSort(issue.getIssueSort());
                    dbIssue.setIssueTeaser(issue.getIssueTeaser());
                    dbIssue.setIssueTimezone(issue.getIssueTimezone());
                    dbIssue.setIssueTopseller(issue.getIssueTopseller());
                    dbIssue.setIssueYear(issue.getIssueYear());
                    dbIssue.setLanguage(issue.getLanguage());
                    dbIssue.setPages(issue.getPages());
                    dbIssue.setPublisher(issue.getPublisher());
                    dbIssue.setStartTimestamp(issue.getStartTimestamp());
                    dbIssue.setTag(issue.getTag());
                    dbIssue.setTitle(issue.getTitle());
                    dbIssue.setTopicName(issue.getIssueTopic());
                    dbIssue.setUpdateTimestamp(issue.getUpdateTimestamp());
                    this.getDbHelper().getIssueDao().update(dbIssue);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to create a new Language in the database or update an existing one
     *
     * @param lang the language to create or update in the database
     */
    public void createNewLanguage(Languages lang) {
        try {
            // The row is keyed on the two digit language code, and only the name is refreshed.
            List<Languages> langList = this.getDbHelper().getLanguagesDao().query(this.getDbHelper().getLanguagesDao().queryBuilder().where().eq("two_digit_lang_code", lang.getTwoDigitLangCode()).prepare());
            if (langList.isEmpty()) {
                this.getDbHelper().getLanguagesDao().create(lang);
            } else {
                for (Languages dbLang : langList) {
                    dbLang.setName(lang.getName());
                    this.getDbHelper().getLanguagesDao().update(dbLang);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to create a new User in the database or update an existing one
     *
     * @param user the user to create or update in the database
     */
    public void createNewUser(User user) {
        Log.i(this.getClass().getSimpleName(), "createNewUser");
        try {
            // The row is keyed on customer_id, so at most one new User row is added per customer
            // id by this method.
            List<User> userList = this.getDbHelper().getUserDao().query(this.getDbHelper().getUserDao().queryBuilder().where().eq("customer_id", user.getCustomer_id()).prepare());
            if (userList.isEmpty()) {
                Log.i(this.getClass().getSimpleName(), "isEmpty");
                this.getDbHelper().getUserDao().create(user);
            } else {
                for (User dbUser : userList) {
                    // These log lines print whole objects and ids on every update of an existing
                    // user.
                    Log.i(this.getClass().getSimpleName(), "dbUser = " + dbUser);
                    Log.i(this.getClass().getSimpleName(), "user = " + user);
                    Log.i(this.getClass().getSimpleName(), "user.getCustomer_id = " + user.getCustomer_id());
                    Log.i(this.getClass().getSimpleName(), "user.getDevice_id = " + user.getDevice_id());
                    // Customer id, device id, offline login flag, publisher id and uid are
                    // overwritten. Any column not set here keeps its stored value.
                    dbUser.setCustomer_id(user.getCustomer_id());
                    dbUser.setDevice_id(user.getDevice_id());
                    dbUser.setOfflineLogin(user.getOfflineLogin());
                    dbUser.setPublisher_id(user.getPublisher_id());
                    dbUser.setUid(user.getUid());
                    this.getDbHelper().getUserDao().update(dbUser);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to create a new Device in the database or update an existing one
     *
     * @param device the device to create or update in the database
     */
    public void createNewDevice(Device device) {
        try {
            // Devices are also keyed on customer_id, so one customer id maps to one Device row
            // created here.
            List<Device> deviceList = this.getDbHelper().getDeviceDao().query(this.getDbHelper().getDeviceDao().queryBuilder().where().eq("customer_id", device.getCustomer_id()).prepare());
            Log.i(this.getClass().getSimpleName(), "DeviceList length is = " + deviceList.size());
            if (deviceList == null || deviceList.isEmpty()) {
                Log.i(this.getClass().getSimpleName(), "Device Created in DB");
                this.getDbHelper().getDeviceDao().create(device);
            } else {
                Log.i(this.getClass().getSimpleName(), "Device already in DB, entry being updated");
                for (Device dbDevice : deviceList) {
                    dbDevice.setCustomer_id(device.getCustomer_id());
                    dbDevice.setDevice_id(device.getDevice_id());
                    dbDevice.setPublisher_id(device.getPublisher_id());
                    dbDevice.setUid(device.getUid());
                    this.getDbHelper().getDeviceDao().update(dbDevice);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to create a new Device to Issue Relation in the database or update an existing one
     *
     * @param device the DB Object of the Device, will create the relation
     * @param issue the DB Object of the Issue, will create the relation
     * @param price the price of the Base Issue
     * @param hideAboButton indication if the button to buy an Abo gets hidden
     * @param hideSingleButton indication if the single button to buy an issue gets hidden
     */
    public void createNewDeviceToIssueRelation(Device device, Issue issue, double price, int hideAboButton, int hideSingleButton) {
        try {
            // The pair of device and issue identifies the relation row.
            List<DeviceHasDocuments> deviceHasDocsList = this.getDbHelper().getDeviceHasDocumentsDao().query(this.getDbHelper().getDeviceHasDocumentsDao().queryBuilder().where().eq("device_id", device).and().eq("issue_id", issue).prepare());
            if (deviceHasDocsList == null || deviceHasDocsList.isEmpty()) {
                // A new relation is built from the given price and hide flags. Its other fields
                // get whatever the DeviceHasDocuments constructor sets.
                this.getDbHelper().getDeviceHasDocumentsDao().create(new DeviceHasDocuments(device, issue, price, hideAboButton, hideSingleButton));
            } else {
                for (DeviceHasDocuments deviceHasDocument : deviceHasDocsList) {
                    // Only price and the two hide flags are refreshed. The download state is left
                    // alone, so re-syncing a catalogue does not reset what
                    // DatabaseDeleteStatementManager.deleteIssue marks.
                    deviceHasDocument.setPrice(price);
                    deviceHasDocument.setHideAboButton(hideAboButton);
                    deviceHasDocument.setHideSingleButton(hideSingleButton);
                    this.getDbHelper().getDeviceHasDocumentsDao().update(deviceHasDocument);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to create a new User to Issue Relation in the database or update an existing one
     *
     * @param user the DB Object of the User, will create the relation
     * @param issue the DB Object of the Issue, will create the relation
     * @param price the price of the Base Issue
     * @param hideAboButton indication if the button to buy an Abo gets hidden
     * @param hideSingleButton indication if the single button to buy an issue gets hidden
     */
    public void createNewUserToIssueRelation(User user, Issue issue, double price, int hideAboButton, int hideSingleButton) {
        try {
            // The pair of user and issue identifies the relation row. As with devices, updates
            // refresh price and hide flags but keep the download state.
            List<UserHasDocuments> userHasDocsList = this.getDbHelper().getUserHasDocumentsDao().query(this.getDbHelper().getUserHasDocumentsDao().queryBuilder().where().eq("user_id", user).and().eq("issue_id", issue).prepare());
            if (userHasDocsList.isEmpty()) {
                this.getDbHelper().getUserHasDocumentsDao().create(new UserHasDocuments(user, issue, price, hideAboButton, hideSingleButton));
            } else {
                for (UserHasDocuments userHasDocument : userHasDocsList) {
                    userHasDocument.setPrice(price);
                    userHasDocument.setHideAboButton(hideAboButton);
                    userHasDocument.setHideSingleButton(hideSingleButton);
                    this.getDbHelper().getUserHasDocumentsDao().update(userHasDocument);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to create a new UserDocument in the UserMyDocuments Table in the database or update an existing one
     *
     * @param user the DB Object of the User, will create the relation
     * @param issue the DB Object of the Issue, will create the relation
     * @param autoReading flag to determine if the App should autoload the last read Issue
     * @param update flag to determine if the Issue is available at the Server for an Update
     */
    public void createNewUserMyDocument(User user, Issue issue, int autoReading, int update) {
        try {
            // The pair of user and issue identifies the row in UserMyDocuments.
            List<UserMyDocuments> myDocs = this.getDbHelper().getUserMyDocumentsDao().query(this.getDbHelper().getUserMyDocumentsDao().queryBuilder().where().eq("user_id", user).and().eq("issue_id", issue).prepare());
            Log.d(this.getClass().getSimpleName(), "createNewUserMyDocument - myDocs = " + myDocs);
            if (myDocs == null || myDocs.isEmpty()) {
                this.getDbHelper().getUserMyDocumentsDao().create(new UserMyDocuments(user, issue, autoReading, update));
            } else {
                for (UserMyDocuments myDoc : myDocs) {
                    // Both the update flag and the autostart flag are overwritten with the passed
                    // values on every call.
                    myDoc.setUpdate(update);
                    myDoc.setAutostart_read(autoReading);
                    this.getDbHelper().getUserMyDocumentsDao().update(myDoc);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to create a new DeviceDocument in the DeviceMyDocuments Table in the database or update an existing one
     *
     * @param device the DB Object of the Device, will create the relation
     * @param issue the DB Object of the Issue, will create the relation
     * @param autoReading flag to determine if the App should autoload the last read Issue
     * @param update flag to determine if the Issue is available at the Server for an Update
     */
    public void createNewDeviceMyDocument(Device device, Issue issue, int autoReading, int update) {
        try {
            // The pair of device and issue identifies the row in DeviceMyDocuments. An existing
            // row gets both flags overwritten.
            List<DeviceMyDocuments> myDocs = this.getDbHelper().getDeviceMyDocumentsDao().query(this.getDbHelper().getDeviceMyDocumentsDao().queryBuilder().where().eq("device_id", device).and().eq("issue_id", issue).prepare());
            if (myDocs == null || myDocs.isEmpty()) {
                this.getDbHelper().getDeviceMyDocumentsDao().create(new DeviceMyDocuments(device, issue, autoReading, update));
            } else {
                for (DeviceMyDocuments myDoc : myDocs) {
                    myDoc.setUpdate(update);
                    myDoc.setAutostart_read(autoReading);
                    this.getDbHelper().getDeviceMyDocumentsDao().update(myDoc);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to create a new Issue to Group Relation in the database if it does not exist yet
     *
     * @param group the DB Object of the Group, will create the relation
     * @param issue the DB Object of the Issue, will create the relation
     */
    public void createNewIssueToGroupRelation(Group group, Issue issue) {
        try {
            // This is insert only: an existing group relation is left untouched, so repeated calls
            // add no duplicate row.
            List<IssueHasGroups> issueHasGroupsList = this.getDbHelper().getIssueHasGroupDao().query(this.getDbHelper().getIssueHasGroupDao().queryBuilder().where().eq("group_id", group).and().eq("issue_id", issue).prepare());
            if (issueHasGroupsList.isEmpty()) {
                this.getDbHelper().getIssueHasGroupDao().create(new IssueHasGroups(issue, group));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to create a new Issue to Subscription Relation in the database
     *
     * @param subscription the DB Object of the Subscription, will create the relation
     * @param issue the DB Object of the Issue, will create the relation
     */
    public void createNewIssueToSubscriptionRelation(Subscription subscription, Issue issue) {
        try {
            // This is insert only: an existing subscription relation is left untouched, so
            // repeated calls add no duplicate row.
            List<IssueHasSubscription> issueHasSubscriptionList = this.getDbHelper().getIssueHasSubscriptionDao().query(this.getDbHelper().getIssueHasSubscriptionDao().queryBuilder().where().eq("subscription_id", subscription).and().eq("issue_id", issue).prepare());
            if (issueHasSubscriptionList.isEmpty()) {
                this.getDbHelper().getIssueHasSubscriptionDao().create(new IssueHasSubscription(issue, subscription));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to save a new bookmark in the UserDocumentBookmark or DeviceDocumentBookmark Table in the database
     *
     * @param customerId the ID of the (active) customer
     * @param issueId the ID of the issue, in which the bookmark will be saved
     * @param page the pagnumber of the bookmarked page
     * @param bookmarkTitle the title of the bookmark
     * @param isUser boolean to determine if it is a user account or a device
     */
    public void saveBookmark(int customerId, int issueId, int page, String bookmarkTitle, boolean isUser) {
        try {
            // The issue is looked up by issue_id_field. queryForFirst yields null when no such
            // issue is stored.
            Issue issue = this.getDbHelper().getIssueDao().queryForFirst(this.getDbHelper().getIssueDao().queryBuilder().where().eq("issue_id_field", issueId).prepare());
            if (isUser) {
                // The account is resolved through the select manager using the context stored at
                // construction.
                User user = DatabaseSelectStatementManager.getInstance(this.mContext).getUserByCustomerId(customerId);
                // A bookmark is unique on user, issue, page and title together. One page can hold
                // several bookmarks with different titles, but the same title on the same page is
                // stored only once.
                List<UserDocumentBookmark> bookmarkList = this.getDbHelper().getUserDocumentBookmarkDao().query(this.getDbHelper().getUserDocumentBookmarkDao().queryBuilder().where().eq("user_id", user).and().eq("issue_id", issue).and().eq("bookmark_page", page).and().eq("bookmark_title", bookmarkTitle).prepare());
                if (bookmarkList.isEmpty()) {
                    this.getDbHelper().getUserDocumentBookmarkDao().create(new UserDocumentBookmark(user, issue, page, bookmarkTitle));
                }
            } else {
                Device device = DatabaseSelectStatementManager.getInstance(this.mContext).getDeviceByCustomerId(customerId);
                // The device side applies the same four-field uniqueness rule as the user side.
                List<DeviceDocumentBookmarks> bookmarkList = this.getDbHelper().getDeviceDocumentBookmarkDao().query(this.getDbHelper().getDeviceDocumentBookmarkDao().queryBuilder().where().eq("device_id", device).and().eq("issue_id", issue).and().eq("bookmark_page", page).and().eq("bookmark_title", bookmarkTitle).prepare());
                if (bookmarkList.isEmpty()) {
                    this.getDbHelper().getDeviceDocumentBookmarkDao().create(new DeviceDocumentBookmarks(device, issue, page, bookmarkTitle));
                }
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
