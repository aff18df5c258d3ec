/*
 * Holds two values in public, writable fields, with no equals or hashCode of its own.
 */
package app.util2;

/**
 * Two values whose fields can be changed in place, for example a range of days that grows as
 * consecutive days are found.
 */
public class Pair<F, S> {

	public F first;
	public S second;

	public Pair(F first, S second) {
		this.first = first;
		this.second = second;
	}
}
