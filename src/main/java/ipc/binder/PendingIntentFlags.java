package ipc.binder;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * PendingIntent helpers.
 */
public abstract class PendingIntentFlags {

	/**
	 * {@link PendingIntent#FLAG_MUTABLE} on Android 12 and later (including
	 * S previews of Android 11 builds), otherwise 0.
	 */
	public static final int FLAG_MUTABLE_COMPAT;
	
	static {
		int flag = 0;
		// From S on, the real flag is used directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flag = PendingIntent.FLAG_MUTABLE;
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// An R build whose codename is a single letter from S to Z is treated as an S preview
			// and gets the flag too.
			if(Build.VERSION.CODENAME.length() == 1
				&& Build.VERSION.CODENAME.charAt(0) >= 'S'
				&& Build.VERSION.CODENAME.charAt(0) <= 'Z') {
				flag = PendingIntent.FLAG_MUTABLE;
			}
		}
		// Fixed once at class load; every other build gets 0, which adds no flag.
		FLAG_MUTABLE_COMPAT = flag;
	}
	
	/**
	 * Obtains a PendingIntent that will start an activity.
	 * 
	 * @param context
	 *		the context from which the PendingIntent should start the activity
	 * @param requestCode
	 *		private request code for the sender
	 * @param intent
	 *		intent of the activity to be launched
	 * @param flags
	 *		may be PendingIntent#FLAG_ONE_SHOT,
	 *			PendingIntent#FLAG_CANCEL_CURRENT,
	 *			PendingIntent#FLAG_NO_CREATE,
	 *			PendingIntent#FLAG_UPDATE_CURRENT,
	 *			PendingIntent#FLAG_MUTABLE, or
	 *			PendingIntent#FLAG_IMMUTABLE
	 * @return
	 *		a new PendingIntent object
	 */
	public static PendingIntent getActivityPendingIntent(
			Context context,
			int requestCode,
			Intent intent,
			int flags) {
		// Flags pass through unchanged; callers add FLAG_MUTABLE_COMPAT or FLAG_IMMUTABLE
		// themselves where needed.
		return PendingIntent.getActivity(context, requestCode, intent, flags);
	}

}
