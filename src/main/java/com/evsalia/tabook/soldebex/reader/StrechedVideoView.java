package com.evsalia.tabook.soldebex.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * Video view that fills the rectangle it is given (the video enrichment's) instead of keeping the
 * video's aspect ratio. Inflated from reader_video_view.
 */
public class StrechedVideoView extends VideoView {

	public StrechedVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}
}
