package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity-Class of a publication title (a magazine or a series). One Title has many Issues.
 */
@DatabaseTable(tableName = "title")
public class Title {

	/**
	 * The server's title id, the key the title is looked up and updated by.
	 */
	public static final String TITLE_ID_FIELD_NAME = "title_id_field";

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = TITLE_ID_FIELD_NAME)
	private int title_id;

	@DatabaseField
	private String name;

	@DatabaseField
	private String description;

	@DatabaseField
	private int sort;

	public Title() {

	}

	public Title(int title_id, String name, String description, int sort) {
		this.title_id = title_id;
		this.name = name;
		this.description = description;
		this.sort = sort;
	}

	public int getTitle_id() {
		return title_id;
	}

	public void setTitle_id(int title_id) {
		this.title_id = title_id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	/**
	 * Two instances read separately from the database are the same title when their server ids
	 * match, so sets and filter lists hold each title once.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Title && ((Title) o).title_id == title_id;
	}

	@Override
	public int hashCode() {
		return title_id;
	}
}
