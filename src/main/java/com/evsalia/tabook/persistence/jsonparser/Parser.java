/*
 * Turns JSON bodies from the server into database rows: topics, titles, groups, languages, the
 * issue library with its subscription, group and user or device links, and the documents held by a
 * user or a device. Each parse method writes through the create, select and update statement
 * managers, which it looks up from the activity's application context at each use. When a body
 * does not parse as the expected shape, the method passes any JSON object it can recover to the
 * authentication handler's session check and asks the display handler to restart that download by
 * a numeric code. The library parse reads titles, languages, topics and groups back from the
 * database, so those rows are meant to be stored before it runs. The shared preferences loaded in
 * the constructor decide whether library issues are linked to a user or to a device.
 */
package com.evsalia.tabook.persistence.jsonparser;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.evsalia.tabook.communications.AuthenticationHandler;
import com.evsalia.tabook.persistence.DatabaseCreateStatementManager;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.DatabaseUpdateStatementManager;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.Group;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.Languages;
import com.evsalia.tabook.persistence.dbclasses.Subscription;
import com.evsalia.tabook.persistence.dbclasses.Title;
import com.evsalia.tabook.persistence.dbclasses.Topic;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;
import com.evsalia.tabook.ui.IssueDisplayHandler;
import com.evsalia.tabook.ui.dialogs.LoginDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are obtained through getInstance
 */
public class Parser {

    /**
     * Checked by getInstance before it builds a new parser.
     */
    private static Parser mInstance = null;
    private AuthenticationHandler mAuthHandler;
    private IssueDisplayHandler mDisplayHandler;
    /**
     * Preferences file named by the configuration file; the library parse reads the "isUser" flag
     * and "customerId" from it.
     */
    private SharedPreferences mSharedPrefs;
    /**
     * Supplies the application context for the statement managers and the preferences, and, for
     * device documents, the fragment manager used to show a login dialog.
     */
    private Activity mActivity;

    /**
     * Reads the configuration file, opens the preferences it names, and keeps both handlers.
     */
    private Parser(Activity activity, IssueDisplayHandler displayHandler){
        mActivity = activity;

        // Stays empty if the file below cannot be read, so the preferences name looked up later is
        // then null.
        Properties properties = new Properties();

        try {
            // The configuration is read from the root of external storage; an IOException from
            // opening or loading it is only printed, and construction goes on.
            File sdcard = Environment.getExternalStorageDirectory();
            File file = new File(sdcard, "mergedConfig.properties");
            FileInputStream fis = new FileInputStream(file);
            // The inner finally closes the stream even when load throws, before the outer catch
            // prints the error.
            try {
                properties.load(fis);
            } finally {
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The preferences file name comes from the SHARED_PREFERENCES_FILE_NAME key and is opened
        // in private mode through the activity instance.
        mSharedPrefs = mActivity.getSharedPreferences(properties.getProperty("SHARED_PREFERENCES_FILE_NAME"), mActivity.MODE_PRIVATE);
        // Both handlers serve the error paths. The authentication handler re-checks the session
        // from an error body, and the display handler, the one whose refresh this parse is part of,
        // restarts the download that failed.
        mAuthHandler = new AuthenticationHandler(mActivity);
        mDisplayHandler = displayHandler;
    }

    /**
     * Returns mInstance when it is set; otherwise builds a new Parser from the given activity and
     * display handler, which reads the configuration file again.
     */
    public static Parser getInstance(Activity activity, IssueDisplayHandler displayHandler){
        if(mInstance == null){
            return new Parser(activity, displayHandler);
        } else {
            return mInstance;
        }
    }

    /**
     * parseAndPersistTopic
     * @param jsonString The JsonString
     * @param customerId the customerId of the user for which the topics are downloaded
     */
    public void parseAndPersistTopic(String jsonString, int customerId) {
        // Logs the whole raw body at debug level.
        Log.d(getClass().getSimpleName(), "parseAndPersistTopic - JsonString = " + jsonString);

        JSONArray topicJsonArray;
        JSONObject topicObject;
        JSONObject topicJsonStrangeObject = null;

        try {
            // Expects a top-level array of topic objects with integer id, parent_id and sort and
            // string name and selected. For example,
            // [{"id":4,"name":"Sport","selected":"0","parent_id":0,"sort":1}] stores one Topic
            // with id 4 under parent 0. A missing key throws JSONException into the catch, and
            // topics earlier in the array stay stored.
            topicJsonArray = new JSONArray(jsonString);
            for (int i = 0; i < topicJsonArray.length(); i++) {
                topicObject = topicJsonArray.getJSONObject(i);
                Topic tempTopic = new Topic(topicObject.getInt("id"), topicObject.getString("name"), topicObject.getString("selected"), topicObject.getInt("parent_id"), topicObject.getInt("sort"));
                DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewTopic(tempTopic);
            }
        } catch (JSONException e) {
            //Catching a Strange JSON Error if the session is expired
            try {
                // A body that is not an array, such as an object carrying a session error, parses
                // here; if it parses as neither, the object stays null and null is what reaches
                // checkSession.
                topicJsonStrangeObject = new JSONObject(jsonString);
            } catch (JSONException e1) {
                Log.d(getClass().getSimpleName(), "Strange Json behaviour!");
                e1.printStackTrace();
            }
            // Runs for any JSONException, including a bad field inside an otherwise valid array,
            // so the session check and the restart follow malformed items too.
            mAuthHandler.checkSession(topicJsonStrangeObject, customerId);
            //Re Dispatch the failed call after authencaticating - 0 Do do the topic dispatch call
            mDisplayHandler.restartFailedDownload(0);
        }
    }

    /**
     * parseAndPersistTitle
     * @param jsonString
     * @param customerId the customerId of the user for which the titles are downloaded
     */
    public void parseAndPersistTitle(String jsonString, int customerId) {
        Log.d(getClass().getSimpleName(), "parseAndPersistTitle - JsonString = " + jsonString);

        JSONArray titleJsonArray;
        JSONObject titleObject;
        JSONObject titleJsonStrangeObject = null;

        try {
            // Title items use the prefixed keys title_id, title_name, title_description and
            // title_sort rather than the plain keys of the topic items.
            titleJsonArray = new JSONArray(jsonString);
            for (int i = 0; i < titleJsonArray.length(); i++) {
                titleObject = titleJsonArray.getJSONObject(i);
                Title title = new Title(titleObject.getInt("title_id"), titleObject.getString("title_name"), titleObject.getString("title_description"), titleObject.getInt("title_sort"));
                DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewTitle(title);
            }
        } catch (JSONException e) {
            //Catching a Strange JSON Error if the session is expired
            try {
                // Same recovery as the topic parse: an object body is parsed for the session
                // check, otherwise null is passed on.
                titleJsonStrangeObject = new JSONObject(jsonString);
            } catch (JSONException e1) {
                Log.d(getClass().getSimpleName(), "Strange Json behaviour!");
                e1.printStackTrace();
            }
            mAuthHandler.checkSession(titleJsonStrangeObject, customerId);
            //Re Dispatch the failed call after authencaticating - 1 Do do the title dispatch call
            mDisplayHandler.restartFailedDownload(1);
        }
    }

    /**
     * parseAndPersistGroup
     * @param jsonString
     * @param customerId the customerId of the user for which the groups are downloaded
     */
    public void parseAndPersistGroup(String jsonString, int customerId) {
        Log.d(getClass().getSimpleName(), "parseAndPersistGroup - JsonString = " + jsonString);

        JSONArray groupJsonArray;
        JSONObject groupObject;
        JSONObject groupJsonStrangeObject = null;

        try {
            // Each group is an object with integer id and parent_id and a string name; the library
            // parse later finds these rows by the ids in an issue's "permission" array.
            groupJsonArray = new JSONArray(jsonString);
            for (int i = 0; i < groupJsonArray.length(); i++) {
                groupObject = groupJsonArray.getJSONObject(i);
                Group group = new Group(groupObject.getInt("id"), groupObject.getInt("parent_id"), groupObject.getString("name"));
                DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewGroup(group);
            }
        }catch (JSONException e) {
            //Catching a Strange JSON Error if the session is expired
            try {
                // An object body, such as a session error, is recovered here for the session check
                // before the groups download restarts.
                groupJsonStrangeObject = new JSONObject(jsonString);
            } catch (JSONException e1) {
                Log.d(getClass().getSimpleName(), "Strange Json behaviour!");
                e1.printStackTrace();
            }
            mAuthHandler.checkSession(groupJsonStrangeObject, customerId);
            //Re Dispatch the failed call after authencaticating - 3 Do do the groups dispatch call
            mDisplayHandler.restartFailedDownload(3);
        }
    }

    /**
     * parseAndPersistLanguages
     * @param jsonString
     * @param customerId the customerId of the user for which the languages are downloaded
     */
    public void parseAndPersistLanguages(String jsonString, int customerId) {
        Log.d(getClass().getSimpleName(), "parseAndPersistLanguages - JsonString = " + jsonString);

        JSONObject languageJsonObject;
        JSONArray languageJsonIdArray;
        Languages lang;
        JSONObject languageJsonStrangeObject = null;

        try {
            // Unlike the other lists, languages arrive as one object mapping each key to a name.
            // For example, {"de":"German","en":"English"} yields two Languages rows,
            // ("de","German") and ("en","English"), which the library parse later finds by each
            // issue's "language" field.
            languageJsonObject = new JSONObject(jsonString);
            // names() is null for an empty object, which holds no language
            languageJsonIdArray = languageJsonObject.names() != null ? languageJsonObject.names() : new JSONArray();
            for (int i = 0; i < languageJsonIdArray.length(); i++) {
                lang = new Languages(languageJsonIdArray.getString(i), languageJsonObject.getString(languageJsonIdArray.getString(i)));
                DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewLanguage(lang);
            }
        } catch (JSONException e) {
            //Catching a Strange JSON Error if the session is expired
            try {
                // An object body parses again here, so the session check receives the object whose
                // entries failed to read.
                languageJsonStrangeObject = new JSONObject(jsonString);
            } catch (JSONException e1) {
                Log.d(getClass().getSimpleName(), "Strange Json behaviour!");
                e1.printStackTrace();
            }
            mAuthHandler.checkSession(languageJsonStrangeObject, customerId);
            //Re Dispatch the failed call after authencaticating - 2 Do do the languages dispatch call
            mDisplayHandler.restartFailedDownload(2);
        }
    }

    /**
     * parseAndPersistLibrary
     * @param jsonString
     * @param customerId the customerId of the user for which the library is downloaded
     */
    public void parseAndPersistLibrary(String jsonString, int customerId) {
        Log.d(getClass().getSimpleName(), "parseAndPersistLibrary - JsonString = " + jsonString );

        List<Issue> issueList = new LinkedList<Issue>();

        JSONArray jsonArray;
        JSONObject libraryObject;
        JSONObject libraryJsonStrangeObject = null;

        try {
            // Expects a top-level array of issue objects. Each item is handled in full before the
            // next: lookups, subscriptions, the issue, then its links. A JSONException partway
            // through leaves earlier issues and their links stored.
            jsonArray = new JSONArray(jsonString);
            for (int i = 0; i < jsonArray.length(); i++) {
                libraryObject = jsonArray.getJSONObject(i);

                // These lookups read title, language and topic rows stored earlier, for instance
                // by the title, language and topic parses, using title_id, the language code and
                // issue_topic from the item.
                Title iterTitle = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getTitleByTitleId(libraryObject.getInt("title_id"));
                Languages iterLanguage = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getLanguageByLanguageCode(libraryObject.getString("language"));
                Topic iterTopic = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getTopicByTopicId(libraryObject.getInt("issue_topic"));

                List<Group> iterGroup = new LinkedList<Group>();
                List<Subscription> iterSubscription = new LinkedList<Subscription>();

                // Both arrays are required keys: "subscription" holds objects, while "permission"
                // holds plain group ids read with getInt.
                JSONArray subscriptionJsonArray = libraryObject.getJSONArray("subscription");
                JSONArray groupJsonArray = libraryObject.getJSONArray("permission");

                for (int j = 0; j < subscriptionJsonArray.length(); j++) {
                    JSONObject subscriptionObject = subscriptionJsonArray.getJSONObject(j);
                    Subscription subscription = new Subscription(subscriptionObject.getInt("id"), subscriptionObject.getString("name"), subscriptionObject.getDouble("price"), subscriptionObject.getString("appstore_identifier"));
                    //persist Subscription
                    DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewSubscription(subscription);
                    // After creation the subscription is read back by its appstore identifier, so
                    // the issue link is built from the stored row rather than from the parsed
                    // object.
                    Subscription dbSubscription = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getSubscriptionByAppstoreId(subscriptionObject.getString("appstore_identifier"));
                    iterSubscription.add(dbSubscription);

                }

                for (int j = 0; j < groupJsonArray.length(); j++) {
                    // Each permission id is resolved to the group row with that id, as stored by
                    // parseAndPersistGroup.
                    iterGroup.add(DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getGroupByGroupId(groupJsonArray.getInt(j)));
                }

                //Temporary Issue Instance
                Issue iterIssue = new Issue(iterTitle, libraryObject.getString("issue_description"), libraryObject.getString("issue_number"), libraryObject.getString("issue_name"), libraryObject.getString("author"), libraryObject.getString("issue_teaser"), libraryObject.getInt("issue_id"),
                        libraryObject.getString("appstore_identifier"), libraryObject.getInt("issue_sort"), libraryObject.getInt("title_sort"), libraryObject.getString("publisher"), iterTopic, libraryObject.getInt("start_ts"),
                        libraryObject.getInt("end_ts"), libraryObject.getInt("update_ts"), libraryObject.getString("issue_timezone"), libraryObject.getInt("issue_year"), iterLanguage, libraryObject.getInt("issue_featured"),
                        libraryObject.getInt("issue_topseller"), libraryObject.getInt("issue_arrivals"), libraryObject.getInt("pages"), libraryObject.getString("cover"), libraryObject.getString("cover_orientation"), libraryObject.getInt("cover_width"),
                        libraryObject.getInt("cover_height"), libraryObject.getString("tag"));

                //Add issue to issueList
                issueList.add(iterIssue);

                //Persisting Issue
                DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewIssue(iterIssue);
                // The issue is read back by its issue id after creation, like the subscription
                // above, so that every link row below refers to the stored record.
                Issue persistedIterIssue = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getIssueByIssueId(iterIssue.getIssueId());

                //Persisting Relation Issue <-> Group
                for (Group group : iterGroup) {
                    // Creates one link row for each permission group of this issue.
                    DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewIssueToGroupRelation(group, persistedIterIssue);
                }
                //Persisting Relation Issue <-> Subscription
                for (Subscription subscription : iterSubscription) {
                    DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewIssueToSubscriptionRelation(subscription, persistedIterIssue);
                }

                // The preference flag, not the customerId argument, chooses the link. With isUser
                // true the issue is linked to the user, otherwise to the device, each found by the
                // customerId preference, which defaults to 0. The item's price and its two hide
                // flags are stored on that link.
                if (mSharedPrefs.getBoolean("isUser", false) == true) {
                    // Persisting Possible User Relation
                    User user = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getUserByCustomerId(mSharedPrefs.getInt("customerId", 0));
                    DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewUserToIssueRelation(user, persistedIterIssue, libraryObject.getDouble("price"), libraryObject.getInt("hide_abo_button"), libraryObject.getInt("hide_single_button"));
                } else {
                    // Persisting Possible Device Relation
                    Device device = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getDeviceByCustomerId(mSharedPrefs.getInt("customerId", 0));
                    DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewDeviceToIssueRelation(device, persistedIterIssue, libraryObject.getDouble("price"), libraryObject.getInt("hide_abo_button"), libraryObject.getInt("hide_single_button"));
                }
            }
        } catch (JSONException e) {
            //Catching a Strange JSON Error if the session is expired
            try {
                // Same object recovery as the other list parses, here before restarting the
                // library download.
                libraryJsonStrangeObject = new JSONObject(jsonString);
            } catch (JSONException e1) {
                Log.d(getClass().getSimpleName(), "Strange Json behaviour!");
                e1.printStackTrace();
            }
            mAuthHandler.checkSession(libraryJsonStrangeObject, customerId);
            //Re Dispatch the failed call after authencaticating - 6 Do do the library dispatch call
            mDisplayHandler.restartFailedDownload(6);
        }
    }

    /**
     * parseAndPersistUserDocuments
     * @param jsonString
     * @param customerId the customerId of the user for which the documents are downloaded
     */
    public void parseAndPersistUserDocuments(String jsonString, int customerId) {
        //json object of organisational issues
        JSONObject issueJsonObject;
        //Global JsonObj... need for dispatch faild call on session expired
        JSONObject myDocsStrangeBaseObject;
        //json array of organisational issuearray
        JSONArray issueJsonArray;
        // Holds the keys of the outer object, each naming one group of documents.
        JSONArray issueIdArray;

        Log.d(getClass().getSimpleName(), "parseAndPersistUserDocuments - JsonString for mydocs = " + jsonString);

        // Expects an object whose values are objects holding an "issue" array, such as
        // {"a":{"issue":[{"issue_id":7,"update":1,"autostart_reading":0,...}]}}.
        try {
            //Only for User
            User user = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getUserByCustomerId(customerId);

            issueJsonObject = new JSONObject(jsonString);

            // An object with an "error" key is treated as a failed session rather than as data: it
            // goes to the session check, the download restarts, and no document is written.
            if (issueJsonObject.has("error")) {
                Log.d(getClass().getSimpleName(), "parseAndPersistUserDocuments - error = " + issueJsonObject.has("error"));
                myDocsStrangeBaseObject = new JSONObject(jsonString);
                if(myDocsStrangeBaseObject != null) {
                    mAuthHandler.checkSession(myDocsStrangeBaseObject, customerId);
                }
                //Re Dispatch the failed call after authencaticating - 5 Do do the userDocs dispatch call
                mDisplayHandler.restartFailedDownload(5);
            }else {
                // An empty object has no names, so the loop does not run, nothing is written and
                // nothing restarts.
                issueIdArray = issueJsonObject.names() != null ? issueJsonObject.names() : new JSONArray();
                for (int i = 0; i < issueIdArray.length(); i++) {
                    // Keys whose object has no "issue" array are skipped.
                    if (issueJsonObject.optJSONObject(issueIdArray.get(i).toString()).has("issue")) {
                        issueJsonArray = issueJsonObject.optJSONObject(issueIdArray.get(i).toString()).getJSONArray("issue");
                        //Lese Array aus welches aus mehreren JsonObjekten besteht aus
                        for (int j = 0; j < issueJsonArray.length(); j++) {
                            JSONObject iterObject = issueJsonArray.getJSONObject(j);

                            // Null when no issue with this id is stored, for instance when the
                            // library parse has not written it.
                            Issue iterIssue = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getIssueByIssueId(iterObject.getInt("issue_id"));

                            //Beziehung zwischen User und Issue in der MyDocs herstellen
                            DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewUserMyDocument(user, iterIssue, iterObject.getInt("autostart_reading"), iterObject.getInt("update"));

                            // For an issue not in the database, builds an unsaved Issue from the
                            // document's own fields with title, topic and language null, so the
                            // document lookup below still has an issue carrying the right id.
                            if (iterIssue == null) {
                                iterIssue = new Issue(null, iterObject.getString("issue_description"), iterObject.getString("issue_number"), iterObject.getString("issue_name"), iterObject.getString("author"), iterObject.getString("issue_teaser"), iterObject.getInt("issue_id"),
                                        iterObject.getString("appstore_identifier"), iterObject.getInt("issue_sort"), iterObject.getInt("title_sort"), iterObject.getString("publisher"), null, iterObject.getInt("start_ts"),
                                        iterObject.getInt("end_ts"), iterObject.getInt("update_ts"), iterObject.getString("issue_timezone"), iterObject.getInt("issue_year"), null, iterObject.getInt("issue_featured"),
                                        iterObject.getInt("issue_topseller"), iterObject.getInt("issue_arrivals"), iterObject.getInt("pages"), iterObject.getString("cover"), iterObject.getString("cover_orientation"), iterObject.getInt("cover_width"),
                                        iterObject.getInt("cover_height"), iterObject.getString("tag"));
                            }

                            // An existing link gets its update flag refreshed: "update" 1 sets
                            // hasUpdate true, any other value such as 0 sets it false, and the row
                            // is written back.
                            UserHasDocuments uhd = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getUserDocument(iterIssue, user);
                            if (uhd != null) {
                                if (iterObject.getInt("update") == 1) {
                                    uhd.setHasUpdate(true);
                                } else {
                                    uhd.setHasUpdate(false);
                                }
                                DatabaseUpdateStatementManager.getInstance(mActivity.getApplicationContext()).updateUserHasDocument(uhd);
                            }
                            DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewUserMyDocument(user, iterIssue, iterObject.getInt("autostart_reading"), iterObject.getInt("update"));
                        }

                    }
                }
            }
        } catch (JSONException e) {
            // Logs the message and stack trace before trying to recover a session body.
            Log.d(getClass().getSimpleName(), "JSON ERROR! = " + e.getMessage());
            e.printStackTrace();
            try {
                // First recovery: the body as an object goes to the session check, followed by
                // restart code 5.
                myDocsStrangeBaseObject = new JSONObject(jsonString);
                mAuthHandler.checkSession(myDocsStrangeBaseObject, customerId);
                //Re Dispatch the failed call after authencaticating - 5 Do do the userDocs dispatch call
                mDisplayHandler.restartFailedDownload(5);
            } catch (JSONException e1) {
                try{
                    // Second recovery: if the body is an array, its first element goes to the
                    // session check; an empty array gets neither a check nor a restart.
                    JSONArray jsonJsonArray = new JSONArray(jsonString);
                    if(jsonJsonArray.length() >=1){
                        // getJSONObject(0) throws when the first element is not an object, which
                        // lands in the last catch and is only logged.
                        myDocsStrangeBaseObject = jsonJsonArray.getJSONObject(0);
                        mAuthHandler.checkSession(myDocsStrangeBaseObject, customerId);
                        //Re Dispatch the failed call after authencaticating - 5 Do do the userDocs dispatch call
                        mDisplayHandler.restartFailedDownload(5);
                    }
                }catch (JSONException e2) {
                    // A body that parses as neither an object nor an array is only logged, so no
                    // session check runs and the download is not restarted.
                    Log.d(getClass().getSimpleName(), "Very Strange Json behaviour!");
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * parseAndPersistDeviceDocuments
     * @param jsonString
     * @param customerId the customerId of the device for which the documents are downloaded
     */
    public void parseAndPersistDeviceDocuments(String jsonString, int customerId) {
        //json object of organisational issues
        JSONObject issueJsonObject;
        //json array of organisational issuearray
        JSONArray issueJsonArray;
        // Holds the keys of the outer object, each naming one group of documents.
        JSONArray issueIdArray;
        //Global JsonObj... need for dispatch faild call on session expired
        JSONObject myDocsStrangeBaseObject;

        // Logs the whole raw body at debug level.
        Log.d(getClass().getSimpleName(), "parseAndPersistDeviceDocuments - JsonString = " + jsonString);

        try {
            //Only for Device
            Device device = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getDeviceByCustomerId(customerId);

            // Same document shape as the user parse, but with no check for an "error" key before
            // the loop.
            issueJsonObject = new JSONObject(jsonString);

            // An empty object gives no names, so nothing is read or written.
            issueIdArray = issueJsonObject.names() != null ? issueJsonObject.names() : new JSONArray();
            for (int i = 0; i < issueIdArray.length(); i++) {
                // An error body such as {"error":"session does not exist"} holds no object here and
                // goes to the session check below
                if (issueJsonObject.getJSONObject(issueIdArray.get(i).toString()).has("issue")) {
                    issueJsonArray = issueJsonObject.optJSONObject(issueIdArray.get(i).toString()).getJSONArray("issue");
                    //Lese Array aus welches aus mehreren JsonObjekten besteht aus
                    for (int j = 0; j < issueJsonArray.length(); j++) {
                        JSONObject iterObject = issueJsonArray.getJSONObject(j);

                        // Null when no issue with this id is stored yet.
                        Issue iterIssue = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getIssueByIssueId(iterObject.getInt("issue_id"));

                        // As in the user parse, a missing issue is replaced by an unsaved one
                        // built from the document's fields, with null title, topic and language.
                        if (iterIssue == null) {
                            iterIssue = new Issue(null, iterObject.getString("issue_description"), iterObject.getString("issue_number"), iterObject.getString("issue_name"), iterObject.getString("author"), iterObject.getString("issue_teaser"), iterObject.getInt("issue_id"),
                                    iterObject.getString("appstore_identifier"), iterObject.getInt("issue_sort"), iterObject.getInt("title_sort"), iterObject.getString("publisher"), null, iterObject.getInt("start_ts"),
                                    iterObject.getInt("end_ts"), iterObject.getInt("update_ts"), iterObject.getString("issue_timezone"), iterObject.getInt("issue_year"), null, iterObject.getInt("issue_featured"),
                                    iterObject.getInt("issue_topseller"), iterObject.getInt("issue_arrivals"), iterObject.getInt("pages"), iterObject.getString("cover"), iterObject.getString("cover_orientation"), iterObject.getInt("cover_width"),
                                    iterObject.getInt("cover_height"), iterObject.getString("tag"));
                        }

                        // An existing device link has its update flag refreshed, true only when
                        // "update" is 1, and is written back.
                        DeviceHasDocuments dhd = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getDeviceDocument(iterIssue, device);
                        if (dhd != null) {
                            if (iterObject.getInt("update") == 1) {
                                dhd.setHasUpdate(true);
                            } else {
                                dhd.setHasUpdate(false);
                            }
                            DatabaseUpdateStatementManager.getInstance(mActivity.getApplicationContext()).updateDeviceHasDocument(dhd);
                        }
                        // Links the device to the issue with the autostart_reading and update
                        // values, after any refresh of an existing link above.
                        DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewDeviceMyDocument(device, iterIssue, iterObject.getInt("autostart_reading"), iterObject.getInt("update"));
                    }
                } else if(issueJsonObject.has("error") && issueJsonObject.get("error").equals("session does not exist")){
                    //If session is no more exisiting give the user a new LoginDialog
                    if(mActivity.getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_LOGIN_TAG") != null) {
                        ((LoginDialog) mActivity.getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_LOGIN_TAG")).getDialog().dismiss();
                    }
                    // Any login dialog already shown under this tag is dismissed first, so only
                    // one login dialog is left under the tag.
                    LoginDialog loginDialog = new LoginDialog();
                    loginDialog.show(mActivity.getFragmentManager(), "MAIN_ACTIVITY_LOGIN_TAG");
                }
            }
        } catch (JSONException e) {
            // Device documents restart with code 5, the same code the user documents parse uses.
            try {
                //Catching a Strange JSON Error if the session is expired
                myDocsStrangeBaseObject = new JSONObject(jsonString);
                mAuthHandler.checkSession(myDocsStrangeBaseObject, customerId);
                //Re Dispatch the failed call after authencaticating - 5 Do do the userDocs dispatch call
                mDisplayHandler.restartFailedDownload(5);
            } catch (JSONException e1) {
                try{
                    // If the body is an array, its first element goes to the session check; an
                    // empty array does nothing.
                    JSONArray jsonJsonArray = new JSONArray(jsonString);
                    if(jsonJsonArray.length() >=1){
                        // Throws into the last catch when the first element is not an object.
                        myDocsStrangeBaseObject = jsonJsonArray.getJSONObject(0);
                        mAuthHandler.checkSession(myDocsStrangeBaseObject, customerId);
                        //Re Dispatch the failed call after authencaticating - 5 Do do the userDocs dispatch call
                        mDisplayHandler.restartFailedDownload(5);
                    }
                }catch (JSONException e2) {
                    // A body that parses as neither an object nor an array is only logged, with no
                    // session check and no restart.
                    Log.d(getClass().getSimpleName(), "Very Strange Json behaviour!");
                    e2.printStackTrace();
                }
            }
        }
    }

}
