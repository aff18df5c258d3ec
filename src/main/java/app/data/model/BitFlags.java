/*
 * Turns a 1-based index into one bit, so index 3 gives 4, and tests that bit against a mask; an
 * instance keeps its mask for matches.
 */
package app.data.model;

public class BitFlags {
    public final int rawValue;
    public final int mask;

    public BitFlags(int index, int mask) {
        this.rawValue = index;
        this.mask = mask;
    }

    public static boolean hasFlag(int index, int mask) {
        return (flagOf(index) & mask) != 0;
    }

    public static int flagOf(int index) {
        return 1 << (index - 1);
    }

    public boolean matches(int index) {
        return hasFlag(index, this.mask);
    }
}
