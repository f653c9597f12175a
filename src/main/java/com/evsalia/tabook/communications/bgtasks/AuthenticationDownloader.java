/*
 * Fetches the text body of the URL given as the first argument on a background thread and returns
 * it unparsed as the task result. A malformed URL or any read failure prints the stack trace and
 * yields null.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.io.IOUtils;

public class AuthenticationDownloader extends AsyncTask<String, Integer, String> {

	/**
	 * Only url[0] is read. Further arguments are ignored.
	 */
	protected String doInBackground(String... url) {
		URL authenticationUrl;
		String response = null;
		try {
			authenticationUrl = new URL(url[0]);
			URLConnection connection = authenticationUrl.openConnection();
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
}
