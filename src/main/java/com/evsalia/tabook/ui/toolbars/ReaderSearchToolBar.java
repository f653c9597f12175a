/*
 * Runs an in-document text search from a popup bar and paints translucent boxes over each match.
 * Enter or the previous/next buttons call findText, which rereads the search options from shared
 * preferences and hands the trimmed query to the reader control, with this bar as
 * TextSearchListener. The control's onTextSearchEnd callback then calls makeSearchResult, which
 * turns the selection's page quads into a screen-space Path and adds a DrawView to the activity's
 * overlay container to draw it. The path, paint and direction flag are fields shared by these
 * methods and the inner view. Dismissing cancels any search, clears the overlay, path and query,
 * then after a short delay asks the listener to toggle the toolbars.
 */
package com.evsalia.tabook.ui.toolbars;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evsalia.tabook.R;
import com.evsalia.tabook.ReaderActivity;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;
import com.evsalia.tabook.ui.dialogs.GenericErrorDialog;
import com.evsalia.tabook.util.ImageHelper;

import soldebex.PDF.PDFViewCtrl;

public class ReaderSearchToolBar extends Toolbar implements View.OnClickListener,
		View.OnKeyListener, View.OnLongClickListener, PDFViewCtrl.TextSearchListener
{
	/**
	 * Direction for the next findText, where true means forward; findText passes its negation as
	 * the control's backward flag. Each button sets it only for its own call and then restores it,
	 * while Enter sets it to true and leaves it there.
	 */
	private boolean mForward;
	/**
	 * True between onTextSearchStart and onTextSearchEnd; onDismiss reads it only to decide
	 * whether to log a cancelled search.
	 */
	private boolean mSearchRunning;

	/**
	 * Outline of all current matches in view pixels, one closed quad per match rectangle, drawn by
	 * DrawView with mPaint.
	 */
	private Path mSelPath;
	private Paint mPaint;

	/**
	 * The search options are loaded from preferences here in the constructor and reloaded on every
	 * findText.
	 */
	private boolean mMatchWholeWord;

	private boolean mMatchCase;

	private boolean mUseRegex;

	private EditText mSearchText;
	private ImageButton mPrevSearchBtn, mNextSearchBtn;

	/**
	 * Used by onLongClick and by the delayed task in onDismiss, so it has to be set before either
	 * runs.
	 */
	SearchToolBarListener mSearchToolBarListener;

	public ReaderSearchToolBar(Context context)
	{
		super(context);
	}

	public ReaderSearchToolBar(ReaderActivity readerActivity, ReaderViewControl ctrl,
			int style)
	{
		super(readerActivity, ctrl, style);
		mSelPath = new Path();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);

		// If a key is missing, the defaults are whole word off, case sensitive on and regex off.
		SharedPreferences settings = mReaderViewControl
				.getContext()
				.getSharedPreferences(
						"com_soldebex_pdfnet_pdfviewctrl_prefs_file", Context.MODE_PRIVATE);
		mMatchWholeWord = settings.getBoolean("text_search_whole_word", false);
		mMatchCase = settings
				.getBoolean("text_search_case_sensitive", true);
		mUseRegex = settings.getBoolean("text_search_use_regs", false);

		LinearLayout bottom_panel = new LinearLayout(mContext);
		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.reader_search_top_bar, bottom_panel,
				false);
		bottom_panel.addView(view);

		mSearchText = (EditText) view.findViewById(R.id.searchField);
		mSearchText.setOnKeyListener(this);
		mSearchText.setLongClickable(true);
		// A long press on the query field asks the listener to show the search options dialog; see
		// onLongClick.
		mSearchText.setOnLongClickListener(this);
		mSearchText.setId(1);

		// search - previous result
		mPrevSearchBtn = (ImageButton) view.findViewById(R.id.button5);
		mPrevSearchBtn.setOnClickListener(this);
		ImageHelper.setImageButtonEnabled(readerActivity.getBaseContext(), true, mPrevSearchBtn, R.drawable.icon_left);

		// search - next result
		mNextSearchBtn = (ImageButton) view.findViewById(R.id.button6);
		mNextSearchBtn.setOnClickListener(this);
		ImageHelper.setImageButtonEnabled(readerActivity.getBaseContext(), true, mNextSearchBtn, R.drawable.icon_right);

		// Main Bar
		LinearLayout main_layout = new LinearLayout(mContext);
		main_layout.addView(bottom_panel);

		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(main_layout);
	}

	/******************************************
	 * 
	 * Search Tool Bar Interface
	 *
	 ******************************************/

	public interface SearchToolBarListener
	{
		void showSearchOptionsDialog();
		void toggleToolbarsVisibility();
	}

	public void setSearchToolBarListener(SearchToolBarListener listener)
	{
		mSearchToolBarListener = listener;
	}

	/******************************************
	 * 
	 * Search Interface
	 *
	 ******************************************/

	public void onCreate()
	{
		Log.i("ReaderSearchToolBar", "onCreate");
	}

	public void show()
	{
		super.show();
		Log.i("ReaderSearchToolBar", "show");
		InputMethodManager imm = (InputMethodManager) mContext
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's current state instead of forcing it open; focus
		// then moves to the query field.
		imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		mSearchText.requestFocus();

	}

	/******************************************
	 * 
	 * View.OnClickListener interface
	 *
	 ******************************************/

	public void onClick(View v)
	{
		Log.i("ReaderSearchToolBar", "onClick");

		if (v == mPrevSearchBtn)
		{
			Log.i("ReaderSearchToolBar", "mPrevSearchBtn");
			// Forces a backward search for this one call, then restores the earlier value so the
			// button leaves mForward as it found it.
			boolean save_mForward = mForward;
			mForward = false;
			findText();
			mForward = save_mForward;
		}
		else if (v == mNextSearchBtn)
		{
			Log.i("ReaderSearchToolBar", "mNextSearchBtn");
			boolean save_mForward = mForward;
			mForward = true;
			findText();
			mForward = save_mForward;
		}
		return;
	}

	/******************************************
	 * 
	 * OnKeyListener Interface
	 *
	 ******************************************/

	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		Log.i("ReaderSearchToolBar", "onKey");

		// Only key-down events are acted on; returning false for the rest lets the EditText handle
		// them normally.
		if (event.getAction() != KeyEvent.ACTION_DOWN)
		{
			return false;
		}

		switch (keyCode)
		{
		// Enter always searches forward and returns true to consume the key, so it does not reach
		// the field.
		case KeyEvent.KEYCODE_ENTER:
			mForward = true;
			findText();
			return true;

		default:
			return false; // let it go through...
		}
	}

	public Path getSelectedTextPath()
	{
		Log.i("ReaderSearchToolBar", "getSelectedTextPath");
		return mSelPath;
	}

	/**
	 * The path holds screen coordinates fixed at the time it was built, so this clears it and
	 * rebuilds it from the control's current selection as though a match had just been found.
	 */
	public void rePopulateSearchResult()
	{
		Log.i("ReaderSearchToolBar", "rePopulateSearchResult");
		mSelPath.reset();
		makeSearchResult(1);
	}

	void findText()
	{
		Log.i("ReaderSearchToolBar", "findText");
		SharedPreferences settings = mReaderViewControl
				.getContext()
				.getSharedPreferences(
						"com_soldebex_pdfnet_pdfviewctrl_prefs_file", Context.MODE_PRIVATE);
		// Rereading on each search means option changes saved between searches apply without
		// rebuilding the bar.
		mMatchWholeWord = settings.getBoolean("text_search_whole_word", false);
		mMatchCase = settings
				.getBoolean("text_search_case_sensitive", true);
		mUseRegex = settings.getBoolean("text_search_use_regs", false);

		// The old path is cleared before the empty-query check, so a blank or whitespace-only
		// query starts no search but still empties the path.
		mSelPath.reset();
		String str = mSearchText.getText().toString();
		str = str.trim();
		if (str.length() > 0)
		{
			// Registers this bar as the callback target right before each search, so the start,
			// progress and end callbacks below report this search.
			mReaderViewControl.setTextSearchListener(this);
			mReaderViewControl.findText(str, mMatchCase, mMatchWholeWord,
					!mForward, mUseRegex);
		}
	}

	private void makeSearchResult(int result)
	{
		Log.i("ReaderSearchToolBar", "makeSearchResult");

		// 1: text found
		if (result == 1)
		{
			Log.i("ReaderSearchToolBar", "makeSearchResult - found");
			// The converted points are view pixels, as the overlay that draws them does not scroll.

			int sel_pg_begin = mReaderViewControl.getSelectionBeginPage();
			int sel_pg_end = mReaderViewControl.getSelectionEndPage();

			// Walks the selection's pages with both ends included; for example, begin 3 and end 4
			// visits pages 3 and 4.
			for (int pg = sel_pg_begin; pg <= sel_pg_end; ++pg)
			{
				Log.i("ReaderSearchToolBar", "makeSearchResult - pg:" + pg);
				PDFViewCtrl.Selection sel = mReaderViewControl.getSelection(pg);

				double[] quads = sel.getQuads();
				// Each quad is 8 doubles, holding x and y for four corners. For example, 16 values
				// give sz 2 and two outlines, while 12 values give sz 1 and the leftover 4 are
				// dropped by the integer division.
				int sz = quads.length / 8;
				if (sz == 0)
					continue;
				for (int i = 0, k = 0; i < sz; ++i, k += 8)
				{
					Log.i("ReaderSearchToolBar", "makeSearchResult - i:" + i);
					// Each corner is converted from page to screen space on its own. The four
					// corners become one closed shape: moveTo the first, lineTo the next three,
					// then close.
					double[] pts = mReaderViewControl.convPagePtToScreenPt(quads[k], quads[k + 1], pg);
					float x1 = (float) pts[0];
					float y1 = (float) pts[1];
					mSelPath.moveTo(x1, y1);

					pts = mReaderViewControl.convPagePtToScreenPt(quads[k + 2], quads[k + 3], pg);
					float x2 = (float) pts[0];
					float y2 = (float) pts[1];
					mSelPath.lineTo(x2, y2);

					pts = mReaderViewControl.convPagePtToScreenPt(quads[k + 4], quads[k + 5], pg);
					float x3 = (float) pts[0];
					float y3 = (float) pts[1];
					mSelPath.lineTo(x3, y3);

					pts = mReaderViewControl.convPagePtToScreenPt(quads[k + 6], quads[k + 7], pg);
					float x4 = (float) pts[0];
					float y4 = (float) pts[1];
					mSelPath.lineTo(x4, y4);

					mSelPath.close();
				}
			}
		}

		Log.i("ReaderSearchToolBar", "makeSearchResult mSelPath:" + mSelPath);
		// An overlay is added only when the path has something to draw; with an empty path, as
		// after a not-found result, the overlay container is left untouched.
		if (!mSelPath.isEmpty())
		{
			Log.i("ReaderSearchToolBar", "isEmpty:  " + mSelPath.isEmpty());
			
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(Color.rgb(0, 100, 175));
			// Alpha 127 out of 255 makes the fill about half transparent, so the text under it
			// shows through.
			mPaint.setAlpha(127);
						
			DrawView drawView = new DrawView(mReaderActivity);
			drawView.setBackgroundColor(Color.TRANSPARENT);

			FrameLayout frameLayout = (FrameLayout) mReaderActivity
					.findViewById(R.id.overlay_fragment_container);
			// Clearing the container first means each call leaves exactly one DrawView from this
			// code in it, however many searches run.
			frameLayout.removeAllViews();
			frameLayout.addView(drawView);
		}

		mReaderViewControl.requestRendering();
		mReaderViewControl.invalidate();

	}

	/******************************************
	 * 
	 * Search Listener
	 *
	 ******************************************/

	public void onTextSearchStart()
	{
		Log.i("ReaderSearchToolBar", "onTextSearchStart");
		mSearchRunning = true;
	}

	public void onTextSearchProgress(int progress)
	{
		Log.i("ReaderSearchToolBar", "onTextSearchProgress " + progress);
	}

	public void onTextSearchEnd(int result)
	{
		Log.i("ReaderSearchToolBar", "onTextSearchEnd");

		// 1: text found
		if (result == 1)
		{
			// The keyboard is hidden only when a match was found; after a failed search it stays
			// up.
			InputMethodManager imm = (InputMethodManager) mReaderViewControl
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
		}

		// Called for every result. For 0 or 2, findText has already reset the path, so no overlay
		// is added. mSearchRunning is cleared only after this call.
		makeSearchResult(result);
		mSearchRunning = false;

		// 0: text not found, 2: invalid input
		if (result == 0)
		{
			// Both failure cases show a GenericErrorDialog under the tag "dialog", each with its
			// own title and message strings; a result other than 0, 1 or 2 shows no dialog.
			Log.i("ReaderSearchToolBar", "TEXT_SEARCH_NOT_FOUND");

			FragmentTransaction ft = mReaderActivity.getFragmentManager()
					.beginTransaction();

			GenericErrorDialog.newInstance(
					mContext.getString(R.string.reader_search_not_found_title),
					mContext.getString(R.string.reader_search_not_found_message)).show(ft,
					"dialog");
		}
		else if (result == 2)
		{
			Log.i("ReaderSearchToolBar", "TEXT_SEARCH_INVALID_INPUT");

			FragmentTransaction ft = mReaderActivity.getFragmentManager()
					.beginTransaction();

			GenericErrorDialog.newInstance(
					mContext.getString(R.string.reader_search_invalid_input_title),
					mContext.getString(R.string.reader_search_invalid_input_message)).show(ft,
					"dialog");
		}

	}

	/******************************************
	 * 
	 * OnLongClickListener Interface
	 *
	 ******************************************/

	public boolean onLongClick(View v)
	{
		Log.i("ReaderSearchToolBar", "onLongClick");

		if (v == mSearchText)
		{
			mSearchToolBarListener.showSearchOptionsDialog();
		}
		// Returns false even after showing the options, so the long click is not consumed and the
		// EditText's own long-press handling still runs.
		return false;
	}

	/******************************************
	 * 
	 * PopupWindow.OnDismissListener interface
	 *
	 ******************************************/

	public void onDismiss()
	{
		Log.i("ReaderSearchToolBar", "onDismiss");

		boolean searching = mSearchRunning;
		// The running flag is read before the cancel and is used only for the log line below.
		mReaderViewControl.cancelFindText();
		if (searching)
		{
			Log.i("ReaderSearchToolBar", "Search Canceled");
		}

		FrameLayout frameLayout = (FrameLayout) mReaderActivity
				.findViewById(R.id.overlay_fragment_container);

		// Removes the DrawView added by makeSearchResult; the invalidate then lets the highlight
		// disappear from the reader.
		frameLayout.removeAllViews();

		mReaderViewControl.invalidate();

		mSelPath.reset();
		mSearchText.setText("");

		// The listener's toggleToolbarsVisibility runs 200 ms after the dismissal, on a Handler
		// bound to the calling thread's looper.
		new Handler().postDelayed(new Runnable()
		{
			public void run()
			{
				mSearchToolBarListener.toggleToolbarsVisibility();
			}
		}, 200);
	}

	/******************************************
	 * 
	 * DrawView class
	 *
	 ******************************************/
	public class DrawView extends View
	{

		public DrawView(Context context)
		{
			super(context);
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			// Reads the outer bar's path and paint at draw time, so rebuilding mSelPath and
			// invalidating shows the new outline without replacing this view.
			if (mPaint != null && mSelPath != null)
			{
				canvas.drawPath(mSelPath, mPaint);
			}
		}
	}

}
