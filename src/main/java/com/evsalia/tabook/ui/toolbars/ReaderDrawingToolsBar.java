/*
 * Shows a transparent popup bar of five drawing-shape buttons and turns a tap into a request to
 * open the matching shape's tool bar. The constructor inflates the layout, wires every button to
 * this object's onClick and loads each icon. onClick finds the tapped button by reference, calls
 * one DrawingToolsBarListener method with true, then dismisses the popup. Placement and the
 * dismiss hookup come from the Toolbar base class, and the listener has to be set before a button
 * is tapped because onClick calls it directly.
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

public class ReaderDrawingToolsBar extends Toolbar implements View.OnClickListener
{
	private ImageButton mDrawingArrow;
	private ImageButton mDrawingLine;
	private ImageButton mDrawingRectangle;
	private ImageButton mDrawingElipse;
	private ImageButton mDrawingFree;

	/**
	 * Null until setDrawingToolsBarListener is called; each branch of onClick calls it.
	 */
	DrawingToolsBarListener mDrawingToolsBarListener;

	/**
	 * Only stores the context: no buttons are built and no content view is set.
	 */
	public ReaderDrawingToolsBar(Context context)
	{
		super(context);
	}

	/**
	 * super must run first because it sets mContext from ctrl, and the inflater and every new
	 * LinearLayout below use mContext.
	 */
	public ReaderDrawingToolsBar(ReaderActivity readerActivity, ReaderViewControl ctrl, int style)
	{
		super(readerActivity, ctrl, style);

		LinearLayout bottom_panel = new LinearLayout(mContext);

		LayoutInflater inflater = (LayoutInflater) mContext
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is false, so bottom_panel only supplies layout params; the explicit addView
		// is what puts the inflated view in the panel.
		View view = inflater.inflate(R.layout.reader_drawing_tools_top_bar, bottom_panel,
				false);
		bottom_panel.addView(view);

		// Drawing - Arrow
		mDrawingArrow = (ImageButton) view.findViewById(R.id.button_arrow);
		// All five buttons share this one listener, and onClick tells them apart by reference.
		mDrawingArrow.setOnClickListener(this);
		ImageHelper.setImageButtonEnabled(readerActivity.getBaseContext(), true, mDrawingArrow,
				R.drawable.icon_drawing_tools_arrow);

		// Drawing - Line
		mDrawingLine = (ImageButton) view.findViewById(R.id.button_line);
		mDrawingLine.setOnClickListener(this);
		ImageHelper.setImageButtonEnabled(readerActivity.getBaseContext(), true, mDrawingLine,
				R.drawable.icon_drawing_tools_line);

		// Drawing - Rectangle
		mDrawingRectangle = (ImageButton) view.findViewById(R.id.button_rectangle);
		mDrawingRectangle.setOnClickListener(this);
		ImageHelper.setImageButtonEnabled(readerActivity.getBaseContext(), true, mDrawingRectangle,
				R.drawable.icon_drawing_tools_rectangle);

		// Drawing - Elipse
		mDrawingElipse = (ImageButton) view.findViewById(R.id.button_elipse);
		mDrawingElipse.setOnClickListener(this);
		ImageHelper.setImageButtonEnabled(readerActivity.getBaseContext(), true, mDrawingElipse,
				R.drawable.icon_drawing_tools_elipse);

		// Drawing - Free
		mDrawingFree = (ImageButton) view.findViewById(R.id.button_free);
		mDrawingFree.setOnClickListener(this);
		ImageHelper.setImageButtonEnabled(readerActivity.getBaseContext(), true, mDrawingFree,
				R.drawable.icon_drawing_tools_free);

		// Main Bar
		LinearLayout main_layout = new LinearLayout(mContext);
		main_layout.addView(bottom_panel);

		// The transparent background lets only the inflated buttons show; main_layout wraps
		// bottom_panel and becomes the popup's content.
		setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setContentView(main_layout);
	}

	/******************************************
	 * 
	 * Drawing Tools Bar Interface
	 *
	 ******************************************/

	public interface DrawingToolsBarListener
	{
		// Drawing
		void setArrowBarVisible(boolean visible);

		/**
		 * onClick passes true in each of its calls to these methods.
		 */
		void setLineBarVisible(boolean visible);

		void setRectangleBarVisible(boolean visible);

		void setElipseBarVisible(boolean visible);

		void setFreeHandDrawingBarVisible(boolean visible);
	}

	public void setDrawingToolsBarListener(DrawingToolsBarListener listener)
	{
		mDrawingToolsBarListener = listener;
	}

	/******************************************
	 * 
	 * View.OnClickListener interface
	 *
	 ******************************************/

	public void onClick(View v)
	{
		Log.i("ReaderDrawingToolsBar", "onClick");

		// A view that is none of the five buttons falls through with no listener call and no
		// dismiss.
		if (v == mDrawingArrow)
		{
			Log.i("ReaderDrawingToolsBar", "mDrawingArrow");
			mDrawingToolsBarListener.setArrowBarVisible(true);
			// Dismiss follows the listener call, and it triggers onDismiss below because the base
			// constructor registered this object as the dismiss listener.
			dismiss();
		}
		else if (v == mDrawingLine)
		{
			Log.i("ReaderDrawingToolsBar", "mDrawingLine");
			mDrawingToolsBarListener.setLineBarVisible(true);
			dismiss();
		}
		else if (v == mDrawingRectangle)
		{
			Log.i("ReaderDrawingToolsBar", "mDrawingRectangle");
			mDrawingToolsBarListener.setRectangleBarVisible(true);
			dismiss();
		}
		else if (v == mDrawingElipse)
		{
			Log.i("ReaderDrawingToolsBar", "mDrawingElipse");
			mDrawingToolsBarListener.setElipseBarVisible(true);
			dismiss();
		}
		else if (v == mDrawingFree)
		{
			Log.i("ReaderDrawingToolsBar", "mDrawingFree");
			mDrawingToolsBarListener.setFreeHandDrawingBarVisible(true);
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
		Log.i("ReaderDrawingToolsBar", "onDismiss");
	}
}
