package net.bravara.android.papumba.words.data;

import android.graphics.Bitmap;

import java.util.Collections;
import java.util.List;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.SoundPlayer;

/**
 * One word of a level. Equality is identity: the zoo tells apart the items of a round by it.
 * Bitmaps are new on each call; the spoken name and features follow the language.
 */
public class AnimalData {
	private final LevelData level;
	private final LevelDataJson.Item item;
	private final List<String> features;

	AnimalData(LevelData level, LevelDataJson.Item item) {
		this.level = level;
		this.item = item;
		// Absent features count as none, so the count is 0 and getFeature gives null for every
		// index.
		this.features = item.features != null ? item.features : Collections.<String>emptyList();

		// Every check runs here, so an item naming a missing string, image or sound fails when the
		// level loads rather than mid-game.
		if (level.context.getResources().getIdentifier(item.name, "string",
				level.context.getPackageName()) == 0) {
			throw new IllegalStateException("No string resource " + item.name);
		}
		level.checkImage(item.image);
		level.checkImage(item.imageMemotest);
		if (haveImageAlt()) {
			level.checkImage(item.imageAlt);
		}
		// The spoken name is always required; the item's own noise only when the file gives one.
		level.checkSound(item.soundName, true);
		if (haveSound()) {
			level.checkSound(item.sound, false);
		}
		for (String feature : features) {
			level.checkSound(feature, true);
		}
	}

	/**
	 * The name in the current language.
	 */
	public String getName() {
		return LanguageManager.getInstance(level.context).getLocalizedName(item.name, null, null);
	}

	public Bitmap getImage() {
		return level.loadImage(item.image, R.dimen.animal_height);
	}

	public boolean haveImageAlt() {
		return item.imageAlt != null;
	}

	/**
	 * A copy of the image when the item has no alternative one.
	 */
	public Bitmap getImageAlt() {
		return level.loadImage(haveImageAlt() ? item.imageAlt : item.image, R.dimen.animal_height);
	}

	public Bitmap getImageMemotest() {
		return level.loadImage(item.imageMemotest, R.dimen.animal_height);
	}

	public boolean haveSound() {
		return item.sound != null;
	}

	/**
	 * The item's own noise; null when it has none.
	 */
	public SoundPlayer.SoundFile getSound() {
		return haveSound() ? level.loadSound(item.sound, false) : null;
	}

	public SoundPlayer.SoundFile getSoundName() {
		return level.loadSound(item.soundName, true);
	}

	public int getFeatureCount() {
		return features.size();
	}

	/**
	 * The spoken fact at index; null out of range.
	 */
	public SoundPlayer.SoundFile getFeature(int index) {
		return index >= 0 && index < features.size() ? level.loadSound(features.get(index), true) : null;
	}
}
