/*
 * Maps one device login to a row of the device table through ORMLite, taking the column names from
 * the public constants so that queries use the same strings. ORMLite uses the no-arg constructor
 * when it builds objects from rows it reads. The four-argument constructor fills every column
 * except the generated id. The accessors implement CustomerInteface, which User implements as
 * well, so code written against that interface can handle either kind of login.
 */
package com.evsalia.tabook.persistence.dbclasses;

import com.evsalia.tabook.Interface.CustomerInteface;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity-Class of a device login (no user account), found again offline by publisher id and
 * uid. One row per customer id.
 */
@DatabaseTable(tableName = "device")
public class Device implements CustomerInteface {

	/**
	 * Changing one of these constants changes the column name that ORMLite reads and writes, and
	 * queries that name the column by this string follow it.
	 */
	public static final String CUSTOMER_ID_FIELD_NAME = "customer_id";
	public static final String DEVICE_ID_FIELD_NAME = "device_id";
	public static final String UID_FIELD_NAME = "u_id";
	public static final String PUBLISHER_ID_FIELD_NAME = "publisher_id";

	/**
	 * The database assigns it when the row is created; it stays 0 on an object that was never
	 * saved.
	 */
	@DatabaseField(generatedId = true)
	private int id;

	@DatabaseField(columnName = CUSTOMER_ID_FIELD_NAME)
	private int customer_id;

	@DatabaseField(columnName = DEVICE_ID_FIELD_NAME)
	private int device_id;

	@DatabaseField(columnName = UID_FIELD_NAME)
	private String uid;

	@DatabaseField(columnName = PUBLISHER_ID_FIELD_NAME)
	private String publisher_id;

	public Device() {

	}

	/**
	 * The id is not set here and stays 0 until ORMLite creates the row.
	 */
	public Device(String publisher_id, String uid, int customer_id, int device_id) {
		this.publisher_id = publisher_id;
		this.uid = uid;
		this.customer_id = customer_id;
		this.device_id = device_id;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getCustomer_id() {
		return customer_id;
	}

	@Override
	public void setCustomer_id(int customer_id) {
		this.customer_id = customer_id;
	}

	@Override
	public int getDevice_id() {
		return device_id;
	}

	@Override
	public void setDevice_id(int device_id) {
		this.device_id = device_id;
	}

	@Override
	public String getUid() {
		return uid;
	}

	@Override
	public void setUid(String uid) {
		this.uid = uid;
	}

	@Override
	public String getPublisher_id() {
		return publisher_id;
	}

	@Override
	public void setPublisher_id(String publisher_id) {
		this.publisher_id = publisher_id;
	}
}
