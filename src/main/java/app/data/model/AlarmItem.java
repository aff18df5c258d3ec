/*
 * Holds one alarm-bearing item built from its constructor arguments, and answers questions about
 * it by testing bits. options drives the sound, vibrate, repeat, lock, pin, hide, active and done
 * checks, typeFlags decides whether begin's date and time parts are reported, and flags gates
 * isInRange. The public non-final fields, such as parent, group, items, timeStamps and updated,
 * are not set by the constructor and are left for other code to fill.
 */
package app.data.model;

import app.util2.DateUtils;
import app.util.DisplayUtils;
import java.util.Date;

public class AlarmItem {
    public Tag parent;
    public Integer rank;
    public ItemRow group;
    public final int alarmHour;
    public final int alarmMinute;
    public long[] timeStamps;
    public final String title;
    public final Integer maxCount;
    public final Integer minCount;
    public final Integer weight;
    public final Integer score;
    public final Integer rating;
    public CategoryNode[] items;
    public int mode;
    public final int index;
    public final Date begin;
    public final Date end;
    public final long id;
    public final long sectionId;
    public final String tag;
    public final Date deadline;
    public final int subIndex;
    public final String label;
    public final int repeatD;
    public final Integer limit;
    public final ItemFilter location;
    public final String note;
    public final long parentId;
    public final int typeFlags;
    public Date updated;
    public final int flags;
    public final int kind;
    public final int repeatE;
    public final int repeatA;
    public final int repeatB;
    public final int repeatC;
    public final int interval;
    public final int options;
    public final boolean enabled;
    public final boolean silent;
    public int version;
    /**
     * packed is not exposed directly; getStartSlot and getEndSlot decode it through Task.gridRow
     * and Task.gridColumn.
     */
    final int packed;

    public AlarmItem(long id, long parentId, long sectionId, String label, int kind, int flags, int typeFlags, String tag, int index, int subIndex, String title, int timeInfo, Integer maxCount, Integer minCount, String note, Integer limit, Date begin, Date end, int interval, int packed, Integer rating, Integer score, Integer weight, int options, boolean enabled, boolean silent, int repeatA, int repeatB, int repeatC, int repeatD, int repeatE, Date deadline, ItemFilter location) {
        this.id = id;
        this.parentId = parentId;
        this.sectionId = sectionId;
        this.label = label;
        this.kind = kind;
        this.flags = flags;
        this.typeFlags = typeFlags;
        this.tag = tag;
        this.index = index;
        this.subIndex = subIndex;
        this.title = title;
        // Hour and minute both come from the one timeInfo argument through Task.lowByte and
        // Task.highByte, so changing how timeInfo is packed means changing both calls.
        this.alarmHour = Task.lowByte(timeInfo);
        this.alarmMinute = Task.highByte(timeInfo);
        this.maxCount = maxCount;
        this.minCount = minCount;
        this.note = note;
        this.limit = limit;
        this.begin = begin;
        this.end = end;
        this.interval = interval;
        this.packed = packed;
        this.rating = rating;
        this.score = score;
        this.weight = weight;
        this.options = options;
        this.enabled = enabled;
        this.silent = silent;
        this.repeatA = repeatA;
        this.repeatB = repeatB;
        this.repeatC = repeatC;
        this.repeatD = repeatD;
        this.repeatE = repeatE;
        this.deadline = deadline;
        this.location = location;
    }

    /**
     * options is a bit set read by these getters: 1 active, 2 pinned, 4 vibrate, 8 sound, 16
     * locked, 32 done, 64 repeating, 128 hidden.
     */
    public boolean hasSound() {
        return (this.options & 8) != 0;
    }

    public boolean hasVibrate() {
        return (this.options & 4) != 0;
    }

    public boolean isRepeating() {
        return (this.options & 64) != 0;
    }

    public Integer getBeginDay() {
        // Null unless begin is set and typeFlags bit 4 (date part) is on; the value is the day code of
        // begin.
        return this.begin != null && hasBegin() ? DateUtils.toDateCode(this.begin) : null;
    }

    public Integer getEndDay() {
        // Reads begin, not end, gated by typeFlags bit 8 (time part); the value is the time code of begin.
        return this.begin != null && hasEnd() ? DateUtils.toTimeCode(this.begin) : null;
    }

    public Float getRatio() {
        return this.limit != null ? DisplayUtils.microsToPercent(this.limit) : null;
    }

    public int getStartSlot() {
        return Task.gridRow(this.packed);
    }

    public int getEndSlot() {
        return Task.gridColumn(this.packed);
    }

    public boolean hasBegin() {
        return (this.typeFlags & 4) != 0;
    }

    public boolean hasEnd() {
        return (this.typeFlags & 8) != 0;
    }

    /**
     * True when the argument shares any bit with flags, so a mask of several bits matches if just
     * one of them is present.
     */
    public boolean matchesFlag(int flag) {
        return (flag & this.flags) != 0;
    }

    /**
     * Same any-bit test, made against typeFlags; matchesGroup(4) gives the same answer as
     * hasBegin().
     */
    public boolean matchesGroup(int group) {
        return (group & this.typeFlags) != 0;
    }

    /**
     * True only when flags has bit 128 and either minCount is null, or minCount is positive and
     * maxCount is null or below it. Example: minCount 5 with maxCount 3 gives true; maxCount 5 or
     * 7, or minCount 0, gives false.
     */
    public boolean isInRange() {
        boolean matches = matchesFlag(128);
        if (matches) {
            if (this.minCount != null) {
                if (this.minCount <= 0) {
                    return false;
                }
                if (this.maxCount != null && this.maxCount >= this.minCount) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True when any options bit is set, including bits that no getter here reads.
     */
    public boolean hasOptions() {
        return this.options != 0;
    }

    /**
     * kind 1 is primary and kind 0 secondary; any other kind is neither.
     */
    public boolean isPrimary() {
        return this.kind == 1;
    }

    public boolean isLocked() {
        return (this.options & 16) != 0;
    }

    public boolean isPinned() {
        return (this.options & 2) != 0;
    }

    public boolean isHidden() {
        return (this.options & 128) != 0;
    }

    public boolean isActive() {
        return (this.options & 1) != 0;
    }

    public boolean isDone() {
        return (this.options & 32) != 0;
    }

    public boolean isSecondary() {
        return this.kind == 0;
    }
}
