/*
 * Bundles six int values that are set once in the constructor and only read back through getters,
 * with no setters, so an entry never changes after it is built.
 */
package net.bravara.android.papumba.words.fragment.mainmenu;

public class MainMenuEntry {

	private int imageResId;
	private int subMenuItemsArrayResId;
	private int subMenuBackgroundResId;
	private int subMenuBackgroundSoundResId;
	private int subMenuIconBaseResId;
	private int levelNumber;

	/**
	 * Arguments are stored exactly as given, with no range or validity check, so a zero or unknown
	 * id passes straight through to whatever reads the matching getter.
	 */
	public MainMenuEntry(int imageResId, int subMenuItemsArrayResId, int subMenuBackgroundResId, int subMenuBackgroundSoundResId, int subMenuIconBaseResId, int levelNumber) {
		super();
		this.imageResId = imageResId;
		this.subMenuItemsArrayResId = subMenuItemsArrayResId;
		this.subMenuBackgroundResId = subMenuBackgroundResId;
		this.subMenuBackgroundSoundResId = subMenuBackgroundSoundResId;
		this.subMenuIconBaseResId = subMenuIconBaseResId;
		this.levelNumber = levelNumber;
	}

	public int getImageResId() {
		return imageResId;
	}

	public int getSubMenuItemsArrayResId() {
		return subMenuItemsArrayResId;
	}

	public int getSubMenuBackgroundResId() {
		return subMenuBackgroundResId;
	}

	public int getSubMenuIconBaseResId() {
		return subMenuIconBaseResId;
	}

	public int getSubMenuBackgroundSoundResId() {
		return subMenuBackgroundSoundResId;
	}

	public int getLevelNumber() {
		return levelNumber;
	}
}
