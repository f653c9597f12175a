/*
 * Writes changes to the link rows that tie issues to users or devices, using its own
 * DatabaseHelper. It is a lazily created singleton; the Context given on the first getInstance
 * call is kept and later ones are ignored. updateDownloadState resolves a customer id to a User or
 * Device through DatabaseSelectStatementManager, then sets the new DownloadState on each matching
 * link row. SQL failures are printed and not thrown to the caller.
 */
package com.evsalia.tabook.persistence;

import android.content.Context;

import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.DeviceHasDocuments;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.persistence.dbclasses.UserHasDocuments;

import java.sql.SQLException;
import java.util.List;

public class DatabaseUpdateStatementManager {

	private Context mContext;

	private static DatabaseUpdateStatementManager instance;
	private DatabaseHelper helper;

	private DatabaseUpdateStatementManager(Context context) {
		helper = new DatabaseHelper(context);
		mContext = context;
	}

	public static DatabaseUpdateStatementManager getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseUpdateStatementManager(context);
		}
		return instance;
	}

	/**
	 * Example: with isUser true and customerId 7, it looks up the user for 7, queries
	 * UserHasDocuments rows whose issue_id and user_id match, and updates each; with no matching
	 * rows nothing is written.
	 */
	public void updateDownloadState(Issue issue, int customerId, boolean isUser, DownloadState status) {
		try {
			// sets the state on all document links of the issue for the given user or device
			if (isUser) {
				User user = DatabaseSelectStatementManager.getInstance(mContext).getUserByCustomerId(customerId);
				List<UserHasDocuments> userHasDocList = getDbHelper().getUserHasDocumentsDao().query(getDbHelper().getUserHasDocumentsDao().queryBuilder().where().eq("issue_id", issue).and().eq("user_id", user).prepare());
				if (userHasDocList != null && !userHasDocList.isEmpty()) {
					for (UserHasDocuments uhd : userHasDocList) {
						uhd.setDownloadState(status);
						// Rows are updated one at a time with no transaction, so a failure partway
						// leaves the earlier rows already changed.
						getDbHelper().getUserHasDocumentsDao().update(uhd);
					}
				}
			}
			else {
				Device device = DatabaseSelectStatementManager.getInstance(mContext).getDeviceByCustomerId(customerId);
				List<DeviceHasDocuments> dhdList = getDbHelper().getDeviceHasDocumentsDao().query(getDbHelper().getDeviceHasDocumentsDao().queryBuilder().where().eq("issue_id", issue).and().eq("device_id", device).prepare());
				if (dhdList != null && !dhdList.isEmpty()) {
					for (DeviceHasDocuments dhd : dhdList) {
						dhd.setDownloadState(status);
						getDbHelper().getDeviceHasDocumentsDao().update(dhd);
					}
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * ORMLite updates the row by its id, so the object must come from the database or carry the id
	 * of an existing row.
	 */
	public void updateUserHasDocument(UserHasDocuments userHasDocument) {
		try {
			getDbHelper().getUserHasDocumentsDao().update(userHasDocument);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void updateDeviceHasDocument(DeviceHasDocuments deviceHasDocument) {
		try {
			getDbHelper().getDeviceHasDocumentsDao().update(deviceHasDocument);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private DatabaseHelper getDbHelper() {
		return helper;
	}

}
