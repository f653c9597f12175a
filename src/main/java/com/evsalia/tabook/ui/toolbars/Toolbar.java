/*
 * Base popup for the reader's bars. The three-argument constructor keeps the activity and the
 * reader control, takes its context from the control, sizes the popup to full width and wrapped
 * height, makes it focusable and dismissible by touches outside it, and registers itself as its
 * own dismiss listener so subclasses can override onDismiss. show then matches the control's width
 * and places the popup at the control's screen position: below the action bar for STYLE_TOP, or
 * with an animation for STYLE_SEARCH.
 */
package com.evsalia.tabook.ui.toolbars;

import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.evsalia.tabook.R;
import com.evsalia.tabook.ReaderActivity;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;

public class Toolbar extends PopupWindow implements PopupWindow.OnDismissListener
{

	protected Context mContext;
	protected ReaderViewControl mReaderViewControl;
	public ReaderActivity mReaderActivity;

	protected int mStyle;
	public static final int STYLE_TOP = 1;
	public static final int STYLE_SEARCH = 2;

	protected EditText mDummy;

	/**
	 * Leaves mReaderViewControl null, so show only works on a bar built with the three-argument
	 * constructor.
	 */
	public Toolbar(Context context)
	{
		mContext = context;
	}

	public Toolbar(ReaderActivity readerActivity, ReaderViewControl ctrl, int style)
	{
		mReaderActivity = readerActivity;
		mReaderViewControl = ctrl;
		mContext = mReaderViewControl.getContext();
		mStyle = style;

		setOnDismissListener(this);

		mDummy = new EditText(mContext);
		mDummy.setText("");
		mDummy.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		mDummy.setGravity(Gravity.CENTER_VERTICAL);
		mDummy.setMaxEms(0);
		mDummy.setVisibility(View.INVISIBLE);
		mDummy.setFocusable(false);

		setWidth(ViewGroup.LayoutParams.FILL_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
	}

	public void show()
	{
		Log.i("Toolbar", "show");

		int[] sc = new int[2];
		mReaderViewControl.getLocationOnScreen(sc);

		setWidth(mReaderViewControl.getWidth());

		// A style other than STYLE_TOP or STYLE_SEARCH matches neither branch, so the popup is not
		// shown.
		if (mStyle == STYLE_TOP)
		{
			int actionBarHeight = 0;
			TypedValue tv = new TypedValue();
			// If the theme has no actionBarSize, the offset stays 0 and the bar sits at the
			// control's top edge.
			if (mContext.getTheme().resolveAttribute(
					android.R.attr.actionBarSize, tv, true))
			{
				actionBarHeight = TypedValue.complexToDimensionPixelSize(
						tv.data, mContext.getResources().getDisplayMetrics());
			}
			showAtLocation(mReaderViewControl, Gravity.TOP, sc[0],
					sc[1] + actionBarHeight);
		}
		else if (mStyle == STYLE_SEARCH)
		{
			Log.i("Toolbar", "Show with animation");

			setAnimationStyle(R.style.Animation);

			showAtLocation(mReaderViewControl, Gravity.TOP, sc[0], sc[1]);
		}
	}

	public void onDismiss()
	{
	}
}
