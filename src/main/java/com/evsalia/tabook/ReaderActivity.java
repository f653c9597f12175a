/*
 * Hosts the PDF reader screen: it reads feature switches from a properties file on external
 * storage, opens the selected publication with its saved annotations and DRM password, and wires
 * the viewer, thumbnail slider, menu and bottom buttons, and annotation tool bars to one another.
 * loadPublication is the single path that opens a document, and it serves the first load, jumps to
 * another issue and jump-back returns. Link jumps push snapshots onto a static history stack that
 * the jump-back menu item pops. Each tool change writes every annotation to an XFDF file, and
 * loadPublication merges that file back in on the next open. The tool bar callbacks each lock
 * zoom, pick a tool number, hide the normal toolbars and show a tailored top bar, and the matching
 * hide call restores the default zoom limits.
 */
package com.evsalia.tabook;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.evsalia.tabook.Interface.CustomerHasDocumentsInterface;
import com.evsalia.tabook.Interface.CustomerInteface;
import com.evsalia.tabook.soldebex.data.Anchor;
import com.evsalia.tabook.soldebex.data.Publication;
import com.evsalia.tabook.soldebex.data.Rubric;
import com.evsalia.tabook.soldebex.reader.OnPublicationJumpListener;
import com.evsalia.tabook.soldebex.reader.PopupLayer;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;
import com.evsalia.tabook.persistence.DatabaseSelectStatementManager;
import com.evsalia.tabook.persistence.DownloadState;
import com.evsalia.tabook.persistence.FolderStructureHelper;
import com.evsalia.tabook.persistence.dbclasses.Device;
import com.evsalia.tabook.persistence.dbclasses.Issue;
import com.evsalia.tabook.persistence.dbclasses.User;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;
import com.evsalia.tabook.ui.dialogs.ReaderBookmarksDialog;
import com.evsalia.tabook.ui.dialogs.ReaderBookmarksNewBookmarkDialog;
import com.evsalia.tabook.ui.dialogs.ReaderColorPickerDialog;
import com.evsalia.tabook.ui.dialogs.ReaderFreeTextDialog;
import com.evsalia.tabook.ui.dialogs.ReaderIndexDialog;
import com.evsalia.tabook.ui.dialogs.ReaderNoteDialog;
import com.evsalia.tabook.ui.dialogs.ReaderSearchOptionsDialog;
import com.evsalia.tabook.ui.dialogs.ReaderShareDialog;
import com.evsalia.tabook.ui.dialogs.ReaderViewModesDialog;
import com.evsalia.tabook.ui.toolbars.ReaderDrawingToolsBar;
import com.evsalia.tabook.ui.toolbars.ReaderSearchToolBar;
import com.evsalia.tabook.ui.toolbars.ReaderTextToolsBar;
import com.evsalia.tabook.util.ImageHelper;
import com.evsalia.tabook.util.OrientationHelper;
import com.evsalia.tabook.util.Security;
import com.evsalia.tabook.util.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Properties;

import soldebex.Common.PDFNetException;
import soldebex.FDF.FDFDoc;
import soldebex.PDF.Annot;
import soldebex.PDF.Annots.Popup;
import soldebex.PDF.Controls.ThumbnailSlider;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFNet;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Page;
import soldebex.PDF.Tools.ToolManager;

/**
 * Receives callbacks from the bottom buttons, the thumbnail slider, the viewer's page changes, the
 * ToolManager and the three reader tool bars, and sends each to the viewer, a dialog or the tools
 * top bar.
 */
public class ReaderActivity
		extends
			Activity
		implements
			View.OnClickListener,
			ThumbnailSlider.ThumbnailSliderListener,
			PDFViewCtrl.PageChangeListener,
			ToolManager.ToolChangedListener,
			ToolManager.ToolsListener,
			ReaderTextToolsBar.TextToolsBarListener,
			ReaderDrawingToolsBar.DrawingToolsBarListener,
			ReaderSearchToolBar.SearchToolBarListener {
	
	public static final String STATE_PUBLICATION = "state_publication";

	/**
	 * Static, so it outlives a recreated activity within the same process: onSaveInstanceState
	 * refreshes it, and onCreate reuses it without reading the intent when a saved state exists.
	 * loadPublication replaces it on every jump.
	 */
	private static Publication mPublication;
	
	/**
	 * Stack of publication snapshots for the jump-back button, newest last. Each entry's current
	 * page is the page to return to. It is reset to empty on every onCreate, so the history
	 * lasts for one activity instance only.
	 */
	private static ArrayList<Publication> mJumpBackHistory;
	
	/**
	 * The document viewer; every toolbar, dialog and tool bar receives this same instance.
	 * onDestroy sets it to null after destroying it.
	 */
	private ReaderViewControl mReaderViewControl;
	
	/**
	 * Overlay that onBackPressed hides before it lets back leave the activity.
	 */
	private PopupLayer mPopupLayer;
	
	/**
	 * Opened in onCreate under a name taken from the properties file; holds customerId, isUser,
	 * publisherId, drm_salt and the flags written in onPause and loadPublication.
	 */
	private SharedPreferences mSharedPrefs;
	
	/**
	 * Thumbnail page slider; onPageChange keeps its position in step with the viewer, and
	 * setThumbsliderVisible always shows or hides it together with mBottomBar.
	 */
	private ThumbnailSlider mSeekBar;
	
	private View mBottomBar;
	
	/**
	 * Holds the accept, cancel, undo, redo, color, opacity and width buttons; starts GONE and is
	 * shown only by the tool bar visibility callbacks.
	 */
	private View mToolsTopBar;
	
	// Toolbar
	private ToolManager mToolManager;
	
	/**
	 * The MenuItem fields stay null until the runnable posted in onCreateOptionsMenu runs, so any
	 * code that touches them needs the options menu to have been built first.
	 */
	private MenuItem mButtonJumpBack;
	
	private MenuItem mButtonAddBookmark;
	
	private MenuItem mButtonTextTools;
	
	private MenuItem mButtonDrawingTools;
	
	private MenuItem mButtonSearchTools;
	
	
	private ReaderSearchToolBar mReaderSearchToolBar;
	
	private ReaderTextToolsBar mReaderTextToolsBar;
	
	private ReaderDrawingToolsBar mReaderDrawingToolsBar;
	
	private ImageButton mButtonIndex;
	
	private ImageButton mButtonBookmarks;
	
	private ImageButton mButtonHideUserAnnotations;
	
	private ImageButton mButtonViewModeOptions;
	
	private ImageButton mButtonShare;
	
	private ImageButton mButtonPreviousChapter;
	
	private ImageButton mButtonNextChapter;
	
	private ImageButton mButtonAccept;
	
	private ImageButton mButtonCancel;

	private ImageButton mButtonUndo;
	
	private ImageButton mButtonRedo;

	private ImageButton mButtonStrokeColor;

	private ImageButton mButtonFillColor;

	private ImageButton mButtonOpacity;

	private ImageButton mButtonStrokeWidth;

	private ImageButton mButtonPreviousPage;

	private ImageButton mButtonNextPage;
	
	/**
	 * Key-value switches from mergedConfig.properties; a switch counts as on only when its value
	 * is exactly "1".
	 */
	private Properties mProps;
	
	/**
	 * True while user annotations are shown; showHideUserAnnotations flips it after each pass over
	 * the pages.
	 */
	private boolean mAnnotationsActive;
	
	/**
	 * Set by every tool bar callback so toolChanged knows whether there is a top bar to close.
	 */
	private boolean mToolsTopBarActive;
	
	/**
	 * Chosen from CST_HAS_JUMP_BACK_BUTTON; when false, jumps still record history but the
	 * jump-back item is not made visible.
	 */
	private boolean mJumpBackButtonActive;
	
	/**
	 * Chosen from CST_HAS_NOTEPAD; controls whether the text and drawing tools menu items are
	 * visible.
	 */
	private boolean mNotepadActive;
	
	private boolean mShareOptionsActive;
	
	private boolean mViewModesActive;
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves a snapshot of the open publication into the static field so that a recreated
        // activity picks up the same issue without going back to the intent.
        mPublication = mReaderViewControl.getPublication(true);
        outState.putBoolean("IsRefresh", true);
    }
	//================================================//
	//          LIFE CYCLE METHOD                     //
	//================================================//

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been set; the action bar then overlays the reader instead of pushing it
		// down.
		this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		
		// Cleared on every create, so a recreated activity starts with no jump-back history even
		// though the list is static.
		mJumpBackHistory = new ArrayList<Publication>();
		
		mProps = new Properties();
		//load a properties file from sdcard
		try {
			File root = Environment.getExternalStorageDirectory();

			File mergedConfig = new File(root, "mergedConfig.properties");
			// If the file cannot be read, mProps stays empty and every getProperty below returns
			// null, which the flag checks take as off.
			FileInputStream fis = new FileInputStream(mergedConfig);
			try {
				mProps.load(fis);
			} finally {
				fis.close();
			}
	       
		}catch (FileNotFoundException  e) {
			Log.e(this.getClass().toString(), "FileNotFound");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(this.getClass().toString(), "IOException");
			e.printStackTrace();
		}
		
		// A missing properties file leaves this name null, so the preferences file used depends on
		// what getSharedPreferences does with a null name.
		mSharedPrefs =  this.getSharedPreferences(mProps.getProperty("SHARED_PREFERENCES_FILE_NAME"), MODE_PRIVATE);

		mAnnotationsActive = true;
		String isJumpBackButtonActive  = mProps.getProperty("CST_HAS_JUMP_BACK_BUTTON");
		String isNotepadActive = mProps.getProperty("CST_HAS_NOTEPAD");
		String isShareOptionsActive = mProps.getProperty("CST_READER_SHARE_HAS_EMAIL_SHARING");
		
		// Only the exact string "1" turns a switch on; an absent key or any other value, "true"
		// included, leaves it off.
		if("1".equals(mProps.getProperty("CST_READER_HAS_VIEW_MODE_OPTIONS"))){
			mViewModesActive = true;
		} else {
			mViewModesActive = false;
		}
		
		if("1".equals(isJumpBackButtonActive)){
			mJumpBackButtonActive = true;
		} else {
			mJumpBackButtonActive = false;
		}
		
		if("1".equals(isNotepadActive)){
			mNotepadActive = true;
		} else {
			mNotepadActive = false;
		}
		
		if("1".equals(isShareOptionsActive)){
			mShareOptionsActive = true;
		} else {
			mShareOptionsActive = false;
		}
		
		// A fresh launch reads the issue and title ids from the intent; a recreation skips this
		// and keeps the static publication set by onSaveInstanceState.
		if(savedInstanceState==null){
			 
			mJumpBackHistory = new ArrayList<Publication>();
			
			Intent intent = getIntent();
			
			// A missing extra falls back to 0 for either id, and that 0 goes straight to
			// Publication.load.
			mPublication = Publication.load(this.getBaseContext(), intent.getIntExtra("issue_id", 0), intent.getIntExtra("title_id", 0));
			
		}

		try {
			// PDFNet must be initialised before any PDFDoc or viewer is created. If it throws, the
			// reader finishes and onCreate returns before setContentView, so no views are assigned
			// and onDestroy finds no reader view.
			PDFNet.initialize(this, R.raw.pdfnet, "YOUR_PDFNET_LICENSE_KEY");
			Log.v("ReaderActivity", "Version: " + PDFNet.getVersion());
			PDFNet.setDefaultDiskCachingEnabled(false);
			// 1024 * 1024 * 100 evaluates to 104,857,600.
			PDFNet.setViewerCache(1024 * 1024 * 100, false);
		} catch (Exception e) {
			finish();
			return;
		}

		setContentView(R.layout.activity_reader);
		
		mReaderViewControl = (ReaderViewControl)findViewById(R.id.readerView);
		// The publication is handed to the viewer here so that the slider and the calls below see
		// it, and loadPublication sets it again when it opens the document.
		mReaderViewControl.setPublication(mPublication);

		
		mPopupLayer = (PopupLayer) findViewById(R.id.popupLayer);
		mReaderViewControl.setPopupLayer(mPopupLayer);

		// The ToolManager wraps the viewer, and this activity receives both its tool-changed and
		// tools callbacks, which drive the top bar and the XFDF save.
		mToolManager = new ToolManager(mReaderViewControl);
		mToolManager.setToolChangedListener(this);
		mToolManager.setToolsListener(this);
		
		mReaderViewControl.setToolManager(mToolManager);
		
		mToolsTopBar = findViewById(R.id.ToolsTopBar);
		// Hidden until one of the set...BarVisible callbacks asks for it.
		mToolsTopBar.setVisibility(View.GONE);

		mBottomBar = findViewById(R.id.bottomBarButtons);
		mSeekBar = (ThumbnailSlider)findViewById(R.id.thumbseekbar);
		mSeekBar.setPDFViewCtrl(mReaderViewControl);
		mSeekBar.setThumbSliderListener(this);
		// The offset comes from the publication's index start; loadPublication resets it on each
		// jump so that it matches the new issue.
		mSeekBar.setIndexPageOffset(mPublication.getIndex_start());
		setThumbsliderVisible(true);
		
		// Runs before the bottom and top bar buttons below are looked up, so loadPublication must
		// not touch those fields; it may also call finish when no document could be set, after
		// which onCreate still carries on.
		loadPublication(mPublication);
		
		// Initialize the Buttons on the Bottom Toolbar
		mButtonIndex = (ImageButton)findViewById(R.id.buttonIndex);
		mButtonIndex.setOnClickListener(this);
		
		mButtonBookmarks = (ImageButton)findViewById(R.id.buttonBookmarks);
		mButtonBookmarks.setOnClickListener(this);

		mButtonHideUserAnnotations = (ImageButton)findViewById(R.id.buttonHideUserAnnotations);
		mButtonHideUserAnnotations.setOnClickListener(this);

		mButtonViewModeOptions = (ImageButton)findViewById(R.id.buttonPageViewOptions);
		mButtonViewModeOptions.setOnClickListener(this);
		
		// With view modes off, the button is removed from the layout but keeps its listener.
		if(!mViewModesActive){
			mButtonViewModeOptions.setVisibility(View.GONE);
		}

		mButtonShare = (ImageButton)findViewById(R.id.buttonShare);
		mButtonShare.setOnClickListener(this);
		
		if(!mShareOptionsActive){
			mButtonShare.setVisibility(View.GONE);
		}
		

		mButtonPreviousChapter = (ImageButton)findViewById(R.id.buttonPreviousChapter);
		mButtonPreviousChapter.setOnClickListener(this);

		mButtonNextChapter = (ImageButton)findViewById(R.id.buttonNextChapter);
		mButtonNextChapter.setOnClickListener(this);
		

		// Initialize the Buttons on the Tools Top Bar
		mButtonAccept = (ImageButton) findViewById(R.id.button_accept);
		mButtonAccept.setOnClickListener(this);

		mButtonCancel = (ImageButton) findViewById(R.id.button_remove);
		mButtonCancel.setOnClickListener(this);

		mButtonUndo = (ImageButton) findViewById(R.id.button_undo);
		mButtonUndo.setOnClickListener(this);

		mButtonRedo = (ImageButton) findViewById(R.id.button_redo);
		mButtonRedo.setOnClickListener(this);
		
		mButtonStrokeColor = (ImageButton)findViewById(R.id.button_stroke_color);
		mButtonStrokeColor.setOnClickListener(this);

		mButtonFillColor = (ImageButton)findViewById(R.id.button_fill_color);
		mButtonFillColor.setOnClickListener(this);

		mButtonOpacity = (ImageButton)findViewById(R.id.button_alpha);
		mButtonOpacity.setOnClickListener(this);
		
		mButtonStrokeWidth = (ImageButton)findViewById(R.id.button_line_width);
		mButtonStrokeWidth.setOnClickListener(this);

		mButtonPreviousPage = (ImageButton) findViewById(R.id.button_previous_page);
		mButtonPreviousPage.setOnClickListener(this);

		mButtonNextPage = (ImageButton) findViewById(R.id.button_next_page);
		mButtonNextPage.setOnClickListener(this);
		
		//New Toolbars
		mReaderSearchToolBar = new ReaderSearchToolBar(this, mReaderViewControl, 2);
		mReaderTextToolsBar = new ReaderTextToolsBar(this, mReaderViewControl, 1);
		mReaderDrawingToolsBar = new ReaderDrawingToolsBar(this, mReaderViewControl, 1);
		
		mReaderTextToolsBar.setTextToolsBarListener(this);
		mReaderDrawingToolsBar.setDrawingToolsBarListener(this);
		mReaderSearchToolBar.setSearchToolBarListener(this);
		
		mReaderViewControl.setHighlightFields(true);
		mReaderViewControl.setProgressiveRendering(false);
		mReaderViewControl.setCaching(true);
		// Viewer settings come after loadPublication, so they apply to a document that has already
		// been attached.
		mReaderViewControl.setPageRefViewMode(0);
		mReaderViewControl.setZoomLimits(2, 1.0, 4.0);
		mReaderViewControl.setUrlExtraction(true);
		mReaderViewControl.setPageChangeListener(this);

		this.getActionBar().setDisplayHomeAsUpEnabled(true);
		this.getActionBar().setIcon(ImageHelper.setMenuItemEnabled(this.getBaseContext(), true, R.drawable.icon_books));
		this.getActionBar().show();

		// Handles link anchors: target page 0 does nothing, -1 closes the reader, a non-zero
		// target issue opens that issue, and any other value moves to a page in the open issue.
		// Each successful jump first pushes a snapshot of the current state so that jump-back can
		// return to it.
		mReaderViewControl.addPublicationJumpListener(new OnPublicationJumpListener() {
			@Override
				public void pageJumpRequested(Anchor anchor) {
				Log.i("ReaderActivity", "pageJumpRequested issue_id: " + anchor.getTargetIssue() +  " page: " + anchor.getTargetPage());

				if(anchor.getTargetPage()!=0){

					if(anchor.getTargetPage()==-1){
						finish();
					}else if(anchor.getTargetIssue()!=0){

						Issue issue = DatabaseSelectStatementManager
								.getInstance(getBaseContext())
								.getIssueByIssueId(anchor.getTargetIssue());

						CustomerInteface customer;
						CustomerHasDocumentsInterface customerHasDocuments;
						// The customer record comes from the User or the Device table depending on
						// the isUser flag; both lookups use the same customerId, which defaults to
						// 0.
						int customerId = mSharedPrefs.getInt("customerId", 0);

						if (mSharedPrefs.getBoolean("isUser", false) == true) {

							customer = DatabaseSelectStatementManager
									.getInstance(getApplicationContext()).getUserByCustomerId(customerId);

							customerHasDocuments = DatabaseSelectStatementManager
									.getInstance(getApplicationContext())
									.getUserDocument(issue,
											(User) customer);
						} else {
							customer = DatabaseSelectStatementManager
									.getInstance(getApplicationContext()).getDeviceByCustomerId(customerId);


							customerHasDocuments = DatabaseSelectStatementManager
									.getInstance(getApplicationContext()).getDeviceDocument(issue,
											(Device) customer);
						}

						// Only a fully downloaded issue is opened; any other download state shows
						// the missing-publication dialog and leaves the current issue and the
						// history as they were.
						if(customerHasDocuments.getDownloadState() == DownloadState.DOWNLOADED){
							Log.i("ReaderActivity", "Jumping to another Publication!");
							// copy current publication to history
							Publication currentPublication = mReaderViewControl.getPublication(true);
							Log.i("ReaderActivity", "currentPublication.getTitle_id() " + currentPublication.getTitle_id());

							mJumpBackHistory.add(currentPublication);

							// The title id comes from the issue row in the database, not from the
							// anchor, which carries only the issue and the page.
							Publication newPublication =  Publication.load(ReaderActivity.this.getBaseContext(), anchor.getTargetIssue(), issue.getTitle().getTitle_id());
							loadPublication(newPublication);

							// The target page is set after loadPublication so that it applies to
							// the newly attached document.
							mReaderViewControl.setCurrentPage(anchor.getTargetPage());

							if(mJumpBackButtonActive){
								mButtonJumpBack.setVisible(true);
							}

						}else{

							// Any earlier dialog tagged errorDialog is removed within the same
							// transaction, so at most one such dialog is stacked at a time.
							FragmentTransaction ft = getFragmentManager().beginTransaction();
							Fragment prev = getFragmentManager().findFragmentByTag("errorDialog");
							if (prev != null){
								ft.remove(prev);
							}
							ft.addToBackStack(null);
							GenericErrorDialog.newInstance(getString(R.string.reader_dialog_publication_missing_title),
												getString(R.string.reader_dialog_publication_missing_message)).show(ft, "errorDialog");

						}

					}else{
						// Jump to another page
						// copy current page to history

						mJumpBackHistory.add(mReaderViewControl.getPublication(true));

						// Example: a link on page 3 pointing to page 12 pushes a snapshot whose
						// current page is 3 and then moves to 12; jump-back later restores page 3.
						mReaderViewControl.setCurrentPage(anchor.getTargetPage());

						if(mJumpBackButtonActive){
							mButtonJumpBack.setVisible(true);
						}
					}
				}

			}
		});


		if(savedInstanceState!=null){
			mReaderViewControl.restoreViewState();
		}	
	}

	/**
	 * Opens a publication in the viewer: it builds a PDFDoc from the publication's file, merges
	 * the user's saved XFDF annotations, unlocks it with a DRM password and attaches it, then sets
	 * the orientation lock and page presentation mode. If no document ends up attached, it records
	 * a startup dialog request and finishes the activity.
	 */
	public void loadPublication(Publication publication){
		Log.i("ReaderActivity", "loadPublication");

		PDFDoc doc=null;
		try {
			// If the file cannot be opened, doc stays null; the merge and setDoc steps below are
			// then skipped and the getDoc check decides whether to finish.
			doc = new PDFDoc(publication.getPDF().getAbsolutePath());
		} catch (PDFNetException e1) {
			e1.printStackTrace();
		}

		// The publication fields are updated before the document is unlocked, so the password
		// below is derived from the new publication's issue id and update timestamp.
		mPublication = publication;
		mReaderViewControl.setPublication(publication);
		mSeekBar.setIndexPageOffset(publication.getIndex_start());

		getActionBar().setTitle(publication.getIssue_name());
		int customerId = mSharedPrefs.getInt("customerId", 0);

		FDFDoc fdfDoc = null;
		try {
			// Annotations are kept per title, issue and customer, which is the same folder
			// toolChanged writes to, so drawings saved in one session come back in the next.
			File folderPath = FolderStructureHelper.getInstance().getXfdfDirectory(mReaderViewControl.getContext(), Integer.toString(publication.getTitle_id()), Integer.toString(publication.getIssue_id()), Integer.toString(customerId));
            File filePath = new File(folderPath, "annotations.xfdf");
			if (filePath.exists()) {
                fdfDoc = FDFDoc.createFromXFDF(filePath.getAbsolutePath());
			}

			Log.i("ReaderActivity", "fdfDoc: " + fdfDoc);
			if (doc != null && fdfDoc != null) {

				Log.i("ReaderActivity", "fdfMerge " + doc);
				// Merging happens before the security handler and setDoc, so the annotations are
				// already part of the document when the viewer first renders it.
				doc.fdfMerge(fdfDoc);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (PDFNetException e) {
			e.printStackTrace();
		}

		try {
			Log.i("ReaderActivity", "setDoc");
			// The password is derived from the publisher id, issue id, update timestamp and a salt
			// held in preferences; a missing preference is passed as an empty string rather than
			// skipping the call.
			String pdfPassword = Security.generateDRMPassword(mSharedPrefs.getString("publisherId", ""), mPublication.getIssue_id().toString(), mPublication.getUpdateTs().toString(),mSharedPrefs.getString("drm_salt", ""));
			Log.i("ReaderActivity", "PDF Password generated");
			// The document is attached only when the password unlocks it; a wrong password only
			// logs, so the viewer keeps whatever document it had before.
			if(doc != null && doc.initStdSecurityHandler(pdfPassword)){
				mReaderViewControl.setDoc(doc);
				mSeekBar.refreshPageCount();
			}else{
				Log.i("ReaderActivity", "setDoc - wrong password.");
			}
		} catch (PDFNetException e) {
			e.printStackTrace();
		}
		
		Log.i("ReaderActivity", "Doc: " + mReaderViewControl.getDoc());
		
		// An empty viewer means this load failed; the request written here asks MainActivity to
		// show the loading-failed dialog when it next starts.
		if(mReaderViewControl.getDoc() == null){
			SharedPreferences.Editor edit = mSharedPrefs.edit();
			edit.putString("ExecuteOnStart",  MainActivity.ExecuteOnStart.SHOW_LOADING_PUBLICATION_FAILED_DIALOG.toString());
			edit.commit();		
			
			// finish does not return, so the orientation code below still runs for this
			// publication.
			this.finish();
		
		}
		
		Log.i("ReaderActivity","Publication Orientation "+ mPublication.getOrientation());
		Log.i("ReaderActivity","Device Orientation "+ OrientationHelper.getScreenOrientation(getBaseContext()));

		// The orientation string from the publication picks the mode: "portrait" and "landscape"
		// lock the screen and warn if the device is held the other way, and any other value lets
		// the sensor rotate freely.
		if(publication.getOrientation().equals("portrait") ){
			Log.i("ReaderActivity", "Set Portrait Lock");
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			mReaderViewControl.setPagePresentationMode(1);

			// The dialog is shown only when the device is currently held the wrong way; otherwise
			// the lock alone applies.
			if(OrientationHelper.getScreenOrientation(getBaseContext()) == Configuration.ORIENTATION_LANDSCAPE){
				FragmentTransaction ft = this.getFragmentManager().beginTransaction();
				Fragment prev = this.getFragmentManager().findFragmentByTag("errorDialog");
				if (prev != null) ft.remove(prev);
				ft.addToBackStack(null);
				GenericErrorDialog.newInstance(getString(R.string.reader_dialog_only_mode_title),
						getString(R.string.reader_dialog_only_portrait_mode_message)).show(ft, "errorDialog");

			}



		}else if(publication.getOrientation().equals("landscape")){
			Log.i("ReaderActivity", "Set Landscape Lock");
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			mReaderViewControl.setPagePresentationMode(1);
			if(OrientationHelper.getScreenOrientation(getBaseContext()) == Configuration.ORIENTATION_PORTRAIT){
				FragmentTransaction ft = this.getFragmentManager().beginTransaction();
				Fragment prev = this.getFragmentManager().findFragmentByTag("errorDialog");
				if (prev != null) ft.remove(prev);
				ft.addToBackStack(null);
				GenericErrorDialog.newInstance(getString(R.string.reader_dialog_only_mode_title),
						getString(R.string.reader_dialog_only_landscape_mode_message)).show(ft, "errorDialog");

			}

		}else{

			Log.i("ReaderActivity", "Set Both Orientation");
			// For free rotation the presentation mode follows the current screen orientation: mode
			// 1 when in portrait, mode 5 when in landscape. onConfigurationChanged repeats this on
			// every rotation.
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
			if(OrientationHelper.getScreenOrientation(getBaseContext()) == Configuration.ORIENTATION_PORTRAIT){
				mReaderViewControl.setPagePresentationMode(1);
			}else if(OrientationHelper.getScreenOrientation(getBaseContext()) == Configuration.ORIENTATION_LANDSCAPE){
				mReaderViewControl.setPagePresentationMode(5);
			}
		}
	}

	//================================================//
	//          INIT TOOLBAR METHODS                  //
	//================================================//
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Each button icon is set through ImageHelper with enabled set to true, so all of them
		// start out looking enabled.
		getMenuInflater().inflate(R.menu.reader_main, menu);

		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonAccept, R.drawable.icon_accept);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonCancel, R.drawable.icon_cancel);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonUndo, R.drawable.icon_undo);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonRedo, R.drawable.icon_redo);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonStrokeColor, R.drawable.icon_stroke_color);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonFillColor, R.drawable.icon_fill_color);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonOpacity, R.drawable.icon_alpha);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonStrokeWidth, R.drawable.icon_line_width);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonPreviousPage, R.drawable.icon_left);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonNextPage, R.drawable.icon_right);

		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonIndex, R.drawable.icon_index);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonBookmarks, R.drawable.icon_bookmarks);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonHideUserAnnotations, R.drawable.icon_eye);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonViewModeOptions, R.drawable.icon_page_options);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonShare, R.drawable.icon_share);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonPreviousChapter, R.drawable.icon_left);
		ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonNextChapter, R.drawable.icon_right);

		// Menu items are looked up in a posted runnable, so they are assigned after this method
		// returns; until then the MenuItem fields are null.
		new Handler().post(new Runnable() {
			@Override
			public void run() {

				mButtonJumpBack = menu.findItem(R.id.jump_back);
				mButtonAddBookmark = menu.findItem(R.id.add_bookmark);
				mButtonTextTools = menu.findItem(R.id.text_tools);
				mButtonDrawingTools = menu.findItem(R.id.drawing_tools);
				mButtonSearchTools = menu.findItem(R.id.search_action);


				mButtonSearchTools.setVisible(true);
				mButtonAddBookmark.setVisible(true);

				ImageHelper.setMenuItemEnabled(ReaderActivity.this.getBaseContext(), true, mButtonJumpBack, R.drawable.icon_jump_back);
				ImageHelper.setMenuItemEnabled(ReaderActivity.this.getBaseContext(), true, mButtonAddBookmark, R.drawable.icon_bookmarks_add);
				ImageHelper.setMenuItemEnabled(ReaderActivity.this.getBaseContext(), true, mButtonTextTools, R.drawable.icon_text_tools);
				ImageHelper.setMenuItemEnabled(ReaderActivity.this.getBaseContext(), true, mButtonDrawingTools, R.drawable.icon_drawing_tools);
				ImageHelper.setMenuItemEnabled(ReaderActivity.this.getBaseContext(), true, mButtonSearchTools, R.drawable.icon_search_tool);

				// Text and drawing tools appear only when the notepad switch is on; search and
				// add-bookmark are always shown.
				if(!mNotepadActive){
					mButtonTextTools.setVisible(false);
					mButtonDrawingTools.setVisible(false);
				}else{
					mButtonTextTools.setVisible(true);
					mButtonDrawingTools.setVisible(true);
				}
			}});

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i("ReaderActivity", "onOptionsItemSelected");
		if(item.getItemId() == android.R.id.home){
			this.finish();
			return true;
		}else if(item.getItemId() == R.id.jump_back){
			Log.i("ReaderActivity", "jump_back");
			// Pops the newest snapshot, which the jump listener pushed just before leaving that
			// spot. This depends on the jump-back item being visible only while the history has
			// entries, since get on an empty list throws.
			Publication newPublication =  mJumpBackHistory.get(mJumpBackHistory.size()-1);
			// A different issue id means the snapshot belongs to another publication, which must
			// be reopened before its page can be set.
			if(newPublication.getIssue_id() != mPublication.getIssue_id()){
				Log.i("ReaderActivity", "Jumping to another Publication!");
				loadPublication(newPublication);
			}
			Log.i("ReaderActivity", "Jumping to another page!");

			// The current page of a history entry is the page saved when it was pushed.
			mReaderViewControl.setCurrentPage(newPublication.getCurrentPage());

			// The entry is removed only after its page has been applied; the visibility check
			// below then hides the item once the stack is empty.
			mJumpBackHistory.remove(mJumpBackHistory.size()-1);
			
			// This branch returns nothing of its own and falls through to
			// super.onOptionsItemSelected at the end.
			if(mJumpBackHistory.size()>0){
				mButtonJumpBack.setVisible(true);
			}else{
				mButtonJumpBack.setVisible(false);
			}
			
		}else if(item.getItemId() == R.id.add_bookmark){
			Log.i("ReaderActivity", "add_bookmark");
			
			ReaderBookmarksNewBookmarkDialog readerNewBookmarkDialog = new ReaderBookmarksNewBookmarkDialog();
			readerNewBookmarkDialog.setPublication(mPublication);
			readerNewBookmarkDialog.setReaderViewControl(mReaderViewControl);
			readerNewBookmarkDialog.show(this.getFragmentManager(), "New Bookmark");
			
			return true;
		}else if(item.getItemId() == R.id.text_tools){
			Log.i("ReaderActivity", "text_tools");
			
			mReaderTextToolsBar.show();
			mToolManager.showTextToolsBar();	
			
			return true;
		}else if(item.getItemId() == R.id.drawing_tools){
			Log.i("ReaderActivity", "drawing_tools");
			
			mReaderDrawingToolsBar.show();
			mToolManager.showDrawingToolsBar();	
			
			return true;
		}else if(item.getItemId() == R.id.search_action){
			Log.i("ReaderActivity", "search_action");
			// Search first toggles the action bar, slider and bottom bar so the search tool bar
			// gets the screen.
			toggleToolbarsVisibility();
			mReaderSearchToolBar.show();
			
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		Log.i("ReaderActivity", "BottomToolbar - onClick");
		
		if(v == mButtonPreviousChapter){
			Log.i("ReaderActivity", "BottomToolbar - Previous Chapter");
			jumpToPreviousChapter();	
		} else if(v == mButtonNextChapter ){
			Log.i("ReaderActivity", "BottomToolbar - Next Chapter");
			jumpToNextChapter();	
		} else if(v == mButtonIndex ){
			Log.i("ReaderActivity", "BottomToolbar - show Index Dialog");
			showIndexDialog();	
		} else if(v == mButtonBookmarks ){
			Log.i("ReaderActivity", "BottomToolbar - show Bookmarks Dialog");
			showBookmarksDialog();	
		} else if(v == mButtonHideUserAnnotations ){
			Log.i("ReaderActivity", "BottomToolbar - show/hides user annotations");

			try {
				showHideUserAnnotations();
			} catch (PDFNetException e) {
				e.printStackTrace();
			}	
		} else if(v == mButtonViewModeOptions ){
			Log.i("ReaderActivity", "BottomToolbar - show View Modes Dialog");
			showViewModesDialog();	
		} else if(v == mButtonShare ){
			Log.i("ReaderActivity", "BottomToolbar - show Share Options Dialog");
			showShareOptionsDialog();	
		} else if (v == mButtonAccept) {
			Log.i("ReaderActivity", "mSave");
			mToolManager.saveDrawing();
		} else if (v == mButtonCancel) {
			Log.i("ReaderActivity", "mDelete");
			mToolManager.removeDrawing();
		} else if (v == mButtonUndo) {
			Log.i("ReaderActivity", "mUndo");
			mToolManager.undoDrawing();
		} else if (v == mButtonRedo) {
			Log.i("ReaderActivity", "mRedo");
			mToolManager.redoDrawing();
		} else if (v == mButtonFillColor) {
			Log.i("ReaderActivity", "mButtonFillColor");
			// The color picker type is 1 for fill and 0 for stroke; the same codes go into the
			// overload that the ToolManager calls with an annotation.
			int type = 1;
			showReaderColorPickerDialog(type);
		} else if (v == mButtonStrokeColor) {
			Log.i("ReaderActivity", "mStrokeColor");
			int type = 0;
			showReaderColorPickerDialog(type);
			
		} else if (v == mButtonOpacity) {
			Log.i("ReaderActivity", "mOpacity");
			// Opacity, width and page stepping are handed to the ToolManager; the clicked view is
			// passed so it can anchor its own popup.
			mToolManager.setOpacity(v);
		} else if (v == mButtonStrokeWidth) {
			Log.i("ReaderActivity", "mStrokeWidth");
			mToolManager.setStrokeWidth(v);
		} else if (v == mButtonPreviousPage) {
			Log.i("ReaderActivity", "mPreviousPage");
			mToolManager.previousPage();
		} else if (v == mButtonNextPage) {
			Log.i("ReaderActivity", "mNextPage");
			mToolManager.nextPage();
		}
	}


	//================================================//
	//          PAGE CHANGE METHOD   		          //
	//================================================//
	@Override
	public void onPageChange(int old_page, int cur_page, int state) {
		Log.i("ReaderActivity", "onPageChange");
		// Keeps the slider on the viewer's page; togglePageChange sends slider-driven changes
		// through this same path.
		mSeekBar.setProgress(cur_page);
		// Enrichments are refreshed only for state 1; other states only move the slider.
		if (state == 1)
			mReaderViewControl.updateEnrichments();
	}

	@Override
	public void toolChanged(ToolManager.Tool newTool, ToolManager.Tool oldTool) {
		
		Log.i("ReaderActivity", "toolChanged " + newTool.getClass().getName());
		// The tool is compared by its full class name; switching to any tool other than
		// FreehandCreate while a top bar is open closes that bar.
		if (!newTool.getClass().getName().equals("soldebex.PDF.Tools.FreehandCreate") && mToolsTopBarActive) {
			setFreeHandDrawingBarVisible(false);
		}
		
		// Every tool change exports all annotations from the open document and overwrites
		// annotations.xfdf in the same per-customer folder that loadPublication reads.
		try {
			FDFDoc doc_annots = mReaderViewControl.getDoc().fdfExtract(1);
			doc_annots.setPDFFileName(mPublication.getIssue_name());
			int customerId = mSharedPrefs.getInt("customerId", 0);
			File folderPath = FolderStructureHelper.getInstance().getXfdfDirectory(mReaderViewControl.getContext(), Integer.toString(mPublication.getTitle_id()), Integer.toString(mPublication.getIssue_id()), Integer.toString(customerId));
			File filePath = new File(folderPath, "annotations.xfdf");
			doc_annots.saveAsXFDF(filePath.getAbsolutePath());
		} catch (PDFNetException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		
	}
	
	//================================================//
	//          ToolbarListener Methods               //
	//================================================//
	public void jumpToPreviousChapter(){
		Log.i("ReaderActivity", "jumpToPreviousChapter");
		
		int currentPage = mReaderViewControl.getCurrentPage();
		int nextPage = currentPage;
		
		LinkedList<Rubric> rubrics = mPublication.getRubrics();
		
		if(rubrics.size()>0){
			for (int i = rubrics.size(); i>0; i--){
				Rubric rubric = rubrics.get(i-1);
				Log.i("ReaderActivity", "jumpToPreviousChapter - rubrics name "+rubric.getName());
				int entryPage =  rubric.getStart_page();
				// The comparison is strict, so standing on a chapter's first page moves to the
				// previous chapter instead of staying put.
				if(currentPage > entryPage){
					nextPage = entryPage;
					break;
				}else{
					nextPage = currentPage;
				}
			}
			mReaderViewControl.setCurrentPage(nextPage);
		}else{
			mReaderViewControl.setCurrentPage(nextPage-1);
		}
	}
	/**
	 * Moves to the first rubric in list order whose start page is past the current page. Example
	 * with start pages 1, 10 and 25: from page 12 it goes to 25, and from page 30 it stays on 30.
	 * With no rubrics it steps forward one page. It reaches the nearest chapter only when the
	 * rubrics are in ascending page order.
	 */
	public void jumpToNextChapter(){ 
		Log.i("ReaderActivity", "jumpToNextChapter");
		
		int currentPage = mReaderViewControl.getCurrentPage();
		int nextPage = currentPage;
		
		LinkedList<Rubric> rubrics = mPublication.getRubrics();
		
		if(rubrics.size()>0){
			for (Rubric rubric : rubrics){
				Log.i("ReaderActivity", "jumpToPreviousChapter - rubrics name "+rubric.getName());
				int entryPage =  rubric.getStart_page();
				if(currentPage < entryPage){
					nextPage = entryPage;
					break;
				}else{
					nextPage = currentPage;
				}
			}
			
			mReaderViewControl.setCurrentPage(nextPage);
			
		}else{
			
			mReaderViewControl.setCurrentPage(nextPage+1);
		}
	}
	
	/**
	 * Each dialog gets the publication and the shared viewer before show, so selections made in it
	 * drive the same view.
	 */
	public void showIndexDialog(){
		Log.i("ReaderActivity", "showIndexDialog");
		ReaderIndexDialog readerIndexDialog = new ReaderIndexDialog();
		readerIndexDialog.setPublication(mPublication);
		readerIndexDialog.setReaderViewControl(mReaderViewControl);
		readerIndexDialog.show(this.getFragmentManager(), "Index");
	}
	
	public void showBookmarksDialog(){
		Log.i("ReaderActivity", "showBookmarksDialog");
		ReaderBookmarksDialog readerBookmarksDialog = new ReaderBookmarksDialog();
		readerBookmarksDialog.setPublication(mPublication);
		readerBookmarksDialog.setReaderViewControl(mReaderViewControl);
		readerBookmarksDialog.show(this.getFragmentManager(), "Bookmarks");
	}
	
	/**
	 * Toggles the hidden flag on every annotation on every page, using pages numbered 1 to
	 * getPageCount inclusive and annotation indexes from 0. The first call hides everything,
	 * because mAnnotationsActive starts true. The button icon is updated inside the page loop, so
	 * a document with no pages flips the flag without changing the icon.
	 */
	public void showHideUserAnnotations() throws PDFNetException{
		Log.i("PDFNet", "showHideUserAnnotations");
		PDFDoc pdfDoc = mReaderViewControl.getDoc();
		Log.i("PDFNet", "showHideUserAnnotations - count "+pdfDoc.getPageCount());
		for (int i = 1; i < pdfDoc.getPageCount()+1; i++) {
			Log.i("PDFNet", "showHideUserAnnotations i "+i);
			Page page = pdfDoc.getPage(i);
			if(!mAnnotationsActive){
				Log.i("PDFNet", "Show Annotations");
				ImageHelper.setImageButtonEnabled(this.getBaseContext(), true, mButtonHideUserAnnotations, R.drawable.icon_eye);

				int intNumberOfAnnotations = page.getNumAnnots();	
				for (int j = 0; j < intNumberOfAnnotations; j++) {
					Annot annot = page.getAnnot(j);

					// flag 1: hidden
					annot.setFlag(1, false);
				}
			}else {
				Log.i("PDFNet", "Hide Annotations");
				ImageHelper.setImageButtonEnabled(this.getBaseContext(), false, mButtonHideUserAnnotations, R.drawable.icon_eye);

				int intNumberOfAnnotations = page.getNumAnnots();	
				for (int j = 0; j < intNumberOfAnnotations; j++) {
					Annot annot = page.getAnnot(j);

					annot.setFlag(1, true);
				}
			}
		}
		// The flag is flipped only after all pages are done; update(true) then redraws the viewer
		// so the change shows.
		mAnnotationsActive = mAnnotationsActive ? false : true;
		mReaderViewControl.update(true);
	}
	
	public void showViewModesDialog(){
		Log.i("PDFNet", "showViewModesDialog");
		ReaderViewModesDialog readerViewModesDialog = new ReaderViewModesDialog();
		readerViewModesDialog.setReaderViewControl(mReaderViewControl);
		readerViewModesDialog.show(this.getFragmentManager(), "View Modes");
	}
	
	public void showShareOptionsDialog(){
		Log.i("PDFNet", "showShareOptionsDialog");
		ReaderShareDialog readerShareDialog = new ReaderShareDialog();
		readerShareDialog.setReaderViewControl(mReaderViewControl);
		readerShareDialog.show(this.getFragmentManager(), "Share");
	}

	@Override
	public void toggleToolbarsVisibility() {
		Log.i("ReaderActivity", "toggleToolbarsVisibility");
		// The new state is the opposite of whether the action bar is showing; isToolbarsVisible
		// treats a failing action bar lookup as hidden.
		setToolbarsVisible(!isToolbarsVisible());
	}
	/**
	 * Chooses its branch by whether the action bar is showing, not by visible: a hidden action bar
	 * is shown again, a showing one is hidden. visible decides only the slider and bottom bar, and
	 * only when their shown state differs from the branch's, so a call with false while the action
	 * bar is hidden shows the action bar but keeps the slider hidden.
	 */
	private void setToolbarsVisible(boolean visible) {
		Log.i("ReaderActivity", "setToolbarsVisible");
		if (!getActionBar().isShowing()) {
			if (!mSeekBar.isShown()) {
				Animation animSlideIn = AnimationUtils.loadAnimation( this, R.anim.thumbslider_slide_in_bottom);
				mSeekBar.startAnimation(animSlideIn);
				mBottomBar.startAnimation(animSlideIn);
				setThumbsliderVisible(visible);
				// The menu items are enabled while the bars are up and disabled while they are
				// hidden, so tools cannot be opened from a hidden action bar.
				mButtonAddBookmark.setEnabled(true);
				mButtonTextTools.setEnabled(true);
				mButtonDrawingTools.setEnabled(true);
				mButtonSearchTools.setEnabled(true);
			}
			getActionBar().show();
		} else {
			if (mSeekBar.isShown()) {
				Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.thumbslider_slide_out_bottom);
				mSeekBar.startAnimation(animSlider);
				Animation animBar = AnimationUtils.loadAnimation( this, R.anim.bottom_bar_slide_out_bottom);
				mBottomBar.startAnimation(animBar);
				setThumbsliderVisible(visible);
				mButtonAddBookmark.setEnabled(false);
				mButtonTextTools.setEnabled(false);
				mButtonDrawingTools.setEnabled(false);
				mButtonSearchTools.setEnabled(false);
			}
			getActionBar().hide();
		}
	}

	/**
	 * The slider and the bottom bar always share one visibility state.
	 */
	private void setThumbsliderVisible(boolean visible) {
		if (visible) {
			mSeekBar.setVisibility(View.VISIBLE);
			mBottomBar.setVisibility(View.VISIBLE);
		} else {
			mSeekBar.setVisibility(View.GONE);
			mBottomBar.setVisibility(View.GONE);
		}
	}

	private boolean isToolbarsVisible() {
		boolean isVisible = false;
		try {
			isVisible = getActionBar().isShowing();

		} catch (Exception e) {
		}
		return isVisible;
	}

	//================================================//
	//          ThumbSlider Methods                   //
	//================================================//
	@Override
	public void onThumbSliderStartTrackingTouch() {
	}
	@Override
	public void onThumbSliderStopTrackingTouch() {
	}
	@Override
	public void togglePageChange(int oldPage, int curPage, int state) {
		Log.i("ReaderActivity", "togglePageChange");
		// Slider page changes take the same path as viewer page changes, so the slider position
		// and enrichment updates stay consistent.
		this.onPageChange(oldPage, curPage, state);
	}

	//================================================//
	//          CHECK BACKGROUND Methods              //
	//================================================//
	@Override
	protected void onPause() {
		Log.d(this.getClass().getSimpleName(), "onPause");
		// Media is stopped before super.onPause so nothing keeps playing once the reader leaves
		// the foreground.
		mReaderViewControl.stopAllMediaPlayback();
		super.onPause();

		// Whether the whole app went to the background, as opposed to moving to another activity,
		// is stored in preferences for code that reads it later.
		Boolean isSendToBackground = Utility.isApplicationSentToBackground(this.getApplicationContext());

		Log.d(this.getClass().getSimpleName(), "onPause - isSendToBackground = "+ isSendToBackground);
		
		SharedPreferences.Editor edit = mSharedPrefs.edit();
		edit.putBoolean("isSendToBackground", 	isSendToBackground);
		edit.commit();

	}
	
	//================================================//
	//          TOUCH EVENT METHOD   		          //
	//================================================//
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	Log.d("ReaderTouch", "touched");
        return super.onTouchEvent(event);
    }
	
	//================================================//
	//          BACKPRESS METHODS                     //
	//================================================//
	 
	@Override
	public void onBackPressed() {
		// Back first closes a visible popup layer, and only a second press leaves the reader.
		if (mPopupLayer.getVisibility() == View.VISIBLE ) {
			mPopupLayer.hide();
		} else {
			super.onBackPressed();
		}
	}
	
	//================================================//
	//          LOW MEMORY METHODS                    //
	//================================================//
	@SuppressWarnings("deprecation")
	@Override
	public void onLowMemory() {
		// The viewer's cached content is purged before the framework handles low memory.
		mReaderViewControl.purgeMemory();
		super.onLowMemory();
	}
	
	//================================================//
	//          ConfigurationChanged METHODS          //
	//================================================//
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);  
		mReaderViewControl.onConfigurationChanged(newConfig);
		// The tool bars and ToolManager popups are dismissed because they were placed for the old
		// screen size.
		mReaderSearchToolBar.dismiss();
		mReaderDrawingToolsBar.dismiss();
		mReaderTextToolsBar.dismiss();
		mToolManager.dissmisPopUps();
		
		// Only publications without a fixed orientation change their presentation mode on
		// rotation; locked ones keep the mode set in loadPublication.
		if(!mPublication.getOrientation().equals("portrait") && !mPublication.getOrientation().equals("landscape")){
			
			if(OrientationHelper.getScreenOrientation(getBaseContext()) == Configuration.ORIENTATION_PORTRAIT){
				mReaderViewControl.setPagePresentationMode(1);
			
			}else if(OrientationHelper.getScreenOrientation(getBaseContext()) == Configuration.ORIENTATION_LANDSCAPE){
				
				mReaderViewControl.setPagePresentationMode(5);
			}
			
		}
		
	}
	
	//================================================//
	//          ONDESTROY METHODS                     //
	//================================================//
	@Override
	protected void onDestroy() {
		// The null check covers an onCreate that finished before the viewer was found, such as
		// when PDFNet initialization fails.
		if(mReaderViewControl != null)
			mReaderViewControl.destroy();
		mReaderViewControl = null;
		super.onDestroy();
	}

	//PDFVIEWCTRL FREEHAND METHODS
	//mSave,mDelete,mUndo,mRedo,mStrokeColor,mFillColor,mOpacity,mStrokeWidth
	@Override
	public void setFreeHandDrawingBarVisible(boolean visible) {
		Log.i("ReaderActivity", "setFreeHandDrawingBarVisible " + visible);
		if(visible){
			mReaderViewControl.setZoomLimits(2, 1.0, 1.0);
			mToolManager.setTool(7);
			setToolbarsVisible(false);
			// The animation starts on the bar before it becomes visible, so the bar slides in the
			// moment it appears.
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_in_top);
			mButtonAccept.setVisibility(View.VISIBLE);
			mButtonCancel.setVisibility(View.VISIBLE);
			mButtonRedo.setVisibility(View.VISIBLE);
			mButtonUndo.setVisibility(View.VISIBLE);
			mButtonFillColor.setVisibility(View.GONE);
			mButtonStrokeColor.setVisibility(View.VISIBLE);
			mButtonOpacity.setVisibility(View.VISIBLE);
			mButtonStrokeWidth.setVisibility(View.VISIBLE);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.VISIBLE);
			mToolsTopBarActive = true;	
		}else{
			mReaderViewControl.setZoomLimits(2, 1.0, 4.0);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_out_top);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.GONE);	
			mToolsTopBarActive = false;	
		}
	}

	//PDFVIEWCTRL TOOL METHODS
	//mSave,mDelete,mUndo,mRedo,mStrokeColor,mFillColor,mOpacity,mStrokeWidth
	@Override
	public void setElipseBarVisible(boolean visible) {
		Log.i("ReaderActivity", "setElipseBarVisible " + visible);
		if(visible){
			mReaderViewControl.setZoomLimits(2, 1.0, 1.0);
			mToolManager.setTool(6);
			setToolbarsVisible(false);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_in_top);
			mButtonAccept.setVisibility(View.GONE);
			mButtonCancel.setVisibility(View.VISIBLE);
			mButtonRedo.setVisibility(View.GONE);
			mButtonUndo.setVisibility(View.GONE);
			mButtonFillColor.setVisibility(View.VISIBLE);
			mButtonStrokeColor.setVisibility(View.VISIBLE);
			mButtonOpacity.setVisibility(View.VISIBLE);
			mButtonStrokeWidth.setVisibility(View.VISIBLE);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.VISIBLE);	
			mToolsTopBarActive = true;	
		}else{
			mReaderViewControl.setZoomLimits(2, 1.0, 4.0);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_out_top);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.GONE);	
			mToolsTopBarActive = false;
		}
	}

	@Override
	public void setRectangleBarVisible(boolean visible) {
		Log.i("ReaderActivity", "setElipseBarVisible " + visible);
		if(visible){
			mReaderViewControl.setZoomLimits(2, 1.0, 1.0);
			mToolManager.setTool(5);
			setToolbarsVisible(false);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_in_top);
			mButtonAccept.setVisibility(View.GONE);
			mButtonCancel.setVisibility(View.VISIBLE);
			mButtonRedo.setVisibility(View.GONE);
			mButtonUndo.setVisibility(View.GONE);
			mButtonFillColor.setVisibility(View.VISIBLE);
			mButtonStrokeColor.setVisibility(View.VISIBLE);
			mButtonOpacity.setVisibility(View.VISIBLE);
			mButtonStrokeWidth.setVisibility(View.VISIBLE);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.VISIBLE);	
			mToolsTopBarActive = true;	
		}else{
			mReaderViewControl.setZoomLimits(2, 1.0, 4.0);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_out_top);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.GONE);	
			mToolsTopBarActive = false;
		}	
	}

	@Override
	public void setLineBarVisible(boolean visible) {
		Log.i("ReaderActivity", "setElipseBarVisible " + visible);
		if(visible){
			mReaderViewControl.setZoomLimits(2, 1.0, 1.0);
			mToolManager.setTool(3);
			setToolbarsVisible(false);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_in_top);
			mButtonAccept.setVisibility(View.GONE);
			mButtonCancel.setVisibility(View.VISIBLE);
			mButtonRedo.setVisibility(View.GONE);
			mButtonUndo.setVisibility(View.GONE);
			mButtonFillColor.setVisibility(View.GONE);
			mButtonStrokeColor.setVisibility(View.VISIBLE);
			mButtonOpacity.setVisibility(View.VISIBLE);
			mButtonStrokeWidth.setVisibility(View.VISIBLE);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.VISIBLE);
			mToolsTopBarActive = true;
		}else{
			mReaderViewControl.setZoomLimits(2, 1.0, 4.0);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_out_top);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.GONE);
			mToolsTopBarActive = false;
		}	
	}

	@Override
	public void setArrowBarVisible(boolean visible) {
		Log.i("ReaderActivity", "setElipseBarVisible " + visible);
		if(visible){
			mReaderViewControl.setZoomLimits(2, 1.0, 1.0);
			mToolManager.setTool(4);
			setToolbarsVisible(false);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_in_top);
			mButtonAccept.setVisibility(View.GONE);
			mButtonCancel.setVisibility(View.VISIBLE);
			mButtonRedo.setVisibility(View.GONE);
			mButtonUndo.setVisibility(View.GONE);
			mButtonFillColor.setVisibility(View.GONE);
			mButtonStrokeColor.setVisibility(View.VISIBLE);
			mButtonOpacity.setVisibility(View.VISIBLE);
			mButtonStrokeWidth.setVisibility(View.VISIBLE);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.VISIBLE);	
			mToolsTopBarActive = true;	
		}else{
			mReaderViewControl.setZoomLimits(2, 1.0, 4.0);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_out_top);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.GONE);	
			mToolsTopBarActive = false;
		}	
	}

	@Override
	public void setTextCrossedOutBarVisible(boolean visible) {
		Log.i("ReaderActivity", "setTextCrossedOutBarVisible " + visible);
		if(visible){
			mReaderViewControl.setZoomLimits(2, 1.0, 1.0);
			mToolManager.setTool(20);
			setToolbarsVisible(false);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_in_top);
			mButtonAccept.setVisibility(View.GONE);
			mButtonCancel.setVisibility(View.VISIBLE);
			mButtonRedo.setVisibility(View.GONE);
			mButtonUndo.setVisibility(View.GONE);
			mButtonFillColor.setVisibility(View.GONE);
			mButtonStrokeColor.setVisibility(View.VISIBLE);
			mButtonOpacity.setVisibility(View.VISIBLE);
			mButtonStrokeWidth.setVisibility(View.GONE);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.VISIBLE);	
			mToolsTopBarActive = true;	
		}else{
			mReaderViewControl.setZoomLimits(2, 1.0, 4.0);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_out_top);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.GONE);	
			mToolsTopBarActive = false;
		}	
	}

	@Override
	public void setTextSquigglyBarVisible(boolean visible) {
		Log.i("ReaderActivity", "setTextSquigglyBarVisible " + visible);
		if(visible){
			mReaderViewControl.setZoomLimits(2, 1.0, 1.0);
			mToolManager.setTool(19);
			setToolbarsVisible(false);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_in_top);
			mButtonAccept.setVisibility(View.GONE);
			mButtonCancel.setVisibility(View.VISIBLE);
			mButtonRedo.setVisibility(View.GONE);
			mButtonUndo.setVisibility(View.GONE);
			mButtonFillColor.setVisibility(View.GONE);
			mButtonStrokeColor.setVisibility(View.VISIBLE);
			mButtonOpacity.setVisibility(View.VISIBLE);
			mButtonStrokeWidth.setVisibility(View.GONE);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.VISIBLE);	
			mToolsTopBarActive = true;	
		}else{
			mReaderViewControl.setZoomLimits(2, 1.0, 4.0);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_out_top);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.GONE);	
			mToolsTopBarActive = false;
		}	
	}

	@Override
	public void setTextUnderlineBarVisible(boolean visible) {
		Log.i("ReaderActivity", "setTextUnderlineBarVisible " + visible);
		if(visible){
			mReaderViewControl.setZoomLimits(2, 1.0, 1.0);
			mToolManager.setTool(17);
			setToolbarsVisible(false);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_in_top);
			mButtonAccept.setVisibility(View.GONE);
			mButtonCancel.setVisibility(View.VISIBLE);
			mButtonRedo.setVisibility(View.GONE);
			mButtonUndo.setVisibility(View.GONE);
			mButtonFillColor.setVisibility(View.GONE);
			mButtonStrokeColor.setVisibility(View.VISIBLE);
			mButtonOpacity.setVisibility(View.VISIBLE);
			mButtonStrokeWidth.setVisibility(View.GONE);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.VISIBLE);	
			mToolsTopBarActive = true;	
		}else{
			mReaderViewControl.setZoomLimits(2, 1.0, 4.0);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_out_top);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.GONE);	
			mToolsTopBarActive = false;
		}	
	}

	@Override
	public void setTextHighlightedBarVisible(boolean visible) {
		Log.i("ReaderActivity", "setTextHighlightedBarVisible " + visible);
		if(visible){
			mReaderViewControl.setZoomLimits(2, 1.0, 1.0);
			mToolManager.setTool(18);
			setToolbarsVisible(false);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_in_top);
			mButtonAccept.setVisibility(View.GONE);
			mButtonCancel.setVisibility(View.VISIBLE);
			mButtonRedo.setVisibility(View.GONE);
			mButtonUndo.setVisibility(View.GONE);
			mButtonFillColor.setVisibility(View.GONE);
			mButtonStrokeColor.setVisibility(View.VISIBLE);
			mButtonOpacity.setVisibility(View.VISIBLE);
			mButtonStrokeWidth.setVisibility(View.GONE);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.VISIBLE);	
			mToolsTopBarActive = true;	
		}else{
			mReaderViewControl.setZoomLimits(2, 1.0, 4.0);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_out_top);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.GONE);	
			mToolsTopBarActive = false;
		}	
	}

	@Override
	public void setFreeTextBarVisible(boolean visible) {
		Log.i("ReaderActivity", "setFreeTextBarVisible " + visible);
		if(visible){
			mReaderViewControl.setZoomLimits(2, 1.0, 1.0);
			mToolManager.setTool(12);
			setToolbarsVisible(false);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_in_top);
			mButtonAccept.setVisibility(View.GONE);
			mButtonCancel.setVisibility(View.VISIBLE);
			mButtonRedo.setVisibility(View.GONE);
			mButtonUndo.setVisibility(View.GONE);
			mButtonFillColor.setVisibility(View.GONE);
			mButtonStrokeColor.setVisibility(View.VISIBLE);
			mButtonOpacity.setVisibility(View.VISIBLE);
			mButtonStrokeWidth.setVisibility(View.GONE);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.VISIBLE);	
			mToolsTopBarActive = true;	
		}else{
			mReaderViewControl.setZoomLimits(2, 1.0, 4.0);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_out_top);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.GONE);	
			mToolsTopBarActive = false;
		}	
	}

	@Override
	public void setCreateNoteBarVisible(boolean visible) {
		Log.i("ReaderActivity", "setCreateNoteBarVisible " + visible);
		if(visible){
			mReaderViewControl.setZoomLimits(2, 1.0, 1.0);
			mToolManager.setTool(8);
			setToolbarsVisible(false);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_in_top);
			mButtonAccept.setVisibility(View.GONE);
			mButtonCancel.setVisibility(View.VISIBLE);
			mButtonRedo.setVisibility(View.GONE);
			mButtonUndo.setVisibility(View.GONE);
			mButtonFillColor.setVisibility(View.GONE);
			mButtonStrokeColor.setVisibility(View.GONE);
			mButtonOpacity.setVisibility(View.GONE);
			mButtonStrokeWidth.setVisibility(View.GONE);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.VISIBLE);	
			mToolsTopBarActive = true;	
		}else{
			mReaderViewControl.setZoomLimits(2, 1.0, 4.0);
			Animation animSlider = AnimationUtils.loadAnimation( this, R.anim.tools_top_bar_slide_out_top);
			mToolsTopBar.startAnimation(animSlider);
			mToolsTopBar.setVisibility(View.GONE);	
			mToolsTopBarActive = false;
		}
	}
	
	//========================= 
	//== Search Page Methods  =
	//=========================
	@Override
	public void showSearchOptionsDialog(){
		Log.i("ReaderActivity", "showSearchOptionsDialog ");
		
		// The search options dialog gets only the viewer, so any option it changes acts on the
		// shared view.
		ReaderSearchOptionsDialog readerSearchOptionsDialog = new ReaderSearchOptionsDialog();
		readerSearchOptionsDialog.setReaderViewControl(mReaderViewControl);
		
		readerSearchOptionsDialog.show(this.getFragmentManager(), "Search Options");
		
	}
	
	//========================= 
	//== Color Picker Methods =
	//=========================
	public void showReaderColorPickerDialog(int type){
		Log.i("ReaderActivity", "showReaderColorPickerDialog ");
		
		ReaderColorPickerDialog readerColorPickerDialog = new ReaderColorPickerDialog();
		readerColorPickerDialog.setReaderViewControl(mReaderViewControl);
		readerColorPickerDialog.setType(type);
		readerColorPickerDialog.setContext(mReaderViewControl.getContext());
		readerColorPickerDialog.show(this.getFragmentManager(), "Color Picker");
		
	}
	
	@Override
	public void showReaderColorPickerDialog(int type, Annot annot, int annotPage){
		Log.i("ReaderActivity", "showReaderColorPickerDialog ");
		
		ReaderColorPickerDialog readerColorPickerDialog = new ReaderColorPickerDialog();
		readerColorPickerDialog.setReaderViewControl(mReaderViewControl);
		readerColorPickerDialog.setType(type);
		readerColorPickerDialog.setContext(mReaderViewControl.getContext());
		readerColorPickerDialog.setAnnotation(annot);
		readerColorPickerDialog.setAnnotationPage(annotPage);
		
		readerColorPickerDialog.show(this.getFragmentManager(), "Color Picker");
		
	}
	
	//========================= 
	//==  Note Dialog Methods  =
	//=========================
	@Override
	public void showNoteDialog(Annot annot, Popup p){
		// The note dialog receives the annotation and its popup together with the viewer; nothing
		// is saved here.
		Log.i("ReaderActivity", "showNoteDialog ");
		
		ReaderNoteDialog readerNoteDialog = new ReaderNoteDialog();
		readerNoteDialog.setReaderViewControl(mReaderViewControl);
		readerNoteDialog.setAnnot(annot);
		readerNoteDialog.setPopup(p);
		readerNoteDialog.show(this.getFragmentManager(), "Note");
		
	}
	
	/**
	 * Forwards every value from the ToolManager to the free text dialog, including the box
	 * rectangle, the touch point and both page numbers, so the dialog can place and style the
	 * text.
	 */
	@Override
	public void showFreeTextDialog(Annot annot, float textSize, int textColor, 
							int fillColor, RectF rect, PointF point,
							float opacity, int pageNum, int annotPageNum){
		Log.i("ReaderActivity", "showFreeTextDialog ");
		
		ReaderFreeTextDialog readerFreeTextDialog = new ReaderFreeTextDialog();
		readerFreeTextDialog.setReaderViewControl(mReaderViewControl);
		readerFreeTextDialog.setAnnot(annot);
		readerFreeTextDialog.setTextSize(textSize);
		readerFreeTextDialog.setTextColor(textColor);
		readerFreeTextDialog.setFillColor(fillColor);
		readerFreeTextDialog.setOpacity(opacity);
		readerFreeTextDialog.setAnnotBBox(rect);
		readerFreeTextDialog.setPoint(point);
		readerFreeTextDialog.setPageNum(pageNum);
		readerFreeTextDialog.setAnnotPageNum(annotPageNum);
		readerFreeTextDialog.show(this.getFragmentManager(), "Free Text");
		
	}
}
