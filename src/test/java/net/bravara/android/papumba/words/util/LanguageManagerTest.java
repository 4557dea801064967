/*
 * Checks LanguageManager's choice of language, its level downloads and its localized text, each
 * test on a newly built singleton. Prediction maps device locales onto listed codes. Saving a
 * language that needs downloads starts one DownloadLanguageService per missing level. A language
 * counts as fully downloaded only after every level has been reported.
 */
package net.bravara.android.papumba.words.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.services.DownloadLanguageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {
	private Application app;
	private LanguageManager manager;

	@Before
	public void setUp() throws Exception {
		// The managers are process-wide singletons: each test starts them on its own application.
		for (Class<?> singleton : new Class<?>[] { LanguageManager.class, PurchasesManager.class }) {
			// Both classes must keep a static field named "instance". Setting it to null makes the
			// next getInstance build a new manager for this application.
			Field instance = singleton.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		app = RuntimeEnvironment.getApplication();
		manager = LanguageManager.getInstance(app);
	}

	@Test
	public void predictionMapsTheDeviceLocaleToAListedLanguage() {
		// No language has been chosen yet.
		assertEquals("default", manager.getCurrentLanguage());
		RuntimeEnvironment.setQualifiers("fr-rFR");
		assertEquals("fr_FR", manager.predictCurrentLanguage());
		RuntimeEnvironment.setQualifiers("es-rAR");
		// Spanish from Argentina maps to es_MX, and Dutch, which is not listed, falls back to
		// en_US.
		assertEquals("es_MX", manager.predictCurrentLanguage());
		RuntimeEnvironment.setQualifiers("nl-rNL");
		assertEquals("en_US", manager.predictCurrentLanguage());
	}

	@Test
	public void onlyANonNativeLanguageDownloadsEachMissingLevel() {
		ShadowApplication shadow = Shadows.shadowOf(app);
		// Returns false and starts no service, so es_MX needs no download here.
		assertFalse(manager.saveLanguage("es_MX"));
		assertNull(shadow.getNextStartedService());

		// GENERAL is marked done first, so saving fr_FR must ask only for the other levels.
		manager.onLanguageLevelDownloaded("fr_FR", LanguageManager.Level.GENERAL);
		assertTrue(manager.saveLanguage("fr_FR"));
		List<String> requested = new ArrayList<String>();
		// Drains every service start that saveLanguage queued.
		for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
			String level = intent.getStringExtra(DownloadLanguageService.LEVEL_CODE);
			assertEquals(DownloadLanguageService.class.getName(), intent.getComponent().getClassName());
			assertEquals(DownloadLanguageService.DOWNLOAD_ACTION, intent.getAction());
			assertEquals("fr_FR", intent.getStringExtra(DownloadLanguageService.LANGUAGE_CODE));
			assertTrue(intent.getStringExtra(DownloadLanguageService.URL_TO_DOWNLOAD)
					.endsWith("languages/fr_FR/" + level + ".zip"));
			requested.add(level);
		}
		List<String> missing = new ArrayList<String>(manager.getLanguageLevels());
		missing.remove(LanguageManager.Level.GENERAL);
		// List equality also checks the order: the levels must be requested in getLanguageLevels
		// order, with GENERAL left out.
		assertEquals(missing, requested);

		// The saved choice has to survive into loadCurrentLanguage.
		manager.loadCurrentLanguage();
		assertEquals("fr_FR", manager.getCurrentLanguage());
	}

	@Test
	public void aLanguageIsFullyDownloadedOnlyWithEveryLevel() {
		for (String level : manager.getLanguageLevels()) {
			// Checked before each level is marked. With N levels, the language is incomplete N
			// times and complete only after the last one.
			assertFalse(manager.isLanguageFullyDownloaded("ja_JP"));
			manager.onLanguageLevelDownloaded("ja_JP", level);
		}
		assertTrue(manager.isLanguageFullyDownloaded("ja_JP"));
	}

	@Test
	public void textComesInTheChosenLanguageNotTheDevices() {
		manager.setLanguage("es_MX");
		assertEquals("Primeras Palabras", manager.getLocalizedResource(R.string.app_name));
		// The application's own resources still follow the device locale.
		assertNotEquals("Primeras Palabras", app.getString(R.string.app_name));
	}
}
