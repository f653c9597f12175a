/*
 * A Button that stands for one enrichment on a reader page. It picks its icon from the
 * enrichment's concrete type, and a click runs the enrichment's execute and keeps the view that
 * comes back. If no view comes back and the enrichment is a PopupEnrichment, the button shows the
 * enrichment in the shared PopupLayer. For a Video it first freezes every inline video in the
 * shared view map. It also registers itself with the PopupLayer so that onClosed restores those
 * videos when the popup is hidden.
 */
package com.evsalia.tabook.soldebex.reader;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.evsalia.tabook.R;
import com.evsalia.tabook.soldebex.data.AbstractEnrichment;
import com.evsalia.tabook.soldebex.data.Anchor;
import com.evsalia.tabook.soldebex.data.Audio;
import com.evsalia.tabook.soldebex.data.Comment;
import com.evsalia.tabook.soldebex.data.GoogleMaps;
import com.evsalia.tabook.soldebex.data.Link;
import com.evsalia.tabook.soldebex.data.Mail;
import com.evsalia.tabook.soldebex.data.Pdf;
import com.evsalia.tabook.soldebex.data.Picture;
import com.evsalia.tabook.soldebex.data.PopupEnrichment;
import com.evsalia.tabook.soldebex.data.Video;

import java.util.HashMap;

public class EnrichmentButton extends Button implements OnPopupClosedListener {
	
	private AbstractEnrichment mEnrichment;
	private View mCurrentExecutionView;
	private PopupLayer mPopupLayer;
	private HashMap<AbstractEnrichment, View> mEnrichments;
	private ReaderViewControl mParentReaderControl;

	public EnrichmentButton(Context context, AbstractEnrichment enrichment, PopupLayer popupLayer, HashMap<AbstractEnrichment, View> enrichments, ReaderViewControl parent) {
		super(context);
		mEnrichment = enrichment;
		mEnrichments = enrichments;
		mPopupLayer = popupLayer;
		mParentReaderControl = parent;
		// Alpha 0 only hides the icon. The view still takes clicks, so a transparent enrichment
		// stays tappable.
		if (enrichment.isIconTransparent())
		{
			setAlpha(0);
		}
		// A type that matches none of these branches keeps the default Button background.
		if (enrichment instanceof Audio)
        {
            setBackgroundResource(R.drawable.pt_audio);
        } else if (enrichment instanceof Link)
        {
            setBackgroundResource(R.drawable.pt_link);
        } else if (enrichment instanceof Video)
        {
            setBackgroundResource(R.drawable.pt_video);
        } else if (enrichment instanceof Picture)
        {
            setBackgroundResource(R.drawable.pt_pictures);
        } else if (enrichment instanceof Comment)
        {
            setBackgroundResource(R.drawable.pt_comment);
        } else if (enrichment instanceof Pdf)
        {
            setBackgroundResource(R.drawable.pt_pdf);
        } else if (enrichment instanceof Mail)
        {
            setBackgroundResource(R.drawable.pt_mail);
        } else if (enrichment instanceof Anchor)
        {
            setBackgroundResource(R.drawable.pt_anchor);
        } else if (enrichment instanceof GoogleMaps)
        {
            setBackgroundResource(R.drawable.pt_gmap);
        }
		final EnrichmentButton button = this;
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// The previous result is passed back into execute and then replaced, so
					// getContentView always reports the view from the latest click.
					mCurrentExecutionView = mEnrichment.execute(getContext(), mCurrentExecutionView, mParentReaderControl, button);
					// A null view from a popup enrichment means the popup path is taken.
					if (mCurrentExecutionView == null && (mEnrichment instanceof PopupEnrichment))
					{
						if (mEnrichment instanceof Video)
						{
							// The inline videos are persisted before the popup opens, and onClosed
							// restores them once PopupLayer reports the close.
							for (View vw: enrichments.values())
							{
								if (vw instanceof InlineVideoView)
								{
									InlineVideoView videoView = (InlineVideoView)vw;
									videoView.persist();
								}
							}
						}
						((EnrichmentButton)v).showPopup();
					}
				} catch (Exception e) {
					// A failing execute is only printed, so the click then has no further effect.
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	 * PopupLayer skips duplicate listeners and clears its list in hide, so this registration lasts
	 * for exactly one popup.
	 */
	private void showPopup()
	{
		mPopupLayer.showLayer(mEnrichment);
		mPopupLayer.setOnPopupClosedListener(this);
	}

	/**
	 * restore does nothing on a video whose initializeVideo did not find its file.
	 */
	@Override
	public void onClosed() {
		for (View vw: mEnrichments.values())
		{
			if (vw instanceof InlineVideoView)
			{
				InlineVideoView videoView = (InlineVideoView)vw;
				videoView.restore();
			}
		}		
	}
	
	/**
	 * Null until a click has run execute, or whenever execute returned null.
	 */
	public View getContentView()
	{
		return mCurrentExecutionView;
	}

}
