package net.bravara.android.papumba.words;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start: the stand-in server, then MainActivity in Robolectric as its host. Prints the
 * fragments on screen and saves target/start.png. Run with `mvn -q test -Dtest=StartApp`.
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
			View root = host.activity.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			try (FileOutputStream out = new FileOutputStream("target/start.png")) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Saved target/start.png");
		} finally {
			host.stop();
		}
	}
}
