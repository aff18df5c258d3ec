/*
 * Compares two possibly null Integers by value, counting two nulls as equal.
 */
package app.util2;

/**
 * Compare null and non-null Integers.
 *
 */
public abstract class IntegerUtils {

	public static boolean integersEqual(Integer i1, Integer i2) {
		// intValue avoids identity comparison of boxed Integers; exactly one null gives false.
		return (i1 == null && i2 == null)
				|| (i1 != null && i2 != null && i1.intValue() == i2.intValue());
	}
}
