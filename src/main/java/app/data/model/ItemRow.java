/*
 * Read-only snapshot of one item row, built from a cursor queried with projection(), with checks
 * for the single sort and hide bits of its flags.
 */
package app.data.model;

import android.database.Cursor;

public class ItemRow {
    static String[] projection;
    public final long id;
    public final long parentId;
    public final long sortKey;
    public final String title;
    public final String description;
    public final Integer color;
    public final int flags;
    public final int position;
    public final int level;
    public final boolean hidden;

    /**
     * Indexes follow projection(). Parent id and sort key read NULL as 0, color keeps NULL as
     * null, and hidden is true for any nonzero value in column 7.
     */
    public ItemRow(Cursor cursor) {
        id = cursor.getLong(0);
        parentId = cursor.isNull(1) ? 0L : cursor.getLong(1);
        long sortValue;
        if (cursor.isNull(2)) {
            sortValue = 0L;
        } else {
            sortValue = cursor.getLong(2);
        }
        sortKey = sortValue;
        title = cursor.getString(3);
        description = cursor.getString(4);
        color = cursor.isNull(5) ? null : Integer.valueOf(cursor.getInt(5));
        flags = cursor.getInt(6);
        hidden = cursor.getInt(7) != 0;
        position = cursor.getInt(8);
        level = cursor.getInt(9);
    }

    /**
     * Unlike ItemSummary's array, this one has column j at index 2 and no t, so cursors for the
     * two classes are not interchangeable. The array is built on the first call and then reused.
     */
    public static String[] projection() {
        if (projection == null) {
            projection = new String[]{"i", "p", "j", "n", "d", "l", "f", "a", "e", "u"};
        }
        return projection;
    }

    public boolean isSortByNameAscending() {
        return (flags & 8) != 0;
    }

    public boolean isSortByCompletion() {
        return (flags & 4) != 0;
    }

    public boolean isHideCompleted() {
        return (flags & 64) != 0;
    }

    /**
     * True when any bit is set, including bits outside the eight named checks.
     */
    public boolean hasFlags() {
        return flags != 0;
    }

    public boolean isSortByNameDescending() {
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
