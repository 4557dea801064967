/*
 * Decides when to ask the user to rate the app and shows that prompt. checkAppRate runs on a
 * launch: it counts launches in SharedPreferences, keeps the first-launch time and sets a static
 * flag once the launch and day thresholds are met. If that flag is set, showRateDialogIfShould
 * wires the popup's three buttons, clears the flag and shows the popup. Each button logs an
 * analytics event and writes preferences that either stop prompting for good or set the count back
 * so the prompt comes again later.
 */
package net.bravara.android.papumba.words.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.bravara.android.papumba.words.PapumbaFirstWordsApp;

public class AppRater {
    
    public static final String PREFERENCES_NAME = "apprater";

    /**
     * With 0 days only the launch count matters, as long as the clock has not gone back before the
     * stored first launch.
     */
    private static final int DAYS_UNTIL_PROMPT = 0;
    private static final int LAUNCHES_UNTIL_PROMPT = 3;
    /**
     * Subtracted from the reset count; at 0, Later sets the count one short of the threshold, so
     * the next launch prompts again.
     */
    private static final int CANCEL_REPROMPT = 0;
    
    private static final String PARAM_FIRST_LAUNCH = "date_first_launch";
    private static final String PARAM_LAUNCH_COUNT = "launch_count";
    private static final String PARAM_NO_COUNT = "clicks_on_no";
    /**
     * Holds the same key as PARAM_LAUNCH_COUNT, so both constants name one stored value.
     */
    public static final String PARAM_LAUNCH_COUNT_V2 = "launch_count";
    private static final String PARAM_DONT_SHOW = "dont_show_again";
    
    /**
     * Not persisted: it lives only in this process and is cleared once the popup is shown.
     */
    private static boolean shouldRate = false;

    public interface AppRaterPopup {
		public void show();
		public void setRateListener(View.OnClickListener listener);
		public void setRateLaterListener(View.OnClickListener listener);
		public void setCancelListener(View.OnClickListener listener);
		public void dismiss();
	}
    
    public static void checkAppRate(final Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Once PARAM_DONT_SHOW is set nothing is counted, so getLaunches stops growing.
        if(!prefs.getBoolean(PARAM_DONT_SHOW, false)) {
        	SharedPreferences.Editor editor = prefs.edit();
        	// Increment launch counter
        	long launch_count = prefs.getLong(PARAM_LAUNCH_COUNT, 0) + 1;
        	editor.putLong(PARAM_LAUNCH_COUNT, launch_count);

        	// Get date of first launch
        	Long date_firstLaunch = prefs.getLong(PARAM_FIRST_LAUNCH, 0);
        	if (date_firstLaunch == 0) {
        		date_firstLaunch = System.currentTimeMillis();
        		editor.putLong(PARAM_FIRST_LAUNCH, date_firstLaunch);
        	}

        	// Wait at least n days before opening
        	if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
        		// Example: on the third launch the count of 3 reaches the threshold of 3, and with
        		// 0 days the time test passes, so shouldRate becomes true.
        		if (System.currentTimeMillis() >= date_firstLaunch + ((long)DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
        			shouldRate = true;
        		}
        	}

        	editor.commit();
        }
    }
    
    public static boolean showRateDialogIfShould(final Context mContext, final AppRaterPopup popup) {
    	boolean shown = false;
    	if(shouldRate) {
    		// noCounts is read once, when the popup is set up, and is then used by the No button.
    		final int noCounts = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    				.getInt(PARAM_NO_COUNT, 0);
    		// One editor is shared by all three listeners; each listener commits its own changes.
    		final SharedPreferences.Editor editor = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
    		
    		popup.setRateListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mContext must be an Activity whose Application is PapumbaFirstWordsApp, or
					// this cast throws.
					Tracker t = ((PapumbaFirstWordsApp)((Activity)mContext).getApplication()).getTracker();
					t.send(new HitBuilders.EventBuilder()
				    	.setCategory("Rate Calificacion")
				    	.setAction("Yes")
				    	.setValue(0).build());
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id="
                            + mContext.getPackageName()));
                    if (editor != null) {
                        editor.putBoolean(PARAM_DONT_SHOW, true);
                        editor.commit();
                    }
                    try {
                        mContext.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No app store handles the link; the prompt still closes.
                    }
                    popup.dismiss();
				}
			});
    		
    		popup.setRateLaterListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker t = ((PapumbaFirstWordsApp)((Activity)mContext).getApplication()).getTracker();
					t.send(new HitBuilders.EventBuilder()
				    	.setCategory("Rate Calificacion")
				    	.setAction("Later")
				    	.setValue(0).build());
                    if (editor != null) {
                        // Writes 2 with the current constants; the next checkAppRate makes it 3
                        // and sets the prompt again.
                        editor.putLong(PARAM_LAUNCH_COUNT, (LAUNCHES_UNTIL_PROMPT - 1) - CANCEL_REPROMPT);
                        editor.commit();
                    }
                    popup.dismiss();
				}
			});
    		
    		popup.setCancelListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Tracker t = ((PapumbaFirstWordsApp)((Activity)mContext).getApplication()).getTracker();
					t.send(new HitBuilders.EventBuilder().setCategory("Rate Calificacion")
		   				    	.setAction("No")
		   				    	.setValue(0).build());
                    if (editor != null) {
                    	// Only a stored negative count re-arms the prompt the way Later does; at 0
                    	// or above, No disables the prompt for good.
                    	if(noCounts < 0) {
	                        editor.putInt(PARAM_NO_COUNT, noCounts + 1);
	                        editor.putLong(PARAM_LAUNCH_COUNT, (LAUNCHES_UNTIL_PROMPT - 1) - CANCEL_REPROMPT);
                    	}
                    	else {
                    		editor.putBoolean(PARAM_DONT_SHOW, true);
                    	}
                        editor.commit();
                    }
                    popup.dismiss();
				}
			});

    		// Cleared before showing, so further calls return false until checkAppRate sets it
    		// again.
    		shouldRate = false;
    		popup.show();
    		shown = true;
    	}
    	
    	return shown;
    }
    
    public static long getLaunches(Context mContext) {
    	return mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getLong(PARAM_LAUNCH_COUNT, 0);
    }
}
