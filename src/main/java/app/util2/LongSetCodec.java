/*
 * Turns a set of ids into one comma-separated string and back, so the set can be kept in a single
 * text value.
 */
package app.util2;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Stores a set of longs as comma-separated text, e.g. {3, 15} as "3,15".
 */
public abstract class LongSetCodec {

	/**
	 * Null stays null and an empty text gives an empty set; entries that are not numbers are
	 * skipped.
	 */
	public static Set<Long> fromCsv(String csv) {
		if (csv == null) {
			return null;
		}
		Set<Long> set = new HashSet<>();
		// Trace of "3, x,,15,3": the parts give 3 and 15, "x" and the empty part are skipped, and
		// the second 3 is a duplicate. An empty text splits into one empty part and so gives an
		// empty set.
		for (String part : csv.split(",")) {
			try {
				set.add(Long.parseLong(part.trim()));
			}
			catch (NumberFormatException e) {
				// not a number: skipped
			}
		}
		return set;
	}

	/**
	 * Null gives null. The order of the entries is the set's iteration order.
	 */
	public static String toCsv(Collection<Long> values) {
		if (values == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (Long value : values) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			// A null element is written as "null", which fromCsv then skips.
			sb.append(value);
		}
		return sb.toString();
	}
}
