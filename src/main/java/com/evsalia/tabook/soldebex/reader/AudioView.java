package com.evsalia.tabook.soldebex.reader;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.IOException;

/**
 * Audio player of an audio enrichment, with the calls of a VideoView. It plays through a
 * MediaPlayer, so it also plays when it is never shown (the hidden player). When shown, on the
 * page or in a popup, it has a play/pause button and a seek bar; taken off the page it stops.
 * start() after stopPlayback() opens the last path again, at the position given to seekTo.
 */
public class AudioView extends LinearLayout {

	private static final int PROGRESS_INTERVAL = 500;

	private MediaPlayer mPlayer;
	private String mPath;
	private int mSeekWhenPrepared;
	private ImageButton mPlayButton;
	private SeekBar mSeekBar;
	private Handler mHandler = new Handler();

	private final Runnable mProgressRunnable = new Runnable() {
		@Override
		public void run() {
			updateControls();
			if (isPlaying()) {
				mHandler.postDelayed(this, PROGRESS_INTERVAL);
			}
		}
	};

	public AudioView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);

		mPlayButton = new ImageButton(context);
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlaying()) {
					pause();
				} else {
					start();
				}
			}
		});
		addView(mPlayButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		mSeekBar = new SeekBar(context);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					seekTo(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		LayoutParams seekBarParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
		seekBarParams.gravity = Gravity.CENTER_VERTICAL;
		addView(mSeekBar, seekBarParams);

		updateControls();
	}

	public void setAudioPath(String path) {
		release();
		mPath = path;
		openPlayer();
	}

	public void start() {
		if (mPlayer == null && mPath != null) {
			openPlayer();
		}
		if (mPlayer != null) {
			mPlayer.start();
			mHandler.removeCallbacks(mProgressRunnable);
			mHandler.post(mProgressRunnable);
		}
		updateControls();
	}

	private void pause() {
		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
		}
		updateControls();
	}

	public void stopPlayback() {
		if (mPlayer != null) {
			mPlayer.stop();
		}
		release();
		updateControls();
	}

	public boolean isPlaying() {
		return mPlayer != null && mPlayer.isPlaying();
	}

	public int getCurrentPosition() {
		return mPlayer != null ? mPlayer.getCurrentPosition() : 0;
	}

	public void seekTo(int msec) {
		if (mPlayer != null) {
			mPlayer.seekTo(msec);
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
		updateControls();
	}

	@Override
	protected void onDetachedFromWindow() {
		stopPlayback();
		super.onDetachedFromWindow();
	}

	private void openPlayer() {
		MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(mPath);
			player.prepare();
		} catch (IOException | IllegalArgumentException e) {
			Log.e(getClass().getSimpleName(), "Cannot play " + mPath + ": " + e);
			player.release();
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				updateControls();
			}
		});
		mPlayer = player;
		if (mSeekWhenPrepared != 0) {
			seekTo(mSeekWhenPrepared);
		}
	}

	private void release() {
		mHandler.removeCallbacks(mProgressRunnable);
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
	}

	private void updateControls() {
		mPlayButton.setImageResource(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
		mSeekBar.setMax(mPlayer != null ? mPlayer.getDuration() : 0);
		mSeekBar.setProgress(mPlayer != null ? mPlayer.getCurrentPosition() : mSeekWhenPrepared);
	}
}
