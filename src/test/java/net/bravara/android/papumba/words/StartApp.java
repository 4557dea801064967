package net.bravara.android.papumba.words;

import android.graphics.Bitmap;

import java.io.FileOutputStream;

import net.bravara.android.papumba.words.fragment.StartupTutorialFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: the stand-in server, then MainActivity in Robolectric as its host. Prints the
 * fragments on screen, skips a first run's tutorial, prints them again and saves target/start.png.
 * Run with `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost().serve();
		try {
			host.start();
			System.out.println("On screen: " + host.visibleFragments());
			// The skip is tried only if the tutorial shows; otherwise the menu is already on
			// screen.
			if (host.fragment(StartupTutorialFragment.class) != null) {
				host.fragment(StartupTutorialFragment.class).getView().findViewById(R.id.tutorial_skip).performClick();
				host.idle();
				System.out.println("After the tutorial's Skip: " + host.visibleFragments());
			}
			// Layout animations run only as the screen is drawn: draw while time passes, so they end.
			Bitmap shot = null;
			// Four drawn frames, each followed by a turn of the looper; shot keeps the last one.
			for (int frame = 0; frame < 4; frame++) {
				shot = host.draw();
				host.idle();
			}
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved target/start.png");
		} finally {
			// Stops the host even when a step throws.
			host.stop();
		}
	}
}
