package com.evsalia.tabook.ui.listadapter;

import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.Title;

/**
 * Pairs a Title with the Issue whose cover represents it in the title lists. The list adapters
 * dereference both, so neither may be null once the element is shown.
 */
public class TitleListElement {

	private Title mTitle;
	private Issue mIssue;

	public TitleListElement(Title title, Issue issue) {
		this.mTitle = title;
		this.mIssue = issue;
	}

	/**
	 * @return the mTitle
	 */
	public Title getmTitle() {
		return mTitle;
	}

	/**
	 * @param mTitle the mTitle to set
	 */
	public void setmTitle(Title mTitle) {
		this.mTitle = mTitle;
	}

	/**
	 * @return the mIssue
	 */
	public Issue getmIssue() {
		return mIssue;
	}

	/**
	 * @param mIssue the mIssue to set
	 */
	public void setmIssue(Issue mIssue) {
		this.mIssue = mIssue;
	}
}
