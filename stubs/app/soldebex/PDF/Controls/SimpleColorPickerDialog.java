/*
 * Stand-in for the PDF viewer SDK, which can't be had here: a dialog of colour swatches in a row;
 * a tap on one reports its colour and closes the dialog. Type 0 (stroke) ends with brown, type 4
 * (fill) with "no colour" (transparent, showing the grey behind it).
 */
package soldebex.PDF.Controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

public class SimpleColorPickerDialog extends Dialog
{
	public interface OnColorClickListener
	{
		void onColorClicked(int color);
	}

	private static final int BROWN = 0xFF8B4513, ORANGE = 0xFFFFA500, VIOLET = 0xFF8F00FF;

	private OnColorClickListener mListener;

	public SimpleColorPickerDialog(Context context, int type)
	{
		super(context);
		int[] colors = { Color.RED, ORANGE, Color.YELLOW, Color.GREEN, Color.BLUE, VIOLET, Color.BLACK,
				type == 4 ? Color.TRANSPARENT : BROWN };
		LinearLayout row = new LinearLayout(context);
		row.setBackgroundColor(Color.GRAY);
		int size = (int) (48 * context.getResources().getDisplayMetrics().density);
		for (final int color : colors)
		{
			View swatch = new View(context);
			swatch.setBackgroundColor(color);
			swatch.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (mListener != null)
						mListener.onColorClicked(color);
					dismiss();
				}
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
			lp.setMargins(4, 4, 4, 4);
			row.addView(swatch, lp);
		}
		setContentView(row);
	}

	public void setOnColorClickListener(OnColorClickListener listener)
	{
		mListener = listener;
	}
}
