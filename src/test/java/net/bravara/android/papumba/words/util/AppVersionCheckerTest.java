/*
 * Checks the new-version popup against an appVersion.json served from a temporary folder. One test
 * expects the popup when the server offers version 2. The other expects no popup once version 2 is
 * installed, even though the stored last-checked version is older.
 */
package net.bravara.android.papumba.words.util;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import net.bravara.android.papumba.words.AppHost;
import net.bravara.android.papumba.words.fragment.NewVersionPopupFragment;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppVersionCheckerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AppHost host;

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void theNewVersionPopupShowsWhenTheServersVersionIsHigher() throws Exception {
		Files.write(new File(folder.getRoot(), "appVersion.json").toPath(), "{\"androidVersion\": 2}".getBytes());
		host = new AppHost().serve(folder.getRoot());
		host.start();
		host.until(() -> host.fragment(NewVersionPopupFragment.class) != null);
	}

	/** Version 2 was offered while 1 was installed; 2 is installed now, and the server still says 2. */
	@Test
	public void theInstalledVersionIsNotOfferedAgain() throws Exception {
		Files.write(new File(folder.getRoot(), "appVersion.json").toPath(), "{\"androidVersion\": 2}".getBytes());
		host = new AppHost().serve(folder.getRoot());
		// Sets the installed versionCode on the shadow package info before start, so the app reads
		// 2.
		shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).versionCode = 2;
		SharedPreferences prefs = host.app.getSharedPreferences("GeneralPreferences", 0);
		prefs.edit().putInt("lastCheckedAppVersion", 1).commit();
		host.start();
		// The stored version reaching 2 shows that the check has run.
		host.until(() -> prefs.getInt("lastCheckedAppVersion", 0) == 2);
		// Runs any pending work, so a popup that was about to be shown would exist before the null
		// check.
		host.idle();
		assertNull(host.fragment(NewVersionPopupFragment.class));
	}
}
