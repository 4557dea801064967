package net.bravara.android.papumba.words;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.services.NotificationService;
import net.bravara.android.papumba.words.util.BackgroundSoundPlayer;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.LevelDownloadManager;
import net.bravara.android.papumba.words.util.LevelManager;
import net.bravara.android.papumba.words.util.PurchasesManager;
import net.bravara.android.papumba.words.util.SoundPlayer;
import net.bravara.android.papumba.words.util.billing.IabHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import server.GameServer;

/**
 * The host's part of running the app under Robolectric: the intro video ends, sounds play and
 * complete, started services run, and the main looper idles while background work
 * goes on.
 */
public class AppHost {

	/**
	 * Robolectric gives each test a new application, so every field here lives for one test.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	public GameServer server;
	public ActivityController<MainActivity> controller;
	public MainActivity activity;
	/**
	 * Keyed by service class name. A service stays here until it stops itself with its latest
	 * start id.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Counts starts across all services, so each start gets a distinct id.
	 */
	private int startId;

	static {
		// Android's URLConnection.getContent() hands back the body as a stream whatever its type, as
		// BuyIncentivePopup's picture downloads expect; java.net's makes an image producer of an image.
		// The factory is the JVM's, set once, before any type's handler is looked up and kept.
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		} catch (Error setByAnEarlierSandbox) {
			// each Robolectric sandbox loads AppHost anew
		}
	}

	/** Each test gets a fresh application, so the app's singletons from an earlier test are dropped. */
	public AppHost() {
		// Each class listed must keep its singleton in a static field named "instance"; one
		// without it makes the host throw.
		for (Class<?> singleton : new Class<?>[] {LanguageManager.class, PurchasesManager.class, LevelManager.class,
				LevelDownloadManager.class, SoundPlayer.class, BackgroundSoundPlayer.class, NotificationService.class}) {
			try {
				Field instance = singleton.getDeclaredField("instance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		IabHelper.clearPurchasesForTest();
		// Every sound lasts one second unless recordSounds replaces the provider. idle() moves the
		// looper 5 seconds, so a one-shot sound started before it has completed after it.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> oneSecondSound());
	}

	/** Starts the stand-in server over stubs/server/files and points the app's setting at it. */
	public AppHost serve() throws Exception {
		return serve(new File("stubs/server/files"));
	}

	public AppHost serve(File root) throws Exception {
		server = new GameServer(root);
		// stop() clears this property, so a later test without serve() does not reach a stopped
		// server.
		System.setProperty("words.download.url", server.baseUrl());
		return this;
	}

	/** Runs MainActivity as the launcher starts it, and lets the intro video end. */
	public MainActivity start() {
		return start(new Intent(app, MainActivity.class));
	}

	public MainActivity start(Intent intent) {
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		idle();
		VideoView video = find(activity.getWindow().getDecorView(), VideoView.class);
		if (video != null) {
			// Completion is fired by hand, since the shadow VideoView never plays; the idle that
			// follows lets the activity move on.
			shadowOf(video).getOnCompletionListener().onCompletion(null);
		}
		idle();
		return activity;
	}

	/** Lets time pass: the main looper runs, started services run, and background threads are waited for. */
	public void idle() {
		// 20 steps of 250 ms, so 5 seconds of looper time. Each step runs started services and
		// gives background threads 20 ms of real time.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250));
			runServices();
			sleep(20);
		}
		// A last idle runs what the final services posted, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles until the condition holds, for at most about 20 seconds. */
	public void until(Callable<Boolean> condition) throws Exception {
		// At most 100 idles, each moving the looper 5 seconds.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			idle();
		}
		// Checked once more, since the loop can end on its count just as the last idle made the
		// condition true.
		if (!condition.call()) {
			throw new AssertionError("condition not reached");
		}
	}

	/** Delivers every started service intent to its service, kept alive across starts as Android does. */
	public void runServices() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// As on a device, only a service that the manifest declares is started.
			ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
			if (info == null) {
				continue;
			}
			ComponentName component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
			ServiceController<? extends Service> service = services.get(component.getClassName());
			if (service == null) {
				// Built once per class, with its first intent; later starts reuse it.
				service = Robolectric.buildService(serviceClass(component), intent).create();
				services.put(component.getClassName(), service);
			}
			service.withIntent(intent).startCommand(0, ++startId);
			// As on a device, stopSelf(id) stops the service only when id is its latest start.
			if (shadowOf(service.get()).isStoppedBySelf() && shadowOf(service.get()).getStopSelfId() == startId) {
				service.destroy();
				services.remove(component.getClassName());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(ComponentName component) {
		try {
			return (Class<? extends Service>) Class.forName(component.getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The fragments added and visible right now, by class name. */
	public String visibleFragments() {
		// Space-separated names in the manager's order; "" when none is visible.
		StringBuilder names = new StringBuilder();
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (fragment != null && fragment.isVisible()) {
				names.append(fragment.getClass().getSimpleName()).append(' ');
			}
		}
		return names.toString().trim();
	}

	/**
	 * The first added fragment of the type, subclasses included; null when there is none.
	 */
	public <T extends Fragment> T fragment(Class<T> type) {
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(fragment)) {
				return type.cast(fragment);
			}
		}
		return null;
	}

	/**
	 * Depth-first with the root included; the first match in child order wins.
	 */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public void stop() {
		if (server != null) {
			server.stop();
		}
		System.clearProperty("words.download.url");
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, so a caller can still see it.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * A sound that plays for one second. Robolectric's player schedules a looping sound's next turn
	 * twice each time it wraps, so the looper's queue doubles every second; the second is dropped.
	 */
	private static ShadowMediaPlayer.MediaInfo oneSecondSound() {
		// 1000 ms long, with no preparation delay.
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
		info.scheduleEventAtOffset(1000, (player, shadow) -> {
			if (player.isLooping()) {
				// ShadowMediaPlayer keeps its handler in a private field named "handler", read
				// here by name.
				ReflectionHelpers.<android.os.Handler>getField(shadow, "handler").removeMessages(1);
			}
		});
		return info;
	}

	/**
	 * From now on records each sound the app plays: a raw resource by its entry name, a file by its
	 * path. Each plays as the host's sounds do (oneSecondSound).
	 */
	public List<String> recordSounds() throws Exception {
		Map<String, String> names = new HashMap<>();
		// A raw entry is played from the app's file at an offset, so its start offset names it:
		// "raw@4096" maps back to the entry name.
		for (Field raw : R.raw.class.getFields()) {
			names.put("raw@" + app.getResources().openRawResourceFd(raw.getInt(null)).getStartOffset(), raw.getName());
		}
		// A played descriptor gets the same "raw@offset" text, so it can be looked up in names.
		DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
		Field text = DataSource.class.getDeclaredField("dataSource");
		text.setAccessible(true);
		// Copy-on-write, so the test can iterate over the list while sounds are added.
		List<String> played = new CopyOnWriteArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			String name;
			try {
				name = (String) text.get(source);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			// A file source is not in names, so it is kept as its path.
			name = names.getOrDefault(name, name);
			played.add(name);
			return oneSecondSound();
		});
		return played;
	}

	/**
	 * Draws the window once, at the current time, as the display does on each frame, and runs what
	 * the drawing posted. Robolectric draws no frame by itself, so a layout animation, which starts
	 * when its parent draws the children and moves on with the window's drawing time, and a smooth
	 * scroll run only across these draws.
	 */
	public Bitmap draw() {
		View root = activity.getWindow().getDecorView();
		// Set just before drawing, so animations take the current looper time as the frame's time.
		ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
		Bitmap frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(frame));
		shadowOf(Looper.getMainLooper()).idle();
		return frame;
	}
}
