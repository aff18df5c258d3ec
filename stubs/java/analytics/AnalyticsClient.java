package analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

/**
 * Plain stand-in for Google Analytics v4's GoogleAnalytics (a library no registry here serves):
 * one instance per application that creates trackers from an XML configuration. Nothing is sent
 * over the network; trackers write their hits to the log.
 */
public final class AnalyticsClient {

	private static AnalyticsClient instance;

	private final Context context;
	private int localDispatchPeriod = 1800;

	private AnalyticsClient(Context context) {
		this.context = context;
	}

	public static synchronized AnalyticsClient getInstance(Context context) {
		if (instance == null) {
			Context app = context.getApplicationContext();
			instance = new AnalyticsClient(app != null ? app : context);
		}
		return instance;
	}

	/** Seconds between dispatches of the hits a tracker has logged. */
	public void setLocalDispatchPeriod(int seconds) {
		// Only stored and copied into trackers made afterwards, which merely print it; the
		// library's GoogleAnalytics uses it to send queued hits on that period, for all trackers.
		this.localDispatchPeriod = seconds;
	}

	/**
	 * Creates a tracker configured by the XML resource {@code configResId}; of its values, the
	 * integer {@code ga_sessionTimeout} (seconds) is applied.
	 */
	public Tracker newTracker(int configResId) {
		Tracker tracker = new Tracker(localDispatchPeriod);
		try (XmlResourceParser parser = context.getResources().getXml(configResId)) {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && "integer".equals(parser.getName())
						&& "ga_sessionTimeout".equals(parser.getAttributeValue(null, "name"))) {
					tracker.setSessionTimeout(Long.parseLong(parser.nextText().trim()));
				}
			}
		} catch (Exception e) {
			Log.w("Analytics", "tracker configuration " + configResId + " unreadable", e);
		}
		return tracker;
	}
}
