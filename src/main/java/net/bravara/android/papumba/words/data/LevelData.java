package net.bravara.android.papumba.words.data;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.util.SoundPlayer;

/**
 * A loaded level. Subclasses say where its images and sounds come from; the constructor checks
 * that every named one is there, and throws when one is missing. Bitmaps are decoded anew on
 * each call, since callers recycle them.
 */
public abstract class LevelData {
	protected final Context context;
	private final LevelDataJson json;
	private final List<AnimalData> animals = new ArrayList<AnimalData>();

	/**
	 * checkImage and checkSound are subclass methods called from this constructor, before the
	 * subclass's own constructor body runs. context is assigned first because they use it, and a
	 * subclass must not rely on its own fields there. The first missing file throws, and no level
	 * is made.
	 */
	protected LevelData(Context context, LevelDataJson json) {
		this.context = context;
		this.json = json;
		checkImage(json.background);
		checkImage(json.baseImage);
		checkSound(json.backgroundSound, false);
		for (LevelDataJson.Item item : json.animals) {
			animals.add(new AnimalData(this, item));
		}
	}

	/**
	 * The same list on every call, so removing from it removes the item from the level.
	 */
	public List<AnimalData> getAnimals() {
		// Items keep the order of the file's animals list.
		return animals;
	}

	public Bitmap getBackground() {
		return loadImage(json.background, R.dimen.background_height);
	}

	public SoundPlayer.SoundFile getBackgroundSound() {
		return loadSound(json.backgroundSound, false);
	}

	public Bitmap getBaseImage() {
		return loadImage(json.baseImage, R.dimen.base_height);
	}

	/** Throws when the named image is missing. */
	abstract void checkImage(String name);

	/** Throws when the named sound is missing; spoken sounds follow the language. */
	abstract void checkSound(String name, boolean spoken);

	/**
	 * heightRes is a dimen resource id, such as R.dimen.animal_height, handed on to BitmapUtil.
	 */
	abstract Bitmap loadImage(String name, int heightRes);

	abstract SoundPlayer.SoundFile loadSound(String name, boolean spoken);
}
