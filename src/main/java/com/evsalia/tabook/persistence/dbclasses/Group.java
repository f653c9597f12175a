package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity-Class of a permission group. Issues belong to groups through IssueHasGroups.
 */
@DatabaseTable(tableName = "group")
public class Group {

	public static final String GROUP_ID_FIELD_NAME = "group_id_field";

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = GROUP_ID_FIELD_NAME)
	private int groupId;

	@DatabaseField
	private int parentId;

	@DatabaseField
	private String name;

	public Group() {

	}

	public Group(int groupId, int parentId, String name) {
		this.groupId = groupId;
		this.parentId = parentId;
		this.name = name;
	}

	public int getGroupId() {
		return groupId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Groups are the same when their server ids match, as FilterParameters compares them.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Group && ((Group) o).groupId == groupId;
	}

	@Override
	public int hashCode() {
		return groupId;
	}
}
