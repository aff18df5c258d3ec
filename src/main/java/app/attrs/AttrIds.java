package app.attrs;

import soltalio.organizer.R;

/**
 * Attribute sets read with obtainStyledAttributes; an index names the attribute at that place.
 */
public final class AttrIds {

    private AttrIds() {
    }

    /** MaxSizeLinearLayout: index 0 is maxHeight, index 1 is maxWidth (ids in ascending order). */
    public static final int[] maxSizeLinearLayout = new int[] {
            R.attr.maxHeight, R.attr.maxWidth
    };
}
