/*
 * Downloads the group list from a URL and has the shared Parser persist it for the customer while
 * still on the background thread. onPostExecute then sets mHasFinishedGroupDownloader on the
 * display handler and calls continueDownloads(true). The handler therefore learns this step is
 * done even when the download failed and nothing was parsed. The logged duration runs from
 * startTime, set in doInBackground, to the end of the task, in milliseconds.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.evsalia.tabook.persistence.jsonparser.Parser;
import com.evsalia.tabook.ui.IssueDisplayHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class GroupDownloader extends AsyncTask<String, Integer, String> {

	private long startTime;
	private long stopTime;
	private Activity mActivity;
	private int customerId;
	private IssueDisplayHandler mIssueDisplayHandler;

	public GroupDownloader(Activity activity, int customerId, IssueDisplayHandler issueDisplayHandler) {
		mActivity = activity;
		this.customerId = customerId;
		mIssueDisplayHandler = issueDisplayHandler;
	}
	
	protected String doInBackground(String... url) {
		Log.d(getClass().getSimpleName(), "Starting");
		startTime = System.nanoTime();
		URL groupUrl;
		String response = null;
		BufferedReader reader = null;
		try {
			groupUrl = new URL(url[0]);
			URLConnection connection = groupUrl.openConnection();
			reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream()));
			response = IOUtils.toString(reader);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// closeQuietly accepts a null reader, so a failure before the reader was built reaches
			// this point without raising a second exception.
			IOUtils.closeQuietly(reader);
		}
		// A failed download (null) has nothing to parse.
		if (response != null)
			Parser.getInstance(mActivity, mIssueDisplayHandler).parseAndPersistGroup(response, customerId);

		return response;
	}

	/**
	 * result is not read here, since parsing already happened in the background step.
	 */
	protected void onPostExecute(String result) {
		stopTime = System.nanoTime();
		long timeDifferenceMilliseconds =  (stopTime - startTime) / 1000000;
		Log.d (getClass().getSimpleName(), "Finished = " + timeDifferenceMilliseconds);
		mIssueDisplayHandler.mHasFinishedGroupDownloader = true;
		mIssueDisplayHandler.continueDownloads(true);
	}
}
