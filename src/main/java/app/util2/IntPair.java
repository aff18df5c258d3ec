package app.util2;

/**
 * A simple pair of integers.
 *
 */
public class IntPair {

	public int first;
	public int second;

	/**
	 * The fields are public and mutable; the constructor only sets their starting values.
	 */
	public IntPair(int f, int s) {
		this.first = f;
		this.second = s;
	}
}
