/*
 * Parses and persists a library response string for one customer through the shared Parser on a
 * background thread. It then sets mHasFinishedLibraryParser on the display handler and calls
 * continueDownloads(true). The first argument is the response text. The returned "Executed" is a
 * fixed marker that onPostExecute does not read.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.evsalia.tabook.persistence.jsonparser.Parser;
import com.evsalia.tabook.ui.IssueDisplayHandler;

public class LibraryParser extends AsyncTask<String, Integer, String> {

	private Activity mActivity = null;
	private long startTime;
	private long stopTime;
	private int customerId;
	private IssueDisplayHandler mIssueDisplayHandler;

	public LibraryParser(Activity activity, IssueDisplayHandler issueDisplayHandler, int customerId) {
		mActivity = activity;
		this.customerId = customerId;
		mIssueDisplayHandler = issueDisplayHandler;
	}
	
	protected String doInBackground(String... responseString) {
		Log.d(getClass().getSimpleName(), "Starting");
		startTime = System.nanoTime();
		// Runs entirely off the UI thread. The handler's flag is only set after this call returns.
		Parser.getInstance(mActivity, mIssueDisplayHandler).parseAndPersistLibrary(responseString[0], customerId);
		return "Executed";

	}

	protected void onPostExecute(String result) {
		stopTime = System.nanoTime();
		long timeDifferenceMilliseconds =  (stopTime - startTime) / 1000000;
		Log.d (getClass().getSimpleName(), "Finished = " + timeDifferenceMilliseconds);
		mIssueDisplayHandler.mHasFinishedLibraryParser = true;
		mIssueDisplayHandler.continueDownloads(true);
	}
}
