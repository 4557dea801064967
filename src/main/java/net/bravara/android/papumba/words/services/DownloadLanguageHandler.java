/*
 * Runs one level-and-language download on the service's executor thread: it downloads the zip to a
 * fixed temporary file, unzips it into the final path, records the level with LanguageManager and
 * sends the outcome as an INFORM_ACTION local broadcast. A local receiver, live only during run,
 * answers REFRESH_ACTION with a fresh status broadcast and CANCEL_ACTION by setting isCanceled,
 * which stops the copy loops. A canceled job sends no outcome and keeps its temporary file. Every
 * path ends by unregistering the receiver, freeing the job's key in the service's loadingStrings
 * and stopping the service for this job's start id.
 */
package net.bravara.android.papumba.words.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import net.bravara.android.papumba.words.util.LanguageManager;
import net.bravara.android.papumba.words.util.LevelDownloadManager;

public class DownloadLanguageHandler extends DownloadItemHandler {
	public static final String REFRESH_ACTION = "net.bravara.android.papumba.words.services.DownloadLanguageHandler.REFRESH";
	public static final String CANCEL_ACTION = "net.bravara.android.papumba.words.services.DownloadLanguageHandler.CANCEL";
	
	public static final String INFORM_ACTION = "net.bravara.android.papumba.words.services.DownloadLanguageHandler.INFORM";
	/**
	 * Extra keys for INFORM_ACTION intents: a status broadcast carries level, language,
	 * INFORM_IS_DOWNLOADING and, while downloading, INFORM_PERCENTAGE; an outcome carries
	 * INFORM_DONE or INFORM_ERROR instead.
	 */
	public static final String INFORM_LEVEL = "downloadingLanguageLevel";
	public static final String INFORM_LANGUAGE = "downloadingLanguageLang";
	public static final String INFORM_DONE = "downloadComplete";
	public static final String INFORM_ERROR = "errorOnDownload";
	public static final String INFORM_IS_DOWNLOADING = "downloadingNow";
	public static final String INFORM_PERCENTAGE = "downloadingPercentage";
	public static final String INFORM_ERROR_SPACE = "isErrorOfSpace";
	
	/**
	 * The same name is used for every level and language, so each job overwrites the previous zip.
	 */
	private static final String TEMP_FILE = "temp_lang.zip";
	
	private LocalBroadcastManager manager;
	private BroadcastReceiver receiver;
	private int startId;
	private DownloadLanguageService service;
	
	private Bundle data;
	private boolean isDownloading;
		
	public DownloadLanguageHandler(DownloadLanguageService service, Bundle data, int startId) {
		this.service = service;
		this.manager = LocalBroadcastManager.getInstance(service);
		
		this.data = data;
		this.startId = startId;
		this.isDownloading = false;

		isNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
		noSpaceError = false;
		downloadingPercentage=0;
		
		
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(REFRESH_ACTION)) {
					broadcastStatus(true);
				}
				else {
					if (intent.getAction().equals(CANCEL_ACTION)) {
						isCanceled = true;
					}
				}
			}
		};
		
		LevelDownloadManager.getInstance(service);
	}
	
	@Override
	public void run() {		
		// Receiver configuration
		IntentFilter filter = new IntentFilter();
		filter.addAction(REFRESH_ACTION);
		filter.addAction(CANCEL_ACTION);
		// Registered only once run starts, so a cancel sent while this job still waits in the
		// queue is not seen by it.
		this.manager.registerReceiver(this.receiver, filter);
		
		// Download language file
		this.isDownloading = true;
		
		// Must match the key DownloadLanguageService builds, e.g. level "2" and language "en" give
		// "2_en", so the removal at the end frees the right entry.
		String uId = data.getString(DownloadLanguageService.LEVEL_CODE) + "_" + data.getString(DownloadLanguageService.LANGUAGE_CODE);
		
		boolean everythingOk = downloadFile(data.getString(DownloadLanguageService.URL_TO_DOWNLOAD), 
				data.getString(DownloadLanguageService.TEMP_PATH),	DownloadLanguageHandler.TEMP_FILE, 
				uId, false);
		// downloadFile returns true on cancel, so isCanceled is checked separately.
		if (everythingOk && !isCanceled) {
			// Cleared before this broadcast so listeners see the unzip phase as not downloading,
			// with no percentage.
			this.isDownloading = false;
			broadcastStatus(false);
			everythingOk = descompressFile(data.getString(DownloadLanguageService.TEMP_PATH), 
					data.getString(DownloadLanguageService.FINAL_PATH), 
					DownloadLanguageHandler.TEMP_FILE, uId);
		}
		if (everythingOk && !isCanceled) {
			// Send broadcast
			LanguageManager langman = LanguageManager.getInstance(service);
			langman.onLanguageLevelDownloaded(data.getString(DownloadLanguageService.LANGUAGE_CODE), 
					data.getString(DownloadLanguageService.LEVEL_CODE));
			Intent doneEverything = new Intent();
			doneEverything.setAction(this.INFORM_ACTION);
			doneEverything.putExtra(this.INFORM_LEVEL, data.getString(DownloadLanguageService.LEVEL_CODE));
			doneEverything.putExtra(this.INFORM_LANGUAGE, data.getString(DownloadLanguageService.LANGUAGE_CODE));
			doneEverything.putExtra(this.INFORM_DONE, true);
			this.manager.sendBroadcast(doneEverything);
		}
		else {
			// Canceled jobs stay silent; the error broadcast carries INFORM_ERROR_SPACE only on
			// API 9 and later.
			if (!isCanceled) {
				Intent errorOcurred = new Intent();
				errorOcurred.setAction(this.INFORM_ACTION);
				errorOcurred.putExtra(this.INFORM_LEVEL, data.getString(DownloadLanguageService.LEVEL_CODE));
				errorOcurred.putExtra(this.INFORM_LANGUAGE, data.getString(DownloadLanguageService.LANGUAGE_CODE));
				errorOcurred.putExtra(this.INFORM_ERROR, true);
				if (isNewApi) {
					errorOcurred.putExtra(this.INFORM_ERROR_SPACE, this.noSpaceError);
				}
				this.manager.sendBroadcast(errorOcurred);
			}
		}
		
		if (!isCanceled) {
			removeTempFiles(data.getString(DownloadLanguageService.TEMP_PATH), 
					DownloadLanguageHandler.TEMP_FILE);
		}

		this.manager.unregisterReceiver(this.receiver);	
		// The service nulls this set in onDestroy, and this job can outlive it.
		if (service.loadingStrings != null) {		
			service.loadingStrings.remove(uId);
		}		
		// stopSelf(int) stops the service only if this id is its latest start id, so a newer
		// request keeps it running.
		service.stopSelf(this.startId);
	}

	@Override
	protected void broadcastStatus(boolean forceInform) {
		Intent toBroadcast = new Intent();
		toBroadcast.setAction(this.INFORM_ACTION);
		
		toBroadcast.putExtra(this.INFORM_LEVEL, data.getString(DownloadLanguageService.LEVEL_CODE));
		toBroadcast.putExtra(this.INFORM_LANGUAGE, data.getString(DownloadLanguageService.LANGUAGE_CODE));
		toBroadcast.putExtra(this.INFORM_IS_DOWNLOADING, this.isDownloading);
		if (this.isDownloading) {
			toBroadcast.putExtra(this.INFORM_PERCENTAGE, this.downloadingPercentage);
		}
		this.manager.sendBroadcast(toBroadcast);
	}
}
