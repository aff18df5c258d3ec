/*
 * Exposes one fixed theme resource id as the constant value.
 */
package resids;

public abstract class ThemeIds {
	public static final int value = 2130969076;
}
