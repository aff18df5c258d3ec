/*
 * Sets up one shared analytics tracker and sends screen-view hits through it; init must run first,
 * because trackScreen does nothing while the static tracker is null.
 */
package rating;

import analytics.AnalyticsClient;
import analytics.HitBuilder;
import analytics.Tracker;

import android.content.Context;

import soltalio.organizer.R;

import app.log.ErrorLogger;

import java.util.concurrent.TimeUnit;

/**
 * A class responsible for analytics tracking.
 */
public abstract class AnalyticsTracker {

	static AnalyticsClient analyticsClient; 
	static Tracker tracker;
	
	public static void init(Context context) {
		analyticsClient = AnalyticsClient.getInstance(context);
		if(analyticsClient != null) {
			// Both timeouts are held in milliseconds and truncated to whole seconds here, so 1500
			// ms becomes 1 s.
			analyticsClient.setLocalDispatchPeriod((int)TimeUnit.MILLISECONDS.toSeconds(ErrorLogger.SESSION_TIMEOUT));
			tracker = analyticsClient.newTracker(R.xml.global_tracker);
			if(tracker != null) {
				tracker.setSessionTimeout( TimeUnit.MILLISECONDS.toSeconds(ErrorLogger.INTERVAL_LONG) );
			}
		}
	}
	
	public static void trackScreen(String name) {
		if(tracker != null) {
			tracker.setScreenName(name);
			tracker.send( new HitBuilder().build() );
		}
	}
}
