package net.bravara.android.papumba.words.data;

import android.graphics.Bitmap;

/**
 * One memotest card: an item and the image shown on its face. Both are null for the blank filler.
 * The card view keeps the image only weakly, so the item holds it.
 */
public class MemotestItem {
	private final AnimalData animal;
	private final Bitmap image;

	public MemotestItem(AnimalData animal, Bitmap image) {
		this.animal = animal;
		this.image = image;
	}

	public Bitmap getImage() {
		return image;
	}

	/**
	 * True when both cards show the same item; a filler matches nothing.
	 */
	public boolean isSameAnimal(MemotestItem other) {
		// Compares by identity, since AnimalData has no equals. A filler, whose animal is null,
		// matches nothing, not even another filler, and a null other gives false.
		return animal != null && other != null && animal == other.animal;
	}
}
