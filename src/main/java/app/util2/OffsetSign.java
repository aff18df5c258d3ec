package app.util2;

/**
 * Utilities for manipulating offsets/coefficients involving signs.
 */
public abstract class OffsetSign {

    /**
     * Returns -1, 0 or 1 depending on whether the value is negative, zero or positive.
     * @param value An int value.
     * @return The sign of the value.
     */
    public static int signum (int value) {
        // For example, -7 gives -1, 0 gives 0 and 42 gives 1.
        return (value > 0? 1 : (value < 0? -1 : 0));
    }

}
