/*
 * Wraps a StrechedVideoView and a still ImageView, both taken from this layout's children, for one
 * Video enrichment. initializeVideo must run after those children exist. persist swaps the playing
 * video for a frame grabbed at its current position and pauses it, and restore swaps back and
 * resumes it. persist, restore and start do nothing unless the video file existed at
 * initialization.
 */
package com.evsalia.tabook.soldebex.reader;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.evsalia.tabook.R;
import com.evsalia.tabook.soldebex.data.Video;

import java.io.File;

public class InlineVideoView extends RelativeLayout {
	
	private StrechedVideoView mVideo;
	private ImageView mStillImage;
	private MediaController mMediaController;
	private Video mEnrichment;
	private MediaMetadataRetriever mMediaMetadataRetriever;
	/**
	 * Playback position in milliseconds, saved by persist.
	 */
	private int storedPosition;
	/**
	 * Saved by persist so that restore resumes only a video that was playing.
	 */
	private boolean wasRunning;
	private boolean isInitialized;
	
	public InlineVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public InlineVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InlineVideoView(Context context) {
		super(context);
	}
	
	public int getCurrentPosition() {
		return mVideo.getCurrentPosition();
	}
	
	public void persist() {
		if (isInitialized) {
			wasRunning = mVideo.isPlaying();
			storedPosition = mVideo.getCurrentPosition();
			// getFrameAtTime takes microseconds while the position is in milliseconds. For
			// example, 2500 ms becomes 2,500,000 µs, and the long literal keeps large products
			// from overflowing int.
			Bitmap currentFrame = mMediaMetadataRetriever.getFrameAtTime(storedPosition*1000L);
			mVideo.setVisibility(INVISIBLE);
			if (wasRunning) {
				mVideo.pause();
			}
			mStillImage.setImageBitmap(currentFrame);
			mStillImage.setVisibility(VISIBLE);
		}
	}
	
	public void restore() {
		if (isInitialized) {
			mVideo.setVisibility(VISIBLE);
			mStillImage.setVisibility(GONE);
			if (wasRunning) {
				mVideo.start();
				// The seek follows start, so playback resumes at the saved position.
				mVideo.seekTo(storedPosition);
			}
		}
	}
	
	public void start(int seekTo) {
		if (isInitialized) {
			mVideo.setVisibility(VISIBLE);
			mStillImage.setVisibility(GONE);
			mVideo.start();
			mVideo.seekTo(seekTo);
		}
	}
	
	public void initializeVideo(Video video) {
		mEnrichment = video;
		mMediaMetadataRetriever = new MediaMetadataRetriever();
		File file = new File(mEnrichment.getFilename());
		// When the file is missing, isInitialized stays false and the guarded methods become
		// no-ops.
		if (file.exists()) {
			isInitialized = true;
			mMediaMetadataRetriever.setDataSource(mEnrichment.getFilename());
			// These lookups by ID need the layout to hold both children before this call.
			mVideo = (StrechedVideoView) findViewById(R.id.reader_inline_video);
			mStillImage = (ImageView) findViewById(R.id.reader_inline_stillImage);
			mMediaController = new MediaController(getContext());
			mVideo.setMediaController(mMediaController);
			mVideo.setVideoPath(mEnrichment.getFilename());
		} else {
			Log.d("InlineVideoView", "File does not exist :" + mEnrichment.getFilename());
		}
	}
	
	public void seekTo(int position) {
		mVideo.seekTo(position);
	}
	
	public boolean isPlaying() {
		return mVideo.isPlaying();
	}
	
}
