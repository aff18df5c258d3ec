/*
 * Null-tolerant string checks and edits, plus finders that scan text with the platform's Patterns
 * regexes and return the first match. A phone match must also have at least six digits. The URL
 * and e-mail finders share findFirst.
 */
package app.util2;

import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Matcher;

/**
 * Null-safe string helpers, and the finders that pick a phone number, web address or e-mail
 * address out of a task's text for the notification actions.
 */
public abstract class StringUtils {

	/**
	 * Phone matches with fewer digits than this are taken for dates, times or quantities.
	 */
	static final int MIN_PHONE_DIGITS = 6;

	/**
	 * Two nulls count as equal; a null never equals a string, not even an empty one.
	 */
	public static boolean equalStrings(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	/**
	 * Upper-cases the first character in the device language, e.g. "monday" gives "Monday". Null
	 * and empty strings come back as they are.
	 */
	public static String capitalize(String s) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		// Only the first char is changed and the rest keeps its case, so "mONDAY" gives "MONDAY".
		return s.substring(0, 1).toUpperCase(Locale.getDefault()) + s.substring(1);
	}

	/**
	 * A recognised voice phrase as a name: trimmed, with the first letter capitalized.
	 */
	public static String normalize(String s) {
		// Trimming first makes the first letter, not a leading space, the one that gets
		// capitalized: " monday " gives "Monday".
		return s == null ? null : capitalize(s.trim());
	}

	/**
	 * The first phone number in the text, as written there, or null.
	 */
	public static String findPhoneNumber(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = Patterns.PHONE.matcher(text);
		while (m.find()) {
			// The match is trimmed so the returned number has no surrounding spaces.
			String phone = m.group().trim();
			int digits = 0;
			// Trace: a match such as "12:30" has only 4 digits and is passed over, while "0123
			// 456789" has 10 and is returned.
			for (int i = 0; i < phone.length(); i++) {
				if (Character.isDigit(phone.charAt(i))) {
					digits++;
				}
			}
			if (digits >= MIN_PHONE_DIGITS) {
				return phone;
			}
		}
		return null;
	}

	/**
	 * The first web address in the text, or null.
	 */
	public static String findUrl(String text) {
		// For null the matcher is built on an empty text so that it can be created at all;
		// findFirst still returns null for a null text.
		return findFirst(text, Patterns.WEB_URL.matcher(text == null ? "" : text));
	}

	/**
	 * The first e-mail address in the text, or null.
	 */
	public static String findEmail(String text) {
		return findFirst(text, Patterns.EMAIL_ADDRESS.matcher(text == null ? "" : text));
	}

	static String findFirst(String text, Matcher m) {
		return text != null && m.find() ? m.group() : null;
	}

	/**
	 * Parses a comma-separated list such as "5,30,1440". Entries that are not numbers are
	 * skipped; null, an empty string or no valid entry gives null.
	 */
	public static int[] parseIntArray(String csv) {
		if (csv == null) {
			return null;
		}
		String[] parts = csv.split(",");
		// The array is sized for every part, and count marks how many slots hold parsed numbers.
		int[] values = new int[parts.length];
		int count = 0;
		for (String part : parts) {
			try {
				values[count] = Integer.parseInt(part.trim());
				// count grows only after a successful parse, so a skipped entry leaves no gap:
				// "5,x,30" gives [5, 30].
				count++;
			}
			catch (NumberFormatException e) {
				// not a number: skipped
			}
		}
		if (count == 0) {
			return null;
		}
		int[] result = new int[count];
		System.arraycopy(values, 0, result, 0, count);
		return result;
	}

	/**
	 * Replaces what follows the last dot, e.g. ("photo.jpg", "png") gives "photo.png"; a name
	 * without a dot gets the dot and the new segment appended.
	 */
	public static String replaceLastSegment(String name, String segment) {
		int dot = name.lastIndexOf('.');
		// dot + 1 keeps the dot. ("archive.tar.gz", "zip") gives "archive.tar.zip", and "photo"
		// with "png" gives "photo.png".
		return (dot < 0 ? name + "." : name.substring(0, dot + 1)) + segment;
	}
}
