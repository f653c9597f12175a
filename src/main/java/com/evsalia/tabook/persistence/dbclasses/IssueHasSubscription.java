/*
 * One row per issue-subscription pair. Both sides are stored as foreign ids and loaded whole when
 * the row is read.
 */
package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity-Class linking an Issue to a Subscription that includes it.
 */
@DatabaseTable(tableName = "issue_has_subscription")
public class IssueHasSubscription {

	public static final String ISSUE_ID_FIELD_NAME = "issue_id";
	public static final String SUBSCRIPTION_ID_FIELD_NAME = "subscription_id";

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Stores the generated ids of the Issue and the Subscription, so both must already be saved
	 * for the link to point at them.
	 */
	@DatabaseField(columnName = ISSUE_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Issue issue;

	@DatabaseField(columnName = SUBSCRIPTION_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Subscription subscription;

	public IssueHasSubscription() {

	}

	/**
	 * ORMLite fills in the id when the link is created.
	 */
	public IssueHasSubscription(Issue issue, Subscription subscription) {
		this.issue = issue;
		this.subscription = subscription;
	}
}
