/*
 * Exposes one fixed style resource id as the constant value.
 */
package resids;

public abstract class StyleIds {
	public static final int value = 2131297033;
}
