/*
 * Started service that queues one DownloadLanguageHandler per level-and-language pair on a
 * single-thread executor, so downloads run one at a time in request order. loadingStrings holds
 * the "level_language" keys of queued or running jobs, which filters out duplicate requests; each
 * handler removes its own key when done. A request for a different language than the last one, or
 * a CANCEL_ACTION, first cancels everything.
 */
package net.bravara.android.papumba.words.services;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadLanguageService extends Service {
	public final static String DOWNLOAD_ACTION = "net.bravara.android.papumba.words.services.DownloadLanguageService.DOWNLOAD";
	public final static String CANCEL_ACTION = "net.bravara.android.papumba.words.services.DownloadLanguageService.CANCEL";
	
	public static final String TEMP_PATH = "temporaryPath";
	public static final String FINAL_PATH = "finalPath";
	public static final String URL_TO_DOWNLOAD = "urlToDownloadFrom";
	public static final String LEVEL_CODE = "levelCode";
	public static final String LANGUAGE_CODE = "langCode";
	
	/**
	 * Synchronized because onStartCommand adds on the main thread while handlers remove from the
	 * executor thread.
	 */
	public Set<String> loadingStrings;
	private ExecutorService executor;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		this.loadingStrings = Collections.synchronizedSet(new HashSet<String>());
		this.executor = Executors.newFixedThreadPool(1);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (this.loadingStrings != null) {
			this.loadingStrings.clear();
		}
		this.loadingStrings = null;
		
		if (this.executor != null) {
			this.executor.shutdown();
		}
		this.executor = null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (DOWNLOAD_ACTION.equals(intent.getAction())) {
			String currentLanguage = intent.getStringExtra(LANGUAGE_CODE);
			
			// Only a change of language cancels; e.g. with "en" running, a new "en" level is
			// queued behind it, but an "es" request drops every "en" job first.
			if (downloadingLanguage != null && !currentLanguage.equals(downloadingLanguage)) {
				cancelDownload();
			}
			// Stays set after jobs finish, so a later request in another language still runs
			// cancelDownload.
			downloadingLanguage = currentLanguage;
			
			String uId = intent.getStringExtra(LEVEL_CODE) + "_" + intent.getStringExtra(LANGUAGE_CODE);
			if (!this.loadingStrings.contains(uId)) {
				Bundle info = new Bundle();
				
				info.putString(URL_TO_DOWNLOAD, intent.getStringExtra(URL_TO_DOWNLOAD));
				info.putString(TEMP_PATH, intent.getStringExtra(TEMP_PATH));
				info.putString(FINAL_PATH, intent.getStringExtra(FINAL_PATH));
				info.putString(LEVEL_CODE, intent.getStringExtra(LEVEL_CODE));
				info.putString(LANGUAGE_CODE, intent.getStringExtra(LANGUAGE_CODE));
				
				this.loadingStrings.add(uId);
				this.executor.submit(new DownloadLanguageHandler(this, info, startId));
			}
			else {
				// The running handler stops the service with an older id, so this request's id is
				// stopped once the queue ahead of it is done.
				this.executor.submit(new Runnable() {
					@Override
					public void run() {
						stopSelf(startId);
					}
				});
			}
		}
		else {
			if (CANCEL_ACTION.equals(intent.getAction())) {
				cancelDownload();
				stopSelf(startId);
			}
		}
		// If the process is killed, the system restarts the service and redelivers intents whose
		// start ids were not yet stopped.
		return Service.START_REDELIVER_INTENT;
	}
	
	private void cancelDownload() {
		// Tell running handlers to stop, then replace the executor.
		Intent toBroadcast = new Intent();
		toBroadcast.setAction(DownloadLanguageHandler.CANCEL_ACTION);
		LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);
		manager.sendBroadcast(toBroadcast);
		// shutdownNow interrupts the running thread and drops queued jobs; clearing the set lets
		// those pairs be requested again.
		this.executor.shutdownNow();
		this.executor = Executors.newFixedThreadPool(1);
		this.loadingStrings.clear();
	}
	
	private String downloadingLanguage = null;
}
