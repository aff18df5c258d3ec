/*
 * Holds attribute arrays for obtainStyledAttributes. The TypedArray it returns keeps the order of
 * the array, so the indices callers read depend on this order and the two must change together.
 */
package app.attrs;

/**
 * Attribute sets read with obtainStyledAttributes; an index names the attribute at that place.
 */
public final class AttrIds {

    private AttrIds() {
    }

    /** MaxSizeLinearLayout: index 0 is android:maxHeight, index 1 is android:maxWidth. */
    public static final int[] maxSizeLinearLayout = new int[] {
            android.R.attr.maxHeight, android.R.attr.maxWidth
    };
}
