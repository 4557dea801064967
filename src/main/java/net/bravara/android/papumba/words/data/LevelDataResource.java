/*
 * Turns the level's names into resource ids in this app's package: drawable for images and raw for
 * sounds. LevelData's constructor runs the checks, so a missing entry fails when the level loads,
 * and each load resolves the name again.
 */
package net.bravara.android.papumba.words.data;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import net.bravara.android.papumba.words.util.BitmapUtil;
import net.bravara.android.papumba.words.util.SoundPlayer;

/**
 * A level bundled with the app: images are drawable entries, sounds raw entries.
 */
public class LevelDataResource extends LevelData {

	public LevelDataResource(Context context, LevelDataJson json) {
		super(context, json);
	}

	private int resolve(String name, String type) {
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		// getIdentifier gives 0 when no entry exists, so a missing drawable "lion" throws with the
		// message "drawable/lion".
		if (id == 0) {
			throw new Resources.NotFoundException(type + "/" + name);
		}
		return id;
	}

	@Override
	void checkImage(String name) {
		resolve(name, "drawable");
	}

	@Override
	void checkSound(String name, boolean spoken) {
		// Spoken sounds are checked like any other; the flag is passed on only by loadSound.
		resolve(name, "raw");
	}

	@Override
	Bitmap loadImage(String name, int heightRes) {
		return BitmapUtil.createFromResource(context.getResources(), resolve(name, "drawable"), heightRes);
	}

	@Override
	SoundPlayer.SoundFile loadSound(String name, boolean spoken) {
		return SoundPlayer.getFileFromRes(context, resolve(name, "raw"), spoken);
	}
}
