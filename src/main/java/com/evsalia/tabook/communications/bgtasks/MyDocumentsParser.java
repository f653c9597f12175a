/*
 * Parses a documents response on a background thread and persists it as either user or device
 * documents, chosen by the isUser flag given at construction. When done it calls
 * libraryDownloadComplete on the display handler instead of continueDownloads.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.evsalia.tabook.persistence.jsonparser.Parser;
import com.evsalia.tabook.ui.IssueDisplayHandler;

public class MyDocumentsParser extends AsyncTask<String, Integer, String> {

	private Activity mActivity = null;
	private long startTime;
	private long stopTime;
	private int customerId;
	private IssueDisplayHandler mIssueDisplayHandler;
	private boolean mIsUser;

	public MyDocumentsParser(Activity activity, IssueDisplayHandler issueDisplayHandler, int customerId, boolean isUser) {
		mActivity = activity;
		this.customerId = customerId;
		mIssueDisplayHandler = issueDisplayHandler;
		mIsUser = isUser;
	}
	
	protected String doInBackground(String... responseString) {
		Log.d(getClass().getSimpleName(), "Starting");
		startTime = System.nanoTime();
		// true routes to the user parse and false to the device parse. Both take the response text
		// from the first argument and the customer id.
		if(mIsUser) {
			Parser.getInstance(mActivity, mIssueDisplayHandler).parseAndPersistUserDocuments(responseString[0], customerId);
		}
		else {
			Parser.getInstance(mActivity, mIssueDisplayHandler).parseAndPersistDeviceDocuments(responseString[0], customerId);
		}
		return "Executed";

	}

	protected void onPostExecute(String result) {
		stopTime = System.nanoTime();
		long timeDifferenceMilliseconds =  (stopTime - startTime) / 1000000;
		Log.d (getClass().getSimpleName(), "Finished = " + timeDifferenceMilliseconds);
		mIssueDisplayHandler.libraryDownloadComplete();
	}
}
