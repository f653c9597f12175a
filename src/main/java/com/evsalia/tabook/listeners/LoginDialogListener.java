package com.evsalia.tabook.listeners;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.AuthenticationHandler;
import com.evsalia.tabook.communications.UrlBuilder;
import com.evsalia.tabook.ui.IssueDisplayHandler;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;
import com.evsalia.tabook.ui.dialogs.LoginDialog;
import com.evsalia.tabook.ui.dialogs.WebViewDialog;

import java.util.Locale;
import java.util.Properties;

/**
 * Login Handler is handling the login and the redeem login. Here you can see
 * how Shortcode Redeem or Device Login is handled in the app.
 */
public class LoginDialogListener {

	private Activity mActivity;
	private SharedPreferences mSharedPrefs;
	private Properties mProps;
	private LoginDialog mLoginDialog;
	private AuthenticationHandler mAuthHandler;
	private IssueDisplayHandler mDisplayHandler;
	private String mUsername;
	private String mPassword;

	/**
	 * Constructor taking the Activity, the shared preferences and the
	 * properties.
	 * 
	 * @param activity
	 *            Activity Parameter to be handed over while calling Login
	 *            Handler.
	 */
	public LoginDialogListener(final Activity activity,
			final SharedPreferences sharedPrefs, final Properties props) {
		this.mActivity = activity;
		this.mSharedPrefs = sharedPrefs;
		this.mProps = props;

		this.mAuthHandler = new AuthenticationHandler(this.mActivity);
		this.mDisplayHandler = new IssueDisplayHandler(this.mActivity, null);
	}

	/**
	 * This is a Device Login for the logout Button.
	 */
	public void loginDeviceInMainActivity() {
		Log.i(this.getClass().getSimpleName(), "loginDeviceInMainActivity");

		// device login
		if (this.mAuthHandler.authenticate(null, null, true)) {
			if (this.mAuthHandler.isNetworkAvailable()) {
				this.mDisplayHandler
						.startDownloads((String) this.mProps
								.get("CST_MALL_LIBRARY_HIDE_BANNER"));
			} else {
				this.mDisplayHandler.displayIssues();
			}
		} else {
			showErrorDialog();
		}
	}

	/**
	 * This is a Device Login for the detail view.
	 * 
	 * @return true if the last login was succesfull, false otherwise
	 */
	public boolean loginDeviceInDetailView() {
		Log.i(this.getClass().getSimpleName(), "loginDeviceInDetailView");

		Boolean loginDone = false;

		// device login
		if (this.mAuthHandler.authenticate(null, null, true)) {
			loginDone = true;
		} else {// authentication failed
			showErrorDialog();
		}

		return loginDone;
	}

	/**
	 * This is a User Login for the Login dialog. Checking for Username and
	 * password on empty and showing an error dialog if no Username or
	 * password is entered.
	 * 
	 * @param loginDialog
	 *            of the type LoginDialog for the Login Dialog Window.
	 * @return true if the last login was succesfull, false otherwise
	 */
	public boolean loginUser(final LoginDialog loginDialog) {
		Log.i(this.getClass().getSimpleName(), "loginUser");

		Boolean loginDone = false;
		this.mLoginDialog = loginDialog;

		EditText usernameTextField = (EditText) loginDialog.getDialog()
				.findViewById(R.id.username_textfield);
		EditText passwordTextField = (EditText) loginDialog.getDialog()
				.findViewById(R.id.password_textfield);
		CheckBox rememberMeCheckBox = (CheckBox) loginDialog.getDialog()
				.findViewById(R.id.remember_me_checkbox);

		passwordTextField.setTypeface(Typeface.DEFAULT);
		passwordTextField
				.setTransformationMethod(new PasswordTransformationMethod());

		usernameTextField.setTypeface(Typeface.DEFAULT);
		usernameTextField
				.setTransformationMethod(SingleLineTransformationMethod.getInstance());

		this.mUsername = usernameTextField.getText().toString();
		this.mPassword = passwordTextField.getText().toString();

		Boolean isRememberMeSelected = rememberMeCheckBox.isChecked();

		// check that entered username and password is not empty
		if (this.mUsername.isEmpty() || this.mPassword.isEmpty()) {
			showErrorDialog();
		} else {
			if (loginDialog.getTag().equals(
					LoginDialogType.MAIN_ACTIVITY_LOGIN_TAG)) {// main
																// activitys
																// login dialog
				if (this.mUsername == null || this.mUsername.isEmpty()) {
					this.mUsername = "0";
				}
				loginDone = loginUserMainActivity(this.mUsername,
						this.mPassword);

			}
			// the redeem login
			else if (loginDialog.getTag().equals(
					LoginDialogType.MAIN_ACTIVITY_REDEEM_TAG)) {
				loginDone = loginUserInRedeem(this.mUsername, this.mPassword);
			} else if (loginDialog.getTag().equals(
					LoginDialogType.PUBLICATION_DETAIL_ACTIVITY_LOGIN_USER_TAG)) {
				Log.i(this.getClass().getSimpleName(),
						"PUBLICATION_DETAIL_ACTIVITY_LOGIN_USER_TAG");
				loginDone = loginUserInDetailView(this.mUsername,
						this.mPassword);
			} else {
				Log.e(this.getClass().getSimpleName(),
						"something went wrong at logging in a user");
			}
		}
		SharedPreferences.Editor editor = this.mSharedPrefs.edit();

		// user says to remember his login data
		if (loginDone && isRememberMeSelected) {
			editor.putBoolean("isRememberMeSelected", true);
		}
		// user doesn't want to remember his login data
		else {
			editor.putBoolean("isRememberMeSelected", false);
		}
		editor.commit();
		return loginDone;
	}

	/**
	 * This is a User Login for the Login dialog shown from the detail view.
	 * 
	 * @param username
	 *            User Name entered by User (String)
	 * @param password
	 *            Password entered by User (String)
	 * @return true if the last login was succesfull, false otherwise
	 */
	private boolean loginUserInDetailView(final String username,
			final String password) {
		Log.i(this.getClass().getSimpleName(), "loginUserInDetailView");

		Boolean loginDone = false;

		if (this.mAuthHandler.authenticate(username, password, false)) {
			// user logged in successfully
			Log.d(this.getClass().getSimpleName(),
					"user logged in successfully");
			loginDone = true;
		} else {// authentication failed

			showErrorDialog();

		}

		return loginDone;
	}

	/**
	 * This is a User Login from the Redeem dialog. A device login is done
	 * first, then the user login; on success the downloads are started or,
	 * without network, the issues are displayed.
	 * 
	 * @param username
	 *            User Name entered by User (String)
	 * @param password
	 *            Password entered by User (String)
	 * @return true if the last login was succesfull, false otherwise
	 */
	private boolean loginUserInRedeem(final String username,
			final String password) {
		Log.d(this.getClass().getSimpleName(), "loginUserInRedeem");
		Boolean loginDone = false;

		// device login
		if (this.mAuthHandler.authenticate(null, null, true)) {
			// user login
			if (this.mAuthHandler.authenticate(username, password, false)) {
				Log.d(this.getClass().getSimpleName(), "User Logged In");
				loginDone = true;
				if (this.mAuthHandler.isNetworkAvailable()) {
					Log.d(this.getClass().getSimpleName(),
							"Network available");
					this.mDisplayHandler
							.startDownloads((String) this.mProps
									.get("CST_MALL_LIBRARY_HIDE_BANNER"));
				} else {
					Log.d(this.getClass().getSimpleName(),
							"Network unavailable");
					this.mDisplayHandler.displayIssues();
				}
			} else {// authentication failed
				showErrorDialog();
			}
		} else {
			showErrorDialog();
		}
		return loginDone;
	}

	/**
	 * This is a User Login for the Login dialog of the main activity. A device
	 * login is done first, then the user login; on success the downloads are
	 * started or, without network, the issues are displayed.
	 * 
	 * @param username
	 *            User Name entered by User (String)
	 * @param password
	 *            Password entered by User (String)
	 * @return true if the last login was succesfull, false otherwise
	 */
	private boolean loginUserMainActivity(final String username,
			final String password) {
		Log.i(this.getClass().getSimpleName(), "loginUserMainActivity");
		Log.i(this.getClass().getSimpleName(), "username = " + username);

		Boolean loginDone = false;

		// device login
		if (this.mAuthHandler.authenticate(null, null, true)) {
			// user login
			if (this.mAuthHandler.authenticate(username, password, false)) {
				if (this.mAuthHandler.isNetworkAvailable()) {
					Log.d(this.getClass().getSimpleName(),
							"Network available");
					this.mDisplayHandler
							.startDownloads((String) this.mProps
									.get("CST_MALL_LIBRARY_HIDE_BANNER"));
				} else {
					Log.d(this.getClass().getSimpleName(),
							"Network unavailable");
					this.mDisplayHandler.displayIssues();
				}

				loginDone = true;
			}
			// authentication failed
			else {
				showErrorDialog();
			}
		} else {
			showErrorDialog();
		}
		return loginDone;
	}

	/**
	 * Create error dialog.
	 */
	private void showErrorDialog() {
		Log.i(this.getClass().getSimpleName(), "createErrorDialog");
		if (this.mSharedPrefs
				.getString("authenticationResponse", "")
				.equals("restricted")) {
			showDeviceRestrictedDialog();
		} else {
			String errorMessage;
			if (this.mSharedPrefs
					.getString("authenticationResponse", "")
					.equals("invalid credentials")) {
				errorMessage = this.mActivity.getResources().getString(
						R.string.invalid_login_errormessage);
			} else if (this.mSharedPrefs.getString(
					"authenticationResponse", "").equals(
					"device deactivated with this login")) {
				errorMessage = this.mActivity.getResources().getString(
						R.string.device_deactivated_with_login_errormessage);
			} else if (this.mUsername != null && !this.mUsername.isEmpty()
					&& this.mPassword != null && !this.mPassword.isEmpty()) {
				errorMessage = this.mActivity.getResources().getString(
						R.string.default_login_errormessage);
			} else {
				errorMessage = this.mActivity.getResources().getString(
						R.string.invalid_login_errormessage);
			}

			FragmentTransaction ft = this.mActivity.getFragmentManager()
					.beginTransaction();
			Fragment prev = this.mActivity.getFragmentManager()
					.findFragmentByTag("errorDialog");
			if (prev != null) {
				ft.remove(prev);
			}

			ft.addToBackStack(null);

			// Create and show the dialog.
			DialogFragment newFragment = GenericErrorDialog.newInstance(
					this.mActivity.getString(R.string.login_dialog_title),
					errorMessage);

			newFragment.show(ft, "errorDialog");
			this.mActivity.getFragmentManager().executePendingTransactions();

			final Dialog dl = newFragment.getDialog();

			Button btn = (Button) dl
					.findViewById(R.id.reader_generic_error_dialog_cancel);

			// Add a listener to the Button element which closes the dialog
			// window and shows the login dialog again.
			// a device login (e.g. on logout) has no login dialog
			final String dialogTag = this.mLoginDialog != null ? this.mLoginDialog
					.getTag() : null;
			// a dialog shown while the screen starts has no views until it shows: its own button closes it
			if (btn == null) {
				return;
			}
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {

					// remove old login fragment
					dl.dismiss();
					if (dialogTag == null) {
						return;
					}
					LoginDialog oldLoginFrag = (LoginDialog) LoginDialogListener.this.mActivity
							.getFragmentManager().findFragmentByTag(dialogTag);
					if (oldLoginFrag != null) {
						oldLoginFrag.getDialog().dismiss();
					}

					LoginDialog loginDialog = new LoginDialog();
					loginDialog.show(LoginDialogListener.this.mActivity
							.getFragmentManager(), dialogTag);

				}
			});

		}
	}

	private void showDeviceRestrictedDialog() {
		Log.i(this.getClass().getSimpleName(), "showDeviceRestrictedDialog");
		// set an error message
		String errorMessage = this.mActivity.getResources().getString(
				R.string.device_restricted_with_login_errormessage);

		// start a generic dialog
		FragmentTransaction ft = this.mActivity.getFragmentManager()
				.beginTransaction();
		Fragment prev = this.mActivity.getFragmentManager().findFragmentByTag(
				"errorDialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		DialogFragment newFragment = GenericErrorDialog.newInstance(
				this.mActivity.getString(R.string.login_dialog_title),
				errorMessage);

		newFragment.show(ft, "errorDialog");
		this.mActivity.getFragmentManager().executePendingTransactions();

		// do the onclick listeners
		final Dialog dl = newFragment.getDialog();
		// a device login (e.g. on logout) has no login dialog
		final String dialogTag = this.mLoginDialog != null ? this.mLoginDialog
				.getTag() : null;

		Button buttonCancel = (Button) dl
				.findViewById(R.id.reader_generic_error_dialog_cancel);
		buttonCancel.setVisibility(View.VISIBLE);
		buttonCancel.setText(this.mActivity.getResources().getString(
				R.string.device_deactivated_cancel));
		View separatorLine = dl
				.findViewById(R.id.reader_generic_error_dialog_button_line);
		separatorLine.setVisibility(View.VISIBLE);
		Button buttonAccount = (Button) dl
				.findViewById(R.id.reader_generic_error_dialog_ok);
		buttonAccount.setVisibility(View.VISIBLE);
		buttonAccount.setText(this.mActivity.getResources().getString(
				R.string.device_deactivated_account));

		// add the listeners
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dl.dismiss();
				if (dialogTag == null) {
					return;
				}
				LoginDialog oldLoginFrag = (LoginDialog) LoginDialogListener.this.mActivity
						.getFragmentManager().findFragmentByTag(dialogTag);
				if (oldLoginFrag != null) {
					oldLoginFrag.getDialog().dismiss();
				}

				LoginDialog loginDialog = new LoginDialog();
				loginDialog.show(
						LoginDialogListener.this.mActivity.getFragmentManager(),
						dialogTag);

			}
		});

		buttonAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dl.dismiss();
				// open the users account site
				UrlBuilder urlBuilder = new UrlBuilder();
				String url = urlBuilder.getShowMyAccountUrl(
						LoginDialogListener.this.mSharedPrefs.getString(
								"publisherId", ""), Locale
								.getDefault().toString(),
						LoginDialogListener.this.mSharedPrefs.getString(
								"restrictedSessionId", ""));

				Log.d(this.getClass().getSimpleName(), "MyAccount Url = " + url);

				WebViewDialog webViewDialog = new WebViewDialog();
				Bundle args = new Bundle();
				args.putString("url", url);
				webViewDialog.setArguments(args);
				webViewDialog.show(
						LoginDialogListener.this.mActivity.getFragmentManager(),
						"showAccount");

			}
		});

	}

	/**
	 * Possible Login types for the Login Dialog
	 */
	public interface LoginDialogType {
		String MAIN_ACTIVITY_LOGIN_TAG = "MAIN_ACTIVITY_LOGIN_TAG";
		String MAIN_ACTIVITY_REDEEM_TAG = "MAIN_ACTIVITY_REDEEM_TAG";
		String PUBLICATION_DETAIL_ACTIVITY_LOGIN_USER_TAG = "PUBLICATION_DETAIL_ACTIVITY_LOGIN_USER_TAG";
	}

}
