package analytics;

import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Plain stand-in for Google Analytics v4's Tracker: keeps the current screen name and session,
 * and writes each hit to the log instead of sending it.
 */
public final class Tracker {

	private final int dispatchPeriod;
	private long sessionTimeoutSeconds = 1800;
	private long lastHitAt = -1;
	private String screenName;

	Tracker(int dispatchPeriod) {
		this.dispatchPeriod = dispatchPeriod;
	}

	/** Seconds of inactivity after which the next hit starts a new session; negative never ends one. */
	public void setSessionTimeout(long seconds) {
		this.sessionTimeoutSeconds = seconds;
	}

	/** Screen name added to every following hit. */
	public void setScreenName(String name) {
		this.screenName = name;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<>(params);
		if (screenName != null) {
			hit.put("&cd", screenName);
		}
		long now = SystemClock.elapsedRealtime();
		if (lastHitAt < 0 || (sessionTimeoutSeconds >= 0 && now - lastHitAt > sessionTimeoutSeconds * 1000)) {
			hit.put("&sc", "start");
		}
		lastHitAt = now;
		Log.d("Analytics", "hit (dispatch every " + dispatchPeriod + " s): " + hit);
	}
}
