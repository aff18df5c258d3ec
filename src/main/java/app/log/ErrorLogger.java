/*
 * All mutable state is static and guarded by the trail lock: the bounded trail, the status slots
 * and the current screen. So entries from any thread, and an error report, see one consistent
 * picture. Event and screen methods append short coded entries through add. logError reads all
 * three under the same lock and writes one logcat line.
 */
package app.log;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.util.SparseLongArray;

import java.util.ArrayDeque;

/**
 * The app's own error and event log. Every entry goes to logcat under one tag. Events and screen
 * changes are also kept as a short trail of recent entries, and each error is written together
 * with that trail, the status slots and the app version, so one error entry tells what led to it.
 *
 * Codes are the numbers the callers pass: an error code names the place that caught the
 * throwable, an event code names the button, menu item or gesture.
 */
public abstract class ErrorLogger {

	static final String TAG = "Organizer";

	/**
	 * How many recent events and screen changes are kept for the next error entry.
	 */
	static final int TRAIL_SIZE = 32;

	/**
	 * Milliseconds. Read by the analytics tracker as its dispatch period: 30 minutes.
	 */
	public static final long SESSION_TIMEOUT = 30 * 60 * 1000L;

	/**
	 * Milliseconds. Read by the analytics tracker as its session timeout: 5 minutes.
	 */
	public static final long INTERVAL_LONG = 5 * 60 * 1000L;

	/**
	 * Oldest entry first. add drops the head once TRAIL_SIZE entries are stored, so with 32
	 * entries held a new "e5" removes the oldest one and goes last.
	 */
	static final ArrayDeque<String> trail = new ArrayDeque<>();
	/**
	 * keyAt returns keys in ascending order, so logError lists the slots sorted, whatever order
	 * they were set in.
	 */
	static final SparseLongArray status = new SparseLongArray();
	static int versionCode;
	static String versionName = "";
	/**
	 * -1 means no screen, and logError then leaves the screen part out.
	 */
	static int currentScreen = -1;

	/**
	 * Reads the app version once, from the application's package info. Before this runs, or when
	 * the package cannot be read, the version code is 0.
	 */
	public static void init(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionCode = info.versionCode;
			versionName = info.versionName != null ? info.versionName : "";
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "no package info", e);
		}
		Log.i(TAG, "start " + versionName + " (" + versionCode + "), Android " + Build.VERSION.SDK_INT);
	}

	public static int getVersionCode() {
		return versionCode;
	}

	/**
	 * Writes the throwable with its code, then the status slots and the trail of recent events.
	 * A null throwable still writes the code.
	 */
	public static void logError(Throwable t, int code) {
		StringBuilder sb = new StringBuilder();
		// Code 7, version 12, screen 3, slots 1=5 and 2=9, and trail s3 e12 give "error 7, version
		// 12, screen 3, status 1=5 2=9, after: s3 e12".
		sb.append("error ").append(code).append(", version ").append(versionCode);
		synchronized (trail) {
			if (currentScreen >= 0) {
				sb.append(", screen ").append(currentScreen);
			}
			for (int i = 0; i < status.size(); i++) {
				sb.append(i == 0 ? ", status " : " ").append(status.keyAt(i)).append('=').append(status.valueAt(i));
			}
			if (!trail.isEmpty()) {
				sb.append(", after:");
				for (String entry : trail) {
					sb.append(' ').append(entry);
				}
			}
		}
		Log.e(TAG, sb.toString(), t);
	}

	/**
	 * A user action without a value: a click, a menu choice, a gesture.
	 */
	public static void logEvent(int code) {
		// Entries are prefixed e for events, s for screen entries and x for exits, so the trail
		// reads as a sequence such as "s3 e12 e12:1 x3".
		add("e" + code);
	}

	/**
	 * A user action with a value, for example the option picked or the new state of a toggle.
	 */
	public static void logEvent(int code, int value) {
		add("e" + code + ":" + value);
	}

	public static void logScreenEnter(int screen) {
		synchronized (trail) {
			currentScreen = screen;
		}
		add("s" + screen);
	}

	/**
	 * Clears the current screen only when it is the one left, since the next screen may already
	 * have entered.
	 */
	public static void logScreenExit(int screen) {
		synchronized (trail) {
			if (currentScreen == screen) {
				currentScreen = -1;
			}
		}
		add("x" + screen);
	}

	/**
	 * Sets one status slot (a setting or state the errors are reported with); a later value for
	 * the same slot replaces the earlier one.
	 */
	public static void setStatus(int slot, long value) {
		// Status values go into error entries only; they are not added to the trail.
		synchronized (trail) {
			status.put(slot, value);
		}
	}

	static void add(String entry) {
		synchronized (trail) {
			if (trail.size() == TRAIL_SIZE) {
				trail.removeFirst();
			}
			trail.addLast(entry);
		}
		// Logged at debug level after the lock is released.
		Log.d(TAG, entry);
	}
}
