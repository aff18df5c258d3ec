package app.attrs;

/**
 * Attribute sets read with obtainStyledAttributes. Each array is in ascending id order, as
 * obtainStyledAttributes expects, so an index names the attribute at that place.
 */
public final class AttrIds {

    private AttrIds() {
    }

    /** MaxSizeLinearLayout: index 0 is android:maxWidth, index 1 is android:maxHeight. */
    public static final int[] maxSizeLinearLayout = new int[] {
            android.R.attr.maxWidth, android.R.attr.maxHeight
    };
}
