package net.bravara.android.papumba.words;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import java.io.FileOutputStream;

import net.bravara.android.papumba.words.fragment.StartupTutorialFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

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
			if (host.fragment(StartupTutorialFragment.class) != null) {
				host.fragment(StartupTutorialFragment.class).getView().findViewById(R.id.tutorial_skip).performClick();
				host.idle();
				System.out.println("After the tutorial's Skip: " + host.visibleFragments());
			}
			View root = host.activity.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			// Layout animations run as the screen is drawn, at the window's drawing time, which
			// Robolectric never sets: draw at the clock's time while time passes, so they end.
			for (int frame = 0; frame < 4; frame++) {
				ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
				root.draw(new Canvas(shot));
				host.idle();
			}
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved target/start.png");
		} finally {
			host.stop();
		}
	}
}
