/*
 * Holds every column of an issue row. Title, Topic and Languages are stored as the generated ids
 * of their rows, and foreign auto-refresh reloads them whole on every read. The public constants
 * name the columns that queries can refer to; fields without a constant take their field name as
 * the column name. Objects come either from the no-arg constructor, which ORMLite uses when
 * reading, or from the full constructor. Apart from id, issueId and titleSort, every persisted
 * field has a getter and a setter.
 */
package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity-Class of one issue of a title, as the library sends it. The server's issue id is kept in
 * its own column; the generated id is what the link tables point at.
 */
@DatabaseTable(tableName = "issue")
public class Issue {

	/**
	 * Column names used by the queries. The featured column keeps the spelling the filter query
	 * uses.
	 */
	public static final String ISSUE_ID_FIELD_NAME = "issue_id_field";
	/**
	 * The title_id, language_id and topic_id columns hold the generated id of the linked row, not
	 * the server's title or topic id.
	 */
	public static final String TITLE_ID_FIELD_NAME = "title_id";
	public static final String LANGUAGE_ID_FIELD_NAME = "language_id";
	public static final String TOPIC_ID_FIELD_NAME = "topic_id";
	/**
	 * All three timestamps are int columns, but only start_ts has a named constant.
	 */
	public static final String START_TS_FIELD_NAME = "start_ts";
	public static final String FEATURED_FIELD_NAME = "featured_fiedl";
	/**
	 * Topseller and arrivals are int columns, like featured, so they hold a number rather than a
	 * boolean.
	 */
	public static final String TOPSELLER_FIELD_NAME = "topseller_field";
	public static final String ARRIVALS_FIELD_NAME = "arrivals_field";
	/**
	 * These text columns have fixed names so that queries can refer to them.
	 */
	public static final String ISSUE_NAME_FIELD_NAME = "issue_name";
	public static final String ISSUE_DESCRIPTION_FIELD_NAME = "issue_description";
	public static final String ISSUE_TEASER_FIELD_NAME = "issue_teaser";
	public static final String TAG_FIELD_NAME = "tag";
	public static final String AUTHOR_FIELD_NAME = "author";

	/**
	 * The database generates it on insert, and it is what the link tables' foreign columns store.
	 * It stays 0 until the issue is created, and this class has no accessor for it.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * Title, language and topic are loaded whole with the issue, so getTitle().getName() and
	 * getLanguage().getTwoDigitLangCode() are set on any issue read from the database.
	 */
	@DatabaseField(columnName = TITLE_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Title title;

	@DatabaseField(columnName = ISSUE_DESCRIPTION_FIELD_NAME)
	private String issueDescription;

	@DatabaseField
	private String issueNumber;

	@DatabaseField(columnName = ISSUE_NAME_FIELD_NAME)
	private String issueName;

	@DatabaseField(columnName = AUTHOR_FIELD_NAME)
	private String author;

	@DatabaseField(columnName = ISSUE_TEASER_FIELD_NAME)
	private String issueTeaser;

	/**
	 * The server's issue id. There is no setter, so it can be set only through the full
	 * constructor or by ORMLite when it reads the row.
	 */
	@DatabaseField(columnName = ISSUE_ID_FIELD_NAME)
	private int issueId;

	@DatabaseField
	private String appstoreIdentifier;

	/**
	 * The publisher's order of issues and titles. Their column names are the field names, which
	 * the default sort orders by.
	 */
	@DatabaseField
	private int issueSort;

	/**
	 * Has no getter or setter, so it is set only through the full constructor or filled by ORMLite
	 * from the row.
	 */
	@DatabaseField
	private int titleSort;

	@DatabaseField
	private String publisher;

	/**
	 * The column stores the Topic's generated id, which is 0 for a Topic that was never created.
	 */
	@DatabaseField(columnName = TOPIC_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Topic topic;

	@DatabaseField(columnName = START_TS_FIELD_NAME)
	private int startTimestamp;

	@DatabaseField
	private int endTimestamp;

	@DatabaseField
	private int updateTimestamp;

	@DatabaseField
	private String issueTimezone;

	@DatabaseField
	private int issueYear;

	/**
	 * Languages compares by code, so two Languages read with different issues are equal when their
	 * codes match, even if their generated ids differ.
	 */
	@DatabaseField(columnName = LANGUAGE_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Languages language;

	@DatabaseField(columnName = FEATURED_FIELD_NAME)
	private int issueFeatured;

	@DatabaseField(columnName = TOPSELLER_FIELD_NAME)
	private int issueTopseller;

	@DatabaseField(columnName = ARRIVALS_FIELD_NAME)
	private int issueArrivals;

	@DatabaseField
	private int pages;

	@DatabaseField
	private String coverUrl;

	@DatabaseField
	private String coverOrientation;

	@DatabaseField
	private int coverWidth;

	@DatabaseField
	private int coverHeight;

	@DatabaseField(columnName = TAG_FIELD_NAME)
	private String tag;

	public Issue() {

	}

	/**
	 * Most parameters are ints or Strings, so swapping two of the same type, such as issueSort and
	 * titleSort, still compiles but stores the wrong values. Callers must keep this order. The id
	 * is left at 0 for the database to assign.
	 */
	public Issue(Title title, String issueDescription, String issueNumber, String issueName, String author,
			String issueTeaser, int issueId, String appstoreIdentifier, int issueSort, int titleSort,
			String publisher, Topic topic, int startTimestamp, int endTimestamp, int updateTimestamp,
			String issueTimezone, int issueYear, Languages language, int issueFeatured, int issueTopseller,
			int issueArrivals, int pages, String coverUrl, String coverOrientation, int coverWidth,
			int coverHeight, String tag) {
		this.title = title;
		this.issueDescription = issueDescription;
		this.issueNumber = issueNumber;
		this.issueName = issueName;
		this.author = author;
		this.issueTeaser = issueTeaser;
		this.issueId = issueId;
		this.appstoreIdentifier = appstoreIdentifier;
		this.issueSort = issueSort;
		this.titleSort = titleSort;
		this.publisher = publisher;
		this.topic = topic;
		this.startTimestamp = startTimestamp;
		this.endTimestamp = endTimestamp;
		this.updateTimestamp = updateTimestamp;
		this.issueTimezone = issueTimezone;
		this.issueYear = issueYear;
		this.language = language;
		this.issueFeatured = issueFeatured;
		this.issueTopseller = issueTopseller;
		this.issueArrivals = issueArrivals;
		this.pages = pages;
		this.coverUrl = coverUrl;
		this.coverOrientation = coverOrientation;
		this.coverWidth = coverWidth;
		this.coverHeight = coverHeight;
		this.tag = tag;
	}

	/**
	 * On an issue read from the database, this is the Title loaded with it; on an issue built by
	 * the constructor, it is whatever object was passed in, possibly null.
	 */
	public Title getTitle() {
		return title;
	}

	public void setTitle(Title title) {
		this.title = title;
	}

	public String getIssueDescription() {
		return issueDescription;
	}

	public void setIssueDescription(String issueDescription) {
		this.issueDescription = issueDescription;
	}

	public String getIssueNumber() {
		return issueNumber;
	}

	public void setIssueNumber(String issueNumber) {
		this.issueNumber = issueNumber;
	}

	public String getIssueName() {
		return issueName;
	}

	public void setIssueName(String issueName) {
		this.issueName = issueName;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getIssueTeaser() {
		return issueTeaser;
	}

	public void setIssueTeaser(String issueTeaser) {
		this.issueTeaser = issueTeaser;
	}

	/**
	 * Returns the server's id, not the generated id; to look an issue up by it, compare against
	 * the issue_id_field column.
	 */
	public int getIssueId() {
		return issueId;
	}

	public String getAppstoreIdentifier() {
		return appstoreIdentifier;
	}

	public void setAppstoreIdentifier(String appstoreIdentifier) {
		this.appstoreIdentifier = appstoreIdentifier;
	}

	public int getIssueSort() {
		return issueSort;
	}

	public void setIssueSort(int issueSort) {
		this.issueSort = issueSort;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public Topic getIssueTopic() {
		return topic;
	}

	/**
	 * Despite its name, it takes a whole Topic and only replaces the reference; the new topic id
	 * reaches the database only when the issue is saved again.
	 */
	public void setTopicName(Topic topic) {
		this.topic = topic;
	}

	public int getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(int startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public int getEndTimestamp() {
		return endTimestamp;
	}

	public void setEndTimestamp(int endTimestamp) {
		this.endTimestamp = endTimestamp;
	}

	public int getUpdateTimestamp() {
		return updateTimestamp;
	}

	public void setUpdateTimestamp(int updateTimestamp) {
		this.updateTimestamp = updateTimestamp;
	}

	public String getIssueTimezone() {
		return issueTimezone;
	}

	public void setIssueTimezone(String issueTimezone) {
		this.issueTimezone = issueTimezone;
	}

	public int getIssueYear() {
		return issueYear;
	}

	public void setIssueYear(int issueYear) {
		this.issueYear = issueYear;
	}

	public Languages getLanguage() {
		return language;
	}

	public void setLanguage(Languages language) {
		this.language = language;
	}

	public int getIssueFeatured() {
		return issueFeatured;
	}

	public void setIssueFeatured(int issueFeatured) {
		this.issueFeatured = issueFeatured;
	}

	public int getIssueTopseller() {
		return issueTopseller;
	}

	public void setIssueTopseller(int issueTopseller) {
		this.issueTopseller = issueTopseller;
	}

	public int getIssueArrivals() {
		return issueArrivals;
	}

	public void setIssueArrivals(int issueArrivals) {
		this.issueArrivals = issueArrivals;
	}

	public int getPages() {
		return pages;
	}

	public void setPages(int pages) {
		this.pages = pages;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getCoverOrientation() {
		return coverOrientation;
	}

	public void setCoverOrientation(String coverOrientation) {
		this.coverOrientation = coverOrientation;
	}

	public int getCoverWidth() {
		return coverWidth;
	}

	public void setCoverWidth(int coverWidth) {
		this.coverWidth = coverWidth;
	}

	public int getCoverHeight() {
		return coverHeight;
	}

	public void setCoverHeight(int coverHeight) {
		this.coverHeight = coverHeight;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
