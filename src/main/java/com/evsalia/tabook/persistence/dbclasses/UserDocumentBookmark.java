package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity-Class of a named page bookmark that a user set in an issue. Kept on this phone only.
 */
@DatabaseTable(tableName = "user_document_bookmark")
public class UserDocumentBookmark {

	public static final String USER_ID_FIELD_NAME = "user_id";
	public static final String ISSUE_ID_FIELD_NAME = "issue_id";
	public static final String PAGE_FIELD_NAME = "bookmark_page";
	public static final String TITLE_FIELD_NAME = "bookmark_title";

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = USER_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private User user;

	@DatabaseField(columnName = ISSUE_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Issue issue;

	@DatabaseField(columnName = PAGE_FIELD_NAME)
	private int page;

	@DatabaseField(columnName = TITLE_FIELD_NAME)
	private String title;

	public UserDocumentBookmark() {

	}

	public UserDocumentBookmark(User user, Issue issue, int page, String title) {
		this.user = user;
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
