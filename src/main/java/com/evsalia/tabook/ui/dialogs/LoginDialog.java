package com.evsalia.tabook.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evsalia.tabook.Interface.NoticeDialogListener;
import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.NetworkingHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

/** This class creates and manages the Login dialog
 */
public class LoginDialog extends DialogFragment {
	private NoticeDialogListener mDialoglistener;
	private NetworkingHelper mNetHelper;
	private Activity mActivity;
	private Properties mProps = new Properties();

	/**
	 * Constructor, loads properties
	 */
	public LoginDialog() {
		try {
			File root = Environment.getExternalStorageDirectory();
			File mergedConfig = new File(root, "mergedConfig.properties");
			FileInputStream fis = new FileInputStream(mergedConfig);
			try {
				mProps.load(fis);
			} finally {
				fis.close();
			}
		} catch (FileNotFoundException e) {
			Log.e(getClass().getSimpleName(), "FileNotFound");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "IOException");
			e.printStackTrace();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		mActivity = activity;
		mNetHelper = new NetworkingHelper(mActivity.getApplicationContext());
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the NoticeDialogListener so we can send events to the
			// host
			mDialoglistener = (NoticeDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, log it
			Log.e(getClass().getSimpleName(),
					"Activity must implement NoticeDialogListener");
			e.printStackTrace();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		/* Get the view of the inflated login_dialog */
		View view = inflater.inflate(R.layout.login_dialog, null);
		
		/* Finds the EditText Fields of the dialog */
		EditText usernameTextField = (EditText) view.findViewById(R.id.username_textfield);
		EditText passwordTextField = (EditText) view.findViewById(R.id.password_textfield);

		/* Adjust the Typeface for passwordTextField and usernameTextField */
		passwordTextField.setTypeface(Typeface.DEFAULT);
		passwordTextField.setTransformationMethod(new PasswordTransformationMethod());
		usernameTextField.setTypeface(Typeface.DEFAULT);

		/* Hides the forgot password option if it is disabled or there is no internet connection */
		if ("0".equals(mProps.getProperty("CST_LOGIN_HAS_FORGOT_PWD"))) {
			TextView forgotPasswordTextView = (TextView) view.findViewById(R.id.forgot_password_textfield);
			forgotPasswordTextView.setVisibility(View.GONE);
		} else if(!mNetHelper.isWifiConnected() && !mNetHelper.isMobileConnected()){
			TextView forgotPasswordTextView = (TextView) view.findViewById(R.id.forgot_password_textfield);
			forgotPasswordTextView.setVisibility(View.GONE);
		}
		
		/* Hides the remember me option if it is disabled (if = 0) */
		if ("0".equals(mProps.getProperty("CST_LOGIN_HAS_REMEMBER_ME"))) {
			CheckBox rememberMeBox = (CheckBox) view.findViewById(R.id.remember_me_checkbox);
			rememberMeBox.setVisibility(View.GONE);
		}

		/* Set the layout for the dialog */
		builder.setView(view);
		final Dialog dialog = builder.create(); 		

		/* Login button */
		Button loginButton = (Button) view.findViewById(R.id.login_download_dialog_login_button);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mDialoglistener.onDialogPositiveClick(LoginDialog.this);

			}
		});

		/* Create Account button */
		Button createButton = (Button) view.findViewById(R.id.login_dialog_create_button);
		createButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialoglistener.onDialogNegativeClick(LoginDialog.this);
			}
		});

		if ("1".equals(mProps.getProperty("CST_LOGIN_HAS_REGISTER"))) { // If register is offered
			createButton.setVisibility(View.VISIBLE);
			if(!mNetHelper.isWifiConnected() && !mNetHelper.isMobileConnected()){
				createButton.setVisibility(View.GONE);
			}
		} else {
			View createButtonLine = view.findViewById(R.id.login_dialog_login_without_button_line);
			createButtonLine.setVisibility(View.GONE);
			createButton.setVisibility(View.GONE);
		}

		/* Login without button */
		Button loginWithoutButton = (Button) view.findViewById(R.id.login_dialog_login_without_button);
		loginWithoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mDialoglistener.onDialogNeutralClick(LoginDialog.this);
			}
		});

		/* Cancel button */
		Button cancelButton = (Button) view.findViewById(R.id.login_dialog_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mDialoglistener.onDialogNeutralClick(LoginDialog.this);
			}
		});

		if ("1".equals(mProps.getProperty("CST_HAS_LOGIN_OPTIONAL"))) { // If the login is optional (if = 1)
			loginWithoutButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
			View cancelButtonLine = view.findViewById(R.id.login_dialog_cancel_button_line);
			cancelButtonLine.setVisibility(View.GONE);
		} else if ("1".equals(mProps.getProperty("CST_LOGIN_HAS_CANCEL"))) { // If cancel is offered
			loginWithoutButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
			View cancelButtonLine = view.findViewById(R.id.login_dialog_cancel_button_line);
			cancelButtonLine.setVisibility(View.GONE);
		}
		
		if(!mNetHelper.isWifiConnected() && !mNetHelper.isMobileConnected()){
			/* if there is no internet connection, the Cancel and the login without options are hidden
			 * unless cancelling offline is allowed */
			if("0".equals(mProps.getProperty("CST_LOGIN_HAS_CANCEL_OFFLINE"))){ 
				cancelButton.setVisibility(View.GONE);
				loginWithoutButton.setVisibility(View.GONE);			
				View loginWithoutButtonLine = view.findViewById(R.id.login_dialog_login_without_button_line);
				loginWithoutButtonLine.setVisibility(View.GONE);
				View cancelButtonLine = view.findViewById(R.id.login_dialog_cancel_button_line);
				cancelButtonLine.setVisibility(View.GONE);
				View loginButtonLine = view.findViewById(R.id.login_download_dialog_login_button_line);
				loginButtonLine.setVisibility(View.GONE);
			} 
		}

		return dialog;
	}
}
