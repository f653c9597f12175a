/*
 * Maps a drawer topic to a row; topicId and parentId have constants so that queries can refer to
 * those columns by name. The no-arg constructor serves ORMLite, and the full constructor sets
 * every column except the generated id, which is what Issue's topic column stores.
 */
package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity-Class of a topic of the navigation drawer. Topics form a tree through the parent's
 * server id; root topics have parent 0.
 */
@DatabaseTable(tableName = "topic")
public class Topic {

	public static final String TOPIC_ID_FIELD_NAME = "topic_id_field";
	public static final String PARENT_ID_FIELD_NAME = "topic_parent_id_field";

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * The server id, which a child's parentId refers to; it is not the generated id.
	 */
	@DatabaseField(columnName = TOPIC_ID_FIELD_NAME)
	private int topicId;

	@DatabaseField
	private String name;

	/**
	 * Kept as a String rather than a boolean, exactly as it was given.
	 */
	@DatabaseField
	private String selected;

	@DatabaseField(columnName = PARENT_ID_FIELD_NAME)
	private int parentId;

	@DatabaseField
	private int sort;

	public Topic() {

	}

	public Topic(int topicId, String name, String selected, int parentId, int sort) {
		this.topicId = topicId;
		this.name = name;
		this.selected = selected;
		this.parentId = parentId;
		this.sort = sort;
	}

	public int getTopicId() {
		return topicId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSelected() {
		return selected;
	}

	public void setSelected(String selected) {
		this.selected = selected;
	}

	public int getParentId() {
		return parentId;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}
}
