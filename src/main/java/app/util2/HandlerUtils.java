package app.util2;

import android.os.Handler;
import android.os.Looper;

/**
 * Utilities for dealing with Handlers
 *
 */
public abstract class HandlerUtils {

	/**
	 * Created lazily without locking; a race can only produce an extra Handler on the same main
	 * looper.
	 */
	static Handler mainHandler;

	static Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	/**
	 * Runs the action on the main thread on a later pass of its loop, after the current callback
	 * (a click, a drawer or list event) has returned.
	 */
	public static void post(Runnable action) {
		getMainHandler().post(action);
	}

	/**
	 * Like post, but ahead of everything already queued.
	 */
	public static void postAtFront(Runnable action) {
		getMainHandler().postAtFrontOfQueue(action);
	}

	/**
	 * Delays from shortest to longest: tiny 60 ms, short 150 ms, medium 300 ms, long 600 ms.
	 */
	public static void postShortDelayed(Runnable action) {
		getMainHandler().postDelayed(action, 150);
	}

	/**
	 * Unlike the others, this binds to the calling thread's looper, so that thread needs a Looper.
	 */
	public static void postDelayed(long delayMillis, Runnable action) {
		Handler handler = new Handler();
		handler.postDelayed(action, delayMillis);
	}

	public static void postLongDelayed(Runnable action) {
		getMainHandler().postDelayed(action, 600);
	}

	public static void postMediumDelayed(Runnable action) {
		getMainHandler().postDelayed(action, 300);
	}

	public static void postTinyDelayed(Runnable action) {
		getMainHandler().postDelayed(action, 60);
	}

}
