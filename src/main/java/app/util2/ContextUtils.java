/*
 * Static helpers that each take a Context and ask the system for one thing. The only state they
 * keep is the density a DipConverter copies when it is made.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Helpers that read from a Context: display density, app version, network state, vibrator.
 */
public abstract class ContextUtils {

	/**
	 * Converts dp to pixels with the density read once, for adapters that convert many sizes.
	 */
	public static class DipConverter {

		final float density;

		/**
		 * Package-private, so a converter only comes from getDipConverter. It keeps the density it
		 * was made with and does not follow a later change.
		 */
		DipConverter(float density) {
			this.density = density;
		}

		public float dipToPixels(float dip) {
			return dip * density;
		}
	}

	/**
	 * Pixels per dp: 1.0 on a medium-density screen, 2.0 on xhdpi.
	 */
	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	public static DipConverter getDipConverter(Context context) {
		return new DipConverter(getDensity(context));
	}

	/**
	 * The version name from the manifest, or "" when it cannot be read.
	 */
	public static String getAppVersionOrEmpty(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// A null versionName also becomes "".
			return name != null ? name : "";
		}
		catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * True when the active network is connected; false without one.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo answers null when no network is active.
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * Vibrates once for the given milliseconds, if the device has a vibrator.
	 */
	public static void vibrate(Context context, long millis) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator == null || !vibrator.hasVibrator()) {
			return;
		}
		// VibrationEffect exists from API 26; older systems get the millisecond overload.
		if (Build.VERSION.SDK_INT >= 26) {
			vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE));
		} else {
			vibrator.vibrate(millis);
		}
	}
}
