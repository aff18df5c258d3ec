/*
 * Answers two device questions: whether Build.MODEL starts with one of the listed model prefixes,
 * and whether the default locale lays text out right to left.
 */
package app.util2;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;

/**
 * Device and layout checks that decide on workarounds.
 */
public abstract class DeviceQuirks {

	/**
	 * Model prefixes of the Galaxy S6 family: S6, S6 edge, S6 edge+, S6 active and the Japanese
	 * carrier models. Their curved or tight screen edges swallow touches on the outermost tabs,
	 * so the screens add edge spaces there.
	 */
	static final String[] GALAXY_S6_MODELS = {
			"SM-G920", "SM-G925", "SM-G928", "SM-G890", "SC-05G", "SC-04G", "SCV31", "404SC"
	};

	public static boolean isGalaxyS6Series() {
		String model = Build.MODEL;
		if (model == null) {
			return false;
		}
		// Upper-casing with Locale.US makes the match ignore case without depending on the device
		// language.
		model = model.toUpperCase(Locale.US);
		for (String prefix : GALAXY_S6_MODELS) {
			// A prefix match also takes longer model names, so "SM-G920F" matches "SM-G920".
			if (model.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the device language is written right to left.
	 */
	public static boolean isRtl() {
		return TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL;
	}
}
