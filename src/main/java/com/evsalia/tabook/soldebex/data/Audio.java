package com.evsalia.tabook.soldebex.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evsalia.tabook.R;
import com.evsalia.tabook.soldebex.reader.AudioView;
import com.evsalia.tabook.soldebex.reader.ReaderViewControl;

import java.io.File;

import org.json.JSONObject;

/*
* Class represents an audio on a publication page
*/
public class Audio extends AbstractEnrichment implements PopupEnrichment, AutoStartEnrichment {
	
	//filename without path for the audio playback
	private String filename;

	//is auto start set to true
	private boolean isStartingAutomatically;
	
	//is the player invisible
	private boolean isPlayerHidden;
	
	/**
	 * The popup size is cast straight to Integer, so these action keys must hold integer values,
	 * not strings.
	 */
	private Integer popup_Height, popup_Width;
	
	/**
	 * Playback position and running flag are saved by persistViewState and applied on restore or
	 * when the popup opens.
	 */
	private int mCurrentPosition;
	private boolean mWasRunning;

	public Integer getPopup_Width() {
		return popup_Width;
	}
	
	public Integer getPopup_Height() {
		return popup_Height;
	}

	//construct the audio instance
	public Audio(Integer id, JSONObject jsonEnrichment, JSONObject action, Publication parent) {
		super(id,jsonEnrichment,action,parent);
		this.isStartingAutomatically = super.getBoolean("autostart", jsonEnrichment);
		setFilename((String) super.getValue("audio",action));
		this.isPlayerHidden = super.getBoolean("hidden", action);
		this.popup_Height= (Integer) getValue("popup_height", action);
		this.popup_Width= (Integer) getValue("popup_width", action);
	}

	//get the absolute filename / path for an audio in this publication 
	public String getFilename() {
		// The path is resolved on each call. For example, filename a.mp3 gives <publication
		// dir>/audio/a.mp3.
		return new File(parent_publication.getDirectory().getAbsolutePath(),"audio/"+filename).getAbsolutePath();
	}
	
	//the inline view is the same audio view
	public View getInlineView(Context context, ViewGroup.LayoutParams layoutParams){
		return getView(context, layoutParams);
	}

	//get the audio view of this class
	@Override
	public View getView(Context context, ViewGroup.LayoutParams layoutParams){
		AudioView audioPlayer = new AudioView(context);
		audioPlayer.setAudioPath(getFilename());
		// With autostart set, playback begins as soon as the view is created.
		if (isStartingAutomatically)
			audioPlayer.start();	
		return audioPlayer;
	}
	
	/**
	 * The view must be the AudioView this enrichment created; any other view throws
	 * ClassCastException.
	 */
	public void close(View view){
		AudioView audio = (AudioView) view;
		audio.stopPlayback();
	}

	//set the filename of the audio field for this instance
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	//is the player hidden?
	public boolean isPlayerHidden(){
		return isPlayerHidden;
	}
	
	public View execute(Context context, View fromLayer, ReaderViewControl readerControl, View pressedEnrichmentButton) {	
		// Only a hidden player acts on a click, toggling playback without showing a view. The
		// returned view comes back as fromLayer on the next click. A visible player returns
		// fromLayer unchanged.
		if(this.isPlayerHidden()){
			//if this is the first click on the enrichment (layer == null) then start playback and switch icon
			if(fromLayer == null){ 
				AudioView av = new AudioView(context);
				av.setAudioPath(getFilename());
					av.start();
				// The button shows the stop icon while playing and the audio icon while stopped.
				pressedEnrichmentButton.setBackgroundResource(R.drawable.pt_audio_stop);
				fromLayer = av;
			}
			//if there was allready a click and the audio is playing then stop playback and switch icon
			else{
				AudioView av = (AudioView) fromLayer;
				if (av.isPlaying()){
					av.stopPlayback();
					pressedEnrichmentButton.setBackgroundResource(R.drawable.pt_audio);
				}
				else{ //else start playback of audio and switch icon
					// The path is set again before playback restarts on the existing view.
					av.setAudioPath(getFilename());
					av.start();
					pressedEnrichmentButton.setBackgroundResource(R.drawable.pt_audio_stop);
					fromLayer = av;
				}
	
			}
			}
		
		return fromLayer;
	}
	
	public void persistViewState(View view){
		// State is saved only once until restoreViewState clears isPersisted, so repeated calls
		// keep the first saved position.
		if(!isPersisted){
			super.persistViewState(view);
			if (view instanceof AudioView){
				AudioView av = (AudioView) view;
				this.mCurrentPosition = av.getCurrentPosition();
				this.mWasRunning = av.isPlaying();
			}
		}

	}
	
	public void restoreViewState(View view){
		if (view instanceof AudioView){
			AudioView v = (AudioView) view;
			// Seek first, then resume only if it was playing when the state was saved.
			v.seekTo(mCurrentPosition);
			if (mWasRunning)
				v.start();
		}
		super.restoreViewState(view);
	}
	
	@Override
	public void executePopup(Context context, View layerToClick) {
		// Autostart begins before the seek. The position is 0 if nothing was persisted.
		AudioView v = (AudioView) layerToClick;
		if(isStartingAutomatically)
			v.start();
		v.seekTo(mCurrentPosition);
		
		super.executePopup(context, layerToClick);
	}
	
	
}
