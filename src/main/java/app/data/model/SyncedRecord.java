/*
 * Holds a list record with committed and pending copies of its time, revision, name, marked state,
 * tag, count and order, plus a word of sort and hide filter bits. Each of these has one dirty bit.
 * The boolean sort and hide setters all go through setFilter, so every filter change shares a
 * single bit. forceCommit and revert move values between the two sides and clear the bits,
 * getDirtyMask reorders the bits for outside callers, and copy duplicates the whole state. label
 * and limit are not tracked.
 */
package app.data.model;

import app.util2.StringUtils;

/**
 * Each tracked field has a base value and a pending copy. The pending setters write the copy and
 * set one dirty bit while the two differ. The status flags are the exception: setFilter writes
 * `flags` and compares it against `pendingFlags`.
 */
public class SyncedRecord extends DirtyTracked implements ItemModel {
    long id;
    long modifiedTime;
    long pendingModifiedTime;
    long revision;
    long pendingRevision;
    String name;
    String pendingName;
    boolean enabled;
    boolean pendingEnabled;
    String tag;
    String pendingTag;
    Integer count;
    Integer pendingCount;
    int priority;
    int pendingPriority;
    /**
     * getFlags and every sort or hide getter read flags, never pendingFlags.
     */
    int flags;
    int pendingFlags;
    /**
     * No dirty bit covers label or limit, and neither forceCommit nor revert touches them.
     */
    String label;
    int limit;

    public SyncedRecord(long id, long modifiedTime, long revision, String name, boolean enabled, String tag, Integer count, int flags, int priority, int limit) {
        this.id = id;
        this.modifiedTime = modifiedTime;
        this.pendingModifiedTime = modifiedTime;
        this.revision = revision;
        this.pendingRevision = revision;
        this.name = name;
        this.pendingName = name;
        this.enabled = enabled;
        this.pendingEnabled = enabled;
        this.tag = tag;
        this.pendingTag = tag;
        this.count = count;
        this.pendingCount = count;
        this.priority = priority;
        this.pendingPriority = priority;
        this.pendingFlags = flags;
        this.flags = flags;
        this.limit = limit;
    }

    /**
     * Leaves every field at zero, false or null; copy fills the fields in afterwards.
     */
    public SyncedRecord() {
    }

    // Remaps the internal dirty bits to the external field order.
    public int getDirtyMask() {
        // Internal bits are 1 time, 2 revision, 4 name, 8 marked, 16 tag, 32 count, 64 filter and
        // 128 order. For example, setMarked alone gives mask 64, and setDescription alone gives
        // mask 8.
        int flags = dirtyFlags;
        int mask = 0;
        if ((flags & 1) != 0) mask |= 1 << 0;
        if ((flags & 2) != 0) mask |= 1 << 1;
        if ((flags & 4) != 0) mask |= 1 << 2;
        if ((flags & 16) != 0) mask |= 1 << 3;
        if ((flags & 32) != 0) mask |= 1 << 4;
        if ((flags & 64) != 0) mask |= 1 << 5;
        if ((flags & 8) != 0) mask |= 1 << 6;
        if ((flags & 128) != 0) mask |= 1 << 7;
        return mask;
    }

    /**
     * Pending values become the base values, which is the opposite direction to revert. For the
     * status flags it copies flags into pendingFlags.
     */
    public void forceCommit() {
        dirtyFlags = 0;
        modifiedTime = pendingModifiedTime;
        revision = pendingRevision;
        name = pendingName;
        enabled = pendingEnabled;
        tag = pendingTag;
        count = pendingCount;
        pendingFlags = flags;
        priority = pendingPriority;
    }

    public boolean isSortByCompletion() {
        // Filter bits in `flags`: 1 sort by priority, 2 by importance, 4 by completion, 8 A-Z,
        // 16 Z-A, 32 hide non-priority, 64 hide completed, 128 hide with date.
        return (flags & 4) != 0;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    @Override
    public void setSectionId(long revision) {
        // Bit 2 is set while the pending revision differs from the committed revision.
        if (revision != pendingRevision) {
            pendingRevision = revision;
            updateLongFlag(revision, this.revision, 1 << 1);
        }
    }

    public int getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public boolean isSortByNameDescending() {
        return (flags & 16) != 0;
    }

    public boolean isSortByImportance() {
        return (flags & 2) != 0;
    }

    @Override
    public long getSectionId() {
        return pendingRevision;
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

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setMarked(boolean enabled) {
        // Bit 8 is set while the pending marked state differs from enabled.
        if (enabled != pendingEnabled) {
            pendingEnabled = enabled;
            updateBoolFlag(enabled, this.enabled, 1 << 3);
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns the committed order, whereas getOrder returns the pending one.
     */
    public int getPriority() {
        return priority;
    }

    @Override
    public boolean isMarked() {
        return pendingEnabled;
    }

    public boolean isSortByNameAscending() {
        return (flags & 8) != 0;
    }

    @Override
    public boolean isModified() {
        return getDirtyFlags() != 0;
    }

    /**
     * Returns the committed revision, whereas getSectionId returns the pending one.
     */
    public long getRevision() {
        return revision;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return pendingTag;
    }

    public boolean isHideCompleted() {
        return (flags & 64) != 0;
    }

    @Override
    public void revert() {
        if (dirtyFlags != 0) {
            pendingModifiedTime = modifiedTime;
            pendingRevision = revision;
            pendingName = name;
            pendingEnabled = enabled;
            pendingTag = tag;
            pendingCount = count;
            // Filter bits are restored in the other direction, with flags taking the value of
            // pendingFlags.
            flags = pendingFlags;
            pendingPriority = priority;
        }
        // Cleared even when nothing was dirty, so a revert always leaves the record clean.
        dirtyFlags = 0;
    }

    @Override
    public void setDescription(String tag) {
        // Bit 16 is set while the pending tag differs from the committed tag.
        if (!StringUtils.equalStrings(tag, pendingTag)) {
            pendingTag = tag;
            updateStringFlag(tag, this.tag, 1 << 4);
        }
    }

    @Override
    public String getName() {
        return pendingName;
    }

    @Override
    public Integer getColor() {
        return pendingCount;
    }

    @Override
    public void setName(String name) {
        // Bit 4 is set while the pending name differs from the committed name.
        if (!StringUtils.equalStrings(name, pendingName)) {
            pendingName = name;
            updateStringFlag(name, this.name, 1 << 2);
        }
    }

    @Override
    public void setParentId(long modifiedTime) {
        // Writes the pending modified time under bit 1.
        if (modifiedTime != pendingModifiedTime) {
            pendingModifiedTime = modifiedTime;
            updateLongFlag(modifiedTime, this.modifiedTime, 1);
        }
    }

    /**
     * Each boolean status setter changes one bit through setFilter, so the change sets dirty bit 64
     * rather than a bit of its own.
     */
    @Override
    public void setSortByNameDescending(boolean locked) {
        if (locked != isSortByNameDescending()) {
            // For example, with flags and pendingFlags both 5, passing true calls setFilter(21),
            // which sets bit 64. Passing false afterwards calls setFilter(5), which clears bit 64
            // again.
            setFilter(locked ? (getFlags() | 16) : (getFlags() & ~16));
        }
    }

    @Override
    public void setHideCompleted(boolean hidden) {
        if (hidden != isHideCompleted()) {
            setFilter(hidden ? (getFlags() | 64) : (getFlags() & ~64));
        }
    }

    @Override
    public void setHideNonPriority(boolean archived) {
        if (archived != isHideNonPriority()) {
            setFilter(archived ? (getFlags() | 32) : (getFlags() & ~32));
        }
    }

    @Override
    public void setSortByNameAscending(boolean pinned) {
        if (pinned != isSortByNameAscending()) {
            setFilter(pinned ? (flags | 8) : (flags & ~8));
        }
    }

    @Override
    public void setSortByImportance(boolean synced) {
        if (synced != isSortByImportance()) {
            setFilter(synced ? (flags | 2) : (flags & ~2));
        }
    }

    @Override
    public void setColor(Integer count) {
        if (count != pendingCount) {
            pendingCount = count;
            updateIntegerFlag(count, this.count, 1 << 5);
        }
    }

    @Override
    public long getParentId() {
        return pendingModifiedTime;
    }

    @Override
    public void setOrder(int priority) {
        // Bit 128 is set while the pending order differs from the committed order.
        if (priority != pendingPriority) {
            pendingPriority = priority;
            updateIntFlag(priority, this.priority, 1 << 7);
        }
    }

    @Override
    public void setHideWithDate(boolean expanded) {
        if (expanded != isHideWithDate()) {
            setFilter(expanded ? (flags | 128) : (flags & ~128));
        }
    }

    @Override
    public void setSortByPriority(boolean visible) {
        if (visible != isSortByPriority()) {
            setFilter(visible ? (flags | 1) : (flags & ~1));
        }
    }

    @Override
    public void setFilter(int flags) {
        // An unchanged word leaves bit 64 as it is. Otherwise the bit follows whether flags
        // differs from pendingFlags, so a toggle followed by its undo clears the bit.
        if (flags != this.flags) {
            this.flags = flags;
            updateIntFlag(flags, this.pendingFlags, 1 << 6);
        }
    }

    @Override
    public void setSortByCompletion(boolean starred) {
        if (starred != isSortByCompletion()) {
            setFilter(starred ? (flags | 4) : (flags & ~4));
        }
    }

    @Override
    public int getOrder() {
        return pendingPriority;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Copies every field, base values, pending values and dirty bits included.
     */
    @Override
    public ItemModel copy() {
        // Assigns fields directly on an empty record because the full constructor would make base
        // and pending values equal and would drop the dirty bits.
        SyncedRecord result = new SyncedRecord();
        result.id = id;
        result.modifiedTime = modifiedTime;
        result.pendingModifiedTime = pendingModifiedTime;
        result.revision = revision;
        result.pendingRevision = pendingRevision;
        result.name = name;
        result.pendingName = pendingName;
        result.enabled = enabled;
        result.pendingEnabled = pendingEnabled;
        result.tag = tag;
        result.pendingTag = pendingTag;
        result.count = count;
        result.pendingCount = pendingCount;
        result.priority = priority;
        result.pendingPriority = pendingPriority;
        result.flags = flags;
        result.pendingFlags = pendingFlags;
        result.label = label;
        result.limit = limit;
        result.dirtyFlags = dirtyFlags;
        return result;
    }
}
