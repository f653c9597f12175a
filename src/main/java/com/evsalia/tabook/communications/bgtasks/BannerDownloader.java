/*
 * Downloads a JSON array of banners, keeps one folder per banner id in step with it, and then
 * tells the display handler to add banners to the layout. For each banner, doInBackground writes
 * its JSON to "<id>_properties.json" and fetches its image when the folder holds fewer than two
 * files or the stored update_ts differs from the downloaded one. Otherwise the folder is left
 * alone. Image downloads run one after another, because each is awaited before the loop moves on.
 * startTime is set in the background step and read in onPostExecute to log the elapsed
 * milliseconds.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evsalia.tabook.persistence.FolderStructureHelper;
import com.evsalia.tabook.ui.IssueDisplayHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerDownloader extends AsyncTask<String, Integer, String> {

	/**
	 * Serves as the Context for folder lookups and is passed on to each image download.
	 */
	private Activity mActivity;
	private long startTime;
	private long stopTime;
	/**
	 * Receives onAddBannersToLayout when the task ends, whatever the result.
	 */
	private IssueDisplayHandler mIssueDisplayHandler;

	public BannerDownloader(Activity activity, int customerId, IssueDisplayHandler issueDisplayHandler) {
		mActivity = activity;
		mIssueDisplayHandler = issueDisplayHandler;
	}
	
	protected String doInBackground(String... url) {
		Log.d(getClass().getSimpleName(), "Starting");
		startTime = System.nanoTime();
		JSONArray bannerArray;
		URL bannerUrl;
		String response = null;
		try {
			bannerUrl = new URL(url[0]);
			URLConnection connection = bannerUrl.openConnection();
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(connection.getInputStream()));
			response = IOUtils.toString(reader);
			reader.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A failed download leaves the banners as they are; onPostExecute still runs.
		if (response == null) {
			return response;
		}
		try {
			bannerArray = new JSONArray(response);

			for (int i = 0; i < bannerArray.length(); i++) {
				JSONObject banner = bannerArray.getJSONObject(i);
				File dir = FolderStructureHelper.getInstance()
						.getBannersDirectory(mActivity, banner.getInt("id"));
				// listFiles gives null when the path is not a readable directory. The banner is
				// then neither saved nor fetched, but the folder cleanup below still runs.
				File[] directoryContent = dir.listFiles();
				if (directoryContent != null) {
					// Fewer than two files means the properties file and the image are not both
					// present, so the banner's JSON is written and its image fetched afresh.
					if (directoryContent.length < 2) {
						saveBannerContents(banner.getInt("id"),
								banner.getString("image"), dir, banner);
						startImageDownload(banner.getString("image"), dir, mActivity);
					} else { // folder contains 2 or more files
						String content = FileUtils
								.readFileToString(new File(
										dir,
										Integer.toString(banner.getInt("id"))
												+ "_properties.json"));
						JSONObject json = new JSONObject(content);
						// Compares the stored timestamp with the server's. For example, 1500 and
						// 1500 skip to the next banner, while 1500 and 1600 empty the folder and
						// save and fetch again.
						if (json.getInt("update_ts") == banner
								.getInt("update_ts")) {
							// local version is up to date
							continue;
						} else {
							// local version is outdated
							// remove all files in directory
							// save new local version
							for (int j = 0; j < directoryContent.length; j++) {
								directoryContent[j].delete();
							}
							saveBannerContents(banner.getInt("id"),
									banner.getString("image"), dir, banner);
							startImageDownload(banner.getString("image"), dir, mActivity);
						}
					}
				}

				File[] existingFolderArray = FolderStructureHelper
						.getInstance().getBannerRootDirectory(mActivity)
						.listFiles();
				// Deletes each folder, with its files, whose name is the id of no banner in the response
				for (int k = 0; k < existingFolderArray.length; k++) {
					boolean isInResponse = false;
					for (int m = 0; m < bannerArray.length(); m++) {
						// The |= keeps any match across all banners. A folder named "7" survives
						// only if some banner in the response has id 7.
						isInResponse |= existingFolderArray[k].getName().equals(Integer.toString(bannerArray.getJSONObject(m).getInt("id")));
					}
					if (!isInResponse) {
						FileUtils.deleteQuietly(existingFolderArray[k]);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return response;
	}

	protected void onPostExecute(String result) {
		stopTime = System.nanoTime();
		// The nanosecond difference divided by 1,000,000 gives milliseconds, so 2,500,000,000 ns
		// logs 2500.
		long timeDifferenceMilliseconds =  (stopTime - startTime) / 1000000;
		Log.d (getClass().getSimpleName(), "Finished = " + timeDifferenceMilliseconds);
		mIssueDisplayHandler.onAddBannersToLayout();
	}

	/**
	 * FileWriter without append replaces any earlier properties file with the banner's full JSON,
	 * which the update_ts check reads back on a later run. imageUrl is only logged here.
	 */
	private void saveBannerContents(int id, String imageUrl, File baseDir,
			JSONObject json) throws IOException {
		Log.d(getClass().getSimpleName(),"saveBannerContents - imageUrl = "
				+ imageUrl);
		File jsonFile = new File(baseDir, Integer.toString(id)
				+ "_properties.json");
		FileWriter out;
		out = new FileWriter(jsonFile);
		out.write(json.toString());
		out.close();
	}
	private void startImageDownload(String url, File filePath, Context context) {
		Log.d(getClass().getSimpleName(), "startImageDownload - URL = " + url);
		String[] imageUrlSplitArray = url.split("/");

		try {
			new BannerImageDownloader(mActivity, filePath, imageUrlSplitArray[imageUrlSplitArray.length-1]).execute(url).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
	}
	
}
