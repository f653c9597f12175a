package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Objects;

/**
 * Entity-Class of an issue language, keyed by its two letter code (e.g. "de").
 */
@DatabaseTable(tableName = "languages")
public class Languages {

	public static final String LANG_CODE_FIELD_NAME = "two_digit_lang_code";

	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = LANG_CODE_FIELD_NAME)
	private String twoDigitLangCode;

	@DatabaseField
	private String name;

	public Languages() {

	}

	public Languages(String twoDigitLangCode, String name) {
		this.twoDigitLangCode = twoDigitLangCode;
		this.name = name;
	}

	public String getTwoDigitLangCode() {
		return twoDigitLangCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Languages are the same when their codes match, as FilterParameters compares them.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Languages && Objects.equals(((Languages) o).twoDigitLangCode, twoDigitLangCode);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(twoDigitLangCode);
	}
}
