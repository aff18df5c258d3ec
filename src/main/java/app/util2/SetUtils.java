/*
 * Compares two sets by their content while letting either one be null.
 */
package app.util2;

import java.util.Set;

/**
 * Null-safe set comparison.
 */
public abstract class SetUtils {

	/**
	 * Two nulls are equal; a null and an empty set are not.
	 */
	public static boolean setsEqual(Set s1, Set s2) {
		// Set.equals compares elements, so a HashSet and a TreeSet with the same elements are
		// equal.
		return s1 == null ? s2 == null : s1.equals(s2);
	}
}
