package com.evsalia.tabook.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.evsalia.tabook.R;
import com.evsalia.tabook.communications.UrlBuilder;
import com.evsalia.tabook.ui.IssueDisplayHandler;
import com.evsalia.tabook.ui.NavigationDrawer;
import com.evsalia.tabook.ui.dialogs.LoginDialog;
import com.evsalia.tabook.ui.dialogs.WebViewDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;

public class DrawerItemClickListener implements AdapterView.OnItemClickListener {

	private Context mContext;
	private Activity mActivity;
	private NavigationDrawer mNavDrawer;
	private SharedPreferences mSharedPrefs;
	private Properties mProps;

	public DrawerItemClickListener(final Activity activity,
			final NavigationDrawer navigationDrawer) {
		super();
		this.mContext = activity.getApplicationContext();
		this.mActivity = activity;
		this.mNavDrawer = navigationDrawer;
		mProps = new Properties();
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
			Log.e(getClass().toString(), "FileNotFound");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(getClass().toString(), "IOException");
			e.printStackTrace();
		}
		this.mSharedPrefs = this.mContext.getSharedPreferences(mProps
				.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);

	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		Log.d(this.getClass().getSimpleName(), "onItemClick");

		IssueDisplayHandler displayHandler = new IssueDisplayHandler(
				this.mActivity, null);

		SharedPreferences.Editor editor;

		// device is login enabled
		if ("1".equals(mProps.getProperty("CST_HAS_LOGIN"))) {

			// user is logged in
			if (this.mSharedPrefs.getBoolean("isUserLoggedIn", false)) {
				// show my account
				if (position == 1) {

					UrlBuilder urlBuilder = new UrlBuilder();
					String url = urlBuilder.getShowMyAccountUrl(
							this.mSharedPrefs.getString("publisherId", ""),
							Locale.getDefault().toString(),
							this.mSharedPrefs.getString("sessionId", ""));

					Log.d(this.getClass().getSimpleName(), "MyAccount Url = "
							+ url);

					WebViewDialog webViewDialog = new WebViewDialog();
					Bundle args = new Bundle();
					args.putString("url", url);
					webViewDialog.setArguments(args);
					webViewDialog.show(this.mActivity.getFragmentManager(),
							"showAccount");

					// if drawer is there close it.
					if (this.mNavDrawer.getmDrawerLayout() != null) {
						// also close the drawer
						this.mNavDrawer.getmDrawerLayout().closeDrawer(
								Gravity.LEFT);
					}

				}
				// logout
				else if (position == 2) {
					LoginDialogListener loginDialogListener = new LoginDialogListener(
							this.mActivity, this.mSharedPrefs, mProps);
					loginDialogListener.loginDeviceInMainActivity();
					Toast.makeText(
							this.mActivity,
							this.mActivity.getResources().getString(
									R.string.logout_toast_string),
							Toast.LENGTH_LONG).show();
					this.mNavDrawer.changeLoginText();

					// if drawer is there close it.
					if (this.mNavDrawer.getmDrawerLayout() != null) {
						// also close the drawer
						this.mNavDrawer.getmDrawerLayout().closeDrawer(
								Gravity.LEFT);
					}
				}
				// show downloaded
				else if (position == 3) {
					// set that the drawer was switched
					editor = this.mSharedPrefs.edit();
					editor.putBoolean("isMyDocuments", true);
					editor.commit();
					displayHandler.displayIssues();

					// if drawer is there close it.
					if (this.mNavDrawer.getmDrawerLayout() != null) {
						// also close the drawer
						this.mNavDrawer.getmDrawerLayout().closeDrawer(
								Gravity.LEFT);
					}

					// Highlight the selected item in the list
					ListView navDrawerUpperList = this.mNavDrawer
							.getmDrawerUpperListView();
					navDrawerUpperList.setItemChecked(3, true);
					navDrawerUpperList.setItemChecked(4, false);
					// set selected item to _isCurrentlySelected
					this.mNavDrawer.getmAdapterAccountList().getItem(3)
							.setmIsSelected(true);
					this.mNavDrawer.getmAdapterAccountList().getItem(4)
							.setmIsSelected(false);

					this.mNavDrawer.getmAdapterAccountList().setNotifyOnChange(
							true);
				}

				// show available
				else if (position == 4) {
					// set that the drawer was switched
					editor = this.mSharedPrefs.edit();
					editor.putBoolean("isMyDocuments", false);
					editor.commit();
					displayHandler.displayIssues();

					// if drawer is there close it.
					if (this.mNavDrawer.getmDrawerLayout() != null) {
						// also close the drawer
						this.mNavDrawer.getmDrawerLayout().closeDrawer(
								Gravity.LEFT);
					}

					// Highlight the selected item in the list
					ListView navDrawerUpperList = this.mNavDrawer
							.getmDrawerUpperListView();
					navDrawerUpperList.setItemChecked(3, false);
					navDrawerUpperList.setItemChecked(4, true);

					// set selected item to _isCurrentlySelected
					this.mNavDrawer.getmAdapterAccountList().getItem(3)
							.setmIsSelected(false);
					this.mNavDrawer.getmAdapterAccountList().getItem(4)
							.setmIsSelected(true);

					this.mNavDrawer.getmAdapterAccountList().setNotifyOnChange(
							true);
				}

			}
			// user is not logged in
			else {

				// login
				if (position == 1) {

					// clean up the stack - first check if a fragment with the
					// same tag exists - if so remove it first...
					LoginDialog oldLoginFrag = (LoginDialog) this.mActivity.getFragmentManager()
							.findFragmentByTag(
									LoginDialogListener.LoginDialogType.MAIN_ACTIVITY_LOGIN_TAG);
					if (oldLoginFrag != null) {
						oldLoginFrag.getDialog().dismiss();
					}

					LoginDialog loginDialog = new LoginDialog();
					loginDialog.show(this.mActivity.getFragmentManager(),
							LoginDialogListener.LoginDialogType.MAIN_ACTIVITY_LOGIN_TAG);

					// if drawer is there close it.
					if (this.mNavDrawer.getmDrawerLayout() != null) {
						// also close the drawer
						this.mNavDrawer.getmDrawerLayout().closeDrawer(
								Gravity.LEFT);
					}
				}
				// show downloaded
				else if (position == 2) {
					// set that the drawer was switched

					editor = this.mSharedPrefs.edit();
					editor.putBoolean("isMyDocuments", true);
					editor.commit();
					displayHandler.displayIssues();

					// if drawer is there close it.
					if (this.mNavDrawer.getmDrawerLayout() != null) {
						// also close the drawer
						this.mNavDrawer.getmDrawerLayout().closeDrawer(
								Gravity.LEFT);
					}

					// Highlight the selected item in the list
					ListView navDrawerUpperList = this.mNavDrawer
							.getmDrawerUpperListView();
					navDrawerUpperList.setItemChecked(2, true);
					navDrawerUpperList.setItemChecked(3, false);

					// set selected item to _isCurrentlySelected
					this.mNavDrawer.getmAdapterAccountList().getItem(2)
							.setmIsSelected(true);
					this.mNavDrawer.getmAdapterAccountList().getItem(3)
							.setmIsSelected(false);

					this.mNavDrawer.getmAdapterAccountList().setNotifyOnChange(
							true);
				}
				// show available
				else if (position == 3) {
					// set that the drawer was switched

					editor = this.mSharedPrefs.edit();
					editor.putBoolean("isMyDocuments", false);
					editor.commit();
					displayHandler.displayIssues();

					// if drawer is there close it.
					if (this.mNavDrawer.getmDrawerLayout() != null) {
						// also close the drawer
						this.mNavDrawer.getmDrawerLayout().closeDrawer(
								Gravity.LEFT);
					}

					// Highlight the selected item in the list
					ListView navDrawerUpperList = this.mNavDrawer
							.getmDrawerUpperListView();
					navDrawerUpperList.setItemChecked(2, false);
					navDrawerUpperList.setItemChecked(3, true);

					// set selected item to _isCurrentlySelected
					this.mNavDrawer.getmAdapterAccountList().getItem(2)
							.setmIsSelected(false);
					this.mNavDrawer.getmAdapterAccountList().getItem(3)
							.setmIsSelected(true);

					this.mNavDrawer.getmAdapterAccountList().setNotifyOnChange(
							true);
				}
			}
		}

		else {// device has no login option

			// show downloaded
			if (position == 1) {
				// set that the drawer was switched

				editor = this.mSharedPrefs.edit();
				editor.putBoolean("isMyDocuments", true);
				editor.commit();
				displayHandler.displayIssues();

				// if drawer is there close it.
				if (this.mNavDrawer.getmDrawerLayout() != null) {
					// also close the drawer
					this.mNavDrawer.getmDrawerLayout().closeDrawer(Gravity.LEFT);
				}

				// Highlight the selected item in the list
				ListView navDrawerUpperList = this.mNavDrawer
						.getmDrawerUpperListView();
				navDrawerUpperList.setItemChecked(1, true);
				navDrawerUpperList.setItemChecked(2, false);

				// set selected item to _isCurrentlySelected
				this.mNavDrawer.getmAdapterAccountList().getItem(1)
						.setmIsSelected(true);
				this.mNavDrawer.getmAdapterAccountList().getItem(2)
						.setmIsSelected(false);

				this.mNavDrawer.getmAdapterAccountList().setNotifyOnChange(
						true);
			}
			// show available
			else if (position == 2) {
				// set that the drawer was switched

				editor = this.mSharedPrefs.edit();
				editor.putBoolean("isMyDocuments", false);
				editor.commit();
				displayHandler.displayIssues();

				// if drawer is there close it.
				if (this.mNavDrawer.getmDrawerLayout() != null) {
					// also close the drawer
					this.mNavDrawer.getmDrawerLayout().closeDrawer(Gravity.LEFT);
				}

				// Highlight the selected item in the list
				ListView navDrawerUpperList = this.mNavDrawer
						.getmDrawerUpperListView();
				navDrawerUpperList.setItemChecked(1, false);
				navDrawerUpperList.setItemChecked(2, true);

				// set selected item to _isCurrentlySelected
				this.mNavDrawer.getmAdapterAccountList().getItem(1)
						.setmIsSelected(false);
				this.mNavDrawer.getmAdapterAccountList().getItem(2)
						.setmIsSelected(true);

				this.mNavDrawer.getmAdapterAccountList().setNotifyOnChange(true);
			}
		}

	}
}
