/*
 * Tracks a dated record's start date, due date, duration and name as committed values with pending
 * copies, using dirty bits 1, 2, 4 and 8 in that order. Setting the finish time also derives the
 * pending duration from the pending start and due dates, so the duration bit can change without a
 * direct duration call. Most getters return pending values, while getDueDate returns the committed
 * due date. forceCommit and revertChanges copy values in opposite directions, and both clear every
 * bit.
 */
package app.data.model;

import app.util.TimeUtil;
import app.util2.DateUtils;
import app.util2.ListOrder;
import app.util2.StringUtils;
import java.util.Date;

public class DatedRecord extends DirtyTracked implements ItemRecord {
    long id;
    long version;
    final String unusedLabel = null;
    Date createdDate;
    Date pendingCreatedDate;
    Date dueDate;
    Date pendingDueDate;
    final Integer unusedCount = null;
    Long duration;
    Long pendingDuration;
    String name;
    String pendingName;

    public DatedRecord(long id, long version, Date createdDate, Date dueDate, Long duration, String name) {
        this.id = id;
        this.version = version;
        this.createdDate = createdDate;
        this.pendingCreatedDate = createdDate;
        this.dueDate = dueDate;
        this.pendingDueDate = dueDate;
        this.duration = duration;
        this.pendingDuration = duration;
        this.name = name;
        this.pendingName = name;
    }

    /**
     * Only the version and start date are set here: id stays 0, and the due date, duration and
     * name stay null.
     */
    public DatedRecord(long version, Date createdDate) {
        this.version = version;
        this.createdDate = createdDate;
        this.pendingCreatedDate = createdDate;
    }

    public void forceCommit() {
        dirtyFlags = 0;
        createdDate = pendingCreatedDate;
        dueDate = pendingDueDate;
        duration = pendingDuration;
        name = pendingName;
    }

    @Override
    public void setStartTime(Date date) {
        // Does not recompute the duration. Because setFinishTime reads the pending start date, set
        // the start before the finish, or the duration comes from the old start.
        if (!DateUtils.datesEqual(date, pendingCreatedDate)) {
            pendingCreatedDate = date;
            updateDateFlag(date, createdDate, 1);
        }
    }

    @Override
    public Long getDuration() {
        return pendingDuration;
    }

    @Override
    public Date getStartTime() {
        return pendingCreatedDate;
    }

    @Override
    public void setFinishTime(Date dueDate) {
        if (DateUtils.datesEqual(dueDate, pendingDueDate)) return;

        pendingDueDate = dueDate;
        updateDateFlag(dueDate, this.dueDate, 1 << 1);

        // A null due date gives a null duration. Otherwise the duration is whatever
        // TimeUtil.secondsBetween returns for the pending start and due dates.
        Long durationSeconds = (pendingDueDate == null)
                ? null
                : TimeUtil.secondsBetween(pendingCreatedDate, pendingDueDate);

        // Results of zero or below become 0, so a result of -3600 is stored as 0.
        if (durationSeconds != null && durationSeconds <= 0L) durationSeconds = 0L;

        // Routed through setPendingDuration so that bit 4 tracks the derived value the same way it
        // tracks a direct change.
        setPendingDuration(durationSeconds);
    }

    @Override
    public boolean isModified() {
        return getDirtyFlags() != 0;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getDescription() {
        return pendingName;
    }

    @Override
    public void revertChanges() {
        // Pending values are restored only when some bit is set, because a clean record already
        // has equal copies.
        if (dirtyFlags != 0) {
            pendingCreatedDate = createdDate;
            pendingDueDate = dueDate;
            pendingDuration = duration;
            pendingName = name;
        }
        dirtyFlags = 0;
    }

    @Override
    public void setDescription(String name) {
        if (!StringUtils.equalStrings(name, pendingName)) {
            pendingName = name;
            // Bit 8 is set while the pending name differs from the committed name.
            updateStringFlag(name, this.name, 1 << 3);
        }
    }

    @Override
    public Date getFinishTime() {
        return pendingDueDate;
    }

    /**
     * The four low bits pass through in the same positions, so the mask equals dirtyFlags for the
     * bits this class sets.
     */
    public int getDirtyMask() {
        int flags = dirtyFlags;
        int mask = 0;
        if ((flags & 1) != 0) mask |= 1 << 0;
        if ((flags & 2) != 0) mask |= 1 << 1;
        if ((flags & 4) != 0) mask |= 1 << 2;
        if ((flags & 8) != 0) mask |= 1 << 3;
        return mask;
    }

    @Override
    public long getTaskId() {
        return version;
    }

    /**
     * Returns the committed due date, whereas getFinishTime returns the pending one.
     */
    public Date getDueDate() {
        return dueDate;
    }

    public void setPendingDuration(Long durationSeconds) {
        // An equal value leaves bit 4 untouched. Otherwise bit 4 is set while the pending duration
        // differs from the committed duration.
        if (!ListOrder.equal(durationSeconds, pendingDuration)) {
            pendingDuration = durationSeconds;
            updateLongObjectFlag(durationSeconds, this.duration, 1 << 2);
        }
    }

    public void setId(long id) {
        this.id = id;
    }
}
