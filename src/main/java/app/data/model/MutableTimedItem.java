/*
 * Timed item with six time values, each held as a baseline (startTime, endTime, dueTime,
 * reminderTime, snoozeTime, repeatTime) and a matching edited field whose name starts with
 * original. setStartEndDue and accumulate store edits and pass them with their baselines to the
 * inherited update helpers under bits 1, 2, 4 and 8, 16, 32. reset() copies the baselines back
 * over the edits and clears the bits. The Durations getters return the edited values, and
 * isRunning is true while any dirty bit is set.
 */
package app.data.model;

public class MutableTimedItem extends DirtyTracked implements Durations {
    final String title;
    long id;
    long startTime;
    long endTime;
    long reminderTime;
    long snoozeTime;
    long repeatTime;
    long dueTime;
    long originalReminderTime;
    long originalRepeatTime;
    long originalSnoozeTime;
    long originalStartTime;
    long originalEndTime;
    long originalDueTime;

    public MutableTimedItem(long id, String title, long start, long end, long due, long reminder, long snooze, long repeat) {
        this.id = id;
        this.title = title;
        startTime = start;
        originalStartTime = start;
        endTime = end;
        originalEndTime = end;
        dueTime = due;
        originalDueTime = due;
        reminderTime = reminder;
        originalReminderTime = reminder;
        snoozeTime = snooze;
        originalSnoozeTime = snooze;
        repeatTime = repeat;
        originalRepeatTime = repeat;
    }

    /**
     * Leaves id and every time at 0.
     */
    public MutableTimedItem(String title) {
        this.title = title;
    }

    /**
     * Returns the id, not a time.
     */
    @Override
    public long getStart() {
        return id;
    }

    /**
     * Getters map to edited fields as written: getCount is start, getRemaining end, getTotal due,
     * getElapsed reminder, getPaused snooze and getEnd repeat.
     */
    @Override
    public long getCount() {
        return originalStartTime;
    }

    @Override
    public long getPaused() {
        return originalSnoozeTime;
    }

    @Override
    public long getTotal() {
        return originalDueTime;
    }

    @Override
    public void accumulate(long reminder, long snooze, long repeat) {
        // Each of the three values is checked on its own, so accumulate(r, s, p) with only r
        // changed touches bit 8 alone.
        if (reminder != originalReminderTime) {
            originalReminderTime = reminder;
            updateLongFlag(reminder, reminderTime, 8);
        }
        if (snooze != originalSnoozeTime) {
            originalSnoozeTime = snooze;
            updateLongFlag(snooze, snoozeTime, 16);
        }
        if (repeat != originalRepeatTime) {
            originalRepeatTime = repeat;
            updateLongFlag(repeat, repeatTime, 32);
        }
    }

    /**
     * Sets the edited values back to the baselines, unlike EditableItem.reset, which keeps the
     * edits.
     */
    public void reset() {
        dirtyFlags = 0;
        originalStartTime = startTime;
        originalEndTime = endTime;
        originalDueTime = dueTime;
        originalReminderTime = reminderTime;
        originalSnoozeTime = snoozeTime;
        originalRepeatTime = repeatTime;
    }

    @Override
    public String getLabel() {
        return title;
    }

    @Override
    public long getEnd() {
        return originalRepeatTime;
    }

    @Override
    public boolean isRunning() {
        return getDirtyFlags() != 0;
    }

    @Override
    public long getElapsed() {
        return originalReminderTime;
    }

    @Override
    public long getRemaining() {
        return originalEndTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setStartEndDue(long start, long end, long due) {
        // An unchanged start, end or due skips its helper call, so its dirty bit is left as it
        // was.
        if (start != originalStartTime) {
            originalStartTime = start;
            updateLongFlag(start, startTime, 1);
        }
        if (end != originalEndTime) {
            originalEndTime = end;
            updateLongFlag(end, endTime, 2);
        }
        if (due != originalDueTime) {
            originalDueTime = due;
            updateLongFlag(due, dueTime, 4);
        }
    }
}
