package com.evsalia.tabook.persistence.dbclasses;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity-Class of a subscription offered for issues, keyed by its app store identifier (the
 * Play SKU).
 */
@DatabaseTable(tableName = "subscription")
public class Subscription {

	public static final String APPSTORE_ID_FIELD_NAME = "subscription_appstore_id";

	@DatabaseField(generatedId = true)
	private int id;

	/**
	 * The server's id, kept apart from the generated id, which ORMLite assigns itself.
	 */
	@DatabaseField
	private int subscriptionId;

	@DatabaseField
	private String name;

	@DatabaseField
	private double price;

	@DatabaseField(columnName = APPSTORE_ID_FIELD_NAME)
	private String appstoreIdentifier;

	public Subscription() {

	}

	public Subscription(int subscriptionId, String name, double price, String appstoreIdentifier) {
		this.subscriptionId = subscriptionId;
		this.name = name;
		this.price = price;
		this.appstoreIdentifier = appstoreIdentifier;
	}

	public String getAppstoreIdentifier() {
		return appstoreIdentifier;
	}

	public void setAppstoreIdentifier(String appstoreIdentifier) {
		this.appstoreIdentifier = appstoreIdentifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}
}
