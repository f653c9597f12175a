package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Table of a device's annotations in an issue. The reader keeps annotations in a file per customer
 * instead, so the table only holds its generated id.
 */
@DatabaseTable(tableName = "device_document_annotations")
public class DeviceDocumentAnnotations {

	@DatabaseField(generatedId = true)
	private int id;

	public DeviceDocumentAnnotations() {

	}
}
