/*
 * Sends a form POST to the URL in the first argument, with fields "data" and "signature" taken
 * from the second and third arguments, and returns the response body as text. A response without
 * an entity yields "Error". A protocol or I/O failure is caught without logging and yields null,
 * so a caller sees three distinct outcomes.
 */
package com.evsalia.tabook.communications.bgtasks;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class RestorePurchaseCallsAsyncTask extends AsyncTask<String, Integer, String> {

	protected String doInBackground(String... url) {
		HttpClient httpclient = new DefaultHttpClient();
		// POST to the given URL
		HttpPost httppost = new HttpPost(url[0]);
		String stringResponse = null;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					2);
			// Needs at least three arguments, in the order URL, data, signature. The form encoding
			// is done by UrlEncodedFormEntity.
			nameValuePairs.add(new BasicNameValuePair("data", url[1]));
			nameValuePairs.add(new BasicNameValuePair("signature", url[2]));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpEntity responseEntity = httpclient.execute(httppost).getEntity();

			if (responseEntity != null) {
				stringResponse = EntityUtils.toString(responseEntity);
			} else {
				stringResponse = "Error";
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		}
		return stringResponse;
	}
}
