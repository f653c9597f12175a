/*
 * One row per issue-group pair, and both sides are loaded whole when the row is read.
 */
package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity-Class linking an Issue to a permission Group it belongs to.
 */
@DatabaseTable(tableName = "issue_has_groups")
public class IssueHasGroups {

	public static final String ISSUE_ID_FIELD_NAME = "issue_id";
	public static final String GROUP_ID_FIELD_NAME = "group_id";

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Holds the Issue's generated id, not its server issueId; the group column likewise holds the
	 * Group's generated id.
	 */
	@DatabaseField(columnName = ISSUE_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Issue issue;

	@DatabaseField(columnName = GROUP_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Group group;

	public IssueHasGroups() {

	}

	/**
	 * The id is assigned when the row is inserted.
	 */
	public IssueHasGroups(Issue issue, Group group) {
		this.issue = issue;
		this.group = group;
	}
}
