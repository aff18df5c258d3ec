/*
 * Read-only view of one item row, built from a cursor queried with projection(), holding parent,
 * texts, color, filter bits and ordering values. The selector dialog uses level to decide whether
 * to load children, and the list adapter reads title, description, id and flags.
 */
package app.data.model;

import android.database.Cursor;

public class ItemSummary {
    static String[] projection;
    public final long id;
    public final long parentId;
    public final String title;
    public final String description;
    public final Integer color;
    public final int flags;
    public final int order;
    public final int level;
    public final int position;
    public final boolean locked;

    /**
     * Indexes match projection(). Column 1 NULL becomes parent 0, column 4 NULL becomes a null
     * color, and locked is any nonzero value in column 8.
     */
    public ItemSummary(Cursor cursor) {
        id = cursor.getLong(0);
        parentId = cursor.isNull(1) ? 0L : cursor.getLong(1);
        title = cursor.getString(2);
        description = cursor.getString(3);
        color = cursor.isNull(4) ? null : Integer.valueOf(cursor.getInt(4));
        flags = cursor.getInt(5);
        order = cursor.getInt(6);
        level = cursor.getInt(7);
        locked = cursor.getInt(8) != 0;
        position = cursor.getInt(9);
    }

    public static String[] projection() {
        if (projection == null) {
            projection = new String[]{"i", "p", "n", "d", "l", "f", "e", "u", "a", "t"};
        }
        return projection;
    }

    public boolean isSortAZ() {
        return (flags & 8) != 0;
    }

    public boolean isSortByCompletion() {
        return (flags & 4) != 0;
    }

    public boolean isHideCompleted() {
        return (flags & 64) != 0;
    }

    /**
     * True for any set bit; the selector list shows its filter icon on this.
     */
    public boolean hasFlags() {
        return flags != 0;
    }

    public boolean isSortZA() {
        return (flags & 16) != 0;
    }

    public boolean isSortByImportance() {
        return (flags & 2) != 0;
    }

    public boolean isHideWithDate() {
        return (flags & 128) != 0;
    }

    public boolean isSortByPriority() {
        return (flags & 1) != 0;
    }

    public boolean isHideNonPriority() {
        return (flags & 32) != 0;
    }
}
