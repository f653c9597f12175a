/*
 * Stand-in for the PDF viewer SDK, which can't be had here: the page scrubber under the reader, a
 * seek bar over the pages with the page label beside it (the page minus the index page offset,
 * none for pages up to the offset). Dragging it moves its PDFViewCtrl to the page under the thumb
 * and, when the drag ends, reports the change from the page it started on.
 */
package soldebex.PDF.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import soldebex.PDF.PDFViewCtrl;

public class ThumbnailSlider extends LinearLayout implements SeekBar.OnSeekBarChangeListener
{
	public interface ThumbnailSliderListener
	{
		void onThumbSliderStartTrackingTouch();

		void onThumbSliderStopTrackingTouch();

		/** state 1: the change is done */
		void togglePageChange(int oldPage, int curPage, int state);
	}

	private final TextView mLabel;
	private final SeekBar mSeekBar;
	private PDFViewCtrl mCtrl;
	private ThumbnailSliderListener mListener;
	private int mIndexPageOffset;
	private int mStartPage;

	public ThumbnailSlider(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		mLabel = new TextView(context);
		mLabel.setMinEms(3);
		mLabel.setGravity(Gravity.CENTER);
		addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mSeekBar = new SeekBar(context);
		mSeekBar.setOnSeekBarChangeListener(this);
		addView(mSeekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
	}

	public void setPDFViewCtrl(PDFViewCtrl ctrl)
	{
		mCtrl = ctrl;
	}

	public void setThumbSliderListener(ThumbnailSliderListener listener)
	{
		mListener = listener;
	}

	public void setIndexPageOffset(int offset)
	{
		mIndexPageOffset = offset;
		showLabel(mSeekBar.getProgress() + 1);
	}

	/** Takes the page count of the document the view shows now. */
	public void refreshPageCount()
	{
		int count = mCtrl == null || mCtrl.getDoc() == null ? 0 : mCtrl.getDoc().getPageCount();
		mSeekBar.setMax(Math.max(0, count - 1));
	}

	/** Shows a page (1-based). */
	public void setProgress(int page)
	{
		refreshPageCount();
		mSeekBar.setProgress(page - 1);
		showLabel(page);
	}

	private void showLabel(int page)
	{
		mLabel.setText(page > mIndexPageOffset ? String.valueOf(page - mIndexPageOffset) : "");
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		showLabel(progress + 1);
		if (fromUser && mCtrl != null)
			mCtrl.setCurrentPage(progress + 1);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		refreshPageCount();
		mStartPage = mCtrl == null ? 1 : mCtrl.getCurrentPage();
		if (mListener != null)
			mListener.onThumbSliderStartTrackingTouch();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		if (mListener != null)
		{
			mListener.onThumbSliderStopTrackingTouch();
			mListener.togglePageChange(mStartPage, mCtrl == null ? seekBar.getProgress() + 1 : mCtrl.getCurrentPage(), 1);
		}
	}
}
