package net.bravara.android.papumba.words;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application, holding the analytics tracker that every screen reports to.
 */
public class PapumbaFirstWordsApp extends Application {
	private Tracker tracker;

	/**
	 * Synchronized so that screens asking at the same moment share one tracker, made on first use.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			tracker = new Tracker();
		}
		return tracker;
	}
}
