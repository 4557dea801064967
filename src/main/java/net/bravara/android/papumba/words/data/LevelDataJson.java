package net.bravara.android.papumba.words.data;

import java.io.Serializable;
import java.util.List;

/**
 * One level file as Jackson reads it. Free levels say "internal": true and name drawable and raw
 * resources; the others name files relative to MainActivity.getPackPath.
 */
public class LevelDataJson implements Serializable {
	public boolean internal;
	public String background;
	public String backgroundSound;
	public String baseImage;
	/**
	 * Read by LevelData in file order; each entry becomes one AnimalData.
	 */
	public List<Item> animals;

	/**
	 * One word. name is a string resource; imageAlt, sound and features may be absent.
	 */
	public static class Item implements Serializable {
		/**
		 * Jackson fills the fields by name; a key absent from the file leaves null here (false for
		 * internal).
		 */
		public String name;
		public String image;
		public String imageAlt;
		public String imageMemotest;
		public String sound;
		public String soundName;
		public List<String> features;
	}
}
