/*
 * Runs the library's main screen. onCreate reads configuration properties from external storage,
 * copies session values into shared preferences, and builds the navigation drawer, menu tabs and
 * issue display. It also binds the in-app billing service and starts an hourly download check on a
 * Handler. onStart chooses between showing the login dialog and logging the device in, using flags
 * that onPause and the dialogs leave in preferences. onResume runs one pending ExecuteOnStart
 * action stored in preferences, then refreshes the drawer and the banner slider. Dialog button
 * clicks arrive through NoticeDialogListener and are routed by fragment tag. Purchases are
 * restored by paging through the billing service and posting the results to the server.
 */
package com.evsalia.tabook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.evsalia.tabook.Interface.NoticeDialogListener;
import com.evsalia.tabook.communications.AuthenticationHandler;
import com.evsalia.tabook.communications.UrlBuilder;
import com.evsalia.tabook.communications.bgtasks.RestorePurchaseCallsAsyncTask;
import com.evsalia.tabook.listeners.LoginDialogListener;
import com.evsalia.tabook.listeners.UiUpdateListener;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.FolderStructureHelper;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.ui.BannerFlipper;
import com.evsalia.tabook.ui.IssueDisplayHandler;
import com.evsalia.tabook.ui.NavigationDrawer;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;
import com.evsalia.tabook.ui.dialogs.LoginDialog;
import com.evsalia.tabook.ui.dialogs.VoucherDialog;
import com.evsalia.tabook.ui.dialogs.WebViewDialog;
import com.evsalia.tabook.util.IabHelper;
import com.evsalia.tabook.util.IabResult;
import com.evsalia.tabook.util.Inventory;
import com.evsalia.tabook.util.SkuDetails;
import com.evsalia.tabook.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the positive, negative and neutral clicks of dialogs through NoticeDialogListener and
 * tells the login flow from the redeem flow by the tag the dialog was shown with.
 */
@SuppressLint("Registered")
public class MainActivity extends Activity implements NoticeDialogListener{

	private BannerFlipper mFlipper;
	private FrameLayout mBannerFrameLayout;
	/**
	 * Bitmaps decoded during the latest banner rebuild; addImagesToBannerSlider replaces the list
	 * with a new one on each call.
	 */
	private ArrayList<Bitmap> mBannersArray;
	public NavigationDrawer mNavDrawer;
	private IssueDisplayHandler mIssueDisplayHandler;	
	/**
	 * Configuration loaded from mergedConfig.properties in onCreate. Most feature switches compare
	 * a property with "1" or "0", so a missing key or an unreadable file leaves those features
	 * off.
	 */
	Properties mProps;
	/**
	 * Preferences file named by the SHARED_PREFERENCES_FILE_NAME property; it carries session and
	 * login state between lifecycle callbacks, the dialogs and the next launch.
	 */
	SharedPreferences mSharedPrefs;
	/**
	 * Created on the UI thread in onCreate, so mStatusChecker's later runs and reposts happen on
	 * that thread.
	 */
	private Handler mHandler;
	/**
	 * Delay between periodic download checks: 1 * 60 * 60 * 1000 = 3,600,000 ms, which is one
	 * hour.
	 */
	private int mInterval = 1 * 60 * 60 * 1000;
	private LoginDialogListener mLoginDialogListener;
	private UiUpdateListener mUpdateListener;
	private AuthenticationHandler mAuthHandler;
	private DialogFragment mDialog;
	
	/**
	 * Billing service proxy, set in onServiceConnected and cleared in onServiceDisconnected;
	 * restorePurchases skips the query while it is null.
	 */
	private IInAppBillingService mService;
	private IabHelper mIabHelper;
	private String base64EncodedPublicKey;
	private MenuSetupHelper mMenuHelper;
	/**
	 * Becomes true only in the IabHelper setup callback on success; until then, restore requests
	 * show an error dialog instead of querying.
	 */
	private Boolean mBillingAvailable;
	/**
	 * Actions the <code>MainActivity</code> executes when it resumes.
	 */
	public enum ExecuteOnStart {

		/**
		 * The constant's name is stored as a string under the "ExecuteOnStart" preference and read
		 * back with valueOf in onResume, so renaming a constant stops stored values from matching.
		 */
		SHOW_VOUCHER_DIALOG,
		SHOW_LOADING_PUBLICATION_FAILED_DIALOG,
		REFRESH_DATABASE_DATA,
		RESTORE_PURCHASES
	}
	
	/** Add images to the banner slider */
	public void addImagesToBannerSlider() {

		Log.d(this.getClass().getSimpleName(), "addImagesToBannerSlider");

		// When the layout has no banner frame, the method does nothing.
		mBannerFrameLayout = (FrameLayout) findViewById(R.id.banner_view_flipper);
		
		if(mBannerFrameLayout != null) {	
			
			// Both widths are converted from dp to pixels for this display; at a density of 2.0
			// they are 600 px and 1440 px.
			float dpInPx300 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300.0F, getResources().getDisplayMetrics());
			float dpInPx720 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 720.0F, getResources().getDisplayMetrics());
			
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			
			
			// A fresh flipper replaces the old one in the frame further down, so repeated calls do
			// not stack banners.
			mFlipper = new BannerFlipper(MainActivity.this);
			// Banners Array, read again from the banner folders on every call, so banners downloaded since the last call show too
				mBannersArray = new ArrayList<Bitmap>();

				try {

					// Each subfolder of the banner root holds one banner; the folder itself
					// becomes the tag of that banner's image view.
					File bannerRootDirectory = FolderStructureHelper.getInstance().getBannerRootDirectory(getApplicationContext());
					File imageDirectory[] = bannerRootDirectory.listFiles();
					
					for(File dir : imageDirectory) {
						
						File image = null;
						
						// When a folder holds several .png files, the last one listed is used,
						// because each match overwrites image.
						for(File f : dir.listFiles()) {
	
							if (f.getName().endsWith(".png")) {

								image = f;
							}
						}
						
						Log.d(this.getClass().getSimpleName(), "image = " + image);
						
						// Folders without a .png file are skipped.
						if(image != null) {
							
							// The image has been already downloaded, set the bitmap
							float scaledBitmapHw = 1.0f;
					
							Bitmap originalBitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
							mBannersArray.add(originalBitmap);
							
							Log.d(this.getClass().getSimpleName(), "image.getAbsolutePath() = " + image.getAbsolutePath());
							
							if(originalBitmap != null) {
								
								// In landscape on screens at least 720 dp wide, 300 dp are left
								// beside the banner and it fits the remaining width; otherwise it
								// fits the full width. Example at density 2.0 with a 1200 px
								// image: on a 1920 px landscape screen the factor is 1200 / (1920
								// - 600) ≈ 0.909 and the banner becomes 1320 px wide. On a 1080 px
								// portrait screen the factor is 1200 / 1080 ≈ 1.11 and the banner
								// becomes 1080 px wide.
								if (size.x >= dpInPx720 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
									
									Log.d(this.getClass().getSimpleName(), "If entered with dpInPx = " + dpInPx720);
									scaledBitmapHw = (float) originalBitmap.getWidth() / (size.x - dpInPx300);
								}
								else {

									Log.d(this.getClass().getSimpleName(), "Else entered with dpInPx = " + dpInPx720);
									scaledBitmapHw = (float) originalBitmap.getWidth() /  size.x;
								}						
								
								ImageView imgView = new ImageView(getApplicationContext());
								// Width and height are divided by the same factor, so the aspect
								// ratio is kept; the false argument turns off filtering during
								// scaling.
								imgView.setImageBitmap(Bitmap.createScaledBitmap(originalBitmap, (int) (originalBitmap.getWidth() / scaledBitmapHw), (int) (originalBitmap.getHeight() / scaledBitmapHw), false));  
								imgView.setTag(dir); // the banner's folder, read when the banner is tapped
								mFlipper.addView(imgView);
							}		
						}
					}
					// The frame's old content is removed before the new flipper is added, so only
					// one flipper is shown.
					mFlipper.startFlipping();
					mBannerFrameLayout.removeAllViews();
					mBannerFrameLayout.addView(mFlipper);
				} 
				catch (IOException e) {

					// On an IOException from the folder helper, the frame keeps whatever it showed
					// before.
					e.printStackTrace();
				}
		}	
	}
	
	/**
	 * This method is automatically called on {@link Activity} state changes.
	 * Used to initialize the instance of the variable the <code>MainActivity</code>
	 * object refers to.
	 * @see							android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		Log.d(this.getClass().getSimpleName() , "onCreate");
		
		super.onCreate(savedInstanceState);
		
		// Initialize the properties object and set the right values
		mProps = new Properties();
		try {
			// The file is read from the root of external storage. On FileNotFoundException or
			// IOException, mProps stays empty or partly loaded, and the getProperty calls below
			// return null for the missing keys.
			File root = Environment.getExternalStorageDirectory();
		    File mergedConfigPropertiesFile = new File(root, "mergedConfig.properties");
		    FileInputStream fis = new FileInputStream(mergedConfigPropertiesFile);
		    try {
		    	mProps.load(fis);
		    } finally {
		    	// The finally block closes the stream even when load throws.
		    	fis.close();
		    }
		    
		} 
		catch (FileNotFoundException e) {

		    Log.e(this.getClass().toString(), "FileNotFound");
			e.printStackTrace();
		} 
		catch (IOException e) {

		    Log.e(this.getClass().toString(), "IOException");
			e.printStackTrace();
		}
		
		// The preferences are opened before everything below, because the login listener, the menu
		// helper and the login-state code all read them.
		mSharedPrefs = getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), Context.MODE_PRIVATE);
		
		setContentView(R.layout.activity_main);

		// Clear the fullscreen flag so the status bar is shown
		WindowManager.LayoutParams attrs=getWindow().getAttributes();
		// Only the fullscreen bit is cleared; ANDing with its complement keeps every other window
		// flag.
		attrs.flags&=~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
		
		// Setup the Navigation Drawer
		mNavDrawer = new NavigationDrawer(MainActivity.this);		
		// The list is populated before setUpNavDrawer runs; onPostCreate and onPrepareOptionsMenu
		// later check the drawer layout this produces for null.
		mNavDrawer.populateNavDrawerList();
		mNavDrawer.setUpNavDrawer();

		mLoginDialogListener = new LoginDialogListener(MainActivity.this, mSharedPrefs, mProps);

		mAuthHandler = new AuthenticationHandler(MainActivity.this);
		
		mIssueDisplayHandler = new IssueDisplayHandler(MainActivity.this, mNavDrawer);
		mHandler = new Handler();
		
		// The singleton update listener is pointed at this activity's issue display handler, so
		// updates raised elsewhere reach the current instance.
		mUpdateListener = UiUpdateListener.getInstance();
		mUpdateListener.initialize(mIssueDisplayHandler);
		
		base64EncodedPublicKey = mProps.getProperty("CST_INAPPBILLING_LICENSE_KEY");
		// The helper is built with the license key property; its setup callback below is what
		// enables onRestorePurchases.
		mIabHelper = new IabHelper(MainActivity.this, base64EncodedPublicKey);

		// Binds to the billing service in the com.android.vending package. BIND_AUTO_CREATE starts
		// the service if needed, and mServiceConn restores purchases as soon as it connects.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		// Reset before setup starts, so restore stays disabled unless setup reports success.
		mBillingAvailable = false;
		
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

			@Override
			public void onIabSetupFinished(IabResult result) {
				
				if (!result.isSuccess()) {
			        
			    	Log.d(this.getClass().getSimpleName(), "Problem setting up In-app Billing: " + result);
			    } 
				else {
					
					Log.d(this.getClass().getSimpleName(), "success at Shop Setup!");
					mBillingAvailable = true;
				}
			}
		});

		mMenuHelper = new MenuSetupHelper(this, mIssueDisplayHandler);
		
		String hasFeatured = mProps.getProperty("CST_MALL_LIBRARY_HAS_FEATURED_BUTTON");
		String hasTopseller = mProps.getProperty("CST_MALL_LIBRARY_HAS_TOPSELLER_BUTTON");
		String hasArrivals = mProps.getProperty("CST_MALL_LIBRARY_HAS_NEW_ARRIVALS_BUTTON");
		// Each tab button is set up according to its own property value.
		mMenuHelper.setUpNavigationTabs(this, hasFeatured, hasTopseller, hasArrivals);
	
		SharedPreferences.Editor editor = mSharedPrefs.edit();				
		// Request metadata is written on every create: the publisher id, a token reset to "0", the
		// API level, the package name and the version code.
		editor.putString("publisherId", mProps.getProperty("PUBLISHER_ID"));
		editor.putString("token", "0");
		editor.putString("osVersion", getOsVersion());
		editor.putString("bundle", getBundleId());
		editor.putString("appVersion", getAppVersion(getApplicationContext()));
		
		// After a recreation, the login state saved by onSaveInstanceState is written back into
		// preferences, overwriting what they held.
		if(savedInstanceState != null) {
			
			editor.putBoolean("isUserLoggedIn", savedInstanceState.getBoolean("userLoginState"));
			editor.putBoolean("isDeviceLoggedIn", savedInstanceState.getBoolean("deviceLoginState"));
			editor.putString("sessionId", savedInstanceState.getString("sessionId"));
			editor.putString("drm_salt", savedInstanceState.getString("drm_salt"));
			editor.putString("loginUsername", savedInstanceState.getString("loginUsername"));
			editor.putInt("customerId", savedInstanceState.getInt("customerId"));
			editor.putBoolean("isUser",	savedInstanceState.getBoolean("isUser"));
			editor.putBoolean("isLoginDialogDismissed",	savedInstanceState.getBoolean("isLoginDialogDismissed"));
			editor.putBoolean("isMyDocuments", savedInstanceState.getBoolean("isMyDocuments"));
			editor.putBoolean("isRememberMeSelected", savedInstanceState.getBoolean("isRememberMeSelected"));
			editor.putBoolean("isSendToBackground",	savedInstanceState.getBoolean("isSendToBackground"));
			editor.putBoolean("isFirstRun",	savedInstanceState.getBoolean("isFirstRun"));
		}
		
		// commit writes synchronously, so the reads just below see these values.
		editor.commit();
		
		Log.d(this.getClass().getSimpleName(), "UserLogged = " + mSharedPrefs.getBoolean("isUserLoggedIn", false) + " deviceLogged = " + mSharedPrefs.getBoolean("isDeviceLoggedIn", false));

		// Clear application data if isFirstRun is true
		Boolean isFirstRun = mSharedPrefs.getBoolean("isFirstRun", true);
		
		// A missing key counts as a first run. After a recreation the restored value applies
		// instead; onSaveInstanceState stores false when the key was never set, so in that case
		// nothing is cleared.
		if(isFirstRun)
		{
			Utility.clearApplicationData(getApplicationContext());
		}

		// Runs the first download check now and schedules the rest at mInterval.
		startLibraryUpdateThread();
	}
	
	/**
	 * This method is used for getting the application's version
	 * 
	 * @param				context the context used
	 * @return				the application's version number
	 */
	private String getAppVersion(Context context) 
	{
		String version = "";
		try 
		{
			// Reports versionCode rather than versionName, so version code 12 becomes "12"; on
			// NameNotFoundException the empty string is returned.
			PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = Integer.toString(pInfo.versionCode);
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
		
		return version;
	}
	
	/**
	 * This method is used for getting the application's bundle id
	 * 
	 * @return				the application's bundle id
	 */
	private String getBundleId()
	{	
		return getApplicationContext().getPackageName();
	}
	
	/**
	 * This method is used for getting the OS version
	 * 
	 * @return				the OS version
	 */
	private String getOsVersion() 
	{
		// The API level as text, for example "19", not the release name.
		return Integer.toString(Build.VERSION.SDK_INT);
	}
	
	/**
	 * This method is automatically called on {@link Activity} state changes.
	 * Creates the Option Menu content which are placed in the action bar.
	 * @see							android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		Log.d(this.getClass().getSimpleName() , "onCreateOptionsMenu");
	
		// Get MenuInflater instance
		MenuInflater menuInflater = getMenuInflater();

		// Inflate menu resource file
		menuInflater.inflate(R.menu.main, menu);
		
		// The helper adds its extra buttons after the XML menu is inflated, using state from
		// preferences.
		mMenuHelper.addMenuButtons(mSharedPrefs, menu, this);

		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Called when the back button is pressed.
	 * Calls the finish method
	 * @see							android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed(){
		
		Log.d(this.getClass().getSimpleName(), "onBackPressed");

		// Finishes the activity directly, so back from the library closes it.
		finish();
	}
	
	/**
	 * This method is automatically called when an item of the Option Menu has been clicked.
	 * Creates the listeners and associates them with the Action Bar items.
	 * @see							android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Log.d(this.getClass().getSimpleName() , "onOptionsItemSelected");
		
		// The helper carries out the item's action; the superclass is called whatever the result.
		boolean menuActions = mMenuHelper.menuActions(item, this, mNavDrawer);
		
		if(menuActions)
		{

		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Used by the {@link mNavDrawer} to toggle the state of the
	 * items of the Option Menu according to the state of the {@link mNavDrawer}.
	 * @see							android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		Log.d(this.getClass().getSimpleName(), "onPrepareOptionsMenu");
		
        // A missing drawer layout counts as a closed drawer.
        boolean isDrawerOpen = mNavDrawer.getmDrawerLayout() == null ? false : mNavDrawer.getmDrawerLayout().isDrawerOpen(mNavDrawer.getmDrawerLinearLayoutWrapper());
        String hasTitleFilter = mProps.getProperty("CST_HAS_TITLEFILTER");
    	String hasFilter = mProps.getProperty("CST_HAS_FILTER");
    	
    	// The title filter and sort items show only when their property is "1" and the drawer is
    	// closed; display options and search depend on the drawer alone.
    	if("1".equals(hasTitleFilter))
    			menu.findItem(R.id.title_filter_menu).setVisible(!isDrawerOpen);
    	else
    		menu.findItem(R.id.title_filter_menu).setVisible(false);
    	
    	if("1".equals(hasFilter))
    		menu.findItem(R.id.sort_menu).setVisible(!isDrawerOpen);
    	else
    		menu.findItem(R.id.sort_menu).setVisible(false);
    	
        menu.findItem(R.id.display_options).setVisible(!isDrawerOpen);
        menu.findItem(R.id.search_action).setVisible(!isDrawerOpen);
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		
		Log.d(this.getClass().getSimpleName(), "onPostCreate");
		
		super.onPostCreate(savedInstanceState);

		if (mNavDrawer.getmDrawerLayout() != null) {

			// Syncs the toggle indicator with the drawer state restored after onCreate; skipped
			// when there is no drawer layout.
			mNavDrawer.getmDrawerToggle().syncState();
		}
	}
	
	/**
	 * This method is automatically called on {@link Activity} state changes.
	 * Decides whether to show the login dialog or to log the device in.
	 * @see							android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {

		Log.d(this.getClass().getSimpleName() , "onStart");
		
		super.onStart();

		// Customer id 0 is used when none is stored; user is null when no row matches that id.
		int customerId = mSharedPrefs.getInt("customerId", 0);
		User user = DatabaseSelectStatementManager.getInstance(getApplicationContext()).getUserByCustomerId(customerId);
		DatabaseSelectStatementManager.getInstance(getApplicationContext()).getDeviceByCustomerId(customerId);
		Boolean isLoginDialogDismissed = mSharedPrefs.getBoolean("isLoginDialogDismissed", false);
		// When these keys are absent, remember-me counts as selected and the app counts as sent to
		// the background.
		Boolean isRememberMeSelected = mSharedPrefs.getBoolean("isRememberMeSelected", true);
		Boolean isSendToBackground = mSharedPrefs.getBoolean("isSendToBackground", true);
		
		// With login enabled, the branches run as follows. If the dialog was not dismissed, it is
		// shown when login is mandatory and the device is logged in otherwise. If it was dismissed
		// and the app returned from the background without remember-me, the device is logged in,
		// and the dialog is shown again when login is mandatory. Any other case does nothing; for
		// example, a user who dismissed the dialog with remember-me on is not asked again.
		if("1".equals(mProps.getProperty("CST_HAS_LOGIN")))
		{
			if(!isLoginDialogDismissed && mAuthHandler.isLoginMandatory())
			{
				Log.d(this.getClass().getSimpleName(), "onStart - Option 1");
				showLoginDialog();
			}
			else if(!isLoginDialogDismissed && !mAuthHandler.isLoginMandatory())
			{
				Log.d(this.getClass().getSimpleName(), "onStart - Option 2");
				mLoginDialogListener.loginDeviceInMainActivity();
			}
			else if(isLoginDialogDismissed &&  isSendToBackground && !isRememberMeSelected && mAuthHandler.isLoginMandatory())
			{
				Log.d(this.getClass().getSimpleName(), "onStart - Option 3");
				mLoginDialogListener.loginDeviceInMainActivity();
				showLoginDialog();
			}
			else if(isLoginDialogDismissed &&  isSendToBackground && !isRememberMeSelected && !mAuthHandler.isLoginMandatory())
			{
				Log.d(this.getClass().getSimpleName(), "onStart - Option 4");
				mLoginDialogListener.loginDeviceInMainActivity();
			}
			else
			{
				Log.d(this.getClass().getSimpleName(), "onStart - Option 5");
			}
		}
		else if(user == null)
		{
			// Without login support, the device is logged in only when no stored user matches the
			// customer id.
			mLoginDialogListener.loginDeviceInMainActivity();
		}
		
		// The background flag that onPause sets is consumed here and reset, so a later onStart
		// without another trip to the background skips the background branches.
		if(isSendToBackground)
		{
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putBoolean("isSendToBackground", false);
			editor.commit();
		}
	}
	
	/**
	 * This method is automatically called on {@link Activity} state changes.
	 * Stores whether the application has been sent to the background.
	 * @see							android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {

		Log.d(this.getClass().getSimpleName() , "onPause");
		
		super.onPause();

		// Stores whether leaving this activity sent the app to the background; onStart reads it
		// when the user returns.
		Boolean isApplicationSentToBackground = Utility.isApplicationSentToBackground(getApplicationContext());
		Log.d(this.getClass().getSimpleName(), "onPause - isSendToBackground = " + isApplicationSentToBackground);
		
		SharedPreferences.Editor editor = mSharedPrefs.edit();
		editor.putBoolean("isSendToBackground", isApplicationSentToBackground);
		editor.commit();
	}
	
	/**
	 * This method is automatically called on {@link Activity} state changes.
	 * Executes the pending {@link ExecuteOnStart} action and refreshes the UI.
	 * @see							android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {

		Log.d(this.getClass().getSimpleName() , "onResume");
		
		super.onResume();

		// One pending action stored elsewhere in preferences; the empty string means there is
		// none.
		String executeOnStartString = mSharedPrefs.getString("ExecuteOnStart", "");
		Log.d(this.getClass().getSimpleName(), "onResume - executeOnStart = " + executeOnStartString);
		if(!executeOnStartString.isEmpty() && !executeOnStartString.equals(""))
		{
			// valueOf matches constant names exactly, so the stored string must be one of the
			// ExecuteOnStart names.
			ExecuteOnStart execute = ExecuteOnStart.valueOf(executeOnStartString);
			
			switch (execute)
			{
				case SHOW_VOUCHER_DIALOG:
					
					Log.d(this.getClass().getSimpleName(), "onResume - SHOW_VOUCHER_DIALOG");
				
					// A login is required before redeeming only when CST_HAS_LOGIN_WHEN_REDEEM and
					// CST_HAS_LOGIN are both "1" and the person is not logged in or is not a user
					// account. The login dialog then uses the redeem tag, and
					// onDialogPositiveClick opens the voucher dialog after a successful login.
					if("1".equals(mProps.getProperty("CST_HAS_LOGIN_WHEN_REDEEM")) && "1".equals(mProps.getProperty("CST_HAS_LOGIN")) &&
							(!mSharedPrefs.getBoolean("isUserLoggedIn", false) ||
									!mSharedPrefs.getBoolean("isUser", false)))
					{
						// An earlier dialog with the same tag is dismissed first, so two are never
						// stacked.
						LoginDialog loginDialog = (LoginDialog) getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_REDEEM_TAG");
						if(loginDialog != null)
							loginDialog.getDialog().dismiss();
						new LoginDialog().show(this.getFragmentManager(), "MAIN_ACTIVITY_REDEEM_TAG");
					}
					else
					{
						VoucherDialog voucherDialog = new VoucherDialog();
						voucherDialog.mVoucherDialogType = VoucherDialog.VoucherDialogType.VOUCHER_DIALOG_MAIN_ACTIVITY;
						voucherDialog.show(getFragmentManager(), "redeemVoucher");
					}
					
					break;
					
				case SHOW_LOADING_PUBLICATION_FAILED_DIALOG:
					
					Log.d(this.getClass().getSimpleName(), "onResume - SHOW_LOADING_PUBLICATION_FAILED_DIALOG");
					
					// Any earlier error dialog is removed in the same transaction that shows the
					// new one. show(ft, tag) commits the transaction, and the back stack entry
					// lets back close the dialog.
					FragmentTransaction ft = getFragmentManager().beginTransaction();
			        Fragment prev = getFragmentManager().findFragmentByTag("errorDialog");
			        
			        if (prev != null) {

			            ft.remove(prev);
			        }
			        
			        ft.addToBackStack(null);

					// Create and show the dialog.
					DialogFragment genericErrorDialog = GenericErrorDialog.newInstance(
							getString(R.string.reader_dialog_publication_loading_error_title),
							getString(R.string.reader_dialog_publication_loading_error_message));
					genericErrorDialog.show(ft, "errorDialog");
					
					break;
					
				case REFRESH_DATABASE_DATA:
					
					Log.d(this.getClass().getSimpleName(), "onResume - REFRESH_DATABASE_DATA");
					
					// The hide-banner property is passed on to the downloads.
					mIssueDisplayHandler.startDownloads(mProps.getProperty("CST_MALL_LIBRARY_HIDE_BANNER"));
					
					break;
					
				case RESTORE_PURCHASES:
					
					Log.d(this.getClass().getSimpleName(), "onResume - REFRESH_DATABASE_DATA");
					
					
					// Restore runs only when billing setup succeeded; otherwise the action is
					// dropped and still cleared below.
					if(mBillingAvailable) 
					{
						restorePurchases("inapp", null);
						restorePurchases("subs", null);
					}
					
					break;
			}
			
			// The action is cleared after it runs, so it executes only once.
			SharedPreferences.Editor editor = mSharedPrefs.edit();
			editor.putString("ExecuteOnStart", "");
			editor.commit();
		}		
		

		// The create-account and forgot-password web views both use the "createAccount" tag; while
		// one is open, any login dialog beneath it is closed.
		WebViewDialog createAccountDialog = (WebViewDialog)getFragmentManager().findFragmentByTag("createAccount");
		if (createAccountDialog!=null){
			
			LoginDialog loginDialog = (LoginDialog) getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_LOGIN_TAG");
			if(loginDialog != null)
				loginDialog.getDialog().dismiss();
		}
		
		// Runs on every resume, so the login text and the topic filter follow the current login
		// state.
		mNavDrawer.changeLoginText();
		
		String hasTopicFilter = mProps.getProperty("CST_HAS_TOPICFILTER");
		if("1".equals(hasTopicFilter))
			mNavDrawer.populateTopicFilter(0);
		
		String hideBanner = (String) mProps.get("CST_MALL_LIBRARY_HIDE_BANNER");
		// Banners are rebuilt on every resume when the hide-banner property is "0", which picks up
		// newly downloaded images.
		if("0".equals(hideBanner))
			addImagesToBannerSlider();		
	}
	
	/**
	 * Periodically refreshes the library downloads and schedules itself again
	 * after {@link mInterval} milliseconds.
	 */
	Runnable mStatusChecker = new Runnable() 
	{
		@Override 
		public void run() {
			  
			Log.d(this.getClass().getSimpleName(), "run");
			  
			// Downloads start only when the network is up and a session id is stored; "none" is
			// the default when the key is absent.
			if (mIssueDisplayHandler != null && mAuthHandler != null && mAuthHandler.isNetworkAvailable() && mSharedPrefs != null && !mSharedPrefs.getString("sessionId", "none").equals("none")) {

				mIssueDisplayHandler.startDownloads(mProps.getProperty("CST_MALL_LIBRARY_HIDE_BANNER"));
			}

			// The runnable reposts itself in every case, so the cycle continues even when a check
			// is skipped; only removeCallbacks in stopLibraryUpdateThread ends it.
			mHandler.postDelayed(mStatusChecker, mInterval);
		}
	};
	
	/**
	 * Starts the periodic library update.
	 */
	private void startLibraryUpdateThread() {
		
		Log.d(this.getClass().getSimpleName(), "startLibraryUpdateThread");
	
		// The first run happens synchronously on the calling thread; later runs come from
		// mHandler.
		mStatusChecker.run(); 
	}
	
	/**
	 * Stops the periodic library update.
	 */
	private void stopLibraryUpdateThread() {
	    
		Log.d(this.getClass().getSimpleName(), "stopLibraryUpdateThread");
	
		// Removes the pending post, so mStatusChecker no longer runs after onDestroy.
		mHandler.removeCallbacks(mStatusChecker);
	}
	  
	/**
	 * The public View-taking signature matches an onClick handler set in a layout. The method
	 * opens the forgot-password page for the stored publisher and the current locale in a web view
	 * dialog.
	 */
	public void forgotPassword(View view){
		
		UrlBuilder urlBuilder= new UrlBuilder();
		
		String forgotPasswordUrl = urlBuilder.getForgotPasswordUrl(mSharedPrefs.getString("publisherId", ""), Locale.getDefault().toString());
		WebViewDialog forgotPasswordDialog = new WebViewDialog();
		Bundle bundle = new Bundle();
		bundle.putString("url", forgotPasswordUrl);
		
		forgotPasswordDialog.setArguments(bundle);
		
		// Shown under the "createAccount" tag, so onResume closes any login dialog while this page
		// is open.
		forgotPasswordDialog.show(getFragmentManager(), "createAccount");	
	}
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) {
		
		try
		{
			// Dialogs other than LoginDialog fail this cast and are only logged by the catch
			// below.
			LoginDialog loginDialog = (LoginDialog)dialog;
		
			Log.i(this.getClass().getSimpleName(), "onDialogPositiveClick - loginDialog.getTag() = " + loginDialog.getTag());
			
			if(loginDialog.getTag().equals("MAIN_ACTIVITY_LOGIN_TAG"))
			{
				Log.i(this.getClass().getSimpleName(), "onDialogPositiveClick - MAIN_ACTIVITY_LOGIN_TAG");
				
				// After a successful login the drawer text and the topic filter are refreshed;
				// after a failed one nothing else changes.
				if(mLoginDialogListener.loginUser(loginDialog) && mNavDrawer != null)
				{
					mNavDrawer.changeLoginText();
					String hasTopicFilter = mProps.getProperty("CST_HAS_TOPICFILTER");
					if("1".equals(hasTopicFilter))
						mNavDrawer.populateTopicFilter(0);
				}
			}
			else if(loginDialog.getTag().equals("MAIN_ACTIVITY_REDEEM_TAG"))
			{
				Log.i(this.getClass().getSimpleName(), "onDialogPositiveClick - MAIN_ACTIVITY_REDEEM_TAG");
			
				// In the redeem flow, a successful login is followed by the voucher dialog.
				if(mLoginDialogListener.loginUser(loginDialog))
				{
					VoucherDialog voucherDialog = new VoucherDialog();
					voucherDialog.mVoucherDialogType = VoucherDialog.VoucherDialogType.VOUCHER_DIALOG_MAIN_ACTIVITY;
					voucherDialog.show(getFragmentManager(), "redeemVoucher");
				}
			}
		}
		catch(ClassCastException e)
		{
		    // The dialog is not a LoginDialog
			e.printStackTrace();
		}	
	}
	
	@Override
	public void onDialogNegativeClick(DialogFragment dialog) {
		
		// With registration enabled, the negative button opens the create-account page instead of
		// closing the dialog. Its "createAccount" tag makes the next onResume dismiss the login
		// dialog.
		if("1".equals(mProps.getProperty("CST_LOGIN_HAS_REGISTER")))
		{
			String createAccountUrl = new UrlBuilder().getCreateAccountUrl(mSharedPrefs.getString("publisherId", ""), Locale.getDefault().toString());
			Log.d(this.getClass().getSimpleName(), "CreateAccount Url = " + createAccountUrl);
			WebViewDialog createAccountDialog = new WebViewDialog();
			Bundle bundle = new Bundle();
			bundle.putString("url", createAccountUrl);

			createAccountDialog.setArguments(bundle);

			createAccountDialog.show(getFragmentManager(), "createAccount");	
		}
		else
		{
			dialog.dismiss();
		}
	}
	
	@Override
	public void onDialogNeutralClick(DialogFragment dialog) {
		
		LoginDialog loginDialog = (LoginDialog) dialog;
		
		// With optional login, the neutral button skips the user login. From the main login dialog
		// the device is logged in instead; from the redeem dialog the voucher dialog opens without
		// a login. In every other case the dialog just closes.
		if("1".equals(mProps.getProperty("CST_HAS_LOGIN_OPTIONAL")) && loginDialog.getTag().equals("MAIN_ACTIVITY_LOGIN_TAG"))
		{
			mLoginDialogListener.loginDeviceInMainActivity();
			
			if("1".equals(mProps.getProperty("CST_HAS_TOPICFILTER")))
				mNavDrawer.populateTopicFilter(0);
		}
		else if("1".equals(mProps.getProperty("CST_HAS_LOGIN_OPTIONAL")) && loginDialog.getTag().equals("MAIN_ACTIVITY_REDEEM_TAG"))
		{
			VoucherDialog voucherDialog = new VoucherDialog();
			voucherDialog.mVoucherDialogType = VoucherDialog.VoucherDialogType.VOUCHER_DIALOG_MAIN_ACTIVITY;
			voucherDialog.show(getFragmentManager(), "redeemVoucher");
		}
		else
		{
			dialog.dismiss();
		}
	}
	
	/**
	 * This method is automatically called on {@link Activity} state changes.
	 * Used to save the instance state of the variable the <code>MainActivity</code>
	 * object refers to.
	 * @see							android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	
		Log.d(this.getClass().getSimpleName(), "onSaveInstanceState");
		
		if(mDialog != null)
		{
			mDialog.dismiss();
		}
		
		// Copies the login state from preferences into the bundle, and onCreate writes these keys
		// back. The defaults here differ from onStart's: remember-me and background default to
		// false here but to true there.
		savedInstanceState.putBoolean("userLoginState", mSharedPrefs.getBoolean("isUserLoggedIn", false));
		savedInstanceState.putBoolean("deviceLoginState", mSharedPrefs.getBoolean("isDeviceLoggedIn", false));
		savedInstanceState.putString("sessionId", mSharedPrefs.getString("sessionId", ""));
		savedInstanceState.putString("drm_salt", mSharedPrefs.getString("drm_salt", ""));
		savedInstanceState.putString("loginUsername", mSharedPrefs.getString("loginUsername", ""));
		savedInstanceState.putInt("customerId", mSharedPrefs.getInt("customerId", 0));
		savedInstanceState.putBoolean("isUser", mSharedPrefs.getBoolean("isUser", false));
		savedInstanceState.putBoolean("isLoginDialogDismissed", mSharedPrefs.getBoolean("isLoginDialogDismissed", false));
		savedInstanceState.putBoolean("isMyDocuments", mSharedPrefs.getBoolean("isMyDocuments", false));
		savedInstanceState.putBoolean("isRememberMeSelected", mSharedPrefs.getBoolean("isRememberMeSelected", false));
		savedInstanceState.putBoolean("isSendToBackground", mSharedPrefs.getBoolean("isSendToBackground", false));
		savedInstanceState.putBoolean("isFirstRun", mSharedPrefs.getBoolean("isFirstRun", false));
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/**
	 * Shows the {@link LoginDialog}.
	 */
	private void showLoginDialog() {
		
		Log.d(this.getClass().getSimpleName(), "showLoginDialog");
		
		LoginDialog loginDialog = (LoginDialog) getFragmentManager().findFragmentByTag("MAIN_ACTIVITY_LOGIN_TAG");
		if(loginDialog != null)
			loginDialog.getDialog().dismiss();
		
		new LoginDialog().show(this.getFragmentManager(), "MAIN_ACTIVITY_LOGIN_TAG");
	}
	
	
	/**
	 * Sends the owned purchases of the given type to the server, following
	 * continuation tokens recursively.
	 * 
	 * @return				true if the server accepted the purchases
	 */
	public boolean restorePurchases(String itemType, String continuationToken)
	{
		// Stays false when the service is unbound, the call throws, the response code is not 0, or
		// the server reply lacks "success".
		boolean refreshData = false;
		Bundle ownedItems = null;
		try 
		{
			if(mService != null)
			{
				// Version 3 of the billing interface; continuationToken is null for the first
				// page.
				ownedItems = mService.getPurchases(3, getPackageName(), itemType, continuationToken);
			}
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}
		
		if(ownedItems != null)
		{
			int response = ownedItems.getInt("RESPONSE_CODE");
		    // 0 is the billing OK code; any other code leaves the result false.
		    if (response == 0) 
		    {
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				Log.d("restorePurchases", "ownedSkus = " + ownedSkus);
				ArrayList<String>  purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				Log.d("restorePurchases", "purchaseDataList = " + purchaseDataList);
				ArrayList<String>  signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				Log.d("restorePurchases", "signatureList = " + signatureList);
				String continuationToken2 = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				Log.d("restorePurchases", "continuationToken = " + continuationToken2);
				
				try
				{
					String setCreditsUrl = new UrlBuilder().getRestorePurchaseUrl(mSharedPrefs.getString("publisherId", ""), mSharedPrefs.getString("sessionId", ""));
					// Passes the restore URL and the toString forms of the purchase-data and
					// signature lists to the task, then blocks on get until the server reply comes
					// back.
					String setCreditsResponse = (String) new RestorePurchaseCallsAsyncTask().execute(new String[]{setCreditsUrl, purchaseDataList.toString(), signatureList.toString()}).get();
					
					// A reply counts as accepted when its JSON has a "success" key, whatever that
					// key's value.
					if(setCreditsResponse != null && new JSONObject(setCreditsResponse).has("success"))
					{
						refreshData = true;
						
						// With more pages, the last page decides the result: if page one is
						// accepted and page two rejected, the method returns false.
						if(continuationToken2 != null)
							refreshData = restorePurchases(itemType, continuationToken2);
					}
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				catch (ExecutionException e)
				{
					e.printStackTrace();
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
		    }
		}
		return refreshData;
	}


	/**
	 * On connection, owned in-app items and subscriptions are restored at once; a disconnect
	 * clears mService, so later restores return false.
	 */
	ServiceConnection mServiceConn = new ServiceConnection() {
	   @Override
	   public void onServiceDisconnected(ComponentName name) {
	       mService = null;
	   }

	   @Override
	   public void onServiceConnected(ComponentName name, IBinder service) {
	       mService = IInAppBillingService.Stub.asInterface(service);
	       restorePurchases("inapp", null);
	       restorePurchases("subs", null);
	   }
	};
	
	/**
	 * Runs after onRestorePurchases queries the inventory; the SKU details are only logged.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result,
                Inventory inv) {
        	
        	Log.d(this.getClass().getSimpleName(), "QueryInventoryFinishedListener");
        	Log.d(this.getClass().getSimpleName(), "inv = " + inv);
        	Log.d(this.getClass().getSimpleName(), "result = " + result);

            if (result.isFailure()) {
            	Log.d(this.getClass().getSimpleName(), "Shop Query Failiure!");
            } else {
                // Do something with the inventory.
            	List<SkuDetails> listOfItems = inv.getSkuList();
            	Log.d(this.getClass().getSimpleName(), "listOfItems.size() = " + listOfItems.size());
            	for(int i = 0; i < listOfItems.size(); i++)
            	{
            		SkuDetails details = listOfItems.get(i);
            		Log.d(this.getClass().getSimpleName(), "details.getTitle() = " + details.getTitle());
            		Log.d(this.getClass().getSimpleName(), "details.getPrice() = " + details.getPrice());
            		Log.d(this.getClass().getSimpleName(), "details.getSku() = " + details.getSku());
            	}
            	
            	restorePurchases("inapp", null);
            	// Both item types are restored, but only the subscription result chooses the
            	// success or failure toast and whether downloads restart.
            	Boolean restoredItem = restorePurchases("subs", null); // Latest one so we can use for showing the toast
            	
            	if(restoredItem)
            	{
            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.restore_purchases_succed), Toast.LENGTH_LONG).show();
            		mIssueDisplayHandler.startDownloads(mProps.getProperty("CST_MALL_LIBRARY_HIDE_BANNER"));
            	}
            	else
            	{
            		Toast.makeText(getApplicationContext(), getResources().getString(R.string.restore_purchases_failed), Toast.LENGTH_LONG).show();
            	}
            }
        }
    };
    
    public void onRestorePurchases()
	{
        Log.i(this.getClass().getSimpleName(), "mIabHelper = " + mIabHelper);
    	// Before billing setup succeeds, or after it fails, an error dialog is shown instead of
    	// the inventory query.
    	if(mBillingAvailable) 
		{
    		mIabHelper.queryInventoryAsync(mGotInventoryListener);
		}
		else
		{
			FragmentTransaction ft = getFragmentManager().beginTransaction();
	        Fragment prev = getFragmentManager().findFragmentByTag("errorDialog");
	        
	        if (prev != null) {

	            ft.remove(prev);
	        }
	        
	        ft.addToBackStack(null);

			// Create and show the dialog.
			DialogFragment genericErrorDialog = GenericErrorDialog.newInstance(
					getString(R.string.restore_in_app_billing_failed_title),
					getString(R.string.restore_in_app_billing_failed_message));
			genericErrorDialog.show(ft, "errorDialog");
		}
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	// The billing helper sees each result first, to finish purchase flows it started; results
    	// it does not handle go to the superclass.
    	Log.i(this.getClass().getSimpleName(), "onActivityResult - resultCode = " + resultCode);

        // Pass on the activity result to the helper for handling
        if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {
            Log.i("MainActivity", "onActivityResult handled by IABUtil.");
        }
    }

    @Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(this.getClass().getSimpleName(), "onConfigurationChanged");

		super.onConfigurationChanged(newConfig);
	}
    
    @Override
	protected void onDestroy() {
		
		Log.d(this.getClass().getSimpleName(), "onDestroy");
		super.onDestroy();
		
		// Stops the hourly checks, so mStatusChecker no longer posts to this activity's handler.
		stopLibraryUpdateThread();
		
		if (mIabHelper != null) mIabHelper.dispose();
		mIabHelper = null;
		
		// Unbinds only while the service proxy is set.
		if (mService != null) {
	        
			 unbindService(mServiceConn);
	    }
	}

	

}
