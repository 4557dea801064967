/*
 * Checks the local notifications driven by the incentives config: which alarms get scheduled, what
 * a fired alarm does, and which weekday the buy incentives choose. Alarms are read from
 * Robolectric's shadow AlarmManager and keyed by the uid carried in their intent. Tests serve
 * either the default files or a changed copy of the shipped incentivesConfigFW.json written into a
 * temporary folder. The popup is then checked by its title and by the centre pixels of its
 * pictures.
 */
package net.bravara.android.papumba.words.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.bravara.android.papumba.words.AppHost;
import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.fragment.BuyIncentivePopup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the popup's pictures are told by their pixels
public class NotificationServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private AppHost host;
	/**
	 * Read in the default time zone when the test instance is created. The install-day test sets
	 * its own zone and works out its days itself.
	 */
	private final int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);

	@After
	public void tearDown() {
		host.stop();
	}

	/** The scheduled alarms by the incentive uid they carry. */
	private Map<String, ScheduledAlarm> alarms() {
		Map<String, ScheduledAlarm> byCode = new HashMap<>();
		for (ScheduledAlarm alarm : shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE))
				.getScheduledAlarms()) {
			// Alarms are keyed by uid, so two alarms with the same uid keep only the later one,
			// and size() counts distinct uids.
			byCode.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra(NotificationService.NOTIFICATION), alarm);
		}
		return byCode;
	}

	private void fire(ScheduledAlarm alarm) {
		shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		// Lets the app handle the delivered intent before the caller checks what it did.
		host.idle();
	}

	private String popupTitle() {
		return AppHost.find(host.fragment(BuyIncentivePopup.class).getView().findViewById(R.id.title), TextView.class)
				.getText().toString();
	}

	private int middleColour(int pictureId) {
		ImageView picture = host.fragment(BuyIncentivePopup.class).getView().findViewById(pictureId);
		Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		// Samples the centre pixel, so a solid-coloured picture gives its colour whatever its
		// size.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	/** Serves the shipped config with its buy incentive on the given weekdays, under each uid. */
	private void serveBuyIncentives(int option1, int option2, String popup, String... uids) throws Exception {
		// The path is relative, so the test has to run from the module directory where
		// src/main/assets lives.
		JSONObject config = new JSONObject(new String(Files.readAllBytes(
				Paths.get("src/main/assets/incentivesConfigFW.json")), StandardCharsets.UTF_8));
		JSONObject local = config.getJSONObject("localNotifications");
		// The first buy incentive serves as the template for every uid.
		JSONObject buy = local.getJSONArray("toBuyIncentives").getJSONObject(0);
		buy.getJSONObject("option1").put("dayOfTheWeek", option1);
		buy.getJSONObject("option2").put("dayOfTheWeek", option2);
		buy.put("popupUID", popup);
		JSONArray incentives = new JSONArray();
		for (String uid : uids) {
			// Each entry is a fresh copy made through toString. Putting the same object twice
			// would share it, and every put("uid") would rename all of them. For ID_BUY_ONE and
			// ID_BUY_TWO, this gives two entries that differ only in uid.
			incentives.put(new JSONObject(buy.toString()).put("uid", uid));
		}
		local.put("toBuyIncentives", incentives);
		// The file takes the name NOTIFICATION_JSON_HTTP, so the folder serves it under that name.
		Files.write(new File(folder.getRoot(), NotificationService.NOTIFICATION_JSON_HTTP).toPath(),
				config.toString().getBytes(StandardCharsets.UTF_8));
		// The host is created here, so callers can use host.app before host.start.
		host = new AppHost().serve(folder.getRoot());
	}

	@Test
	public void theConfigSchedulesItsAlarmsAndAFiredOneShowsTheBuyPopupOrPostsItsNotification() throws Exception {
		host = new AppHost().serve();
		host.start();
		Map<String, ScheduledAlarm> alarms = alarms();
		// If the count is wrong, the message shows the uids that were scheduled.
		assertEquals(alarms.keySet().toString(), 2, alarms.size());

		fire(alarms.get(NotificationService.ID_BUY_ONE));
		host.until(() -> host.fragment(BuyIncentivePopup.class) != null);
		assertEquals("MORE WORDS", popupTitle());
		// the served pictures are solid gold and orange, the popup's placeholders teal
		host.until(() -> middleColour(R.id.background_buy_incentive_top) == 0xFFBF9000
				&& middleColour(R.id.background_buy_incentive_bot) == 0xFFE67800);

		new AppHost(); // the app's process has ended: its singletons are gone
		// "play-1" is a non-buy incentive of the shipped config. Firing it must post a system
		// notification rather than show a popup.
		fire(alarms.get("play-1"));
		Notification posted = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("Come and learn new words!", shadowOf(posted).getContentText().toString());
	}

	/**
	 * Installed today, an option day: every buy incentive goes to the other option, as the first does.
	 * On the 1st of a month both readings of the day agree, so the test runs in a time zone where
	 * today is not the 1st (zones 26 hours apart never both are).
	 */
	@Test
	public void onAnInstallDayThatIsAnOptionDayTheBuyNotificationsTakeTheOtherOption() throws Exception {
		// The previous zone is restored in finally, so later tests run in the usual zone.
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone west = TimeZone.getTimeZone("GMT-12:00");
			// If it is the 1st in GMT-12:00, it is the 2nd in GMT+14:00, 26 hours ahead.
			TimeZone.setDefault(Calendar.getInstance(west).get(Calendar.DAY_OF_MONTH) != 1 ? west
					: TimeZone.getTimeZone("GMT+14:00"));
			int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
			// This gives the next weekday, wrapping round: Saturday 7 gives 7 % 7 + 1 = 1, Sunday,
			// and Monday 2 gives 3.
			int other = day % 7 + 1;
			serveBuyIncentives(day, other, "more-levels", NotificationService.ID_BUY_ONE, NotificationService.ID_BUY_TWO);
			host.start();
			for (String uid : new String[] {NotificationService.ID_BUY_ONE, NotificationService.ID_BUY_TWO}) {
				Calendar at = Calendar.getInstance();
				at.setTimeInMillis(alarms().get(uid).getTriggerAtMs());
				// The day is read in the default zone the test set, which is the same zone that
				// day and other came from.
				assertEquals(uid, other, at.get(Calendar.DAY_OF_WEEK));
			}
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** A buy incentive that falls on the current day shows its own popup on the menu. */
	@Test
	public void aBuyIncentiveOfTheCurrentDayShowsItsPopupOnTheMenu() throws Exception {
		// Both options fall on today, so any alarm or popup can only come from today.
		serveBuyIncentives(today, today, "learn-english", NotificationService.ID_BUY_ONE);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// The install day is stored as yesterday, both weekday and day of month, so today is not
		// the install day that the previous test covers. The values are committed before start.
		host.app.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit()
				.putInt(NotificationService.NOTIFICATION_INSTALL_DAY, yesterday.get(Calendar.DAY_OF_WEEK))
				.putInt(NotificationService.NOTIFICATION_INSTALL_DAY_OF_MONTH, yesterday.get(Calendar.DAY_OF_MONTH))
				.commit();
		host.start();
		host.until(() -> host.fragment(BuyIncentivePopup.class) != null);
		assertEquals("LEARN ENGLISH", popupTitle());
	}
}
