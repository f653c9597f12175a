/*
 * Reads the app's local ORMLite database for the catalogue screens. It turns a user, device,
 * customer id or entity id into lists of issues, titles, groups, languages, topics, bookmarks and
 * subscriptions. One shared instance, created on the first getInstance call, owns a DatabaseHelper
 * whose DAOs build every query. The filtered listings first call filterIssues, which turns the
 * static fields of FilterParameters.IssueFilterParameters into a WHERE clause and sort order on
 * Issue, and then join that Issue builder to the user or device link tables, so those fields must
 * be set before a listing is requested. Each method catches SQLException by printing its stack
 * trace and returns whatever it had by then, which for many list results is null.
 */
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
import com.evsalia.tabook.ui.listadapter.TitleListElement;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * The DatabaseSelectStatementManager class defines and wraps convenience methods to select
 * information from the database.
 *
 */
public class DatabaseSelectStatementManager {

  /**
   * Shared instance, null until the first getInstance call; after that every caller gets this same
   * object and therefore the same helper.
   */
  private static DatabaseSelectStatementManager instance;
  /**
   * Helper whose DAO getters every query here goes through, built once in the constructor from the
   * Context handed to the first getInstance call.
   */
  private DatabaseHelper helper;

  private DatabaseSelectStatementManager(Context mContext) {
    helper = new DatabaseHelper(mContext);
  }

  /**
   * Creates the instance on the first call only. The Context passed then is the one the helper is
   * built with, and the Context arguments of later calls are not used.
   */
  public static DatabaseSelectStatementManager getInstance (Context mContext) {
    if (instance == null) {
       instance = new DatabaseSelectStatementManager(mContext);
    }
    return instance;
  }

  /**
   * Get a list of filtered device issues for a given device.
   */
  public List<DeviceHasDocuments> getFilteredDeviceIssues(Device device) {

    // Stays null if building or running the query throws, so on failure callers get null rather
    // than an empty list.
    List<DeviceHasDocuments> deviceDocsList = null;

    try {
      QueryBuilder <DeviceHasDocuments,Integer> deviceHasDocsQb;
      deviceHasDocsQb = getDbHelper().getDeviceHasDocumentsDao().queryBuilder();
      // Restricts the link rows to this device; the join below then drops every row whose issue
      // does not meet the conditions filterIssues built from the current filter parameters.
      deviceHasDocsQb.where().eq("device_id", device);

      QueryBuilder <Issue, Integer> issueQb = filterIssues();
      // The join links DeviceHasDocuments to Issue through its foreign issue column, and the Issue
      // builder's WHERE conditions are ANDed into the final statement.
      deviceHasDocsQb.join(issueQb);
      PreparedQuery <DeviceHasDocuments> issuePq = deviceHasDocsQb.prepare();

      deviceDocsList = getDbHelper().getDeviceHasDocumentsDao().query(issuePq);
    } catch (SQLException e) {
      e.printStackTrace();
    }

    Log.d(getClass().getSimpleName(), "getFilteredDeviceIssues - deviceDocsList = "
        + deviceDocsList);
    return deviceDocsList;
  }

  /**
   * Get a list of filtered user issues for a given user.
   */
  public List<UserHasDocuments> getFilteredUserIssues(User user) {

    // Same flow as getFilteredDeviceIssues but over the user's link rows: filtered by user, joined
    // to the filtered Issue builder, null on SQLException.
    List<UserHasDocuments> userDocsList = null;
    try {
      QueryBuilder <UserHasDocuments,Integer> userHasDocsQb;
      userHasDocsQb = getDbHelper().getUserHasDocumentsDao().queryBuilder();
      userHasDocsQb.where().eq("user_id", user);

      QueryBuilder <Issue, Integer> issueQb = filterIssues();
      userHasDocsQb.join(issueQb);
      PreparedQuery <UserHasDocuments> issuePq = userHasDocsQb.prepare();

      userDocsList = getDbHelper().getUserHasDocumentsDao().query(issuePq);
    } catch (SQLException e) {
      e.printStackTrace();
    }

    Log.d(getClass().getSimpleName(), "getFilteredUserIssues - userDocsList = "
        + userDocsList);
    return userDocsList;
  }

  /**
   * Get a list of filtered device titles for a given device.
   */
  public LinkedList<TitleListElement> getFilteredDeviceTitles(Device device) {

    // Created before the try block, so on a caught exception the caller receives an empty or
    // partly filled list instead of null.
    LinkedList<TitleListElement> titleList = new LinkedList<TitleListElement>();

    try {
      QueryBuilder <DeviceHasDocuments,Integer> deviceHasDocsQb;
      deviceHasDocsQb = getDbHelper().getDeviceHasDocumentsDao().queryBuilder();

      // Only the issue column of each link row is fetched; the loop below reads nothing else from
      // these rows.
      deviceHasDocsQb.selectColumns("issue_id");
      deviceHasDocsQb.where().eq("device_id", device);

      // Filter on issues
      QueryBuilder <Issue, Integer> issueQb = filterIssues();
      deviceHasDocsQb.join(issueQb);
      PreparedQuery <DeviceHasDocuments> issuePq = deviceHasDocsQb.prepare();

      List<DeviceHasDocuments> deviceDocsList =
          getDbHelper().getDeviceHasDocumentsDao().query(issuePq);

      // Keeps each title once, in the order its first matching issue came back from the joined
      // query; whether two Title objects count as the same depends on Title's equals and hashCode.
      LinkedHashSet<Title> titleSet = new LinkedHashSet<Title>();
      for (DeviceHasDocuments deviceDoc : deviceDocsList) {
          titleSet.add(deviceDoc.getIssue().getTitle());
      }

      // Add issue of specified title with latest start timestamp.
      for (Title title : titleSet) {
        QueryBuilder <Issue, Integer> latestIssueQb;
        latestIssueQb = getDbHelper().getIssueDao().queryBuilder();
        // This lookup filters on the title alone, not on the current filter parameters, so the
        // chosen issue need not be one of the issues that matched above.
        latestIssueQb.where().eq("title_id", title);
        latestIssueQb.orderBy("start_ts", false);
        // Latest start_ts wins, and issue_id_field breaks ties, also descending. Example: issues
        // (id 3, start 200), (id 5, start 100) and (id 7, start 200) pick id 7.
        latestIssueQb.orderBy("issue_id_field", false);
        Issue issue = getDbHelper().getIssueDao().queryForFirst(latestIssueQb.prepare());
        // One element per distinct title, pairing it with that title's latest issue, in titleSet
        // order.
        titleList.add(new TitleListElement(title, issue));
      }
    } catch (SQLException e) {
      e.printStackTrace();
    } catch (ClassCastException cce) {
      cce.printStackTrace();
    }

    Log.d(getClass().getSimpleName(), "getFilteredDeviceTitles - titleList = " + titleList);
    return titleList;
  }


  /**
   * Get a list of filtered user titles for a given user.
   */
  public LinkedList<TitleListElement> getFilteredUserTitles(User user) {

    // Mirrors getFilteredDeviceTitles for a user: an empty list is returned if the first query
    // throws, and only SQLException is caught.
    LinkedList<TitleListElement> titleList = new LinkedList<TitleListElement>();

    try {
      QueryBuilder <UserHasDocuments,Integer> userHasDocsQb;
      userHasDocsQb = getDbHelper().getUserHasDocumentsDao().queryBuilder();

      // Only the issue column is fetched, as the loop below uses nothing but each row's issue.
      userHasDocsQb.selectColumns("issue_id");
      userHasDocsQb.where().eq("user_id", user);

      // Filter on issues
      QueryBuilder <Issue, Integer> issueQb = filterIssues();
      userHasDocsQb.join(issueQb);
      PreparedQuery <UserHasDocuments> issuePq = userHasDocsQb.prepare();
      List<UserHasDocuments> userDocsList =
          getDbHelper().getUserHasDocumentsDao().query(issuePq);

      // Distinct titles in first-seen order, as decided by Title's equals and hashCode.
      LinkedHashSet<Title> titleSet = new LinkedHashSet<Title>();
      for (UserHasDocuments userDoc : userDocsList) {
           titleSet.add(userDoc.getIssue().getTitle());
      }

      // Add issue of specified title with latest start timestamp.
      for (Title title : titleSet) {
        QueryBuilder <Issue, Integer> latestIssueQb;
        latestIssueQb = getDbHelper().getIssueDao().queryBuilder();
        latestIssueQb.where().eq("title_id", title);
        // Newest issue of the title by start_ts, ties broken by the larger issue_id_field; the
        // filter parameters do not apply to this lookup.
        latestIssueQb.orderBy("start_ts", false);
        latestIssueQb.orderBy("issue_id_field", false);
        Issue issue = getDbHelper().getIssueDao().queryForFirst(latestIssueQb.prepare());
        titleList.add(new TitleListElement(title, issue));
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    Log.d(getClass().getSimpleName(), "getFilteredUserTitles - titleList = " + titleList);
    return titleList;
  }

 /**
   * Get a list of user my documents for a given user.
   */
  public List<UserHasDocuments> getFilteredUserMyDocuments(User user) {
    // Null if a query throws; otherwise the user's link rows whose issue passes the filter and
    // also has a UserMyDocuments row for the same user.
    List<UserHasDocuments> userMyDocs = null;
    try {
      QueryBuilder <UserMyDocuments,Integer> userMyDocsQb;
      userMyDocsQb = getDbHelper().getUserMyDocumentsDao().queryBuilder();
      // Joined into the Issue builder below, so an issue survives only if this user has a
      // UserMyDocuments row for it.
      userMyDocsQb.where().eq("user_id", user);

      QueryBuilder <UserHasDocuments,Integer> userHasDocsQb;
      userHasDocsQb = getDbHelper().getUserHasDocumentsDao().queryBuilder();
      // The outer query is limited to the same user, so only this user's UserHasDocuments rows
      // come back.
      userHasDocsQb.where().eq("user_id",user);
      QueryBuilder <Issue,Integer> issueQb = filterIssues();
      issueQb.join(userMyDocsQb);
      // Join chain UserHasDocuments, then Issue with the filter clause, then UserMyDocuments; each
      // joined builder's WHERE is ANDed in, narrowing the rows.
      PreparedQuery <UserHasDocuments> userDocPq = userHasDocsQb.join(issueQb).prepare();
      userMyDocs = getDbHelper().getUserHasDocumentsDao().query(userDocPq);
      Log.d(getClass().getSimpleName(), "getFilteredUserMyDocuments - userDocs = " + userMyDocs);
      UserHasDocuments userDoc = getDbHelper().getUserHasDocumentsDao().queryForFirst(
          getDbHelper().getUserHasDocumentsDao().queryBuilder().where().
          eq("user_id",user).prepare());
      Log.d(getClass().getSimpleName(), "getFilteredUserMyDocuments - userDoc = " + userDoc);

      List<UserHasDocuments> myDocs = getDbHelper().getUserHasDocumentsDao().queryForAll();
      Log.d(getClass().getSimpleName(), "getFilteredUserMyDocuments - myDocs = " + myDocs);

      // With title sorting on, the order from filterIssues (by issue_name) is replaced in memory
      // by the name of each issue's title.
      if (FilterParameters.IssueFilterParameters.titleSort == 1) {
        Collections.sort(userMyDocs, new Comparator<UserHasDocuments>() {
          @Override
          public int compare(UserHasDocuments doc1,UserHasDocuments doc2) {
            // Needs each row's issue and its title to be loaded with a name; a null at any step
            // makes the comparator throw.
            String titleName1 = doc1.getIssue().getTitle().getName();
            String titleName2 = doc2.getIssue().getTitle().getName();
            // String.compareTo is case-sensitive and compares UTF-16 char codes, so "Zeit" sorts
            // before "atlas" because uppercase letters have lower codes.
            return titleName1.compareTo(titleName2);
          }
        });
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    Log.d(getClass().getSimpleName(), "getFilteredUserMyDocuments - userDocs = " + userMyDocs);
    return userMyDocs;
  }

 /**
   * Get a list of device my documents for a given Device.
   */
  public List<DeviceHasDocuments> getFilteredDeviceMyDocuments(Device device) {
    // Null if the query throws; otherwise this device's link rows whose issue passes the filter
    // and has a DeviceMyDocuments row for the same device.
    List<DeviceHasDocuments> deviceMyDocs = null;
    try {
      QueryBuilder <DeviceMyDocuments,Integer> deviceMyDocsQb;
      deviceMyDocsQb = getDbHelper().getDeviceMyDocumentsDao().queryBuilder();
      deviceMyDocsQb.where().eq("device_id", device);

      QueryBuilder <DeviceHasDocuments,Integer> deviceHasDocsQb;
      deviceHasDocsQb = getDbHelper().getDeviceHasDocumentsDao().queryBuilder();
      deviceHasDocsQb.where().eq("device_id", device);
      QueryBuilder <Issue,Integer> issueQb = filterIssues();
      // Narrows the filtered issues to those with a DeviceMyDocuments row for this device before
      // they are joined into the outer query.
      issueQb.join(deviceMyDocsQb);
      // Outer rows are DeviceHasDocuments for the same device, kept only when their issue survives
      // both the filter and the my-documents join.
      PreparedQuery <DeviceHasDocuments> deviceDocPq = deviceHasDocsQb.join(issueQb).prepare();

      deviceMyDocs = getDbHelper().getDeviceHasDocumentsDao().query(deviceDocPq);

      // Same in-memory, case-sensitive sort by title name as the user variant, applied only when
      // titleSort is 1.
      if (FilterParameters.IssueFilterParameters.titleSort == 1) {
        Collections.sort(deviceMyDocs, new Comparator<DeviceHasDocuments>() {
          @Override
          public int compare(DeviceHasDocuments doc1,DeviceHasDocuments doc2) {
            String titleName1 = doc1.getIssue().getTitle().getName();
            String titleName2 = doc2.getIssue().getTitle().getName();
            return titleName1.compareTo(titleName2);
          }
        });
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }

    Log.d(getClass().getSimpleName(), "getFilteredDeviceMyDocuments - deviceMyDocs = "
          + deviceMyDocs);

    return deviceMyDocs;
  }

  /*******************************************************************
      Retrieve Info from DB
  *******************************************************************/

  /**
   * Get a list of Users for a given offline hash.
   */
  public List<User> getOfflineUser(String offlineHash) {
    // Null if the query throws; otherwise every user whose offline_hash_field equals the given
    // hash, an empty list when none does.
    List<User> userList = null;
    try {
      userList = getDbHelper().getUserDao().query(
          getDbHelper().getUserDao().queryBuilder().where().
                eq("offline_hash_field", offlineHash).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return userList;
  }

  /**
   * Get a list of Devices for a given publisher and uid.
   */
  public List<Device> getOfflineDevice(String publisherId, String uid) {

    List<Device> deviceList = null;
    try {
      // Both publisher_id and u_id must match; null on SQLException and an empty list when nothing
      // matches.
      deviceList = getDbHelper().getDeviceDao().query(getDbHelper().getDeviceDao().queryBuilder().
            where().eq("publisher_id", publisherId).and().eq("u_id", uid).
            prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return deviceList;
  }

  public Group getGroupByGroupId(int groupId) {
    List<Group> groupList = null;
    try {
      // Looks up by group_id_field, not by the row's own id column, and returns the first row of
      // the result list.
      groupList = getDbHelper().getGroupDao().query(
          getDbHelper().getGroupDao().queryBuilder().where().
          eq("group_id_field", groupId).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return groupList.get(0);
  }

  public Languages getLanguageByLanguageCode(String langCode) {
    List<Languages> langList = null;
    try {
      // Matches on two_digit_lang_code and returns the first row of the result list.
      langList = getDbHelper().getLanguagesDao().query(
          getDbHelper().getLanguagesDao().queryBuilder().where().
          eq("two_digit_lang_code", langCode).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return langList.get(0);
  }

  public Topic getTopicByTopicId(int topicId) {
    List<Topic> topicList = null;
    try {
      // Matches on topic_id_field and returns the first row of the result list.
      topicList = getDbHelper().getTopicDao().query(
          getDbHelper().getTopicDao().queryBuilder().where().
          eq("topic_id_field", topicId).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return topicList.get(0);
  }

  public Title getTitleByTitleId(int titleId) {
    List<Title> titleList = null;
    Title title = null;
    try {
      titleList = getDbHelper().getTitleDao().query(
          getDbHelper().getTitleDao().queryBuilder().where().
          eq("title_id_field", titleId).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    // Null when no title has this id; otherwise the first match.
    if (titleList.size() > 0) {
      title = titleList.get(0);
    }
    return title;
  }

  public Issue getIssueByIssueId(int issueId) {
    List<Issue> issueList = null;
    Issue issue = null;
    Log.i(getClass().getSimpleName(), "issueId = "+ issueId);
    try {
      issueList = getDbHelper().getIssueDao().query(
          getDbHelper().getIssueDao().queryBuilder().where().
          eq("issue_id_field", issueId).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    Log.i(getClass().getSimpleName(), "issueList = " + issueList);
    // Null when no issue has this id; otherwise the first match.
    if (issueList.size() > 0) {
      issue = issueList.get(0);
    }
    return issue;
  }

  public User getUserByCustomerId(int customerId) {
    Log.i(getClass().getSimpleName(), "getUserByCustomerId = "+ customerId);
    User user = null;
    try {
      // queryForFirst gives null when no user has this customer id, and user stays null when the
      // query throws.
      user = getDbHelper().getUserDao().queryForFirst(
          getDbHelper().getUserDao().queryBuilder().where().
          eq("customer_id", customerId).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return user;
  }

  public Device getDeviceByCustomerId(int customerId) {
    List<Device> deviceList = null;
    try {
      deviceList = getDbHelper().getDeviceDao().query(
          getDbHelper().getDeviceDao().queryBuilder().where().
          eq("customer_id", customerId).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    // Falls back to a new Device object rather than null when nothing matches or the query threw,
    // so getDeviceBookmarks always receives a device to filter on.
    return (deviceList != null && !deviceList.isEmpty()) ? deviceList.get(0) : new Device();
  }

  public List<Group> getGroupsByCustomerId(int customerId, boolean isUser) {
    List<Group> groupList = null;
    try {
      // Both branches build the same chain: Group joined to IssueHasGroups, to Issue, to the link
      // table, to the owner filtered by customer_id. The result is the groups of issues linked to
      // that customer, and the filter parameters play no part here.
      if (isUser) {
        QueryBuilder <User, Integer> userQb;
        userQb = getDbHelper().getUserDao().queryBuilder();
        userQb.where().eq("customer_id", customerId);

        QueryBuilder <UserHasDocuments, Integer> userHasDocQb;
        userHasDocQb = getDbHelper().getUserHasDocumentsDao().queryBuilder();
        userHasDocQb.join(userQb);

        QueryBuilder <Issue, Integer> issueQb;
        issueQb = getDbHelper().getIssueDao().queryBuilder();
        issueQb.join(userHasDocQb);

        QueryBuilder <IssueHasGroups, Integer> issueHasGroup;
        issueHasGroup = getDbHelper().getIssueHasGroupDao().queryBuilder();
        issueHasGroup.join(issueQb);

        QueryBuilder <Group, Integer> groupQb;
        groupQb = getDbHelper().getGroupDao().queryBuilder();
        groupQb.join(issueHasGroup);

        // Running the outermost builder executes the whole chain; the customer_id condition on the
        // innermost builder is ANDed into the final statement.
        groupList = groupQb.query();
      } else {
        QueryBuilder <Device, Integer> deviceQb;
        deviceQb = getDbHelper().getDeviceDao().queryBuilder();
        deviceQb.where().eq("customer_id", customerId);

        QueryBuilder <DeviceHasDocuments, Integer> deviceHasDocQb;
        deviceHasDocQb = getDbHelper().getDeviceHasDocumentsDao().queryBuilder();
        deviceHasDocQb.join(deviceQb);

        QueryBuilder <Issue, Integer> issueQb;
        issueQb = getDbHelper().getIssueDao().queryBuilder();
        issueQb.join(deviceHasDocQb);

        QueryBuilder <IssueHasGroups, Integer> issueHasGroup;
        issueHasGroup = getDbHelper().getIssueHasGroupDao().queryBuilder();
        issueHasGroup.join(issueQb);

        QueryBuilder <Group, Integer> groupQb;
        groupQb = getDbHelper().getGroupDao().queryBuilder();
        groupQb.join(issueHasGroup);

        // Device counterpart of the chain above, reaching groups through DeviceHasDocuments
        // instead of UserHasDocuments.
        groupList = groupQb.query();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return groupList;
  }

  public List<Title> getTitleByCustomerId(int customerId, boolean isUser) {
    List<Title> titleList = null;
    try {
      // Same join chain as getGroupsByCustomerId, ending at Title, so the result is the titles of
      // issues linked to the customer's user or device.
      if (isUser) {
        QueryBuilder <User, Integer> userQb;
        userQb = getDbHelper().getUserDao().queryBuilder();
        userQb.where().eq("customer_id", customerId);

        QueryBuilder <UserHasDocuments, Integer> userHasDocQb;
        userHasDocQb = getDbHelper().getUserHasDocumentsDao().queryBuilder();
        userHasDocQb.join(userQb);

        QueryBuilder <Issue, Integer> issueQb;
        issueQb = getDbHelper().getIssueDao().queryBuilder();
        issueQb.join(userHasDocQb);

        QueryBuilder <Title, Integer> titleQb;
        titleQb = getDbHelper().getTitleDao().queryBuilder();
        titleQb.join(issueQb);

        // Null if any step throws; otherwise the titles reached through the chain.
        titleList = titleQb.query();
      } else {
        QueryBuilder <Device, Integer> deviceQb;
        deviceQb = getDbHelper().getDeviceDao().queryBuilder();
        deviceQb.where().eq("customer_id", customerId);

        QueryBuilder <DeviceHasDocuments, Integer> deviceHasDocQb;
        deviceHasDocQb = getDbHelper().getDeviceHasDocumentsDao().queryBuilder();
        deviceHasDocQb.join(deviceQb);

        QueryBuilder <Issue, Integer> issueQb;
        issueQb = getDbHelper().getIssueDao().queryBuilder();
        issueQb.join(deviceHasDocQb);

        QueryBuilder <Title, Integer> titleQb;
        titleQb = getDbHelper().getTitleDao().queryBuilder();
        titleQb.join(issueQb);

        titleList = titleQb.query();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return titleList;
  }

  public List<Languages> getLanguagesByCustomerId(int customerId, boolean isUser) {
    List<Languages> langList = null;
    try {
      // Same join chain again, ending at Languages: the languages of issues linked to the
      // customer's user or device.
      if (isUser) {
        QueryBuilder <User, Integer> userQb;
        userQb = getDbHelper().getUserDao().queryBuilder();
        userQb.where().eq("customer_id", customerId);

        QueryBuilder <UserHasDocuments, Integer> userHasDocQb;
        userHasDocQb = getDbHelper().getUserHasDocumentsDao().queryBuilder();
        userHasDocQb.join(userQb);

        QueryBuilder <Issue, Integer> issueQb;
        issueQb = getDbHelper().getIssueDao().queryBuilder();
        issueQb.join(userHasDocQb);

        QueryBuilder <Languages, Integer> langQb;
        langQb = getDbHelper().getLanguagesDao().queryBuilder();
        langQb.join(issueQb);

        langList = langQb.query();
      } else {
        QueryBuilder <Device, Integer> deviceQb;
        deviceQb = getDbHelper().getDeviceDao().queryBuilder();
        deviceQb.where().eq("customer_id", customerId);

        QueryBuilder <DeviceHasDocuments, Integer> deviceHasDocQb;
        deviceHasDocQb = getDbHelper().getDeviceHasDocumentsDao().queryBuilder();
        deviceHasDocQb.join(deviceQb);

        QueryBuilder <Issue, Integer> issueQb;
        issueQb = getDbHelper().getIssueDao().queryBuilder();
        issueQb.join(deviceHasDocQb);

        QueryBuilder <Languages, Integer> langQb;
        langQb = getDbHelper().getLanguagesDao().queryBuilder();
        langQb.join(issueQb);

        // Device branch; langList stays null if any builder step throws.
        langList = langQb.query();
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return langList;
  }

  public List<Topic> getTopicByParentId(int parentId) {
    List<Topic> topicList = null;
    try {
      // Child topics of parentId, matched on topic_parent_id_field; null on SQLException.
      topicList = getDbHelper().getTopicDao().query(
          getDbHelper().getTopicDao().queryBuilder().where().
          eq("topic_parent_id_field", parentId).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return topicList;
  }

  public List<DeviceDocumentBookmarks> getDeviceBookmarks(int customerId, int issueId) {
    List<DeviceDocumentBookmarks> deviceDocBookmarkList = null;
    Device device;
    Issue issue;
    try {
      // With no matching device the filter uses the new empty Device from getDeviceByCustomerId;
      // with no matching issue it uses null.
      device = getDeviceByCustomerId(customerId);
      issue = getIssueByIssueId(issueId);
      deviceDocBookmarkList = getDbHelper().getDeviceDocumentBookmarkDao().query(
          getDbHelper().getDeviceDocumentBookmarkDao().queryBuilder().where().
          eq("device_id", device).
          and().eq("issue_id", issue).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return deviceDocBookmarkList;
  }

  public List<UserDocumentBookmark> getUserBookmarks(int customerId, int issueId) {
    List<UserDocumentBookmark> userDocBookmarkList = null;
    User user;
    Issue issue;
    try {
      // User is null when no user has this customer id, and that null is passed on into the
      // filter.
      user = getUserByCustomerId(customerId);
      issue = getIssueByIssueId(issueId);
      userDocBookmarkList = getDbHelper().getUserDocumentBookmarkDao().query(
          getDbHelper().getUserDocumentBookmarkDao().queryBuilder().where().
          eq("user_id", user).
          and().eq("issue_id", issue).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return userDocBookmarkList;
  }

  public UserHasDocuments getUserDocument(Issue issue, User user) {
    Log.i(getClass().getSimpleName(), "issue = "+ issue);
    Log.i(getClass().getSimpleName(), "user = " + user);
    UserHasDocuments userDoc = null;

    try {
      // First link row for this issue and user, or null when there is none or the query throws.
      userDoc = getDbHelper().getUserHasDocumentsDao().queryForFirst(
          getDbHelper().getUserHasDocumentsDao().queryBuilder().where().
          eq("issue_id", issue).and().
          eq("user_id", user).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return userDoc;
  }

  public DeviceHasDocuments getDeviceDocument(Issue issue, Device device) {
    Log.i(getClass().getSimpleName(), "issue = "+ issue);
    Log.i(getClass().getSimpleName(), "device = " + device);
    DeviceHasDocuments deviceDoc = null;
    try {
      // First link row for this issue and device, or null when there is none or the query throws.
      deviceDoc = getDbHelper().getDeviceHasDocumentsDao().queryForFirst(
          getDbHelper().getDeviceHasDocumentsDao().queryBuilder().where().
          eq("issue_id", issue).and().
          eq("device_id", device).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return deviceDoc;
  }

  public List<UserHasDocuments> getRelatedUserIssues(Title title, User user) {
    List<UserHasDocuments> userDocs = null;
    try {
      QueryBuilder <UserHasDocuments,Integer> userHasDocsQb;
      userHasDocsQb = getDbHelper().getUserHasDocumentsDao().queryBuilder();
      // Unlike the filtered listings, this joins a plain Issue builder limited to one title, so
      // every issue of the title linked to the user comes back regardless of FilterParameters and
      // with no ORDER BY.
      userHasDocsQb.where().eq("user_id", user);

      QueryBuilder <Issue,Integer> issueQb;
      issueQb = getDbHelper().getIssueDao().queryBuilder();
      issueQb.where().eq("title_id", title);
      PreparedQuery <UserHasDocuments> userDocPq = userHasDocsQb.join(issueQb).prepare();
      userDocs = getDbHelper().getUserHasDocumentsDao().query(userDocPq);
    } catch (SQLException e) {
      e.printStackTrace();
    }

   return userDocs;
  }

  public List<DeviceHasDocuments> getRelatedDeviceIssues(Title title, Device device) {
    List<DeviceHasDocuments> deviceDocs = null;
    try {
      QueryBuilder <DeviceHasDocuments,Integer> deviceHasDocsQb;
      deviceHasDocsQb = getDbHelper().getDeviceHasDocumentsDao().queryBuilder();
      deviceHasDocsQb.where().eq("device_id", device);

      QueryBuilder <Issue,Integer> issueQb;
      issueQb = getDbHelper().getIssueDao().queryBuilder();
      // Device counterpart: all of the device's link rows whose issue has this title, with no
      // filter parameters and no ordering.
      issueQb.where().eq("title_id", title);
      PreparedQuery <DeviceHasDocuments> deviceDocPq = deviceHasDocsQb.join(issueQb).prepare();
      deviceDocs = getDbHelper().getDeviceHasDocumentsDao().query(deviceDocPq);
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return deviceDocs;
  }

  public List<Issue> getIssueByTopic(Topic topic) {
    List<Issue> issueList = null;
    try {
      // Every issue whose topic_id matches the given topic; null on SQLException.
      issueList = getDbHelper().getIssueDao().query(
          getDbHelper().getIssueDao().queryBuilder().where().
          eq("topic_id", topic).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return issueList;
  }

  public List<Subscription> getSubscriptionsByIssue(Issue issue) {
    List<Subscription> subscriptionList = null;

    try {
        QueryBuilder <IssueHasSubscription , Integer> issueHasSubQb;
        issueHasSubQb = getDbHelper().getIssueHasSubscriptionDao().queryBuilder();
        // The link side fetches only subscription_id for rows of this issue; joining it into the
        // Subscription builder yields the subscriptions linked to the issue.
        issueHasSubQb.selectColumns("subscription_id");
        issueHasSubQb.where().eq("issue_id", issue);

        QueryBuilder <Subscription, Integer> subQb;
        subQb = getDbHelper().getSubscriptionDao().queryBuilder();
        subQb.join(issueHasSubQb);

        subscriptionList = getDbHelper().getSubscriptionDao().query(subQb.prepare());
      } catch (SQLException e) {
        e.printStackTrace();
    }

    return subscriptionList;
  }

  public Subscription getSubscriptionByAppstoreId(String id) {
    Subscription sub = null;
    try {
      // First subscription whose subscription_appstore_id equals id, or null when none does or the
      // query throws.
      sub = getDbHelper().getSubscriptionDao().queryForFirst(
          getDbHelper().getSubscriptionDao().queryBuilder().where().
          eq("subscription_appstore_id", id).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return sub;
  }

  public List<Issue> getIssueByTitle(Title title) {
    List<Issue> issueList = null;
    try {
      // Every issue of the given title, unfiltered and unsorted; null on SQLException.
      issueList = getDbHelper().getIssueDao().query(
          getDbHelper().getIssueDao().queryBuilder().where().
          eq("title_id", title).prepare());
    } catch (SQLException e) {
      e.printStackTrace();
    }
    return issueList;
  }

  /*********************************************************************************************
   *  Private method section
   ********************************************************************************************/

  private DatabaseHelper getDbHelper() {
    return helper;
  }

  /**
   * Builds, but does not run, an Issue query from the static fields of
   * FilterParameters.IssueFilterParameters. Each active filter is ANDed onto the chain, and a list
   * filter counts only when non-null and non-empty, a flag only when it equals 1. Exactly one sort
   * order is then set. Callers join the returned builder into their own query; it is null only if
   * creating it threw.
   */
  @SuppressWarnings("unchecked")
  private QueryBuilder <Issue, Integer>  filterIssues() {
    // Null means no condition has been added yet, so the next one must start the chain with
    // issueQb.where() rather than and().
    Where <Issue, Integer> whereClause = null;

    QueryBuilder <Issue, Integer> issueQb = null;
    try {
      issueQb = getDbHelper().getIssueDao().queryBuilder();

      if (FilterParameters.IssueFilterParameters.titleList != null &&
          !FilterParameters.IssueFilterParameters.titleList.isEmpty()) {
          // Example: titleList [2, 5] gives title_id IN (2, 5) as the first condition.
          whereClause = issueQb.where().
              in("title_id",FilterParameters.IssueFilterParameters.titleList);
      }

      if (FilterParameters.IssueFilterParameters.languageList != null &&
          !FilterParameters.IssueFilterParameters.languageList.isEmpty()) {
          if (whereClause == null) {
            whereClause = issueQb.where().
              in("language_id", FilterParameters.IssueFilterParameters.languageList);
          } else {
            // Example: titleList [2] and languageList [1, 3] give title_id IN (2) AND language_id
            // IN (1, 3).
            whereClause = whereClause.and().
                in("language_id", FilterParameters.IssueFilterParameters.languageList);
          }
      }

      if (FilterParameters.IssueFilterParameters.topicList != null &&
        !FilterParameters.IssueFilterParameters.topicList.isEmpty()) {
          if (whereClause == null) {
            whereClause = issueQb.where().
              in("topic_id",FilterParameters.IssueFilterParameters.topicList);
          } else {
            whereClause = whereClause.and().
                in("topic_id",FilterParameters.IssueFilterParameters.topicList);
          }
      }

      // Only the value 1 adds this condition, so the compared value is always 1 here.
      if (FilterParameters.IssueFilterParameters.featured == 1) {
        if (whereClause == null) {
          whereClause = issueQb.where().
              eq("featured_fiedl", FilterParameters.IssueFilterParameters.featured);
        } else {
          whereClause = whereClause.and().
            eq("featured_fiedl", FilterParameters.IssueFilterParameters.featured);
        }
      }

      // Top-seller flag, added as another ANDed equality only when set to 1.
      if (FilterParameters.IssueFilterParameters.topseller == 1) {
        if (whereClause == null) {
            whereClause = issueQb.where().eq(
                "topseller_field", FilterParameters.IssueFilterParameters.topseller);
        } else {
            whereClause = whereClause.and().eq(
                "topseller_field", FilterParameters.IssueFilterParameters.topseller);
        }
      }

      if (FilterParameters.IssueFilterParameters.arrival == 1) {
        if (whereClause == null) {
          whereClause = issueQb.where().
              eq("arrivals_field", FilterParameters.IssueFilterParameters.arrival);
        } else {
          whereClause = whereClause.and().
              eq("arrivals_field", FilterParameters.IssueFilterParameters.arrival);
        }
      }

      // Group filtering uses a subquery: the issue_id of each IssueHasGroups row whose group_id is
      // in groupList, matched against the issue's id column, so an issue passes if it belongs to
      // at least one listed group.
      if (FilterParameters.IssueFilterParameters.groupList != null &&
        !FilterParameters.IssueFilterParameters.groupList.isEmpty()) {

          QueryBuilder <IssueHasGroups, Integer> issueHasGroupQb;

          issueHasGroupQb = getDbHelper().getIssueHasGroupDao().queryBuilder();
          issueHasGroupQb.selectColumns("issue_id");
          issueHasGroupQb.where().
              in("group_id", FilterParameters.IssueFilterParameters.groupList);
          if (whereClause == null) {
            whereClause = issueQb.where().in("id", issueHasGroupQb);
          } else {
            whereClause = whereClause.and().in("id", issueHasGroupQb);
          }

      }

      if (FilterParameters.IssueFilterParameters.searchString != null &&
             !FilterParameters.IssueFilterParameters.searchString.isEmpty()) {
        if (whereClause == null) {
          // With no other condition, the four LIKE tests are chained with or(), so a match in
          // issue_name, issue_description, issue_teaser or tag is enough. Example: searchString
          // "sea" gives the pattern "%sea%". Any % or _ inside searchString also acts as a LIKE
          // wildcard, since it is concatenated unchanged.
          issueQb.where().like(
            "issue_name", "%"+ FilterParameters.IssueFilterParameters.searchString +"%").
            or().like("issue_description",
                "%" + FilterParameters.IssueFilterParameters.searchString + "%").
            or().like("issue_teaser",
                "%" + FilterParameters.IssueFilterParameters.searchString + "%").or().
            like("tag",
                "%" + FilterParameters.IssueFilterParameters.searchString + "%");
        } else {
          // The four matches are ORed together first, and that is ANDed with the other filters.
          whereClause.like(
              "issue_name", "%" + FilterParameters.IssueFilterParameters.searchString +"%").
              like("issue_description",
                  "%" + FilterParameters.IssueFilterParameters.searchString + "%").
             like("issue_teaser",
                 "%" + FilterParameters.IssueFilterParameters.searchString + "%").
             like("tag",
                 "%" + FilterParameters.IssueFilterParameters.searchString + "%").or(4).and(2);
        }
      }

      // Sort queries.
      if (FilterParameters.IssueFilterParameters.titleSort == 1) {
        // Only the first sort flag equal to 1 applies, checked in the order title, date, language,
        // author; for example, dateSort and authorSort both set to 1 sort by start_ts descending
        // only.
        issueQb.orderBy("issue_name", true);
      } else if (FilterParameters.IssueFilterParameters.dateSort == 1) {
        issueQb.orderBy("start_ts", false);
      } else if (FilterParameters.IssueFilterParameters.languageSort == 1) {
        issueQb.orderBy("language_id", true);
      } else if (FilterParameters.IssueFilterParameters.authorSort == 1) {
        issueQb.orderBy("author", false);
      } else {
        Log.i(getClass().getSimpleName(), "Sort by key");
        // Default order when no sort flag is set: ascending by the titleSort column, then by the
        // issueSort column of Issue.
        issueQb.orderBy("titleSort", true);
        issueQb.orderBy("issueSort", true);
      }
    } catch (SQLException e) {
      e.printStackTrace();
    }
    // Null only when getting the query builder itself threw; otherwise the builder carries
    // whatever conditions were added before any exception.
    return issueQb;
  }
} // End DatabaseSelectStatementManager class
