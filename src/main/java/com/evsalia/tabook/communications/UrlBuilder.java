package com.evsalia.tabook.communications;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;

public class UrlBuilder {
	
	//base Url
	private String baseUrl;
	private String accountUrl;
	
	public UrlBuilder() {
		Properties props = new Properties();
		try {
		    File root = Environment.getExternalStorageDirectory();
		    File mergedConfig = new File(root, "mergedConfig.properties");
		    FileInputStream fis = new FileInputStream(mergedConfig);
		    try {
		    	props.load(fis);
		    } finally {
		    	fis.close();
		    }
		} catch (FileNotFoundException e) {
			Log.e(this.getClass().toString(), "FileNotFound");
		    e.printStackTrace();
		} catch (IOException e) {
			Log.e(this.getClass().toString(), "IOException");
			e.printStackTrace();
		}
		//base url of the API
		baseUrl = props.getProperty("CST_API_CHECK1");
		//base url of the account webview
		accountUrl = props.getProperty("LOGIN_WEBVIEW_URL");
	}
	
	//Authentication methods
	
	/**
	 * Creates the authentication url for one body
	 * 
	 * @param publisherId id of the entire publisher (authentication is conducted only per customer) 
	 * @param uid unique identifier of the user or the related device
	 * @param email an email address for user authentication
 	 * @param password unencrypted or the md5 encrypted password used for accessing one account
	 * @param token
	 * @param osVersion the version of the used operating system
	 * @param bundle
	 * @param appVersion the version of the application
	 * 
	 * @return the url for the authentication
	 *
	 */
	public String getAuthenticationUserUrl(String publisherId, String uid, String email, String password, String token, String osVersion, String bundle, String appVersion) {
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));				
		String encodedEmail = null;
		String encodedPassword = null;
		try {
			encodedEmail = URLEncoder.encode(email, "utf-8");
			encodedPassword = URLEncoder.encode(password, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return  url.append(publisherId)
					.append("/authenticate.php?uid=")
					.append(uid)
					.append("&email=")
					.append(encodedEmail)
					.append("&password=")
					.append(encodedPassword)
					.append("&type=android&token=")
					.append(token)
					.append("&os_version=")
					.append(osVersion)
					.append("&bundle_identifier=")
					.append(bundle)
					.append("&app_version=")
					.append(appVersion)
					.toString()
				;
	}
	
	//API methods
	
	/**
	 * Creates the deauthentication url for one body
	 * 
	 * @param publisherId id of the entire publisher (authentication is conducted only per customer) 
	 * @param sessionId 
 	 
	 * @return the url for the deauthentication
	 *
	 */
	public String deauthenticationUrl(String publisherId, String sessionId){
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/deauthenticate.php?session_id=")
					.append(sessionId)
					.toString()
				;
	}
	
	/*
	 * Url to retrieve the JSON for bookcases and issues stored in the library (fingerprints)
	 * 
	 * @param publisherId id of the entire publisher (authentication is conducted only per customer) 
	 * @param uid unique identifier of the user or the related device
	 * @param sessionId 
 	 * @param titleId
	 * @param lang the language of the required context
	 * 
	 * @return the url for retrieving the library data
	 *
	 */
	public String getLibraryUrl(String publisherId, String uid, String sessionId, String titleId, String lang){
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/getLibrary.php?lang=")
					.append(lang)
					.append("&session_id=")
					.append(sessionId)
					.append("&title_id=")
					.append(titleId)
					.append("&uid=")
					.append(uid)
					.toString()
				;
	}
	
	/*
	 * Url to retrieve the JSON for the purchased books
 	 *
 	 * @param publisherId id of the entire publisher (authentication is conducted only per customer) 
	 * @param uid unique identifier of the user or the related device
	 * @param sessionId
     * @param titleId
	 *
	 * @return the url for receiving the json data for the purchased books
	 *
	 */
	public String getMyDocumentsUrl(String publisherId, String uid, String sessionId, String titleId){
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/getPurchasedBooks.php?uid=")
					.append(uid)
					.append("&session_id=")
					.append(sessionId)
					.append("&title_id=")
					.append(titleId)
					.toString()
				;
	}
	
	/*
	 * Url for fetching JSON data about the topics
	 * 
	 * @param publisherId the id for the entire publisher 
	 * @param uid the unique identifier of a user or a related device
 	 * @param sessionId a id for a current session (after the authentication) 
	 * @param lang the language of the required context
 	 * 
     * @return the url where the data about the topic could be received
	 */
	public String getTopicUrl(String publisherId, String uid, String sessionId, String lang){
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/getTopic.php?uid=")
					.append(uid)
					.append("&lang=")
					.append(lang)
					.append("&session_id=")
					.append(sessionId)
					.toString()
				;
	}

    /*
	 * Url for fetching JSON data about single titles stored in the library
	 * 
	 * @param publisherId the id for the entire publisher 
	 * @param uid the unique identifier of a user or a related device
	 * @param sessionId a id for a current session (after the authentication) 
	 * 
     * @return a url which contains all the missing data for the titles
	 */
	public String getTitleUrl(String publisherId, String uid, String sessionId){
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/getTitle.php?uid=")
					.append(uid)
					.append("&session_id=")
					.append(sessionId)
					.toString()
				;
	}

    /*
	 * Url for downloading JSON data about the groups
	 * 
	 * @param publisherId the id for the entire publisher 
	 * @param uid the unique identifier of a user or a related device
	 * @param sessionId a id for a current session (after the authentication) 
	 * 
     * @return a url which contains all the missing data for the groups
	 */
	public String getGroupUrl(String publisherId, String uid, String sessionId){
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/getGroup.php?uid=")
					.append(uid)
					.append("&session_id=")
					.append(sessionId)
					.toString()
				;
	}

    /*
	 * Url for downloading JSON data about the languages of the titles
	 * 
	 * @param publisherId the id for the entire publisher 
	 * @param uid the unique identifier of a user or a related device
	 * @param sessionId a id for a current session (after the authentication) 
	 * @param lang the language of the required context
	 * 
     * @return a url which contains all the missing data for the languages
	 */
	public String getLanguagesUrl(String publisherId, String uid, String sessionId, String lang){
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/getLanguages.php?uid=")
					.append(uid)
					.append("&session_id=")
					.append(sessionId)
					.append("&lang=")
					.append(lang)
					.toString()
				;
	}
	
	/**
	 * Url for downloading JSON data about a banner  
	 * 
	 * 
	 * @param publisherId the id for the entire publisher 
	 * @param uid the unique identifier of a user or a related device
	 * @param sessionId a id for a current session (after the authentication) 
	 * @param lang The language of the required banner
	 * @return the url for the banner data
	 */
	public String getBannerUrl(String publisherId, String uid, String sessionId, String lang){
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/getBanner.php?uid=")
					.append(uid)
					.append("&session_id=")
					.append(sessionId)
					.append("&lang=")
					.append(lang)
					.toString()
				;
	}

	/**
	 * Url for downloading JSON data about issue deletions
	 * 
	 * 
	 * @param publisherId the id for the entire publisher 
	 * @param uid the unique identifier of a user or a related device
	 * @param sessionId a id for a current session (after the authentication) 
	 * 
	 * @return a url 
	 */
	public String getIssueDeletionUrl(String publisherId, String uid, String sessionId){
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/getIssueDeletion.php?uid=")
					.append(uid)
					.append("&session_id=")
					.append(sessionId)
					.toString()
				;		
	}

	/*
	 * Url to retrieve the settings
	 * 
	 * @param publisherId the id for the entire publisher 
	 * @param uid the unique identifier of a user or a related device
	 * @param sessionId a id for a current session (after the authentication) 
	 * @param lang the language of the required context
	 * 
	 * @return the url for the settings data
	 */
	public String getSettingsUrl(String publisherId, String uid, String lang, String sessionId) {
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
				.append("/getSettings.php?uid=")
				.append(uid)
				.append("&session_id=")
				.append(sessionId)
				.append("&lang=")
				.append(lang)
				.toString()
			;
	}

    /*
	 * Url for downloading content from provider
	 * 
	 * @param publisherId the id for the entire publisher 
	 * @param the unique identifier of a user or a related device
	 * @param sessionId a id for a current session (after the authentication) 
	 * @param actionType defines the type of the download
	 * @param issueId id for the caller (fetched from fingerprint)
	 * 
     * @return a url which produces a task for download the content
	 */
	public String getDownloadUrl(String publisherId, String uid, String sessionId, String actionType, String issueId) {
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/generate_api.php?uid=")
					.append(uid)
					.append("&session_id=")
					.append(sessionId)
					.append("&action=")
					.append(actionType)
					.append("&issue_id=")
					.append(issueId)
					.toString()
				;
	}

    /*
	 * Url for sending interaction data to the analytics engine
	 * 
	 * @param publisherId the id for the entire publisher 
     * @param the unique identifier of a user or a related device
	 * @param sessionId a id for a current session (after the authentication) 
	 * 
     * @return a url which reachs the analytics engine, the data has to be appended
	 */
	public String getAnalyticsInteractUrl(String publisherId, String uid, String sessionId) {
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/setAnalyticsInteract.php?uid=")
					.append(uid)
					.append("&session_id=")
					.append(sessionId)
					.append("&data=")
					.toString()
				;
	}
	
	/*
	 * Url for sending read data to the analytics engine, the data has to be appended
	 */
	public String getAnalyticsReadUrl(String publisherId, String uid, String sessionId, String lang){
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/setAnalyticsRead.php?uid=")
					.append(uid)
					.append("&session_id=")
					.append(sessionId)
					.append("&data=")
					.toString()
				;
	}

    /*
	 * Url to post a credit report to the server
	 * 
	 * @param publisherId the id for the entire publisher 
	 * @param uid the unique identifier of a user or a related device
	 * @param sessionId a id for a current session (after the authentication) 
 	 * @param receiptData the purchase receipt
 	 * @param signature the purchase signature, url encoded before appending
 	 * @param identifer for a credit 
 	 * 
 	 * @return the url where the user can send his credit requests
	 */
	public String getCreditsUrl(String publisherId, String uid, String sessionId, String receiptData, String signature, String identifier){
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		String encodedSign = null;
		try {
			encodedSign = URLEncoder.encode(signature, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return  url.append(publisherId)
					.append("/setCredits.php?uid=")
					.append(uid)
					.append("&session_id=")
					.append(sessionId)
					.append("&receipt=")
					.append(receiptData)
					.append("&signature=")
					.append(encodedSign)
					.append("&store=google&identifier=")
					.append(identifier)
					.toString()
				;
	}

	/*
	 * Url to mark an issue/book as purchased on the server
	 * 
	 * @param publisherId the id for the entire publisher 
	 * @param uid the unique identifier of a user or a related device
	 * @param sessionId a id for a current session (after the authentication) 
 	 * @param issueId the id for the purchased content
 	 * 
 	 * @return the url where the device/user could set his purchased content
	 */
	public String getPurchaseIsseUrl(String publisherId, String uid, String sessionId, String isseId){
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/setPurchaseIssue.php?uid=")
					.append(uid)
					.append("&session_id=")
					.append(sessionId)
					.append("&trial=0&issue_id=")
					.append(isseId)
					.toString()
				;
	}
	
	/*
	 * Url to mark a subscription as purchased on the server
	 */
	public String getPurchaseSubscription(String publisherId, String uid, String sessionId, String identifier){
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/setPurchaseSubscription.php?uid=")
					.append(uid)
					.append("&session_id=")
					.append(sessionId)
					.append("&identifier=")
					.append(identifier)
					.toString()
				;
	}
	 
/*
 * Url to get data regarding a vourcher
 * 
 * @param publisherId the id for the entire publisher 
 * @param uid the unique identifier of a user or a related device
 * @param sessionId a id for a current session (after the authentication) 
 * @param code of an activation card
 * 
 * @return the url where the device/user could set his voucher number
 */
	public String getVourcherUrl(String publisherId, String uid, String sessionId, String vourcherCode){
		StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
		return  url.append(publisherId)
					.append("/setVoucher.php?uid=")
					.append(uid)
					.append("&session_id=")
					.append(sessionId)
					.append("&code=")
					.append(vourcherCode)
					.toString()
				;
	}


    /*
	 * Url to create an acount (with webview)
	 * 
	 * @param publisherId the id for the entire publisher 
	 * @param lang the language of the required context
	 * @return the url where the user can define his account settings
	 */
	public String getCreateAccountUrl(String publisherId, String lang) {
			StringBuilder url = new StringBuilder(String.valueOf(accountUrl));
			
			return  url.append(publisherId)
						.append("/register/lang/")
						.append(lang)
						.append("/")
						.toString()
					;
	}
	
	public String getForgotPasswordUrl(String publisherId, String lang) {
			StringBuilder url = new StringBuilder(String.valueOf(accountUrl));
			
			return  url.append(publisherId)
						.append("/forgot/lang/")
						.append(lang)
						.append("/")
						.toString()
					;		
	}
	
	public String getRestorePurchaseUrl(String publisherId, String sessionId) {
			StringBuilder url = new StringBuilder(String.valueOf(baseUrl));
			return  url.append(publisherId)
						.append("/setRestorePurchase.php?session_id=")
						.append(sessionId)
						.append("&store=google")
						.toString()
					;
	}
	
	// Url of the account profile page shown in the webview
	public String getShowMyAccountUrl(String publisherId, String lang, String sessionId) {
			StringBuilder url = new StringBuilder(String.valueOf(accountUrl));
			
			return  url.append(publisherId)
						.append("/profile/lang/")
						.append(lang)
						.append("/")
						.append("session_id")
						.append("/")
						.append(sessionId)
						.toString()
					;
	}
}
