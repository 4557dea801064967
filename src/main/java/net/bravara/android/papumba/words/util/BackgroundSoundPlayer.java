/*
 * Plays one looping background track through a single MediaPlayer held by a lazily created
 * singleton. Starting a track closes the previous SoundFile and releases the old player. The last
 * track stays stored, so mute(false) and resumePlayer start it again from the beginning, while
 * mute(true) releases the player. Volume changes take effect only when the next player is created.
 */
package net.bravara.android.papumba.words.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.annotation.RawRes;

import java.io.IOException;

public class BackgroundSoundPlayer {

	public static final int MAX_VOLUME = 100;
	public static final int BACKGROUND_VOLUME_MAIN = 85;
	public static final int BACKGROUND_VOLUME_LEVELS = 85;
	
	/**
	 * volatile lets the double-checked lock in getInstance publish a fully built instance to other
	 * threads.
	 */
	private static volatile BackgroundSoundPlayer instance = null;
	private MediaPlayer backgroundSoundPlayer;
	private SoundPlayer.SoundFile resource = null;
	private boolean isMuted = false;
	private int volume = BACKGROUND_VOLUME_MAIN;
	
	private Context mContext;
	
	private BackgroundSoundPlayer(Context context) {
		mContext = context;
	}
	
	/**
	 * Only the first caller's context is kept; contexts passed later are ignored.
	 */
	public static BackgroundSoundPlayer getInstance(Context context) {
		if (instance == null) {
		    synchronized (BackgroundSoundPlayer.class) {
		        if (instance == null) {
		        	instance = new BackgroundSoundPlayer(context);
		        }
		    }
		}

		return instance;
	}
	
	public void setVolume(int value) {
		volume = value;
	}
	
	public void playBackgroundSound(final @RawRes int soundResId) {
		playBackgroundSound(SoundPlayer.getFileFromRes(mContext, soundResId));
	}
	
	public void playBackgroundSound(final SoundPlayer.SoundFile sound) {
		if(resource != null)
			resource.close();
		// The track is stored even when muted, so unmuting plays it.
		resource = sound;
		if(backgroundSoundPlayer != null) {
			backgroundSoundPlayer.stop();
			backgroundSoundPlayer.release();
		}
		if(!isMuted()) {
			backgroundSoundPlayer = new MediaPlayer();
			backgroundSoundPlayer.reset();
			backgroundSoundPlayer.setLooping(true);//Background sound always loops
			// Maps the 0 to 100 setting to a gain: at 85, log(15)/log(100) is about 0.59, so the
			// gain is about 0.41; at 0 the gain is 0.
			float logVolume = (float)(Math.log(MAX_VOLUME - volume) / Math.log(MAX_VOLUME));
			backgroundSoundPlayer.setVolume(1 - logVolume, 1 - logVolume);
			
			try {
				sound.open();
				
				if(sound.isResource) {
					backgroundSoundPlayer.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
				}
				else {
					backgroundSoundPlayer.setDataSource(sound.getPath());
				}
				
				// The data source is already set, so the SoundFile can be closed before preparing.
				sound.close();
				backgroundSoundPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				// Preparation runs asynchronously, and the listener starts playback once it is
				// ready.
				backgroundSoundPlayer.prepareAsync();
			} 
			catch(IllegalArgumentException | IllegalStateException | IOException e) {}
		}
	}
	
	public void releasePlayer() {
		if(backgroundSoundPlayer != null) {
			backgroundSoundPlayer.stop();
			backgroundSoundPlayer.release();
			backgroundSoundPlayer = null;
		}
		// resource is closed but kept, so resumePlayer can reopen it.
		if(resource != null)
			resource.close();
	}
	
	public void resumePlayer() {
		if(resource != null) {
			playBackgroundSound(resource);
		}
	}
	
	public boolean isPlaying() {
		return backgroundSoundPlayer != null ? backgroundSoundPlayer.isPlaying() : false;
	}
	
	public void mute(boolean value) {
		isMuted = value;
		if(value) {
			releasePlayer();
		}
		else {
			resumePlayer();
		}
	}
	
	public boolean isMuted() {
		return isMuted;
	}
}
