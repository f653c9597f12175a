/*
 * Stores one bookmark per row, pointing at its Device and Issue through foreign columns; a
 * bookmark is built with the full constructor, and only its page and title can be read back.
 */
package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity-Class of a named page bookmark that a device set in an issue. Kept on this phone only.
 */
@DatabaseTable(tableName = "device_document_bookmarks")
public class DeviceDocumentBookmarks {

	public static final String DEVICE_ID_FIELD_NAME = "device_id";
	public static final String ISSUE_ID_FIELD_NAME = "issue_id";
	public static final String PAGE_FIELD_NAME = "bookmark_page";
	public static final String TITLE_FIELD_NAME = "bookmark_title";

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * The column holds the Device's generated id, and auto-refresh loads the whole Device when a
	 * bookmark is read; the Issue below works the same way.
	 */
	@DatabaseField(columnName = DEVICE_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Device device;

	@DatabaseField(columnName = ISSUE_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Issue issue;

	@DatabaseField(columnName = PAGE_FIELD_NAME)
	private int page;

	@DatabaseField(columnName = TITLE_FIELD_NAME)
	private String title;

	/**
	 * ORMLite needs this constructor to build objects from rows.
	 */
	public DeviceDocumentBookmarks() {

	}

	public DeviceDocumentBookmarks(Device device, Issue issue, int page, String title) {
		this.device = device;
		this.issue = issue;
		this.page = page;
		this.title = title;
	}

	public int getPage() {
		return page;
	}

	public String getTitle() {
		return title;
	}
}
