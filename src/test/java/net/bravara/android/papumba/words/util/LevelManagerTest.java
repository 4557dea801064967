/*
 * Checks LevelManager's records. A lower medal does not replace a stored one, each index keeps its
 * own slot, and different "|"-joined keys of several levels share one record.
 */
package net.bravara.android.papumba.words.util;

import static org.junit.Assert.assertEquals;

import net.bravara.android.papumba.words.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LevelManagerTest {

	@Test
	public void aMemotestRecordStaysUntilBeatenAndAllLevelsGamesShareOne() {
		LevelManager levels = LevelManager.getInstance(new AppHost().app);
		levels.saveScoreIfShould("level_food", 0, LevelManager.RECORD_SILVER);
		// Bronze does not overwrite the silver saved before it.
		levels.saveScoreIfShould("level_food", 0, LevelManager.RECORD_BRONZE);
		assertEquals(LevelManager.RECORD_SILVER, levels.getLevelRecord("level_food", 0));
		// Index 1 of the same level is a separate slot and starts with no record.
		assertEquals(LevelManager.RECORD_NONE, levels.getLevelRecord("level_food", 1));
		levels.saveScoreIfShould("level_food|level_colors", 0, LevelManager.RECORD_GOLD);
		// The gold saved under one "|"-joined key is read back under a different one, while
		// level_food's own record keeps its silver.
		assertEquals(LevelManager.RECORD_GOLD, levels.getLevelRecord("level_colors|level_animals", 0));
		assertEquals(LevelManager.RECORD_SILVER, levels.getLevelRecord("level_food", 0));
	}
}
