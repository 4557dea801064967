package net.bravara.android.papumba.words.util;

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
}
