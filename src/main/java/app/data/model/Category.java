package app.data.model;

import java.util.Date;

/**
 * Category record; created and modified can be reassigned after construction.
 */
public class Category {
    public final long remoteId;
    public final long serverId;
    public final String name;
    public final int type;
    public final String color;
    public final int order;
    final Integer maxCount;
    final Integer limit;
    public final int id;
    public final int version;
    final int flags;
    public final String note;
    public Date created;
    public Date lastUpdated;
    public Date modified;
    public DbHelper parent;

    public Category(int id, long remoteId, long serverId, int flags, String name, int type, String color, int order, Integer limit, Integer maxCount, String note, Date created, Date modified, int version) {
        this.id = id;
        this.remoteId = remoteId;
        this.serverId = serverId;
        this.flags = flags;
        this.name = name;
        this.type = type;
        this.color = color;
        this.order = order;
        this.limit = limit;
        this.maxCount = maxCount;
        this.note = note;
        this.created = created;
        this.modified = modified;
        this.version = version;
    }

    public boolean hasFlag(int flag) {
        // True only when every bit in flag is set, so a zero flag is always true.
        return (flags & flag) == flag;
    }

    /**
     * Without flag 128 this is false. With it, a missing maxCount means true; otherwise it needs
     * maxCount above 0 and limit absent or below maxCount.
     */
    public boolean isLimited() {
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
