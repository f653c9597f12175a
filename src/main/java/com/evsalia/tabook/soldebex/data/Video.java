/*
 * Models a video enrichment that plays a file from the publication's video folder, either inline
 * in the page through InlineVideoView or in a popup VideoView with a MediaController. Popup size,
 * file name and autostart come from the action JSON. persistViewState records position and playing
 * state, and restoreViewState replays them onto a new view. Both choose the view type from
 * isInline, so the view passed in must match it.
 */
package com.evsalia.tabook.soldebex.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.evsalia.tabook.R;
import com.evsalia.tabook.soldebex.reader.InlineVideoView;

import java.io.File;

import org.json.JSONObject;

public class Video extends AbstractEnrichment implements PopupEnrichment {

	private Integer popup_Height;
	private Integer popup_Width;
	private String filename;
	private boolean isStartingAutomatically;
	private int mCurrentPosition;
	private boolean mWasRunning;

	public Video(Integer id, JSONObject jsonEnrichment, JSONObject action,
			Publication parent) {
		super(id, jsonEnrichment, action, parent);

		// The casts expect popup_height and popup_width as JSON integers and video as a string; a
		// missing key yields null, and a missing autostart reads as false.
		popup_Height = (Integer) getValue("popup_height", action);
		popup_Width = (Integer) getValue("popup_width", action);
		filename = (String) getValue("video", action);
		isStartingAutomatically = getBoolean("autostart", action);
	}

	@Override
	public Integer getPopup_Width() {
		return popup_Width;
	}

	@Override
	public Integer getPopup_Height() {
		return popup_Height;
	}

	/**
	 * Resolves against the publication folder: filename "clip.mp4" gives the absolute path of
	 * video/clip.mp4 inside that directory.
	 */
	public String getFilename() {
		return new File(parent_publication.getDirectory()
				.getAbsolutePath(), "video/" + filename).getAbsolutePath();
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	@Override
	public View getInlineView(Context context, ViewGroup.LayoutParams params) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		InlineVideoView inlineVideo = (InlineVideoView) inflater.inflate(
				R.layout.reader_video_view, null);
		inlineVideo.initializeVideo(this);
		 // Autostarts only when no state has been persisted, resuming at mCurrentPosition, which
		 // is 0 until a state is recorded.
		 if (this.isStartingAutomatically && !isPersisted) {
		 inlineVideo.start(mCurrentPosition);
		 }
		return inlineVideo;
	}

	@Override
	public View getView(Context context, ViewGroup.LayoutParams params) {
		VideoView view = new VideoView(context);
		MediaController controller = new MediaController(context);
		view.setMediaController(controller);
		view.setVideoPath(getFilename());
		if (this.isStartingAutomatically && !isPersisted) {
			view.start();
		}
		return view;
	}
	
	@Override
	public void close(View view)
	{
		// Only popup views are stopped here; inline views are left as they are.
		if(!isInline())
		{
			((VideoView)view).stopPlayback();
		}
	}

	
	@Override
	public void persistViewState(View view)
	{	
		// Records only while isPersisted is false, so once it is true, later calls keep the
		// position already recorded.
		if(!isPersisted)
		{
			super.persistViewState(view);
			if(this.isInline())
			{
				// The cast depends on isInline, because inline and popup modes use different view
				// classes.
				this.mCurrentPosition = ((InlineVideoView)view).getCurrentPosition(); 
				this.mWasRunning      = ((InlineVideoView)view).isPlaying();
			}
			else
			{
				this.mCurrentPosition = ((VideoView)view).getCurrentPosition();
				this.mWasRunning      = ((VideoView)view).isPlaying();
			}
		}
	}


	@Override
	public void restoreViewState(View view)
	{
		if(this.isInline())
		{
			if(this.mWasRunning)
			{
				((InlineVideoView)view).start(this.mCurrentPosition);
			}
			else
			{
				((InlineVideoView)view).seekTo(this.mCurrentPosition);
			}
		}
		else
		{
			// The popup VideoView is started and then moved to the position, whereas the inline
			// view takes the position directly in start.
			if(this.mWasRunning)
			{
				((VideoView)view).start();
				((VideoView)view).seekTo(this.mCurrentPosition);
			}
			else
			{
				((VideoView)view).seekTo(this.mCurrentPosition);
			}
		}
		// The superclass restore runs last, after the view has been positioned.
		super.restoreViewState(view);
	}
	
	/**
	 * Position recorded by persistViewState, in milliseconds as reported by the view; 0 until a
	 * state is recorded.
	 */
	public int getCurrentPosition() {
		return this.mCurrentPosition;
	}


}
