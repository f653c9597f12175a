package com.evsalia.tabook.persistence.dbclasses;

import android.view.View;
import android.widget.ProgressBar;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.Interface.CustomerInteface;
import com.evsalia.tabook.persistence.DownloadState;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Entity-Class linking a Device to a Document. One Device can have multiple Documents.
 */
@DatabaseTable(tableName = "device_has_documents")
public class DeviceHasDocuments implements CustomerHasDocumentsInterface {

	/**
	 * Column names shared with queries; changing one renames the column in the stored table.
	 */
	public static final String DEVICE_ID_FIELD_NAME = "device_id";
	public static final String ISSUE_ID_FIELD_NAME = "issue_id";
	public static final String UPDATEABLE_FIELD_NAME = "has_update";
	public static final String DOWNLOAD_STATE_FIELD_NAME = "download_state";

	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField(columnName = UPDATEABLE_FIELD_NAME)
	private boolean hasUpdate = false;
	
	/**
	 * Foreign auto-refresh loads the whole Device and Issue whenever this row is read, not just
	 * their ids.
	 */
	@DatabaseField(columnName = DEVICE_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Device device;
	
	@DatabaseField(columnName = ISSUE_ID_FIELD_NAME, foreign = true, foreignAutoRefresh = true)
	private Issue issue;

	@DatabaseField
	private double price;

	@DatabaseField
	private int hideAboButton;

	@DatabaseField
	private int hideSingleButton;
	
	/**
	 * Left null by the no-arg constructor until ORMLite fills it from the row.
	 */
	@DatabaseField(columnName = DOWNLOAD_STATE_FIELD_NAME)
	private DownloadState state;

	/**
	 * Fields without a database annotation are never persisted; they hold view state and reset
	 * when the row is reloaded.
	 */
	private boolean isDownloading = false;
	private ProgressBar mProgressBar;
	private int mProgress;

	/**
	 * Constructor
	 */
	public DeviceHasDocuments() {

	}

	/**
	 * Constructor, sets instance of the object.
	 * 
	 * @param device The device that belongs to this document.
	 * @param issue The issue that belongs to the device.
	 * @param price The individual price.
	 * @param hideAboButton If the to subscribe button should be visible or not;
	 * @param hideSingleButton If the to buy button should be visible or not
	 */
	public DeviceHasDocuments(Device device, Issue issue, double price,
			int hideAboButton, int hideSingleButton) {
		this.device = device;
		this.issue = issue;
		this.price = price;
		this.hideAboButton = hideAboButton;
		this.hideSingleButton = hideSingleButton;
		// New links start as not downloaded, so the progress bar and the menu item start hidden.
		state = DownloadState.NOT_DOWNLOADED;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public CustomerInteface getCustomer() {
		return device;
	}

	@Override
	public void setCustomer(CustomerInteface customer) {
		// Throws ClassCastException for any customer that is not a Device.
		this.device = (Device) customer;
	}

	@Override
	public Issue getIssue() {
		return issue;
	}

	@Override
	public void setIssue(Issue issue) {
		this.issue = issue;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}


	public int getHideAboButton() {
		return hideAboButton;
	}

	public void setHideAboButton(int hideAboButton) {
		this.hideAboButton = hideAboButton;
	}

	public int getHideSingleButton() {
		return hideSingleButton;
	}

	public void setHideSingleButton(int hideSingleButton) {
		this.hideSingleButton = hideSingleButton;
	}

	public boolean isHasUpdate() {
		return hasUpdate;
	}

	public void setHasUpdate(boolean hasUpdate) {
		this.hasUpdate = hasUpdate;
	}
	
	public DownloadState getState() {
		return state;
	}

	public void setState(DownloadState state) {
		this.state = state;
	}

	/**
	 * Requires a non-null state; the bar shows only while downloading.
	 */
	public int getProgressBarVisibility() {
		if (this.state.equals(DownloadState.DOWNLOADING)){
			return View.VISIBLE;
		} else {
			return View.GONE;
		}
	}

	/**
	 * The item shows only once the download is complete.
	 */
	public int getMenuItemVisibility() {
		if (this.state.equals(DownloadState.DOWNLOADED)) {
			return View.VISIBLE;
		} else {
			return View.GONE;
		}
	}

	/**
	 * Writes the same field as setState, so both names always agree.
	 */
	@Override
	public void setDownloadState(DownloadState newState) {
		this.state = newState;
	}

	@Override
	public DownloadState getDownloadState() {
		return this.state;
	}

	public void setIsDownloading(boolean isDownloading) {
		this.isDownloading  = isDownloading ;
	}

	public boolean getIsDownloading() {
		return isDownloading ;
	}

	public void setProgressBar(ProgressBar pBar) {
		this.mProgressBar = pBar ;
	}

	public ProgressBar getProgressBar() {
		return mProgressBar ;
	}

	public void setProgress(int progress) {
		this.mProgress = progress ;
	}

	public int getProgress() {
		return mProgress ;
	}
}
