/*
 * Opens the app's SQLite database through ORMLite and hands out one DAO per entity class, each
 * keyed by an Integer id. Android's open helper calls onCreate for a new database file and
 * onUpgrade when DATABASE_VERSION is higher than the stored version. onUpgrade drops all eighteen
 * tables and then rebuilds them by calling onCreate, so the table lists in both methods must be
 * kept in step. Each getter creates its DAO on the first call and keeps it in a field of this
 * helper instance, and callers such as DatabaseUpdateStatementManager reach the tables only
 * through these getters.
 */
package com.evsalia.tabook.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceDocumentAnnotations;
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
import com.evsalia.tabook.persistence.dbclasses.UserDocumentAnnotations;
import com.evsalia.tabook.persistence.dbclasses.UserDocumentBookmark;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.UserMyDocuments;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Built from the runtime class, so a subclass would log under its own name.
	 */
	private final String LOG_NAME = getClass().getName();
	// name of the database file
	private static final String DATABASE_NAME = "taBook.db";
	// any time you make changes to your database objects, you may have to
	// increase the database version
	private static final int DATABASE_VERSION = 18;

	/**
	 * Each DAO field stays null until its getter is first called; after that the same DAO is
	 * reused for the life of this helper.
	 */
	private Dao<User, Integer> userDao = null;
	private Dao<Device, Integer> deviceDao = null;
	private Dao<DeviceHasDocuments, Integer> deviceHasDocumentsDao = null;
	private Dao<Group, Integer> groupDao = null;
	private Dao<Issue, Integer> issueDao = null;
	private Dao<IssueHasSubscription, Integer> issueHasSubscriptionDao = null;
	private Dao<IssueHasGroups, Integer> issueHasGroupDao = null;
	private Dao<Languages, Integer> languagesDao = null;
	private Dao<Subscription, Integer> subscriptionDao = null;
	private Dao<Title, Integer> titleDao = null;
	private Dao<Topic, Integer> topicDao = null;
	private Dao<UserHasDocuments, Integer> userHasDocumentsDao = null;
	private Dao<DeviceMyDocuments, Integer> deviceMyDocumentsDao = null;
	private Dao<UserMyDocuments, Integer> userMyDocumentsDao = null;
	private Dao<DeviceDocumentBookmarks, Integer> deviceDocumentBookmarkDao = null;
	private Dao<DeviceDocumentAnnotations, Integer> deviceDocumentAnnotationDao = null;
	private Dao<UserDocumentBookmark, Integer> userDocumentBookmarkDao = null;
	private Dao<UserDocumentAnnotations, Integer> userDocumentAnnotationDao = null;

	public DatabaseHelper(Context context) {
		// The version passed here is compared with the one stored in the file; raising it makes
		// the next open run onUpgrade, which deletes every stored row.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * This is called when the database is first created. Creates all tables
	 * that do not exist yet.
	 */
	@Override
	public void onCreate(SQLiteDatabase dataBase, ConnectionSource connectionSource) {
		// createTableIfNotExists leaves an existing table untouched, so this method can run both
		// on a fresh file and again from onUpgrade once the drops are done.
		try {
			TableUtils.createTableIfNotExists(connectionSource, User.class);
			TableUtils.createTableIfNotExists(connectionSource, Device.class);
			TableUtils.createTableIfNotExists(connectionSource, DeviceHasDocuments.class);
			TableUtils.createTableIfNotExists(connectionSource, Group.class);
			TableUtils.createTableIfNotExists(connectionSource, Issue.class);
			TableUtils.createTableIfNotExists(connectionSource, IssueHasGroups.class);
			TableUtils.createTableIfNotExists(connectionSource, IssueHasSubscription.class);
			TableUtils.createTableIfNotExists(connectionSource, Languages.class);
			TableUtils.createTableIfNotExists(connectionSource, Subscription.class);
			TableUtils.createTableIfNotExists(connectionSource, Title.class);
			TableUtils.createTableIfNotExists(connectionSource, Topic.class);
			TableUtils.createTableIfNotExists(connectionSource, UserHasDocuments.class);
			TableUtils.createTableIfNotExists(connectionSource, DeviceMyDocuments.class);
			TableUtils.createTableIfNotExists(connectionSource, UserMyDocuments.class);
			TableUtils.createTableIfNotExists(connectionSource, DeviceDocumentAnnotations.class);
			TableUtils.createTableIfNotExists(connectionSource, DeviceDocumentBookmarks.class);
			TableUtils.createTableIfNotExists(connectionSource, UserDocumentAnnotations.class);
			TableUtils.createTableIfNotExists(connectionSource, UserDocumentBookmark.class);

		} catch (SQLException e) {
			// Only an SQLException from table creation reaches this catch.
			Log.e(LOG_NAME, "Could not create Database Tables", e);
			// Thrown on, so the database is not marked created and the next open creates it again
			throw new RuntimeException(e);
		}

	}

	/**
	 * This is called when the database version is raised. Drops all tables
	 * and creates them again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase dataBase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// oldVersion and newVersion are not read: any upgrade, whatever its size, discards all
		// data and rebuilds the schema from the current entity classes.
		try {

			// The true flag ignores errors, so a table missing from the old schema does not stop
			// the remaining drops.
			TableUtils.dropTable(connectionSource, User.class, true);
			TableUtils.dropTable(connectionSource, Device.class, true);
			TableUtils.dropTable(connectionSource, DeviceHasDocuments.class, true);
			TableUtils.dropTable(connectionSource, Group.class, true);
			TableUtils.dropTable(connectionSource, Issue.class, true);
			TableUtils.dropTable(connectionSource, IssueHasGroups.class, true);
			TableUtils.dropTable(connectionSource, IssueHasSubscription.class, true);
			TableUtils.dropTable(connectionSource, Languages.class, true);
			TableUtils.dropTable(connectionSource, Subscription.class, true);
			TableUtils.dropTable(connectionSource, Title.class, true);
			TableUtils.dropTable(connectionSource, Topic.class, true);
			TableUtils.dropTable(connectionSource, UserHasDocuments.class, true);
			TableUtils.dropTable(connectionSource, DeviceMyDocuments.class, true);
			TableUtils.dropTable(connectionSource, UserMyDocuments.class, true);
			TableUtils.dropTable(connectionSource, DeviceDocumentBookmarks.class, true);
			TableUtils.dropTable(connectionSource, DeviceDocumentAnnotations.class, true);
			TableUtils.dropTable(connectionSource, UserDocumentBookmark.class, true);
			TableUtils.dropTable(connectionSource, UserDocumentAnnotations.class, true);
			// A table added to onCreate but not dropped above would survive upgrades with its old
			// columns, because createTableIfNotExists skips tables that already exist.
			onCreate(dataBase, connectionSource);
		} catch (SQLException e) {
			// onCreate wraps its own failure in a RuntimeException, which this catch does not
			// take, so only a failed drop is logged here and not thrown on.
			Log.e(LOG_NAME, "Could not upgrade the Tables", e);
		}

	}

	/**
	 * Lazily caches the DAO from ORMLite's getDao; every getter in this class follows the same
	 * pattern.
	 */
	public Dao<User, Integer> getUserDao() throws SQLException {
		if (userDao == null) {
			// If getDao throws, the field stays null and the next call tries again.
			userDao = getDao(User.class);
		}
		return userDao;
	}

	public Dao<Device, Integer> getDeviceDao() throws SQLException {
		if (deviceDao == null) {
			deviceDao = getDao(Device.class);
		}
		return deviceDao;
	}

	/**
	 * DatabaseUpdateStatementManager reads and writes per-device download states through this DAO.
	 */
	public Dao<DeviceHasDocuments, Integer> getDeviceHasDocumentsDao() throws SQLException {
		if (deviceHasDocumentsDao == null) {
			deviceHasDocumentsDao = getDao(DeviceHasDocuments.class);
		}
		return deviceHasDocumentsDao;
	}

	public Dao<Group, Integer> getGroupDao() throws SQLException {
		if (groupDao == null) {
			groupDao = getDao(Group.class);
		}
		return groupDao;
	}

	public Dao<Issue, Integer> getIssueDao() throws SQLException {
		if (issueDao == null) {
			issueDao = getDao(Issue.class);
		}
		return issueDao;
	}

	public Dao<IssueHasGroups, Integer> getIssueHasGroupDao() throws SQLException {
		if (issueHasGroupDao == null) {
			issueHasGroupDao = getDao(IssueHasGroups.class);
		}
		return issueHasGroupDao;
	}

	public Dao<IssueHasSubscription, Integer> getIssueHasSubscriptionDao() throws SQLException {
		if (issueHasSubscriptionDao == null) {
			issueHasSubscriptionDao = getDao(IssueHasSubscription.class);
		}
		return issueHasSubscriptionDao;
	}

	public Dao<Languages, Integer> getLanguagesDao() throws SQLException {
		if (languagesDao == null) {
			languagesDao = getDao(Languages.class);
		}
		return languagesDao;
	}

	public Dao<Subscription, Integer> getSubscriptionDao() throws SQLException {
		if (subscriptionDao == null) {
			subscriptionDao = getDao(Subscription.class);
		}
		return subscriptionDao;
	}

	public Dao<Title, Integer> getTitleDao() throws SQLException {
		if (titleDao == null) {
			titleDao = getDao(Title.class);
		}
		return titleDao;
	}

	public Dao<Topic, Integer> getTopicDao() throws SQLException {
		if (topicDao == null) {
			topicDao = getDao(Topic.class);
		}
		return topicDao;
	}

	/**
	 * DatabaseUpdateStatementManager reads and writes per-user download states through this DAO.
	 */
	public Dao<UserHasDocuments, Integer> getUserHasDocumentsDao() throws SQLException {
		if (userHasDocumentsDao == null) {
			userHasDocumentsDao = getDao(UserHasDocuments.class);
		}
		return userHasDocumentsDao;
	}

	public Dao<DeviceMyDocuments, Integer> getDeviceMyDocumentsDao() throws SQLException {
		if (deviceMyDocumentsDao == null) {
			deviceMyDocumentsDao = getDao(DeviceMyDocuments.class);
		}
		return deviceMyDocumentsDao;
	}

	public Dao<UserMyDocuments, Integer> getUserMyDocumentsDao() throws SQLException {
		if (userMyDocumentsDao == null) {
			userMyDocumentsDao = getDao(UserMyDocuments.class);
		}
		return userMyDocumentsDao;
	}

	public Dao<UserDocumentBookmark, Integer> getUserDocumentBookmarkDao() throws SQLException {
		if (userDocumentBookmarkDao == null) {
			userDocumentBookmarkDao = getDao(UserDocumentBookmark.class);
		}
		return userDocumentBookmarkDao;
	}

	public Dao<UserDocumentAnnotations, Integer> getUserDocumentAnnotationDao() throws SQLException {
		if (userDocumentAnnotationDao == null) {
			userDocumentAnnotationDao = getDao(UserDocumentAnnotations.class);
		}
		return userDocumentAnnotationDao;
	}

	public Dao<DeviceDocumentBookmarks, Integer> getDeviceDocumentBookmarkDao() throws SQLException {
		if (deviceDocumentBookmarkDao == null) {
			deviceDocumentBookmarkDao = getDao(DeviceDocumentBookmarks.class);
		}
		return deviceDocumentBookmarkDao;
	}

	public Dao<DeviceDocumentAnnotations, Integer> getDeviceDocumentAnnotationDao() throws SQLException {
		if (deviceDocumentAnnotationDao == null) {
			deviceDocumentAnnotationDao = getDao(DeviceDocumentAnnotations.class);
		}
		return deviceDocumentAnnotationDao;
	}

}
