/*
 * Fetches the documents response from a URL without parsing it. onPostExecute marks the download
 * finished on the display handler, stores the raw text in mMyDocumentsResponseString, and calls
 * continueDownloads(true). Unlike the library download, it leaves every parser flag untouched.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.os.AsyncTask;
import android.util.Log;

import com.evsalia.tabook.ui.IssueDisplayHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class MyDocumentsDownloader extends AsyncTask<String, Integer, String> {
	
	private long startTime;
	private long stopTime;
	private IssueDisplayHandler mIssueDisplayHandler;

	public MyDocumentsDownloader(IssueDisplayHandler issueDisplayHandler) {
		mIssueDisplayHandler = issueDisplayHandler;
	}
	
	protected String doInBackground(String... url) {
		Log.d(getClass().getSimpleName(), "Starting");
		startTime = System.nanoTime();
		URL myDocumentsUrl;
		// Remains null when the URL is malformed or reading fails, and that null is what the
		// handler receives.
		String response = null;
		try {

			myDocumentsUrl = new URL(url[0]);
			URLConnection connection = myDocumentsUrl.openConnection();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream()));
			response = IOUtils.toString(reader);
			reader.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;

	}

	protected void onPostExecute(String result) {
		stopTime = System.nanoTime();
		long timeDifferenceMilliseconds =  (stopTime - startTime) / 1000000;
		Log.d(getClass().getSimpleName(), "Finished = " + timeDifferenceMilliseconds);
		mIssueDisplayHandler.mHasFinishedMyDocumentsDownloader = true;
		mIssueDisplayHandler.mMyDocumentsResponseString = result;
		mIssueDisplayHandler.continueDownloads(true);
	}
}
