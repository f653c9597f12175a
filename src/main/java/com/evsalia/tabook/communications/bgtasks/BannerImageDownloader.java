package com.evsalia.tabook.communications.bgtasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.FileUtils;

/**
 * Downloads the image of one banner into its banner folder, under the given file name.
 * BannerDownloader waits for it with get(); the result is the saved file, or null on failure.
 */
public class BannerImageDownloader extends AsyncTask<String, Integer, File> {

	private long startTime;
	private long stopTime;
	private File mImageFile;

	public BannerImageDownloader(Activity activity, File directory, String fileName) {
		mImageFile = new File(directory, fileName);
	}

	protected File doInBackground(String... url) {
		Log.d(getClass().getSimpleName(), "Starting");
		startTime = System.nanoTime();
		try {
			URLConnection connection = new URL(url[0]).openConnection();
			InputStream input = connection.getInputStream();
			FileUtils.copyInputStreamToFile(input, mImageFile);
			return mImageFile;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// A partly written image would count as a complete banner folder on the next run.
		FileUtils.deleteQuietly(mImageFile);
		return null;
	}

	protected void onPostExecute(File result) {
		stopTime = System.nanoTime();
		long timeDifferenceMilliseconds = (stopTime - startTime) / 1000000;
		Log.d(getClass().getSimpleName(), "Finished = " + timeDifferenceMilliseconds + " " + result);
	}
}
