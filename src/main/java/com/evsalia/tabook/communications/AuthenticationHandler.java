package com.evsalia.tabook.communications;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.bgtasks.AuthenticationDownloader;
import com.evsalia.tabook.core.UniqueDeviceId;
import com.evsalia.tabook.persistence.DatabaseCreateStatementManager;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.ui.dialogs.LoginDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticationHandler {
	
	private Activity mActivity;
	private SharedPreferences mSharedPrefs;
	private NetworkingHelper mNetHelper;
	private final String salt = "p@4uCTS8^S:FIH";
	
	/**
	 * Default constructor for AuthenticationHandler
	 * 
	 * Retrieve application context, start settings and 
	 * initialise the NetworkingHelper for testing if internet 
	 * is working 
	 * 
	 * @param activity the activity that presents this AuthenticationHandler
	 */
	public AuthenticationHandler(Activity activity) {
		mActivity = activity;
		Properties props = new Properties();
		String sharedPreferencesFileName = "";
		try {
			File root = Environment.getExternalStorageDirectory();
			File mergedConfig = new File(root, "mergedConfig.properties");
			FileInputStream fis = new FileInputStream(mergedConfig);
			try {
				props.load(fis);
			} finally {
				fis.close();
			}
			sharedPreferencesFileName = props.getProperty("SHARED_PREFERENCES_FILE_NAME");
		} catch (IOException e) {
			e.printStackTrace();
		}
		mSharedPrefs = mActivity.getSharedPreferences(
				sharedPreferencesFileName, Activity.MODE_PRIVATE);
		mNetHelper = new NetworkingHelper(mActivity);
	}
	
	/**
	 * Triggers the authentication process for the current 
	 * authentication handler as well as determines the correct
	 * way of conducting the authentication (offline / api)
	 * 
	 * @param eMailAddress the eMailAddress registered to a user
	 * @param password unencrypted or the md5 encrypted password used 
	 * for accessing one account
	 * @param isPreAuthentication true if the app authenticates without 
	 * user interaction 
	 * 
	 * @return true if the process finished successfully (authentication at the 
	 * desired body) 
	 */
	public boolean authenticate(String eMailAddress, String password, boolean isPreAuthentication) {
		String publisherId = mSharedPrefs.getString("publisherId", "");
		String uid = UniqueDeviceId.getUniqueDeviceId(mActivity.getApplicationContext()).toString();
		String token = mSharedPrefs.getString("token", "");
		String osVersion = mSharedPrefs.getString("osVersion", "");
		String bundle = mSharedPrefs.getString("bundle", "");
		String appVersion = mSharedPrefs.getString("appVersion", "");
		Boolean didAuthenticate = false;
		
		if (isNetworkAvailable()) {
			if (isPreAuthentication) {
				didAuthenticate =  authenticateAtApi(publisherId, uid, null, null, token, osVersion, bundle, appVersion);
				if (didAuthenticate) {
					SharedPreferences.Editor editor = mSharedPrefs.edit();
					editor.putBoolean("isRememberMeSelected", false);
					editor.commit();
				}
				
			} else {
				if((eMailAddress != null) && (!eMailAddress.isEmpty()) && (password != null) && !password.isEmpty()) { //user credentials given - log in as user
		        	didAuthenticate = authenticateAtApi(publisherId, uid, eMailAddress, password, token, osVersion, bundle, appVersion);
				}
				else { //no user credentials - log in as device; authenticate at API
					didAuthenticate =  authenticateAtApi(publisherId, uid, null, null, token, osVersion, bundle, appVersion);
					if (didAuthenticate) {
						SharedPreferences.Editor editor = mSharedPrefs.edit();
						editor.putBoolean("isRememberMeSelected", false);
						editor.commit();
					}
				}
			}
		} else {
			//offline mode. compare salted hash of user's input with existing salted hash in DB
			//if there is a match between the two hashes, then log in as user.
			//in this case show a toast message accordingly.
			if((eMailAddress != null) && (!eMailAddress.isEmpty()) && (password != null) && !password.isEmpty()) { //user credentials given - log in as user
				Log.d(this.getClass().getSimpleName(), "userName = " + eMailAddress);
				try {
					User existingUser = readOfflineCredentialsForUser(eMailAddress, password);
					if (existingUser != null) {
						Log.d(this.getClass().getSimpleName(), "customerIdUser = " + existingUser.getCustomer_id());
						//set global values of current login state for further usage in various classes
						SharedPreferences.Editor editor = mSharedPrefs.edit();
						editor.putInt("customerId", existingUser.getCustomer_id());
						editor.putBoolean("isUserLoggedIn", true);
						editor.putBoolean("isDeviceLoggedIn", false);
						editor.putBoolean("isUser", true);
						editor.putBoolean("isLoginDialogDismissed", true);
						editor.commit();
						
						Toast.makeText(mActivity, mActivity.getResources().getString(R.string.login_toast_string), Toast.LENGTH_LONG).show();
						
						SharedPreferences.Editor editor2 = mSharedPrefs.edit();
		                editor2.putBoolean("isMyDocuments", true);
		                editor2.commit();
						didAuthenticate = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					didAuthenticate = false;
				}
			}
			else { //no user credentials - log in as device; compare existing data in DB
				try {
					Device existingDevice = readOfflineDevice(publisherId, uid);
					if (existingDevice != null) {
						Log.d(this.getClass().getSimpleName(), "customerIdDevice = " + existingDevice.getCustomer_id());
						//set global values of current login state for further usage in various classes
						SharedPreferences.Editor editor = mSharedPrefs.edit();
						editor.putInt("customerId", existingDevice.getCustomer_id());
						editor.putBoolean("isDeviceLoggedIn", true);
						editor.putBoolean("isUserLoggedIn", false);
						editor.putBoolean("isUser", false);
						editor.putBoolean("isLoginDialogDismissed", true);
						editor.commit();
						didAuthenticate = true;
						
						if (didAuthenticate) {
                            SharedPreferences.Editor editor2 = mSharedPrefs.edit();
                            editor2.putBoolean("isRememberMeSelected", false);
                            editor2.commit();
                        }
					}
				} catch (Exception e) {
					e.printStackTrace();
					didAuthenticate = false;
				}
			}
		}
		return didAuthenticate;
	}

	/* 
	 * Checks the current session regarding validity and
	 * re-authenticates if the session does not exist
	 * 
	 * @param jsonObj a json object returned e.g. by the API
	 * @param currentCid the customerId of the current login
	 */
	public void checkSession(JSONObject jsonObj, int currentCid) {
		try {
			Log.d(this.getClass().getSimpleName(), "check Session json = " + jsonObj + " customerId = " + currentCid);
			if (jsonObj.get("error").equals("session does not exist")) {
				if (mSharedPrefs.getBoolean("isUser", false)) { //user has logged in by user login
					//re-authenticate with stored credentials
					User existingUser = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getUserByCustomerId(currentCid);
					if (existingUser != null) {
						authenticate(existingUser.geteMailAddress(), existingUser.getPassword(), false);
					} else {
						//no stored credentials - show the login dialog again
						LoginDialog oldDialog = (LoginDialog)mActivity.getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_LOGIN_TAG");
						if (oldDialog != null) {
							((LoginDialog)mActivity.getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_LOGIN_TAG")).getDialog().dismiss();
						}
						new LoginDialog().show(mActivity.getFragmentManager(), "MAIN_ACTIVITY_LOGIN_TAG");
					}
				} else {//device login
					//re-authenticate as device
					authenticate(null, null, false);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Test of the config file if user login is activated.
	 * 
	 * @return true if login is loaded from config file and activated 
	 */
	public boolean isLoginMandatory() {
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
		if ((props != null) && ("1".equals(props.getProperty("CST_HAS_LOGIN_WHEN_STARTS"))) && ("1".equals(props.getProperty("CST_HAS_LOGIN")))) {
			return true; //login is loaded from config file and activated
		} else { 
			return false;
		}
	}
	
	/**
	 *  try out if a network connection and 
	 *  connectivity is possible  
	 */
	public boolean isNetworkAvailable() {
		return (mNetHelper.isWifiConnected() || mNetHelper.isMobileConnected());
	}
	
	/**
	 * API authentication process, conducts an authentication, by building an API url for
	 * authentication and downloading the response of that url in a background task.
	 * 
	 * If it is successful the json data retrieved after authentication is stored
	 * 
	 * @param publisherId id of the entire publisher (authentication is conducted only per customer) 
	 * @param uid unique identifier of the user or the related device
	 * @param eMailAddress an email address for user authentication
	 * @param password unencrypted or the md5 encrypted password used 
	 * for accessing one account
	 * @param token
	 * @param osVersion the version of the used operating system
	 * @param bundle
	 * @param appVersion the version of the application
	 * 
	 * @return true if a authentication is possible and the data storage is successful 
	 */
	private boolean authenticateAtApi(String publisherId, String uid,
			String eMailAddress, String password, String token,
			String osVersion, String bundle, String appVersion) {
		String authenticationUrl;
		if (eMailAddress == null && password == null) { //authentication as device
			authenticationUrl = new UrlBuilder().getAuthenticationUserUrl(publisherId, uid, "", "", token, osVersion, bundle, appVersion); 
		} else { //authentication as user
			if(passwordIsMd5(password)) { //password is already an md5 hash
				authenticationUrl = new UrlBuilder().getAuthenticationUserUrl(publisherId, uid, eMailAddress, password, token, osVersion, bundle, appVersion);
			} else {
				authenticationUrl = new UrlBuilder().getAuthenticationUserUrl(publisherId, uid, eMailAddress, this.encryptPassword(password), token, osVersion, bundle, appVersion);
			}
		}
		try {
			//download the authentication response in a background task and wait for it
			AuthenticationDownloader authDownloader = new AuthenticationDownloader();
			String response = authDownloader.execute(new String[]{authenticationUrl}).get();
			// null when the server could not be reached
			if (response == null) {
				return false;
			}
			JSONObject jsonAuthenticationResponse = new JSONObject(response);
			//check if authentication has been valid
			//if it is, the received data is saved to the preferences and the database
			//also sets flag what is the current client type (device or user)
			if (jsonAuthenticationResponse.has("success")) {
				//1. check response for restrictedSession key
				if (jsonAuthenticationResponse.has("restricted") && jsonAuthenticationResponse.getBoolean("restricted")) {
					SharedPreferences.Editor editor = mSharedPrefs.edit();
					editor.putString("authenticationResponse", "restricted");	
					editor.putString("restrictedSessionId", jsonAuthenticationResponse.getString("session_id"));
					editor.commit();
					return false;
				} else { //regular non-restricted session
					Log.i(this.getClass().getSimpleName(), "JSON AuthenticationResponse = " + jsonAuthenticationResponse);
					String sessionId = jsonAuthenticationResponse.getString("session_id");
					int customerId = jsonAuthenticationResponse.getInt("customer_id");
					int deviceId = jsonAuthenticationResponse.getInt("device_id");
					String drm_salt = "";
					if (jsonAuthenticationResponse.has("drm_salt")) {
						drm_salt = jsonAuthenticationResponse.getString("drm_salt");
					}
					//set global values of current login state for further usage in various classes
					SharedPreferences.Editor editor = mSharedPrefs.edit();
					editor.putString("authenticationResponse", jsonAuthenticationResponse.getString("success"));
					
					editor.putString("sessionId", sessionId);
					editor.putString("drm_salt", drm_salt);
					editor.putInt("customerId", customerId);

					if (eMailAddress == null && password == null) {
						Log.i(this.getClass().getSimpleName(), "isUser = false");
						editor.putBoolean("isUser", false);	
						editor.putBoolean("isUserLoggedIn", false);
						editor.putBoolean("isDeviceLoggedIn", true);
						editor.putBoolean("isLoginDialogDismissed", true);
					}
					else if((eMailAddress != null) && (!eMailAddress.isEmpty())) {
						Log.i(this.getClass().getSimpleName(), "isUser = true");
						editor.putBoolean("isUser", true);	
						editor.putBoolean("isDeviceLoggedIn", false);
						editor.putBoolean("isUserLoggedIn", true);
						editor.putBoolean("isLoginDialogDismissed", true);
						editor.putString("loginUsername", eMailAddress);
					}
					editor.commit();
					saveUserCredentials(publisherId, uid, eMailAddress, password, customerId, deviceId, drm_salt);
					return true;
				}
			} else {
				SharedPreferences.Editor editor = mSharedPrefs.edit();
				editor.putString("authenticationResponse", jsonAuthenticationResponse.getString("error"));
				editor.commit();
				return false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Stores the credentials of a user or a device in the database
	 * 
	 * @param publisherId id of the entire publisher (authentication is conducted only per customer)
	 * @param uid unique identifier of the user or the related device
	 * @param eMailAddress an email address for user authentication 
	 * @param password unencrypted or the md5 encrypted password used 
	 * for accessing one account
	 * @param customerId the id for one of the customer by the entire publisher 
	 * @param deviceId the id for the current device
	 * @param drm_salt token for a drm
	 *
	 */
	private void saveUserCredentials(String publisherId, String uid, String eMailAddress, String password, int customerId, int deviceId, String drm_salt) {
		Log.i(this.getClass().getSimpleName(), "saveUserCredentials publisherId = " + publisherId + " uid = " + uid + " email = " + eMailAddress + " customerId = " + customerId + " deviceId = " + deviceId + " drmSalt = " + drm_salt);
		if((eMailAddress != null) && (password != null) && (!eMailAddress.isEmpty()) && (!password.isEmpty())) { //save user
			Log.i(this.getClass().getSimpleName(), "User being saved");
			// a re-login with the stored credentials passes the password already as md5 hash
			String md5Password = passwordIsMd5(password) ? password : encryptPassword(password);
			String offlineCredentials = createOfflineHash(md5Password, eMailAddress);
			User newUser = new User(publisherId, uid, offlineCredentials, customerId, deviceId, eMailAddress, md5Password);
			DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewUser(newUser);
			// A re-login after an expired session runs on a parser's thread: the toast is shown on the UI thread
			mActivity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.login_toast_string), Toast.LENGTH_LONG).show();
				}
			});
			
			SharedPreferences.Editor editor2 = mSharedPrefs.edit();
            editor2.putBoolean("isMyDocuments", true);
            editor2.commit();
		} else {
			Log.i(this.getClass().getSimpleName(), "Device being saved");
			Device newDevice = new Device(publisherId, uid, customerId, deviceId);
			DatabaseCreateStatementManager.getInstance(mActivity.getApplicationContext()).createNewDevice(newDevice);
		}
	}
	
	/**
	 * Retrieve offline user credentials
	 * 
	 * @param userName the email address of a user
	 * @param password unencrypted password used 
	 * for accessing one account
	 * 
	 * @return a user 
	 */
	@SuppressWarnings("null")
	private User readOfflineCredentialsForUser(String userName, String password) throws Exception { //use try/catch block here
		List<User> authenticationUserList = null;
		if((userName == null) || (userName.isEmpty()) || (password == null) || password.isEmpty()) {
			throw new Exception();
		}
		String offlineCredentials = createOfflineHash(encryptPassword(password), userName);
		authenticationUserList = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getOfflineUser(offlineCredentials);
		if (authenticationUserList.size() > 1 || authenticationUserList.isEmpty()) {
			throw new Exception();
		} else {
			return authenticationUserList.get(0);
		}
	}
	
	/**
	 * Retrieve offline device credentials
	 * 
	 * @param publisherID the id of the entire publisher
	 * @param uid unique identifier of the user or the related device
	 * 	
	 * @return a device
	 */
	@SuppressWarnings("null")
	private Device readOfflineDevice(String publisherID, String uid) throws Exception { //use try/catch block here
		List<Device> authenticationDeviceList = null;
		if((publisherID == null) || (publisherID.isEmpty()) || (uid == null) || uid.isEmpty()) {
			throw new Exception();
		}
		
		authenticationDeviceList = DatabaseSelectStatementManager.getInstance(mActivity.getApplicationContext()).getOfflineDevice(publisherID, uid);
		if (authenticationDeviceList.size() > 1 || authenticationDeviceList.isEmpty()) {
			
			throw new Exception();
		}
		else {
			return authenticationDeviceList.get(0);
		}
	}
	
	/*
	 * Help to calculates a MD5 the input String
	 */
	private String encryptPassword(String pw) {
		if(pw == null) {
			return null;
		}
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
			md.update(pw.getBytes());
		} catch (NoSuchAlgorithmException e) {
		    Log.e(this.getClass().getSimpleName(), e.getMessage());
			e.printStackTrace();
		}
		BigInteger number = new BigInteger(1, md.digest());
		return String.format("%032x", number);
	}
	
	/*
	 * Check if password is usde in md5 form
	 */
	private boolean passwordIsMd5(String pw) {
		return (pw.matches("[a-fA-F0-9]{32}"));
	}
	
	/*
	 * Creates a salted SHA hash of the md5 password 
	 * and the username for storing data in DB
	 */
	private String createOfflineHash(String md5Password, String userName) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA");
			md.update((salt + userName + md5Password).getBytes());
		} catch (NoSuchAlgorithmException e) {
			Log.e(this.getClass().getSimpleName(), e.getMessage());
			e.printStackTrace();
		}
		return (new BigInteger(1, md.digest())).toString(16);
	}
}
