/*
 * Queues pack downloads from DOWNLOAD_ACTION intents on a single worker thread, so packs are
 * fetched one at a time in request order. Each request's extras are copied into a Bundle for a
 * DownloadPackHandler. The level name goes into loadingStrings, so a repeat request for a level
 * that is queued or running is not queued again. The handler removes the name and stops the
 * service by its start id when it ends.
 */
package net.bravara.android.papumba.words.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadPackService extends Service {

	public static final String DOWNLOAD_ACTION = "net.bravara.android.papumba.words.services.DownloadPackService.DOWNLOAD";
	public static final String URL_TO_DOWNLOAD = "urlToDownloadFrom";
	public static final String URL_TO_DOWNLOAD_JSON = "urlToDownloadJsonFrom";
	public static final String TEMP_PATH = "temporaryPath";
	public static final String FINAL_PATH = "finalPath";
	public static final String LEVEL_NAME = "levelName";
	public static final String NOTIFICATION_NAME = "packName";
	
	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}
	
	private ExecutorService executor;
	/**
	 * Level names that are queued or running; synchronized because the worker thread removes
	 * entries while onStartCommand reads and adds them on the main thread.
	 */
	public Set<String> loadingStrings;
	
	@Override
	public void onCreate() {
		super.onCreate();
		loadingStrings = Collections.synchronizedSet(new HashSet<String>());
		// A single thread keeps downloads strictly sequential.
		executor = Executors.newFixedThreadPool(1);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(DOWNLOAD_ACTION.equals(intent.getAction())) {
			if(!loadingStrings.contains(intent.getStringExtra(LEVEL_NAME))) {
				Bundle data = new Bundle();
				data.putString(URL_TO_DOWNLOAD, intent.getStringExtra(URL_TO_DOWNLOAD));
				data.putString(URL_TO_DOWNLOAD_JSON, intent.getStringExtra(URL_TO_DOWNLOAD_JSON));
				data.putString(TEMP_PATH, intent.getStringExtra(TEMP_PATH));
				data.putString(FINAL_PATH, intent.getStringExtra(FINAL_PATH));
				data.putString(LEVEL_NAME, intent.getStringExtra(LEVEL_NAME));
				data.putString(NOTIFICATION_NAME, intent.getStringExtra(NOTIFICATION_NAME));
				
				loadingStrings.add(intent.getStringExtra(LEVEL_NAME));
				executor.submit(new DownloadPackHandler(this, data, startId));
			}
			else {
				// The running handler stops the service with an older id, so this request's id is
				// stopped once the queue ahead of it is done.
				executor.submit(new Runnable() {
					@Override
					public void run() {
						stopSelf(startId);
					}
				});
			}
		}
		
		// Asks the system to restart the service and redeliver the last intent if the process is
		// killed.
		return Service.START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdown still lets queued handlers run; those handlers find loadingStrings null and
		// skip removing their level.
		if(loadingStrings != null)
			loadingStrings.clear();
		loadingStrings = null;
		if(executor != null)
			executor.shutdown();
		executor = null;
	}
}
