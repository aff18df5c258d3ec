/*
 * A one-call wrapper that formats with Locale.US.
 */
package app.util2;

import java.util.Locale;

/**
 * String.format with a fixed locale. The callers build SQL clauses ("%s=%d"), HTTP multipart
 * headers, file names and numbers that are parsed back, so digits and the decimal separator must
 * not follow the device language: "%d" always gives ASCII digits and "%.1f" a dot.
 */
public abstract class StringFormat {

	public static String format(String format, Object... args) {
		// The locale goes first, and args is passed on as the varargs array.
		return String.format(Locale.US, format, args);
	}
}
