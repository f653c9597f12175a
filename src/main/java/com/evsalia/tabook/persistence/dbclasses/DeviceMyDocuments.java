/*
 * Links a Device and an Issue in one row, together with two integer flags; both foreign objects
 * are loaded whole when the row is read.
 */
package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * The device twin of UserMyDocuments: the issues a device owns or was assigned.
 */
@DatabaseTable(tableName = "device_my_documents")
public class DeviceMyDocuments {

	public static final String DEVICE_ID_FIELD_NAME = "device_id";
	public static final String ISSUE_ID_FIELD_NAME = "issue_id";

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = DEVICE_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Device device;

	@DatabaseField(columnName = ISSUE_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Issue issue;

	/**
	 * No column name is given here, so these two columns take the field names autostart_read and
	 * update.
	 */
	@DatabaseField
	private int autostart_read;

	@DatabaseField
	private int update;

	public DeviceMyDocuments() {

	}

	/**
	 * The id stays 0 until the row is created in the database.
	 */
	public DeviceMyDocuments(Device device, Issue issue, int autostart_read, int update) {
		this.device = device;
		this.issue = issue;
		this.autostart_read = autostart_read;
		this.update = update;
	}

	public void setAutostart_read(int autostart_read) {
		this.autostart_read = autostart_read;
	}

	public void setUpdate(int update) {
		this.update = update;
	}
}
