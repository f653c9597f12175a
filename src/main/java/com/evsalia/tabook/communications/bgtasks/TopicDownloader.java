/*
 * Downloads the topic list from a URL and has the shared Parser persist it for the customer while
 * still on the background thread. onPostExecute then sets mHasFinishedTopicDownloader on the
 * display handler and calls continueDownloads(true). It does this even when the download failed
 * and nothing was parsed. The logged duration runs from startTime, set in doInBackground, to the
 * end of the task, in milliseconds.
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

public class TopicDownloader extends AsyncTask<String, Integer, String> {

	private Activity mActivity = null;
	private long startTime;
	private long stopTime;
	private int customerId;
	private IssueDisplayHandler mIssueDisplayHandler;

	public TopicDownloader(Activity activity, int customerId, IssueDisplayHandler issueDisplayHandler) {
		mActivity = activity;
		this.customerId = customerId;
		mIssueDisplayHandler = issueDisplayHandler;
	}
	
	protected String doInBackground(String... url) {
		Log.d(getClass().getSimpleName(), "Starting");
		startTime = System.nanoTime();
		URL topicUrl;
		String response = null;
		try {
			topicUrl = new URL(url[0]);
			URLConnection connection = topicUrl.openConnection();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream()));
			response = IOUtils.toString(reader);
			reader.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A failed download (null) has nothing to parse.
		if (response != null)
			Parser.getInstance(mActivity, mIssueDisplayHandler).parseAndPersistTopic(response,
					customerId);

		// The returned text is not read by onPostExecute, which only records completion.
		return response;
	}

	protected void onPostExecute(String result) {
		stopTime = System.nanoTime();
		long timeDifferenceMilliseconds =  (stopTime - startTime) / 1000000;
		Log.d (getClass().getSimpleName(), "Finished = " + timeDifferenceMilliseconds);
		mIssueDisplayHandler.mHasFinishedTopicDownloader = true;
		mIssueDisplayHandler.continueDownloads(true);
	}
}
