/*
 * Holds one reminder for a task or iteration. Its ids, texts, type codes, bit flags and optional
 * counter limits are fixed at construction, while the dates, lastUpdated and tag stay open to
 * change. lastUpdated and tag are not set by the constructor and stay null until assigned. The
 * flags and limits together decide whether a counter applies.
 */
package app.data.model;

import java.util.Date;

/**
 * Reminder record of a task or one of its iterations; dueDate and alarmDate can be reassigned
 * after construction.
 */
public class Category {
    public final long taskId;
    public final long iterationId;
    public final String title;
    public final int type;
    public final String subText;
    public final int actionType;
    final Integer maxCount;
    final Integer limit;
    public final int id;
    public final int version;
    final int flags;
    public final String description;
    public Date dueDate;
    public Date lastUpdated;
    public Date alarmDate;
    public Tag tag;

    public Category(int id, long taskId, long iterationId, int flags, String title, int type, String subText, int actionType, Integer limit, Integer maxCount, String description, Date dueDate, Date alarmDate, int version) {
        this.id = id;
        this.taskId = taskId;
        this.iterationId = iterationId;
        this.flags = flags;
        this.title = title;
        this.type = type;
        this.subText = subText;
        this.actionType = actionType;
        this.limit = limit;
        this.maxCount = maxCount;
        this.description = description;
        this.dueDate = dueDate;
        this.alarmDate = alarmDate;
        this.version = version;
    }

    /**
     * True only when every bit of flag is set, so hasFlag(0) is always true and hasFlag(3) needs
     * both bit 1 and bit 2.
     */
    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    /**
     * Needs flag bit 128. A null maxCount then allows the counter, while a maxCount of zero or
     * less, or a limit at or above maxCount, rules it out. For example, maxCount 5 with limit 4
     * gives true and limit 5 gives false.
     */
    public boolean hasCounter() {
        if (hasFlag(128)) {
            if (maxCount != null) {
                if (maxCount.intValue() <= 0) {
                    return false;
                }
                if (limit != null && limit.intValue() >= maxCount.intValue()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}
