/*
 * Marks taps made while SoundPlayer is playing as consumed, so that continueClick returns false,
 * and plays a warning sound on repeated taps, passing the end of playback on to the wrapped
 * listener.
 */
package net.bravara.android.papumba.words.util;

import android.content.Context;
import android.view.View;

import net.bravara.android.papumba.words.R;

/**
 * continueClick devuelve false si el click fue consumido mientras sonaba un sonido
 * ---> En ese caso devolver sin hacer nada
 */
public class RepeatClickListener implements View.OnClickListener, SoundPlayer.SoundPlayerListener {
	private Context context;
	private boolean clickConsumed;
	private int touch;
	private static final int MAX_TOUCH_TIMES = 5;
	private SoundPlayer.SoundPlayerListener listener;
	private boolean soundPlaying;
	
	public RepeatClickListener(Context c) {
		context = c;
		clickConsumed = false;
		touch = 0;
		listener = null;
		soundPlaying = false;
	}
	
	public RepeatClickListener(Context c, SoundPlayer.SoundPlayerListener listener) {
		this(c);
		this.listener = listener;
		
	}
	
	@Override
	public void onClick(View v) {
		if (SoundPlayer.getInstance(context).isPlaying()) {
			clickConsumed = true;
			touch++;
			// Taps 5, 10, 15 and so on during playback would warn, but soundPlaying blocks a new
			// warning until onAllSoundsFinished clears it.
			if (touch % MAX_TOUCH_TIMES == 0 && !soundPlaying) {
				soundPlaying = true;
				SoundPlayer.getInstance(context).playSoundAndNotify(SoundPlayer.getFileFromRes(context, R.raw.warning_slow_down, true), this);
			}
		} else {
			// The first tap after playback ends resets the count and lets the click through.
			soundPlaying = false;
			clickConsumed = false;
			touch = 0;
		}
	}

	public boolean continueClick() {
		return !clickConsumed;
	}

	@Override
	public void onAllSoundsFinished() {
		soundPlaying = false;
		if (listener != null)
			listener.onAllSoundsFinished();
	}
}
