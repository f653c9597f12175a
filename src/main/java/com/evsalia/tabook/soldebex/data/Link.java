package com.evsalia.tabook.soldebex.data;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsalia.tabook.soldebex.reader.ReaderViewControl;

import org.json.JSONObject;

/*
* class represents links to the Web --> internet connection needed
*/
public class Link  extends AbstractEnrichment {
	//url for the link
	
	private String url;
	
	//get the url for this link
	public String getUrl() {
		return url;
	}
	
	//set the url for this link
	public void setUrl(String url) {
		this.url = url;
	}

	//construct a link entity
	public Link(Integer id,JSONObject jsonEnrichment, JSONObject action, Publication parent) {
		super(id,jsonEnrichment,action,parent);
		// The url is taken from the action object unchanged.
		this.setUrl((String) getValue("url",action));
	}
	
	

	@Override
	public View getInlineView(Context context, ViewGroup.LayoutParams layoutParams) {
		return getView(context, layoutParams);
		
	};
	
	@Override
	public View getView(Context context, ViewGroup.LayoutParams layoutParams) {
		// The inline view loads the page itself, so it needs a network connection.
		WebView wv = new WebView(context);
		WebSettings webSettings = wv.getSettings();
		// JavaScript is enabled for the loaded page. A plain WebViewClient keeps link navigation
		// inside this WebView.
		webSettings.setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient());
		wv.loadUrl(getUrl());
		return wv;
	};
	
	/**
	 * Opens the URL in an external app instead of inline. If no app handles it, startActivity
	 * throws ActivityNotFoundException.
	 */
	public View execute(Context context, View fromLayer, ReaderViewControl readerControl, View pressedEnrichmentButton) {
	  
		//open a browser on the device and start navigation
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl()));
		//start the intent to open the browser
		context.startActivity(browserIntent);
		return null;
	}
	
}
