package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Separate table from user_has_documents; its rows carry read and update flags instead of price
 * and download state.
 */
@DatabaseTable(tableName = "user_my_documents")
public class UserMyDocuments {

	public static final String USER_ID_FIELD_NAME = "user_id";
	public static final String ISSUE_ID_FIELD_NAME = "issue_id";

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Auto-refresh loads the full User and Issue on each read of a row.
	 */
	@DatabaseField(columnName = USER_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private User user;

	@DatabaseField(columnName = ISSUE_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Issue issue;

	/**
	 * Kept as plain ints, so any value is stored as given.
	 */
	@DatabaseField
	private int autostart_read;
	
	@DatabaseField
	private int update;

	public UserMyDocuments() {

	}

	/**
	 * Leaves id at zero; ORMLite assigns it when the row is created.
	 */
	public UserMyDocuments(User user, Issue issue, int autostart_read,
			int update) {
		this.user = user;
		this.issue = issue;
		this.autostart_read = autostart_read;
		this.update = update;
	}

	/**
	 * @return the id
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the user
	 */
	public User getUser() {
		return user;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * @return the issue
	 */
	public Issue getIssue() {
		return issue;
	}

	/**
	 * @param issue
	 *            the issue to set
	 */
	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	/**
	 * @return the autostart_read
	 */
	public int getAutostart_read() {
		return autostart_read;
	}

	/**
	 * @param autostart_read
	 *            the autostart_read to set
	 */
	public void setAutostart_read(int autostart_read) {
		this.autostart_read = autostart_read;
	}

	/**
	 * @return the update
	 */
	public int getUpdate() {
		return update;
	}

	/**
	 * @param update
	 *            the update to set
	 */
	public void setUpdate(int update) {
		this.update = update;
	}
}
