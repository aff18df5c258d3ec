/*
 * Editable form of one row read through projection(), or built empty from a read-only flag. Each
 * editable value is held twice, as a baseline and an edited value. Each setter returns early when
 * the edited value already matches; otherwise it stores the value and hands it, with its baseline
 * and a dirty bit (parent 1, name 2, description 4, color 8, filter flags 16, position 32), to the
 * inherited update helpers. The interface getters return the edited side, reset() makes the edits
 * the new baseline, clear() restores the baselines, and copy() duplicates both sides with the
 * dirty bits.
 */
package app.data.model;

import android.database.Cursor;

import app.util2.IntegerUtils;
import app.util2.StringUtils;

public class EditableItem extends DirtyTracked implements ItemEditor2 {
    /**
     * Filled lazily by projection() and shared by every instance.
     */
    static String[] projectionColumns;
    /**
     * Read from column 8 as any nonzero value, or given to the second constructor; isSelected
     * reports it.
     */
    final boolean readOnly;
    long id;
    int level;
    /**
     * Edited parent id; sortOrder below is its baseline. Both start from column 1, with SQL NULL
     * read as 0.
     */
    long parentSortOrder;
    long sortOrder;
    /**
     * Baseline position; originalPosition holds the edited value that getPosition returns.
     */
    int position;
    int originalPosition;
    /**
     * Separate from the name pair: filled only by setTitle or copy(), never from the cursor.
     */
    String title;
    /**
     * Baseline name from column 2; originalName holds the edited name that getName returns.
     */
    String originalTitle;
    /**
     * Baseline description; originalDescription is the edited side returned by getDescription.
     */
    String description;
    String originalDescription;
    /**
     * Baseline color, null when column 4 is NULL; originalColor is the edited side.
     */
    Integer color;
    Integer originalColor;
    int pending;
    /**
     * Baseline filter bits; originalFlags is the edited side, read by getFlags and by each isSort
     * and isHide check.
     */
    int flags;
    int originalFlags;
    String originalName;

    /**
     * Column indexes follow the order of projection(), so the cursor must be queried with that
     * array. Every edited field starts equal to its baseline.
     */
    public EditableItem(Cursor cursor) {
        boolean fallback = false;
        id = cursor.getLong(0);
        sortOrder = cursor.isNull(1) ? 0 : cursor.getLong(1);
        parentSortOrder = sortOrder;
        originalTitle = cursor.getString(2);
        originalName = originalTitle;
        description = cursor.getString(3);
        originalDescription = description;
        color = cursor.isNull(4) ? null : Integer.valueOf(cursor.getInt(4));
        originalColor = color;
        flags = cursor.getInt(5);
        originalFlags = flags;
        position = cursor.getInt(6);
        originalPosition = position;
        level = cursor.getInt(7);
        readOnly = cursor.getInt(8) != 0 ? true : fallback;
        pending = cursor.getInt(9);
    }

    public EditableItem(boolean readOnly) {
        this.readOnly = readOnly;
    }

    /**
     * The names line up with the constructor's indexes 0 to 9. The array is built on the first
     * call and the same instance is returned afterwards.
     */
    public static String[] projection() {
        if (projectionColumns == null) {
            projectionColumns = new String[]{"i", "p", "n", "d", "l", "f", "e", "u", "a", "t"};
        }
        return projectionColumns;
    }

    public int getFlags() {
        return originalFlags;
    }

    /**
     * Accepts pending edits: the edited values become the baseline and the dirty bits clear.
     */
    public void reset() {
        dirtyFlags = 0;
        sortOrder = parentSortOrder;
        originalTitle = originalName;
        description = originalDescription;
        color = originalColor;
        flags = originalFlags;
        position = originalPosition;
    }

    /**
     * Copies only the six known dirty bits, so the result equals dirtyFlags & 63. For example,
     * dirtyFlags 66 (bits 64 and 2) gives 2.
     */
    public int getChangeBits() {
        int bits = 0;
        if ((dirtyFlags & 1) != 0) {
            bits = 0 | 1;
        }
        if ((dirtyFlags & 2) != 0) {
            bits |= 2;
        }
        if ((dirtyFlags & 4) != 0) {
            bits |= 4;
        }
        if ((dirtyFlags & 8) != 0) {
            bits |= 8;
        }
        if ((dirtyFlags & 16) != 0) {
            bits |= 16;
        }
        return (dirtyFlags & 32) != 0 ? bits | 32 : bits;
    }

    /**
     * Returns the baseline parent id, unlike getParentId, which returns the edited one.
     */
    public long getSortOrder() {
        return sortOrder;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean isModified() {
        // True while any dirty bit is set, including bits outside the six that getChangeBits
        // reports.
        return getDirtyFlags() != 0;
    }

    @Override
    public String getName() {
        return originalName;
    }

    @Override
    public Integer getColor() {
        return originalColor;
    }

    @Override
    public boolean isSelected() {
        return readOnly;
    }

    @Override
    public String getDescription() {
        return originalDescription;
    }

    /**
     * Drops pending edits by copying each baseline value back over its edited pair, then clears
     * the dirty bits.
     */
    @Override
    public void clear() {
        // When no bit is set the copy-back is skipped and the edited values are kept as they are.
        if (dirtyFlags != 0) {
            parentSortOrder = sortOrder;
            originalName = originalTitle;
            originalDescription = description;
            originalColor = color;
            originalFlags = flags;
            originalPosition = position;
        }
        dirtyFlags = 0;
    }

    public int getLevel() {
        return level;
    }

    @Override
    public void setDescription(String value) {
        // Compares against the edited value, not the baseline, so repeating the same edit neither
        // calls the helper nor touches bit 4.
        if (!StringUtils.equalStrings(value, originalDescription)) {
            originalDescription = value;
            updateStringFlag(value, description, 4);
        }
    }

    public int getPending() {
        return pending;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public void setName(String value) {
        if (!StringUtils.equalStrings(value, originalName)) {
            originalName = value;
            // The baseline passed is originalTitle, the name read from column 2.
            updateStringFlag(value, originalTitle, 2);
        }
    }

    @Override
    public void setParentId(long value) {
        if (value != parentSortOrder) {
            parentSortOrder = value;
            updateLongFlag(value, sortOrder, 1);
        }
    }

    @Override
    public void setColor(Integer value) {
        if (!IntegerUtils.integersEqual(value, originalColor)) {
            originalColor = value;
            updateIntegerFlag(value, color, 8);
        }
    }

    @Override
    public void setSortByCompletion(boolean enabled) {
        // Each boolean setter toggles one bit and passes the whole mask through setFilterFlags, so they
        // all share dirty bit 16.
        if (enabled != isSortByCompletion()) {
            // -5 is ~4, so disabling clears only bit 4. Flags 6 become 2, which differs from 6 and
            // so reaches setFilterFlags.
            setFilterFlags(enabled ? originalFlags | 4 : originalFlags & -5);
        }
    }

    @Override
    public void setPosition(int value) {
        if (value != originalPosition) {
            originalPosition = value;
            updateIntFlag(value, position, 32);
        }
    }

    /**
     * Returns the baseline position, while getPosition returns the edited one.
     */
    public int getParentSortOrder() {
        return position;
    }

    public boolean isSortByCompletion() {
        return (originalFlags & 4) != 0;
    }

    public boolean isSortZA() {
        return (originalFlags & 16) != 0;
    }

    public boolean isHideNonPriority() {
        return (originalFlags & 32) != 0;
    }

    @Override
    public void setSortByImportance(boolean enabled) {
        if (enabled != isSortByImportance()) {
            setFilterFlags(enabled ? originalFlags | 2 : originalFlags & -3);
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setRowId(long id) {
        this.id = id;
    }

    public boolean isSortByImportance() {
        return (originalFlags & 2) != 0;
    }

    @Override
    public void setHideCompleted(boolean enabled) {
        if (enabled != isHideCompleted()) {
            // getFlags() returns originalFlags, so these setters read the same edited mask as the
            // others.
            setFilterFlags(enabled ? getFlags() | 64 : getFlags() & -65);
        }
    }

    @Override
    public void setSortZA(boolean enabled) {
        if (enabled != isSortZA()) {
            setFilterFlags(enabled ? getFlags() | 16 : getFlags() & -17);
        }
    }

    @Override
    public long getParentId() {
        return parentSortOrder;
    }

    @Override
    public void setSortAZ(boolean enabled) {
        if (enabled != isSortAZ()) {
            setFilterFlags(enabled ? originalFlags | 8 : originalFlags & -9);
        }
    }

    @Override
    public void setHideNonPriority(boolean enabled) {
        if (enabled != isHideNonPriority()) {
            setFilterFlags(enabled ? getFlags() | 32 : getFlags() & -33);
        }
    }

    public boolean isSortAZ() {
        return (originalFlags & 8) != 0;
    }

    public boolean isHideWithDate() {
        return (originalFlags & 128) != 0;
    }

    public boolean isSortByPriority() {
        return (originalFlags & 1) != 0;
    }

    @Override
    public void setHideWithDate(boolean enabled) {
        if (enabled != isHideWithDate()) {
            setFilterFlags(enabled ? originalFlags | 128 : originalFlags & -129);
        }
    }

    public boolean isHideCompleted() {
        return (originalFlags & 64) != 0;
    }

    @Override
    public void setSortByPriority(boolean enabled) {
        if (enabled != isSortByPriority()) {
            setFilterFlags(enabled ? originalFlags | 1 : originalFlags & -2);
        }
    }

    public int getPosition() {
        return originalPosition;
    }

    @Override
    public void setFilterFlags(int value) {
        if (value != originalFlags) {
            originalFlags = value;
            // Takes the whole mask, so bits beyond the eight named options are stored as given.
            updateIntFlag(value, flags, 16);
        }
    }

    /**
     * Copies every field, the baselines and the dirty bits included, so the copy reverts and
     * reports changes the same way as this item.
     */
    @Override
    public ItemEditor2 copy() {
        // Uses the flag-only constructor, so no cursor is needed. Each field is then copied by
        // hand, and a field added to the class must be added here too.
        EditableItem result = new EditableItem(readOnly);
        result.id = id;
        result.level = level;
        result.parentSortOrder = parentSortOrder;
        result.sortOrder = sortOrder;
        result.position = position;
        result.originalPosition = originalPosition;
        result.title = title;
        result.originalTitle = originalTitle;
        result.description = description;
        result.originalDescription = originalDescription;
        result.color = color;
        result.originalColor = originalColor;
        result.pending = pending;
        result.flags = flags;
        result.originalFlags = originalFlags;
        result.originalName = originalName;
        result.dirtyFlags = dirtyFlags;
        return result;
    }
}
