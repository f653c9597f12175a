/*
 * Shows a transparent popup bar of six text-annotation buttons and turns a tap into a request to
 * open the matching tool's bar. The constructor inflates the layout, wires every button to this
 * object's onClick and loads each icon. onClick picks the tapped button by reference, calls one
 * TextToolsBarListener method with true, then dismisses the popup. Placement and the dismiss
 * hookup come from Toolbar, and the listener has to be set before a button is tapped because
 * onClick calls it directly.
 */
package com.evsalia.tabook.ui.toolbars;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.evsalia.tabook.R;
import com.evsalia.tabook.ReaderActivity;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;
import com.evsalia.tabook.util.ImageHelper;

public class ReaderTextToolsBar extends Toolbar implements View.OnClickListener
{
	private ImageButton mTextNote;
	private ImageButton mFreeText;
	private ImageButton mTextHighLight;
	private ImageButton mTextUnderline;
	private ImageButton mTextSquiggly;
	private ImageButton mTextStrikeout;

	/**
	 * Null until setTextToolsBarListener is called; each branch of onClick calls it.
	 */
	TextToolsBarListener mTextToolsBarListener;

	/**
	 * Only stores the context: the button fields stay null and no content view is set.
	 */
	public ReaderTextToolsBar(Context context)
	{
		super(context);
	}

	/**
	 * super must run first because it sets mContext from ctrl, and the inflater and the
	 * LinearLayouts below use mContext.
	 */
	public ReaderTextToolsBar(ReaderActivity readerActivity, ReaderViewControl ctrl, int style)
	{
		super(readerActivity, ctrl, style);

		LinearLayout bottom_panel = new LinearLayout(mContext);

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false, so bottom_panel only supplies layout params until the addView
		// below adds the inflated view.
		View view = inflater.inflate(R.layout.reader_text_tools_top_bar, bottom_panel,
				false);
		bottom_panel.addView(view);

		// Text - Note
		mTextNote = (ImageButton) view.findViewById(R.id.button_text_note);
		mTextNote.setOnClickListener(this);
		ImageHelper.setImageButtonEnabled(readerActivity.getBaseContext(), true, mTextNote,
				R.drawable.icon_text_tools_note);

		// Text - Select
		mFreeText = (ImageButton) view.findViewById(R.id.button_text_select);
		mFreeText.setOnClickListener(this);
		ImageHelper.setImageButtonEnabled(readerActivity.getBaseContext(), true, mFreeText,
				R.drawable.icon_text_tools_select);

		// Text - HighLight
		mTextHighLight = (ImageButton) view.findViewById(R.id.button_text_highlight);
		mTextHighLight.setOnClickListener(this);
		ImageHelper.setImageButtonEnabled(readerActivity.getBaseContext(), true, mTextHighLight,
				R.drawable.icon_text_tools_highlight);

		// Text - Underline
		mTextUnderline = (ImageButton) view.findViewById(R.id.button_text_underline);
		mTextUnderline.setOnClickListener(this);
		ImageHelper.setImageButtonEnabled(readerActivity.getBaseContext(), true, mTextUnderline,
				R.drawable.icon_text_tools_underline);

		// Text - Squiggly
		mTextSquiggly = (ImageButton) view.findViewById(R.id.button_text_squiggly);
		mTextSquiggly.setOnClickListener(this);
		ImageHelper.setImageButtonEnabled(readerActivity.getBaseContext(), true, mTextSquiggly,
				R.drawable.icon_text_tools_squiggly);

		// Text - StrikeOut
		mTextStrikeout = (ImageButton) view.findViewById(R.id.button_text_strikeout);
		mTextStrikeout.setOnClickListener(this);
		ImageHelper.setImageButtonEnabled(readerActivity.getBaseContext(), true, mTextStrikeout,
				R.drawable.icon_text_tools_strikeout);

		// Main Bar
		LinearLayout main_layout = new LinearLayout(mContext);
		main_layout.addView(bottom_panel);

		// The transparent background lets only the inflated buttons show; main_layout becomes the
		// popup's content.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(main_layout);
	}

	/******************************************
	 * 
	 * Text Tools Bar Interface
	 *
	 ******************************************/

	public interface TextToolsBarListener
	{
		// Text
		void setCreateNoteBarVisible(boolean visible);

		/**
		 * onClick passes true in each of its calls to these methods.
		 */
		void setFreeTextBarVisible(boolean visible);

		void setTextHighlightedBarVisible(boolean visible);

		void setTextUnderlineBarVisible(boolean visible);

		void setTextSquigglyBarVisible(boolean visible);

		void setTextCrossedOutBarVisible(boolean visible);
	}

	public void setTextToolsBarListener(TextToolsBarListener listener)
	{
		mTextToolsBarListener = listener;
	}

	/******************************************
	 * 
	 * View.OnClickListener interface
	 *
	 ******************************************/

	public void onClick(View v)
	{
		Log.i("ReaderTextToolsBar", "onClick");

		// Buttons are matched by reference against the six fields; any other view falls through
		// with no listener call and no dismiss.
		if (v == mTextNote)
		{
			Log.i("ReaderTextToolsBar", "mTextNote");
			mTextToolsBarListener.setCreateNoteBarVisible(true);
			// Dismiss follows the listener call and triggers onDismiss below, because the base
			// constructor set this object as the dismiss listener.
			dismiss();
		}
		else if (v == mFreeText)
		{
			Log.i("ReaderTextToolsBar", "mTextSelect");
			mTextToolsBarListener.setFreeTextBarVisible(true);
			dismiss();
		}
		else if (v == mTextHighLight)
		{
			Log.i("ReaderTextToolsBar", "mTextHighLight");
			mTextToolsBarListener.setTextHighlightedBarVisible(true);
			dismiss();
		}
		else if (v == mTextUnderline)
		{
			Log.i("ReaderTextToolsBar", "mTextUnderline");
			mTextToolsBarListener.setTextUnderlineBarVisible(true);
			dismiss();
		}
		else if (v == mTextSquiggly)
		{
			Log.i("ReaderTextToolsBar", "mTextSquiggly");
			mTextToolsBarListener.setTextSquigglyBarVisible(true);
			dismiss();
		}
		else if (v == mTextStrikeout)
		{
			Log.i("ReaderTextToolsBar", "mTextStrikeout");
			mTextToolsBarListener.setTextCrossedOutBarVisible(true);
			dismiss();
		}
		return;
	}

	/******************************************
	 * 
	 * PopupWindow.OnDismissListener interface
	 *
	 ******************************************/

	public void onDismiss()
	{
		// Only logs; it replaces the base class's empty handler.
		Log.i("ReaderTextToolsBar", "onDismiss");
	}
}
