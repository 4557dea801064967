/*
 * Schedules incentive notifications from a JSON config, and handles the alarms they raise. A
 * background task takes a Context, loads the config (from the server URL built from
 * PurchasesManager's base download URL, falling back to the bundled asset) and walks three lists.
 * Buy incentives get one of two weekday/time options. Play incentives get a day offset from the
 * install weekday. Popups are flagged once the launch count is high enough. Each scheduled entry
 * becomes an AlarmManager broadcast to AlarmReceiver. AlarmReceiver either raises a buy popup or
 * posts a system notification, then marks the entry as sent. All state passes between runs through
 * the "NotificationPreferences" SharedPreferences, keyed by incentive uid plus the prefixes
 * declared below, and every instance method depends on mContext having been set by doInBackground
 * first.
 */
package net.bravara.android.papumba.words.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.PurchasesManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a one-shot AsyncTask taking a Context; the singleton's mContext also tells AlarmReceiver
 * whether a MainActivity can be reached in this process.
 */
public class NotificationService extends AsyncTask<Context, Void, Void>
{
	/**
	 * Intent extra key carrying the notification code (the incentive uid) from
	 * scheduleNotification to AlarmReceiver.
	 */
	public static final String NOTIFICATION = "notif";
	public static final String TAG = "NotificationService";
	/**
	 * The same file name serves as the path appended to the base download URL and as the asset
	 * name in NOTIFICATION_JSON_LOCAL.
	 */
	public static final String NOTIFICATION_JSON_HTTP = "incentivesConfigFW.json";
	public static final String NOTIFICATION_JSON_LOCAL = "incentivesConfigFW.json";
	
	/**
	 * Preference key for the last broadcast id handed out by getNotificationBroadcastId, counting
	 * up from 1.
	 */
	public static final String NOTIFICATION_BROADCAST_LAST_ID = "notification_broadcast_last_id";
	/**
	 * Appended to a notification code to form the key under which that code's broadcast id is
	 * stored.
	 */
	public static final String ID_SUFIX = "_id";
	public static final String NOTIFICATION_UID = "notification_uid";
	public static final String NOTIFICATION_TITLE = "notification_title";
	public static final String NOTIFICATION_TEXT = "notification_text";
	public static final String NOTIFICATION_TYPE = "notification_type";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String OPENED_BY_NOTIFICATION = "opened_by_notification";
	public static final String NOTIFICATION_OPENED_TO_BUY = "notification_opened_to_buy";
	public static final String NOTIFICATION_OPENED = "notification_opened";
	public static final String NOTIFICATION_SHOW_POPUP = "notification_show_popup";
	public static final String NOTIFICATION_TYPE_ID = "notification_type_id";
	public static final String NOTIFICATION_SHOW_POPUP_USES = "notification_show_popup_uses";
	public static final String NOTIFICATION_TYPE_ID_USES = "notification_type_id_uses";
	/**
	 * Install weekday in Calendar numbering (1 = Sunday through 7 = Saturday), written once by
	 * setInstallDate.
	 */
	public static final String NOTIFICATION_INSTALL_DAY = "notification_install_day";
	public static final String NOTIFICATION_INSTALL_DAY_OF_MONTH = "notification_install_day_of_month";
	/**
	 * Prefix joined with a buy code; stores the day of the month on which that buy notification is
	 * due.
	 */
	public static final String NOTIFICATION_SPECIAL_OFFER_DAY = "notification_special_offer_day";
	/**
	 * Prefix joined with a play code; when true, AlarmReceiver drops that play notification
	 * because a special offer falls on the same day.
	 */
	public static final String NOTIFICATION_SPECIAL_OFFER_TODAY = "notification_special_offer_today";
	public static final String NOTIFICATION_INSTALL_HOUR = "notification_install_hour";
	/**
	 * Used alone as the "first option cancelled" flag for buy incentives, and as a prefix joined
	 * with a code to suppress that code's alarm.
	 */
	public static final String NOTIFICATION_DONT_SHOW = "notification_dont_show";
	
	/**
	 * Buy codes whose stored special offer days scheduleNotification compares with each play
	 * notification's date.
	 */
	public static final String ID_BUY_ONE = "buyNotification-1";
	public static final String ID_BUY_TWO = "buyNotification-2";
	/**
	 * Null until doInBackground runs; the receiver treats a non-null value on the singleton as a
	 * live MainActivity.
	 */
	private Context mContext;
	
	/**
	 * Cached from preferences at the start of checkIfHasToNotificate, after setInstallDate has
	 * made sure the values exist.
	 */
	private int installDay;
	private int installDayOfMonth;
	private String json;
	/**
	 * Set true when the app was installed today on one of a buy incentive's option days. Only
	 * reset creates a fresh instance, so once set it stays true for later incentives and
	 * scheduleNotification calls on this object.
	 */
	private boolean postponeNotif = false;
	
	/**
	 * Volatile so the double-checked locking in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile NotificationService instance = null;

	/**
	 * Lazily creates the shared instance; the second null check inside the lock stops two threads
	 * from each creating one.
	 */
	public static NotificationService getInstance() {

	    if (instance == null) {
	        synchronized (NotificationService.class) {
	            if (instance == null) {
	                instance = new NotificationService();
	            }
	        }
	    }
	    return instance;
	}
	
	/**
	 * Swaps in a fresh instance, clearing mContext and postponeNotif, but only if one already
	 * existed; an AsyncTask object can be executed only once, so a new run needs a new instance.
	 */
	public void reset() {

	    if (instance != null) {
	        instance = null;
	        instance = new NotificationService();
	    }
	}

	/**
	 * Stores the Context before anything else, because every other instance method reads mContext;
	 * running here keeps the HTTP request off the main thread.
	 */
	@Override
	protected Void doInBackground(Context... params)
	{
		this.mContext = params[0];
		checkIfHasToNotificate();
		return null;
	}
	
	public String getJson() 
	{
		return json;
	}
	
	/**
	 * Reads the whole bundled asset into a buffer sized by available() and decodes it as UTF-8.
	 * Returns null if mContext is unset or reading fails, and updates the json field only on
	 * success.
	 */
	public String getJSONLocal()
	{
		String json = null;
		try 
		{
			if(mContext!=null)
			{
				InputStream is = mContext.getAssets().open(NOTIFICATION_JSON_LOCAL);
				int size = is.available();
				byte[] buffer = new byte[size];
				is.read(buffer);
				is.close();
				json = new String(buffer, "UTF-8");
				this.json = json;
			}
			
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			json = null;
		}
		return json;
	}
	
	/**
	 * Fetches the config over HTTP and joins its lines without separators, which leaves JSON
	 * content intact. A non-200 status or an exception before reading starts yields an empty
	 * string, never null, which loadJson treats as failure.
	 */
	public String getJSONHttp() 
	{
		StringBuilder builder = new StringBuilder();
		HttpClient client = new DefaultHttpClient();
		String baseUrl = PurchasesManager.getInstance(mContext).getBaseDownloadURL();
		HttpGet httpGet = new HttpGet(baseUrl + NOTIFICATION_JSON_HTTP);
		try
		{
			HttpResponse response = client.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();
			if (statusCode == HttpStatus.SC_OK)
			{
				HttpEntity entity = response.getEntity();
				InputStream content = entity.getContent();
				BufferedReader reader = new BufferedReader(new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) 
				{
					builder.append(line);
				}
			} 
			else
			{
				Log.e(MainActivity.class.toString(), "Failed get JSON object");
			}
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// The json field is overwritten even when the result is empty.
		String json = builder.toString();
		this.json = json;
		return json;
	}
	
	/**
	 * Prefers the server copy and falls back to the asset only when the HTTP result is exactly
	 * empty; the equals check is safe because getJSONHttp never returns null.
	 */
	public String loadJson()
	{
		// First loads json online
		String json = getJSONHttp();
		if(json.equals(""))
		{
			Log.v(TAG, "Could not load json from server.. Local json will be used.");
			// In case it is not possible to load online json, loads local version
			json = getJSONLocal();
		}
		
		return json;
	}
	
	
	/**
	 * Calls setInstallDate before the two getters so they read the recorded install values rather
	 * than their defaults. The config must hold localNotifications.toBuyIncentives,
	 * localNotifications.toPlayIncentives and a top-level popupsToShow. Any JSONException (a
	 * missing key, or a message lacking the current language) stops the rest of the run, and
	 * alarms already set stay in place.
	 */
	public void checkIfHasToNotificate()
	{
		setInstallDate();
		installDay = getInstallDay();
		installDayOfMonth = getInstallDayOfMonth();
		String json = loadJson();
		
		try
		{
			// The JSONObject holds the complete json file extracted with org.json library 
			JSONObject jObject = new JSONObject(json);
			// We want to access to all toBuy incentives in our JSON and to all toPlay incentives
			JSONObject localNotifications = jObject.getJSONObject("localNotifications");
			JSONArray toBuyIncentives = localNotifications.getJSONArray("toBuyIncentives");
			
			// False only while the first unsent buy incentive is being handled; set true at the
			// end of each one, so later buy incentives take the "already used" branches.
			boolean alreadyUsedShortDate = false;
		
		
			for(int x = 0; x<toBuyIncentives.length(); x++)
			{				
				JSONObject currentToBuyIncentive = toBuyIncentives.getJSONObject(x);
				
			// First get if False if it is False means it has not been pUSHED
				boolean notificationBuySent = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
					.getBoolean(currentToBuyIncentive.getString("uid"), false);
				// The sent flag is keyed by the incentive uid. AlarmReceiver sets it when the
				// alarm fires, and scheduleNotification sets it when the computed day is today.
				if(!notificationBuySent)
				{
					// It means the notification hasn't been sent yet
					String currentLanguage = LanguageManager.getInstance(mContext).getCurrentLanguage();
					// The "default" language setting is swapped for the predicted one, so that the
					// message lookup below uses a real language key.
					if(currentLanguage.equals("default"))
					{
						currentLanguage = LanguageManager.getInstance(mContext).predictCurrentLanguage();
					}
					JSONObject messages = currentToBuyIncentive.getJSONObject("message");
					String message = messages.getString(currentLanguage);
					boolean opt1IsBefore = true;
					JSONObject option1 = currentToBuyIncentive.getJSONObject("option1");
					JSONObject option2 = currentToBuyIncentive.getJSONObject("option2");
					
					// Weekdays use Calendar numbering (1 = Sunday), since they are compared with
					// DAY_OF_WEEK values below.
					int dayOfTheWeek1 = option1.getInt("dayOfTheWeek");
					int dayOfTheWeek2 = option2.getInt("dayOfTheWeek");
					
					// Times are "hours:minutes:seconds" strings, the same format
					// scheduleNotification splits on ':'.
					String time1 = option1.getString("time");
					String time2 = option2.getString("time");
					
				// Current time + day of week ----------------------------------------------------------
					Calendar currentTime = Calendar.getInstance();
					
					Calendar timeOption1 = Calendar.getInstance();
					timeOption1.set(Calendar.DAY_OF_WEEK, dayOfTheWeek1);
				// get time and set it on Calendar
					String[] timeSeparated = time1.split(":");
					int hours = Integer.parseInt(timeSeparated[0]);
					int minutes = Integer.parseInt(timeSeparated[1]);
					int seconds = Integer.parseInt(timeSeparated[2]);
					timeOption1.set(Calendar.HOUR_OF_DAY, hours);
					timeOption1.set(Calendar.MINUTE, minutes);
					timeOption1.set(Calendar.SECOND, seconds);
					
					Calendar timeOption2 = Calendar.getInstance();
					timeOption2.set(Calendar.DAY_OF_WEEK, dayOfTheWeek2);
				// get time and set it on Calendar
					timeSeparated = time2.split(":");
					hours = Integer.parseInt(timeSeparated[0]);
					minutes = Integer.parseInt(timeSeparated[1]);
					seconds = Integer.parseInt(timeSeparated[2]);
					timeOption2.set(Calendar.HOUR_OF_DAY, hours);
					timeOption2.set(Calendar.MINUTE, minutes);
					timeOption2.set(Calendar.SECOND, seconds);

					boolean wontShow = false;
					
				// For BUY notification ---------------------------------------------------------------------------------
					int todayDayOfTheWeek = currentTime.get(Calendar.DAY_OF_WEEK);
					int todayDayOfTheMonth = currentTime.get(Calendar.DAY_OF_MONTH);
					
					if(todayDayOfTheWeek == dayOfTheWeek1) 
					{	
						opt1IsBefore = false;
						if(todayDayOfTheMonth != installDayOfMonth)
						{
							opt1IsBefore = true;
							wontShow = true;
						}	
					}
					else if (todayDayOfTheWeek == dayOfTheWeek2) 
					{			
						opt1IsBefore = true;
						if(todayDayOfTheMonth != installDayOfMonth)
						{
							opt1IsBefore = false;
							wontShow = true;
						}	
					}
					else if (todayDayOfTheWeek < dayOfTheWeek2) 
					{			
						opt1IsBefore = false;
						if (todayDayOfTheWeek < dayOfTheWeek1) 
						{				
							opt1IsBefore = true;
						}
						else if (todayDayOfTheWeek > dayOfTheWeek1) 
						{				
							opt1IsBefore = false;
						}
					}
					else if (todayDayOfTheWeek > dayOfTheWeek2) 
					{	
						opt1IsBefore = true;
						if (todayDayOfTheWeek > dayOfTheWeek1) 
						{				
							opt1IsBefore = false;
						}
					}
					
				
			//MANAGEMENT FROM STATUS FROM BUY --------------------------------------------------------------------------
						
					if((installDay ==  dayOfTheWeek1) || (installDay ==  dayOfTheWeek2) )
					{
						if(installDay == currentTime.get(Calendar.DAY_OF_WEEK))
						{
							if(installDayOfMonth == currentTime.get(Calendar.DAY_OF_MONTH))
							{
								// it has been installed today on one of the option days
								postponeNotif = true;
							}		
						}	
					}
					
					// Reads the global dont-show flag, which scheduleNotification sets when a buy
					// notification's computed day is today.
					boolean firstOptionCancelled = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).getBoolean("notification_dont_show", false);
					
					// Option1 is the default; the branches below switch to option2 only in
					// specific cases, and each numeric log message names the branch that decided.
					int dayToSend = dayOfTheWeek1;
					String timeToSend = time1;
					
				// Picks which of the two options the buy notification is scheduled for
						if(opt1IsBefore)
						{
							if(!alreadyUsedShortDate && !firstOptionCancelled)
							{
								if(postponeNotif && wontShow)
								{
									dayToSend = dayOfTheWeek2;timeToSend = time2;Log.v(TAG, "13");
								}
								else if(!postponeNotif && wontShow && firstOptionCancelled)
								{
									dayToSend = dayOfTheWeek2;timeToSend = time2;Log.v(TAG, "14");
									
									if(todayDayOfTheWeek == Calendar.SATURDAY)
									{
										dayToSend = dayOfTheWeek1;timeToSend = time1;Log.v(TAG, "15");
									}
								}
								else if(opt1IsBefore && !alreadyUsedShortDate && !firstOptionCancelled && !postponeNotif && wontShow)
								{
									dayToSend = dayOfTheWeek2;timeToSend = time2;Log.v(TAG, "17");
									
									if(!(installDay ==  Calendar.SATURDAY) && installDay > Calendar.WEDNESDAY)
									{
										// Installed on Thursday or Friday
										dayToSend = dayOfTheWeek1;timeToSend = time1;Log.v(TAG, "19");
									}	
								}
							}
							else
							{
								Log.v(TAG, "10");
								if(!wontShow)
								{
									dayToSend = dayOfTheWeek2;timeToSend = time2;Log.v(TAG, "11");
									
									if(!postponeNotif && !alreadyUsedShortDate)
									{
										dayToSend = dayOfTheWeek1;timeToSend = time1;Log.v(TAG, "12");
									}
								}
								else if(opt1IsBefore && alreadyUsedShortDate && firstOptionCancelled && !postponeNotif && wontShow)
								{
									dayToSend = dayOfTheWeek2;timeToSend = time2;Log.v(TAG, "16");
								}
							}
						}
						else
						{
							// Case traces for opt1IsBefore false on the first incentive with no
							// cancellation. With wontShow false, option2 is used. With wontShow
							// and no postpone, option2 is used, except on a Saturday for a
							// Thursday or Friday install, which gives option1. With wontShow and
							// postpone, option1 stays.
							if(!alreadyUsedShortDate && !firstOptionCancelled)
							{
								Log.v(TAG, "1");
								if(!wontShow)
								{
									dayToSend = dayOfTheWeek2;timeToSend = time2;Log.v(TAG, "2");
								}
								else if(!postponeNotif)
								{
									dayToSend = dayOfTheWeek2;timeToSend = time2;Log.v(TAG, "3");
									
									if(!opt1IsBefore && !alreadyUsedShortDate && !firstOptionCancelled && !postponeNotif && wontShow)
									{
										if(todayDayOfTheWeek == Calendar.SATURDAY)
										{
											if(!(installDay ==  Calendar.SATURDAY) && installDay > Calendar.WEDNESDAY)
											{
												// Installed on Thursday or Friday
												dayToSend = dayOfTheWeek1;timeToSend = time1;Log.v(TAG, "18");
											}	
										}	
									}
								}
							}
							else if(!postponeNotif && (!wontShow || !alreadyUsedShortDate))
							{
								if(!postponeNotif && wontShow && !alreadyUsedShortDate)
								{
									dayToSend = dayOfTheWeek2;timeToSend = time2;Log.v(TAG, "6");
								}
								else if(firstOptionCancelled)
								{
									dayToSend = dayOfTheWeek2;timeToSend = time2;Log.v(TAG, "7");
								}
								else if(!postponeNotif && wontShow && firstOptionCancelled)
								{
									dayToSend = dayOfTheWeek2;timeToSend = time2;Log.v(TAG, "8");
									
									if(todayDayOfTheWeek == Calendar.WEDNESDAY)
									{
										dayToSend = dayOfTheWeek1;timeToSend = time1;Log.v(TAG, "9");
									}
								}
							}
							else
							{
								// Reached with postponeNotif set, or with wontShow and the short
								// date already used; option2 applies, except on a Saturday without
								// postpone and with option1 cancelled.
								dayToSend = dayOfTheWeek2;timeToSend = time2;Log.v(TAG, "4");
								if(todayDayOfTheWeek == Calendar.SATURDAY)
								{
									if(!postponeNotif && wontShow && alreadyUsedShortDate)
									{
										if(firstOptionCancelled)
										{
											dayToSend = dayOfTheWeek1;timeToSend = time1;Log.v(TAG, "5");
										}
									}
								}
							}
						}
						// Set even when the launch-count check below skips scheduling, so only the
						// first unsent buy incentive in a run gets the short-date treatment.
						if(!alreadyUsedShortDate)
							alreadyUsedShortDate = true;
						
				// GETS if has the threshold value to schedule buy notif or not
						long launchCount = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 1);
						if((launchCount >= currentToBuyIncentive.getInt("timesToSchedule")))
						{
							// The incentive uid becomes the notification code, popupUID travels as
							// the popup uid, and dayToSend is an absolute weekday because
							// isPopupNotification is true.
							scheduleNotification(
									currentToBuyIncentive.getString("uid"), 
									currentToBuyIncentive.getString("popupUID"), 
									dayToSend, timeToSend,
									currentToBuyIncentive.getInt("weeks"), message, 
									true);
						}
				}
			}
			
		//PLAY INCENTIVES ---------------------------------------------
			
			JSONArray toPlayIncentives = localNotifications.getJSONArray("toPlayIncentives");
			
			// Play incentives have no launch-count threshold here. daysAfterInstall is passed as
			// the day argument and is read as an offset from the install weekday; buy incentives
			// were handled first, so their special offer days are already stored for the clash
			// check.
			for(int x =0; x<toPlayIncentives.length(); x++)
			{
			
				JSONObject currentToPlayIncentive = toPlayIncentives.getJSONObject(x);
				
			// First get if False if it is False means it has not been pUSHED
				boolean notificationPlaySent = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
					.getBoolean(currentToPlayIncentive.getString("uid"), false);
				if(!notificationPlaySent)
				{
					String currentLanguage = LanguageManager.getInstance(mContext).getCurrentLanguage();
					if(currentLanguage.equals("default"))
					{
						currentLanguage = LanguageManager.getInstance(mContext).predictCurrentLanguage();
					}
					JSONObject messages = currentToPlayIncentive.getJSONObject("message");
					//get current language message
					String message = messages.getString(currentLanguage);
					
					// It means the notification hasn't been sent yet
					scheduleNotification(
							currentToPlayIncentive.getString("uid"), 
							null, 
							currentToPlayIncentive.getInt("daysAfterInstall"), 
							currentToPlayIncentive.getString("time"),
							currentToPlayIncentive.getInt("weeks"), message, 
							false);
				}
			}
			
			
			// Popup flags are raised only for users without a purchase. When several popups
			// qualify in one run, the uid stored under NOTIFICATION_TYPE_ID_USES is the last one
			// in the array.
			if(!PurchasesManager.getInstance(mContext).userHasPurchased())
			{
				// POPUPS TO SHOW 
				JSONArray popupsToShow = jObject.getJSONArray("popupsToShow");
				for(int x =0; x<popupsToShow.length(); x++)
				{
				
					JSONObject currentPopupToShow = popupsToShow.getJSONObject(x);
					
				// First get if False if it is False means it has not been pUSHED
					boolean notificationUsesShown = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
						.getBoolean(currentPopupToShow.getString("uid"), false);
					
					if(!notificationUsesShown)
					{
						//shows popup without affecting notifications
						int timesUsed = currentPopupToShow.getInt("timesUsed");
						long launchCount = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE).getLong("launch_count", 1);
						
						if((launchCount >= timesUsed) )
						{
							// Marking the popup uid true keeps it from being flagged again on
							// later runs.
							SharedPreferences.Editor muteEditor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
							muteEditor.putBoolean(currentPopupToShow.getString("uid"), true);
							muteEditor.putString(NotificationService.NOTIFICATION_TYPE_ID_USES, 
								currentPopupToShow.getString("uid"));
							muteEditor.putBoolean(NotificationService.NOTIFICATION_SHOW_POPUP_USES, true);
							muteEditor.commit();
						}
					}
				}
			}	
			
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
	}
	
	
	
	
	/**
	 * Gives each notification code a stable id, reused as the PendingIntent request code and as
	 * the system notification id. Example: the first new code gets 1, the next gets 2, and asking
	 * again for the first returns the stored 1. A repeated code therefore reuses its
	 * PendingIntent, and a new alarm replaces the old one.
	 */
	private int getNotificationBroadcastId(String notificationCode)
	{
		int id = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
				.getInt(notificationCode + NotificationService.ID_SUFIX, -1);
		
		if(id==-1)
		{
			// It means it is the first time this notification is set
			
			// gets last id
			int lastId = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
				.getInt(NotificationService.NOTIFICATION_BROADCAST_LAST_ID, 0);
			lastId = lastId +1;
			
			SharedPreferences.Editor muteEditor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
			muteEditor.putInt(notificationCode + NotificationService.ID_SUFIX, lastId);
			muteEditor.putInt(NotificationService.NOTIFICATION_BROADCAST_LAST_ID, lastId);
			muteEditor.commit();
			
			id = lastId;
		}
		
		return id;
	}
	
	
	/**
	 * The default of 1 (Sunday) applies only if setInstallDate has not run yet.
	 */
	private int getInstallDay()
	{
		return mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
				.getInt(NotificationService.NOTIFICATION_INSTALL_DAY, 1);
	}
	
	private int getInstallDayOfMonth()
	{
		return mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
				.getInt(NotificationService.NOTIFICATION_INSTALL_DAY_OF_MONTH, 1);
	}
	
	
	/**
	 * Records the first-run weekday and day of month once. Each value is checked and written on
	 * its own, so a missing one is filled without touching the other.
	 */
	private void setInstallDate()
	{
		int day = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
				.getInt(NotificationService.NOTIFICATION_INSTALL_DAY, -1);
		int dayOfMonth = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
				.getInt(NotificationService.NOTIFICATION_INSTALL_DAY_OF_MONTH, -1);
		
		if(day == -1)
		{
			SharedPreferences.Editor muteEditor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
			muteEditor.putInt(NotificationService.NOTIFICATION_INSTALL_DAY, 
					Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
			muteEditor.commit();
		}
		if(dayOfMonth == -1)
		{
			SharedPreferences.Editor muteEditor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
			muteEditor.putInt(NotificationService.NOTIFICATION_INSTALL_DAY_OF_MONTH, 
					Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
			muteEditor.commit();
		}
	}
	
	
	/**
	 * Builds the alarm intent, computes the firing time on one of two paths, records same-day and
	 * special-offer flags, then sets a wake-up alarm. For buy notifications dayOfTheWeek is an
	 * absolute weekday; for play notifications it is an offset from the install weekday.
	 */
	public void scheduleNotification(String notificationCode, String uid, int dayOfTheWeek, String time, int weeks, String message,
			boolean isPopupNotification)
	{
		// The alarm is delivered to AlarmReceiver
		
		Intent alarmIntent = new Intent(mContext, AlarmReceiver.class);
		alarmIntent.putExtra( NOTIFICATION, notificationCode);
		if(uid!=null)
			alarmIntent.putExtra(NOTIFICATION_UID, uid);
		
		alarmIntent.putExtra(NOTIFICATION_TITLE, LanguageManager.getInstance(mContext).getLocalizedResource(R.string.app_name));
		alarmIntent.putExtra(NOTIFICATION_TEXT, message);
		alarmIntent.putExtra(NOTIFICATION_TYPE, isPopupNotification);
		
		int broadCastId = getNotificationBroadcastId(notificationCode);
		alarmIntent.putExtra(NOTIFICATION_ID, broadCastId);
		
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same id,
		// so a rescheduled code carries its latest message.
		PendingIntent pi = PendingIntent.getBroadcast(mContext, broadCastId, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		
		// Handle setting the day of the week here
					
		Calendar timeOff = Calendar.getInstance();
		if(!isPopupNotification)
		{
			// get time and set it on Calendar
			String[] timeSeparated = time.split(":");
			int hours = Integer.parseInt(timeSeparated[0]);
			int minutes = Integer.parseInt(timeSeparated[1]);
			int seconds = Integer.parseInt(timeSeparated[2]);
			
			// Wraps the sum into 1..7. Example: install Friday (6) plus offset 3 gives 9, then 2
			// (Monday).
			int day = installDay+dayOfTheWeek;
			if(day > 7)
			{
				day = day - 7;
				// day = 8 - 7 = 1
			}
			// Example with a Sunday-first week: today Wednesday (4), target Monday (2), weeks 0.
			// Since 4 > 2, weeks becomes 1; the date moves to this week's Monday and then 7 days
			// on, giving next Monday.
			if(timeOff.get(Calendar.DAY_OF_WEEK) > day)
			{
				//only add one week if today is later than the day to set
				weeks = weeks+1;
			}
			
			timeOff.set(Calendar.DAY_OF_WEEK, day);
					
			timeOff.add(Calendar.DAY_OF_YEAR, weeks*7);
			timeOff.set(Calendar.HOUR_OF_DAY, hours);
			timeOff.set(Calendar.MINUTE, minutes);
			timeOff.set(Calendar.SECOND, seconds);
			
			// The default 99 can never equal a day of the month, so a buy code that has not been
			// scheduled never blocks a play notification.
			int buyOneDay = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
					.getInt(NotificationService.NOTIFICATION_SPECIAL_OFFER_DAY + NotificationService.ID_BUY_ONE, 99);
			int buyTwoDay = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
					.getInt(NotificationService.NOTIFICATION_SPECIAL_OFFER_DAY + NotificationService.ID_BUY_TWO, 99);
			
			// Only the day of the month is compared; a match sets the flag that makes
			// AlarmReceiver drop this play notification.
			if( (timeOff.get(Calendar.DAY_OF_MONTH)==buyOneDay) || (timeOff.get(Calendar.DAY_OF_MONTH)==buyTwoDay) )
			{
				//it means special offers day would be same day as regular play notification, then skip showing notification
				SharedPreferences.Editor muteEditor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
				muteEditor.putBoolean(NotificationService.NOTIFICATION_SPECIAL_OFFER_TODAY + notificationCode, true);
				muteEditor.commit();
				Log.v(TAG, "Special offer same day! wont show play notif: " + notificationCode);
			}
		}
		else
		{
			// get time and set it on Calendar
			String[] timeSeparated = time.split(":");
			int hours = Integer.parseInt(timeSeparated[0]);
			int minutes = Integer.parseInt(timeSeparated[1]);
			int seconds = Integer.parseInt(timeSeparated[2]);
			
			// Days until the requested day of the week
			int result = dayOfTheWeek - timeOff.get(Calendar.DAY_OF_WEEK); 
			if(result<0)
			{
				result = (7 - timeOff.get(Calendar.DAY_OF_WEEK)) + dayOfTheWeek; 
			}
			// Zero means today; after an install today on an option day, it moves a full week
			// ahead.
			if(result ==0) 
			{
				if(postponeNotif)
				{
					result = 7;
				}
			}
			
			
			timeOff.add(Calendar.DAY_OF_WEEK, result+(weeks*7));
			timeOff.set(Calendar.HOUR_OF_DAY, hours);
			timeOff.set(Calendar.MINUTE, minutes);
			timeOff.set(Calendar.SECOND, seconds);
			
			// Save day when special offer will appear
			SharedPreferences.Editor muteEditor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
			muteEditor.putInt(NotificationService.NOTIFICATION_SPECIAL_OFFER_DAY + notificationCode, 
					timeOff.get(Calendar.DAY_OF_MONTH));
			muteEditor.commit();
		}
		
		// When the computed day of month is today, the code is marked as sent and suppressed. A
		// buy notification also raises its popup at once and sets the global flag read as
		// firstOptionCancelled. The alarm below is still set.
		int day = timeOff.get(Calendar.DAY_OF_MONTH);
		int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
		if(day == currentDay)
		{
			SharedPreferences.Editor muteEditor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
			Log.v(TAG, "Notification is today: " + notificationCode);
			if(isPopupNotification)
			{
				activateShowPopupOnMenu(uid);
				muteEditor.putBoolean(NotificationService.NOTIFICATION_DONT_SHOW, true);
			}
			muteEditor.putBoolean(NotificationService.NOTIFICATION_DONT_SHOW + notificationCode, true);
			muteEditor.putBoolean(notificationCode, true);
			muteEditor.commit();
		}
		
		// Calendar.MONTH is zero-based, so January logs as 0.
		Log.v(TAG, "Notification scheduled day : " + notificationCode + " ->" + 
		timeOff.get(Calendar.DAY_OF_MONTH)
				+ "/" + timeOff.get(Calendar.MONTH) + ", at: " + timeOff.get(Calendar.HOUR_OF_DAY));
		
		// RTC_WAKEUP fires at the wall-clock time even if the device sleeps; a time already past
		// fires at once.
		am.set(AlarmManager.RTC_WAKEUP, timeOff.getTimeInMillis(), pi);
	}
	
	
	/**
	 * Writes the same popup flag and uid keys that AlarmReceiver.showPopupOnMenu writes, for a buy
	 * notification that falls on today.
	 */
	private void activateShowPopupOnMenu(String popupUid)
	{
		SharedPreferences.Editor muteEditor = mContext.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
		muteEditor.putBoolean(NotificationService.NOTIFICATION_SHOW_POPUP, true);
		muteEditor.putString(NotificationService.NOTIFICATION_TYPE_ID, 
			popupUid);
		muteEditor.commit();
	}
	
	
	//---------------------------RECEIVER----------------------------------------------	
	
	public static class AlarmReceiver extends BroadcastReceiver
	{
		/**
		 * Stores the popup flag and uid first, so they persist whichever way the popup is raised.
		 * A non-null singleton mContext is cast to MainActivity, which requires the task to have
		 * been executed with a MainActivity. Otherwise a buy notification is posted instead.
		 */
		private void showPopupOnMenu(Context context, Intent intent)
		{
			SharedPreferences.Editor muteEditor = context.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
			muteEditor.putBoolean(NotificationService.NOTIFICATION_SHOW_POPUP, true);
			muteEditor.putString(NotificationService.NOTIFICATION_TYPE_ID, 
									intent.getStringExtra(NotificationService.NOTIFICATION_UID));
			muteEditor.commit();
			Context mContext = NotificationService.getInstance().mContext;
			
			if(mContext!=null)
			{
				MainActivity activity = (MainActivity)mContext;
				activity.openIncentiveBuyPopup();
			}
			// In case it is closed, it will create a notification for the received buy
			else
			{
				showNotification(context, intent, true);
			}
		}
		
		/**
		 * Posts a notification only when the singleton has no Context. All notifications share
		 * request code 0 for their content intent, so with FLAG_UPDATE_CURRENT the latest buy/play
		 * extra applies to all of them.
		 */
		private void showNotification(Context context, Intent intent, boolean isToBuyNotification)
		{

			Context mContext = NotificationService.getInstance().mContext;
			if(mContext == null)
			{
				String notificationText = intent.getStringExtra(NotificationService.NOTIFICATION_TEXT);
				String notificationTitle = intent.getStringExtra(NotificationService.NOTIFICATION_TITLE);
				// The id falls back to 99 if the alarm intent carried none.
				int notificationId = intent.getIntExtra(NotificationService.NOTIFICATION_ID, 99);
				

				Intent resultIntent = new Intent(context, MainActivity.class);
				resultIntent.putExtra(NotificationService.NOTIFICATION_OPENED, true);
				resultIntent.putExtra(NotificationService.NOTIFICATION_OPENED_TO_BUY, isToBuyNotification);
				PendingIntent resultPendingIntent =  PendingIntent.getActivity(context, 0, resultIntent,PendingIntent.FLAG_UPDATE_CURRENT);


				Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

				NotificationCompat.Builder mBuilder =
						new NotificationCompat.Builder(context)
						.setSmallIcon(R.drawable.ic_launcher)
						.setContentTitle(notificationTitle)
						.setContentText(notificationText)
						.setSound(alarmSound);

				mBuilder.setContentIntent(resultPendingIntent);


				NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				Notification noti=mBuilder.build();
				// The assignment replaces any flags the builder set, leaving only auto-cancel, so
				// tapping the notification dismisses it.
				noti.flags = Notification.FLAG_AUTO_CANCEL;

				mNotifyMgr.notify(notificationId, noti);
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			
			// An alarm without the type extra is handled as a buy popup.
			boolean isPopupNotification = intent.getBooleanExtra(NotificationService.NOTIFICATION_TYPE, true);
			
			
			
			// Checks if has to notifiy about this thing
			Intent sendIntent = new Intent(context,NotificationService.class);
			sendIntent.putExtra(NotificationService.NOTIFICATION, 
					intent.getStringExtra(NotificationService.NOTIFICATION));
			context.startService(sendIntent);
			
			// Both flags are keyed by the notification code from the alarm intent, matching the
			// keys scheduleNotification writes.
			boolean dontShowNotif = context.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
					.getBoolean(NotificationService.NOTIFICATION_DONT_SHOW + intent.getStringExtra(NotificationService.NOTIFICATION), false);
			
			boolean specialOfferToday = context.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE)
					.getBoolean(NotificationService.NOTIFICATION_SPECIAL_OFFER_TODAY + intent.getStringExtra(NotificationService.NOTIFICATION), false);
			
			// The buy path checks only the purchase state, not the dont-show or special-offer
			// flags.
			if(isPopupNotification)
			{
				if(!PurchasesManager.getInstance(context).userHasPurchased())
				{
					// Activate boolean that will show dialog next time MainActivity is opened
					showPopupOnMenu(context, intent);
				}
				else
				{
					Log.v(TAG, "User has purchased something. Not showing buy notification");
				}
			}
			else
			{
				if(!PurchasesManager.getInstance(context).userHasPurchased())
				{
					if(!dontShowNotif)
					{
						if(!specialOfferToday)
						{
							// Show it as any other notification
							showNotification(context, intent, false);
							
						}
						else
						{
							Log.v(TAG, "This notification is not as important as this day's special offer notification. Not Showing play notification");
							
							SharedPreferences.Editor muteEditor = context.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
							muteEditor.putBoolean(NotificationService.NOTIFICATION_SPECIAL_OFFER_TODAY + 
									intent.getStringExtra(NotificationService.NOTIFICATION), true);
							muteEditor.commit();
						}	
						
					}
					else
					{
						Log.v(TAG, "This notification has been shown earlier today. Not Showing play notification");
					}
				}
				else
				{
					Log.v(TAG, "User has purchased something. Not showing play notification");
				}
			}
			
			// Runs on every path, so checkIfHasToNotificate never reschedules a code whose alarm
			// has fired, whether or not anything was shown.
			SharedPreferences.Editor muteEditor = context.getSharedPreferences("NotificationPreferences", Context.MODE_PRIVATE).edit();
			muteEditor.putBoolean( intent.getStringExtra(NotificationService.NOTIFICATION), true);
			muteEditor.commit();
		}
	}
}
