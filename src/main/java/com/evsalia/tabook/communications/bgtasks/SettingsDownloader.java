/*
 * Downloads settings text from a URL and, back on the UI thread, writes it unchanged to
 * settings.json in the misc directory. A download failure prints a stack trace and returns null,
 * and onPostExecute then writes nothing. A write failure is logged under TAG.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evsalia.tabook.persistence.FolderStructureHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class SettingsDownloader extends AsyncTask<String, Integer, String> {

	private Context mContext;
	private static final String TAG = "Settingsdownloader";
	
	public SettingsDownloader(Context context) {
		mContext = context;
	}
	
	protected String doInBackground(String... url) {
		URL settingsUrl;
		String response = null;
		try {
			settingsUrl = new URL(url[0]);
			URLConnection connection = settingsUrl.openConnection();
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
	
	@Override
	protected void onPostExecute(String result) {
		// A failed download (null) leaves the saved settings file as it is.
		if (result == null) {
			return;
		}
		FileWriter out = null;
		try {
			// save settings file
			File resultFile = new File (FolderStructureHelper.getInstance().getMiscDirectory(mContext), "settings.json");
			// FileWriter truncates the file when it opens, so the new text replaces the old
			// settings instead of extending them.
			out = new FileWriter(resultFile);
			out.write(result);
			out.close();
		} catch (IOException e) {
			Log.v(TAG, "IOException onPostExecute");
			e.printStackTrace();
		} finally {
			// Covers the path where write throws before close. Closing a Writer that is already
			// closed has no effect, so the normal path is unharmed.
			IOUtils.closeQuietly(out);
		}
	}
}
