/*
 * Fetches the library response from a URL but leaves parsing to a later step. onPostExecute stores
 * the raw text in the display handler's mLibraryResponseString, marks the download finished and
 * the parse not yet done, and calls continueDownloads(true). A failed download stores null there.
 * The time from the background start is logged in milliseconds.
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

public class LibraryDownloader extends AsyncTask<String, Integer, String> {
	
	private long startTime;
	private long stopTime;
	private IssueDisplayHandler mIssueDisplayHandler;

	public LibraryDownloader(IssueDisplayHandler issueDisplayHandler) {
		mIssueDisplayHandler = issueDisplayHandler;
	}
	
	protected String doInBackground(String... url) {
		Log.d(getClass().getSimpleName(), "Starting");
		startTime = System.nanoTime();
		URL libraryUrl;
		String response = null;
		// The full URL of every run goes to the info log.
		Log.i (getClass().getSimpleName(), "Library URL = " + url[0]);
		try {

			libraryUrl = new URL(url[0]);
			URLConnection connection = libraryUrl.openConnection();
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
		Log.d (getClass().getSimpleName(), "Finished = " + timeDifferenceMilliseconds);
		mIssueDisplayHandler.mHasFinishedLibraryDownloader = true;
		// A new answer (also one fetched again after a re-login) is not parsed yet
		mIssueDisplayHandler.mHasFinishedLibraryParser = false;
		// Holds null if the URL was malformed or reading failed.
		mIssueDisplayHandler.mLibraryResponseString = result;
		mIssueDisplayHandler.continueDownloads(true);
	}
}
