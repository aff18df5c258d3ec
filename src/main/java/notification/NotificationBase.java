package notification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Base of the notification posters: holds the application context and hands out the request
 * codes of the PendingIntents a notification carries.
 *
 * PendingIntents that differ only in their extras are the same PendingIntent to the system, so
 * every action of every posted notification takes its own request code. The counter is kept in
 * the preferences, because notifications (and their PendingIntents) outlive the process: after a
 * restart the codes go on from where they stopped instead of reusing the codes of notifications
 * still shown. Code 0 is never handed out; it stays with the alarm's PendingIntent.
 */
public class NotificationBase {

	static final String PREFERENCES = "notifications";
	static final String KEY_REQUEST_CODE = "rc";

	protected final Context context;

	/**
	 * The last request code handed out, or -1 until it is read from the preferences.
	 */
	int requestCode = -1;

	public NotificationBase(Context context) {
		final Context applicationContext = context.getApplicationContext();
		this.context = (applicationContext != null) ? applicationContext : context;
	}

	/**
	 * Starts the request codes of one notification: they follow the last code stored.
	 */
	protected synchronized void beginNotification() {
		if (requestCode < 0) {
			requestCode = getPreferences().getInt(KEY_REQUEST_CODE, 0);
		}
	}

	/**
	 * A request code that no other PendingIntent of the notifications took: 1 and above, back to
	 * 1 after Integer.MAX_VALUE.
	 */
	protected synchronized int nextRequestCode() {
		beginNotification();
		requestCode = (requestCode >= Integer.MAX_VALUE) ? 1 : (requestCode + 1);
		return requestCode;
	}

	/**
	 * Ends the notification begun with beginNotification: stores the last code handed out.
	 */
	protected synchronized void endNotification() {
		if (requestCode >= 0) {
			getPreferences().edit().putInt(KEY_REQUEST_CODE, requestCode).apply();
		}
	}

	SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
