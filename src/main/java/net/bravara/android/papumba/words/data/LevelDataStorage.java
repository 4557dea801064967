package net.bravara.android.papumba.words.data;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;

import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.util.BitmapUtil;
import net.bravara.android.papumba.words.util.SoundPlayer;

/**
 * A downloaded level: names are paths relative to the pack folder. Spoken sounds are read from
 * the language's folder inside it, as SoundPlayer.getFileFromStorage does, and are not checked
 * here since the language may change.
 */
public class LevelDataStorage extends LevelData {

	public LevelDataStorage(Context context, LevelDataJson json) {
		super(context, json);
	}

	/**
	 * The name is joined to the pack folder, so "images/bg.png" is read from inside it.
	 */
	private File file(String name) {
		return new File(MainActivity.getPackPath(context), name);
	}

	private void check(String name) {
		if (!file(name).isFile()) {
			throw new IllegalStateException("Missing pack file " + file(name));
		}
	}

	@Override
	void checkImage(String name) {
		check(name);
	}

	@Override
	void checkSound(String name, boolean spoken) {
		// Spoken sounds are resolved per language only when loaded, so only language-free ones can
		// be checked now. A missing spoken file shows only when it is played.
		if (!spoken) {
			check(name);
		}
	}

	@Override
	Bitmap loadImage(String name, int heightRes) {
		return BitmapUtil.createFromPath(context.getResources(), file(name).getPath(), heightRes);
	}

	@Override
	SoundPlayer.SoundFile loadSound(String name, boolean spoken) {
		// The name goes on unresolved, unlike in loadImage: SoundPlayer.getFileFromStorage builds
		// the path itself.
		return SoundPlayer.getFileFromStorage(context, name, spoken);
	}
}
