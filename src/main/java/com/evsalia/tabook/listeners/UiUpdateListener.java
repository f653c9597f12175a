/*
 * Keeps one lazily created shared instance holding an IssueDisplayHandler, so that any caller can
 * ask it to redisplay the issues through updateUi once initialize has stored the handler.
 */
package com.evsalia.tabook.listeners;

import android.util.Log;

import com.evsalia.tabook.ui.IssueDisplayHandler;

public class UiUpdateListener {
	private static UiUpdateListener instance = null;
	private IssueDisplayHandler mDisplayHandler;

	private UiUpdateListener() {

	}

	public static UiUpdateListener getInstance() {
		if (instance == null)
			instance = new UiUpdateListener();
		return instance;
	}

	public void initialize(IssueDisplayHandler displayHandler) {
		this.mDisplayHandler = displayHandler;

	}

	public void updateUi() {

		Log.d(this.getClass().getSimpleName(), "updateUi");
		// Needs initialize to have run first, since the handler stays null until then.
		mDisplayHandler.displayIssues();

	}

}
