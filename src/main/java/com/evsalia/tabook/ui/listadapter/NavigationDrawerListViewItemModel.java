/*
 * Holds one navigation drawer entry: its title, an icon resource id (-1 for none, as addHeader
 * uses), whether it is a header row, and whether it is selected.
 */
package com.evsalia.tabook.ui.listadapter;

public class NavigationDrawerListViewItemModel {
	private String mTitle;
	private boolean mIsHeader;
	private int mIconId;
	private boolean mIsSelected;

	public NavigationDrawerListViewItemModel(String title, int iconId,
			boolean header, boolean isSelected) {
		this.mTitle = title;
		this.mIsHeader = header;
		this.mIconId = iconId;
		this.mIsSelected = isSelected;
	}

	/**
	 * Shorthand for a non-header, unselected entry.
	 */
	public NavigationDrawerListViewItemModel(final String title, int iconId) {
		this(title, iconId, false, false);
	}

	// GETTER AND SETTER
	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	public boolean isHeader() {
		return mIsHeader;
	}

	public void setHeader(boolean isHeader) {
		this.mIsHeader = isHeader;
	}

	public int getIconId() {
		return mIconId;
	}

	public void setIconId(int iconId) {
		this.mIconId = iconId;
	}

	/**
	 * Read by the adapter on every bind to choose the background and icon tint.
	 */
	public boolean ismIsSelected() {
		return mIsSelected;
	}

	public void setmIsSelected(boolean mIsSelected) {
		this.mIsSelected = mIsSelected;
	}

}
