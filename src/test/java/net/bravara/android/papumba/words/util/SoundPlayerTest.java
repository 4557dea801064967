/*
 * Checks that a volume fade started for one sound does not reach a sound played after it. The test
 * reads the current player's left volume after the fade's delay has passed.
 */
package net.bravara.android.papumba.words.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;

import net.bravara.android.papumba.words.AppHost;
import net.bravara.android.papumba.words.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

	/** The intro's fade waits a second; a sound played meanwhile keeps its own full volume. */
	@Test
	public void aFadeLeavesASoundPlayedAfterItAlone() throws Exception {
		AppHost host = new AppHost();
		SoundPlayer sounds = SoundPlayer.getInstance(host.app);
		sounds.playSoundWithFade(SoundPlayer.getFileFromRes(host.app, R.raw.intro_volume), 1000L, 1000L, 0.1f, 1f);
		shadowOf(Looper.getMainLooper()).idle();
		sounds.playSound(R.raw.sonido_resp_nok_1);
		shadowOf(Looper.getMainLooper()).idle();
		// A real sleep of 1.3 seconds, longer than the one-second wait, gives a fade timed by the
		// wall clock time to act.
		Thread.sleep(1300);
		// Reads the private field "player" by reflection, since it is the player of the most
		// recent sound.
		MediaPlayer later = ReflectionHelpers.getField(sounds, "player");
		// A delta of 0 requires a volume of exactly 1.
		assertEquals(1f, shadowOf(later).getLeftVolume(), 0f);
	}
}
