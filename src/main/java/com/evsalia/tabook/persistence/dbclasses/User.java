package com.evsalia.tabook.persistence.dbclasses;

import com.evsalia.tabook.Interface.CustomerInteface;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity-Class of a user login (e-mail and password), stored so the user can log in offline and
 * be re-authenticated when the session expires. One row per customer id.
 */
@DatabaseTable(tableName = "user")
public class User implements CustomerInteface {

	public static final String CUSTOMER_ID_FIELD_NAME = "customer_id";
	public static final String DEVICE_ID_FIELD_NAME = "device_id";
	public static final String UID_FIELD_NAME = "u_id";
	public static final String PUBLISHER_ID_FIELD_NAME = "publisher_id";
	public static final String OFFLINE_HASH_FIELD_NAME = "offline_hash_field";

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

	/**
	 * Salted hash of e-mail and password, compared at an offline login.
	 */
	@DatabaseField(columnName = OFFLINE_HASH_FIELD_NAME)
	private String offlineLogin;

	@DatabaseField
	private String eMailAddress;

	/**
	 * The MD5 of the password, sent again when the session has to be renewed.
	 */
	@DatabaseField
	private String password;

	public User() {

	}

	public User(String publisher_id, String uid, String offlineLogin, int customer_id, int device_id,
			String eMailAddress, String password) {
		this.publisher_id = publisher_id;
		this.uid = uid;
		this.offlineLogin = offlineLogin;
		this.customer_id = customer_id;
		this.device_id = device_id;
		this.eMailAddress = eMailAddress;
		this.password = password;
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

	public String getOfflineLogin() {
		return offlineLogin;
	}

	public void setOfflineLogin(String offlineLogin) {
		this.offlineLogin = offlineLogin;
	}

	public String geteMailAddress() {
		return eMailAddress;
	}

	public String getPassword() {
		return password;
	}
}
