/*
 * Reads one category from a cursor built with projection(); the constructor reads the columns by
 * position.
 */
package app.data.model;

import android.database.Cursor;

/**
 * A category as a chip shows it: its name and its own color, which may be null.
 */
public class CategoryNode {
    /**
     * Built on the first call to projection() and reused after that.
     */
    static String[] projection;
    public final long id;
    public final String title;
    public final Integer color;

    public CategoryNode(Cursor cursor) {
        // Index 0 is the id, 1 the name and 2 the color, in the order that projection() lists
        // them.
        id = cursor.getLong(0);
        title = cursor.getString(1);
        // A null color stays null, and the chip then falls back to the default color.
        color = cursor.isNull(2) ? null : Integer.valueOf(cursor.getInt(2));
    }

    public static String[] projection() {
        if (projection == null) {
            // Column order must match the cursor indices.
            projection = new String[]{"i", "n", "l"};
        }
        return projection;
    }
}
