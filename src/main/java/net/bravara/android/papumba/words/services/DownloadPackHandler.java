/*
 * Runs one pack download on the service's worker thread. It fetches the pack's JSON and stores it
 * in the cache under the level name, then fetches the pack archive, unpacks it into the final path
 * and records the level as downloaded. Progress goes out as local broadcasts on INFORM_ACTION and
 * as a notification. A REFRESH_ACTION broadcast received while run is active makes it resend its
 * status without touching the notification. Whatever the outcome, run removes the temp file,
 * unregisters the receiver, drops the level from the service's loadingStrings and stops the
 * service with its own startId.
 */
package net.bravara.android.papumba.words.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.bravara.android.papumba.words.R;
import net.bravara.android.papumba.words.activity.main.MainActivity;
import net.bravara.android.papumba.words.exceptions.FileNotExpecifiedException;
import net.bravara.android.papumba.words.util.CacheHelper;
import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.PurchasesManager;

public class DownloadPackHandler extends DownloadItemHandler {

	public static final String INFORM_DONE = "downloadComplete";
	public static final String INFORM_IS_DOWNLOADING = "downloadingNow";
	public static final String INFORM_LEVEL = "downloadingLevel";
	public static final String INFORM_PERCENTAGE = "downloadingPercentage";
	public static final String INFORM_ERROR = "errorOnDownload";
	public static final String INFORM_ERROR_SPACE = "isErrorOfSpace";
	
	public static final String REFRESH_ACTION = "net.bravara.android.papumba.words.services.DownloadPackHandler.REFRESH";
	public static final String INFORM_ACTION = "net.bravara.android.papumba.words.services.DownloadPackHandler.INFORM";
	
	private static final String TEMP_FILE = "temp.zip";
	
	private LocalBroadcastManager manager;
	private DownloadPackService service;
	/**
	 * Extras built by DownloadPackService.onStartCommand; every URL and path, and the level name,
	 * are read from here.
	 */
	private Bundle data;
	private String notificationName;
	private int startId;
	
	/**
	 * Derived from the pack name and used for every notify call here, so each post replaces the
	 * previous notification for this pack.
	 */
	private int notificationId;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * True through both downloads and set false just before unpacking; it picks the notification
	 * text and whether a percentage is broadcast.
	 */
	private boolean isDownloading;
	private BroadcastReceiver receiver;
	
	public DownloadPackHandler(DownloadPackService service, Bundle data, int startId) {
		this.service = service;
		this.manager = LocalBroadcastManager.getInstance(service);
		this.data = data;
		// Same key as DownloadPackService.NOTIFICATION_NAME.
		this.notificationName = data.getString("packName");
		this.notificationId = PurchasesManager.getNotificationId(notificationName);
		this.startId = startId;
		
		this.downloadingPercentage = 0;
		// Answers status requests from the UI; it only receives while run is between its register
		// and unregister calls.
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				if(intent.getAction().equals(REFRESH_ACTION)) {
					broadcastStatus(true);
				}
			}
		};
		
		// Tapping the notification brings MainActivity to the front, reusing an existing instance
		// rather than stacking a new one.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(service.getApplicationContext(), 0, 
				new Intent(service.getApplicationContext(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		notificationBuilder = new NotificationCompat.Builder(service);
		notificationBuilder = notificationBuilder.setContentTitle(
				LanguageManager.getInstance(service).getNotificationLevel(
						PurchasesManager.getInstance(service).getDownloadDescription(notificationName)))
				.setSmallIcon(R.drawable.ic_launcher).setContentIntent(resultPendingIntent);
		notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public void run() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(REFRESH_ACTION);
		manager.registerReceiver(receiver, filter);
		
		boolean statusOk;
		
		isDownloading = true;
		// Both downloads write to the same temp file name, so the JSON has to be copied into the
		// cache before the second download overwrites it.
		statusOk = downloadFile(data.getString(DownloadPackService.URL_TO_DOWNLOAD_JSON),
				data.getString(DownloadPackService.TEMP_PATH), TEMP_FILE,
				data.getString(DownloadPackService.LEVEL_NAME), true);
		
		if(statusOk) {
			try {
				CacheHelper helper = new CacheHelper(service);
				helper.put(data.getString(DownloadPackService.LEVEL_NAME),
						new FileInputStream(new File(data.getString(DownloadPackService.TEMP_PATH), TEMP_FILE)));
			}
			catch(IOException | FileNotExpecifiedException e) {
				// A failed cache write counts as a failed pack, and the short-circuit below then
				// skips the archive download.
				statusOk = false;
			}
			
			statusOk = statusOk && downloadFile(data.getString(DownloadPackService.URL_TO_DOWNLOAD),
					data.getString(DownloadPackService.TEMP_PATH), TEMP_FILE,
					data.getString(DownloadPackService.LEVEL_NAME), false);
		}
		
		if(statusOk) {
			// Cleared first so the broadcast and the notification switch to the unpacking state.
			isDownloading = false;
			broadcastStatus(false);
			
			statusOk = descompressFile(data.getString(DownloadPackService.TEMP_PATH),
					data.getString(DownloadPackService.FINAL_PATH), TEMP_FILE, data.getString(DownloadPackService.LEVEL_NAME));
		}
		
		if(statusOk) {
			PurchasesManager.getInstance(service).downloadedItem(data.getString(DownloadPackService.LEVEL_NAME));
			
			Intent doneEverything = new Intent();
			doneEverything.setAction(INFORM_ACTION);
			doneEverything.putExtra(INFORM_LEVEL, data.getString(DownloadPackService.LEVEL_NAME));
			doneEverything.putExtra(INFORM_DONE, true);
			manager.sendBroadcast(doneEverything);
			
			notifyFinish();
		}
		else {
			Intent errorOcurred = new Intent();
			errorOcurred.setAction(INFORM_ACTION);
			errorOcurred.putExtra(INFORM_LEVEL, data.getString(DownloadPackService.LEVEL_NAME));
			errorOcurred.putExtra(INFORM_ERROR, true);
			// noSpaceError is only sent when isNewApi holds; otherwise the error broadcast carries
			// no space flag.
			if(isNewApi)
				errorOcurred.putExtra(INFORM_ERROR_SPACE, noSpaceError);
			manager.sendBroadcast(errorOcurred);
			
			notifyError();
		}
		
		// Called after either outcome, so the temp archive is removed on failure as well as on
		// success.
		removeTempFiles(data.getString(DownloadPackService.TEMP_PATH), TEMP_FILE);
		
		manager.unregisterReceiver(receiver);
		// The null check covers a destroyed service, since onDestroy sets loadingStrings to null.
		if(service.loadingStrings != null)
			service.loadingStrings.remove(data.getString(DownloadPackService.LEVEL_NAME));
		// Uses this request's startId, so the service only stops when no newer start is pending.
		service.stopSelf(startId);
	}
	
	private void actualizeNotification() {
		if(isDownloading) {
			// Both states show an indeterminate bar; only the text changes.
			notificationBuilder = notificationBuilder.setProgress(0, 0, true).setContentText(
					LanguageManager.getInstance(service).getLocalizedResource(R.string.download_title));
		}
		else {
			notificationBuilder = notificationBuilder.setProgress(0, 0, true).setContentText(
					LanguageManager.getInstance(service).getLocalizedResource(R.string.download_decompress));
		}
		
		notificationManager.notify(notificationId, notificationBuilder.build());
	}

	private void notifyFinish() {
		// The completion text is posted only when PurchasesManager reports isMemotestDownloaded
		// for this pack name; otherwise the notification keeps the unpacking text.
		if(PurchasesManager.getInstance(service).isMemotestDownloaded(notificationName)) {
			notificationBuilder = notificationBuilder.setProgress(0, 0, false).setContentText(LanguageManager.getInstance(service).
					getLocalizedResource(R.string.download_completed));
			
			notificationManager.notify(notificationId, notificationBuilder.build());
		}
	}
	
	private void notifyError() {
		notificationBuilder = notificationBuilder.setProgress(0, 0, false).setContentText(LanguageManager.getInstance(service).
				getLocalizedResource(R.string.download_error));
		
		notificationManager.notify(notificationId, notificationBuilder.build());
	}
	
	@Override
	protected void broadcastStatus(boolean forcedUpdate) {
		Intent toBroadcast = new Intent();
		toBroadcast.setAction(INFORM_ACTION);
		toBroadcast.putExtra(INFORM_LEVEL, data.getString(DownloadPackService.LEVEL_NAME));
		toBroadcast.putExtra(INFORM_IS_DOWNLOADING, isDownloading);
		if(isDownloading) {
			toBroadcast.putExtra(INFORM_PERCENTAGE, downloadingPercentage);
		}
		manager.sendBroadcast(toBroadcast);
		
		if(!forcedUpdate)
			actualizeNotification();
	}
}
