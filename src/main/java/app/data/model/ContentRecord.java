/*
 * Holds a content record as committed values plus pending copies, with one dirty bit per field
 * that a setter raises while the pending value differs from the committed one. Getters return the
 * pending values. forceCommit moves pending values into the committed side, and reset moves
 * committed values back into the pending side; both clear every bit. getDirtyMask hands the bits
 * to callers in a different field order.
 */
package app.data.model;

import app.util2.DateUtils;
import app.util2.IntegerUtils;
import app.util2.StringUtils;
import java.util.Date;

public class ContentRecord extends DirtyTracked implements Trackable {
    long id;
    long version;
    Integer priority;
    Integer pendingPriority;
    String name;
    String pendingName;
    String title;
    String pendingTitle;
    String description;
    String pendingDescription;
    Date date;
    Date pendingDate;

    /**
     * Both copies start equal, so a record built here has no dirty bits.
     */
    public ContentRecord(long id, long version, Integer priority, String name, String title, String description, Date date) {
        this.id = id;
        this.version = version;
        this.priority = priority;
        this.pendingPriority = priority;
        this.name = name;
        this.pendingName = name;
        this.title = title;
        this.pendingTitle = title;
        this.description = description;
        this.pendingDescription = description;
        this.date = date;
        this.pendingDate = date;
    }

    /**
     * Leaves id at 0 until setId assigns one.
     */
    public ContentRecord(long version, Integer priority, String name, String title, String description, Date date) {
        this.version = version;
        this.name = name;
        this.pendingName = name;
        this.title = title;
        this.pendingTitle = title;
        this.description = description;
        this.pendingDescription = description;
        this.priority = priority;
        this.pendingPriority = priority;
        this.date = date;
        this.pendingDate = date;
    }

    /**
     * Afterwards both copies are equal, so later setters measure changes against these newly
     * committed values.
     */
    public void forceCommit() {
        dirtyFlags = 0;
        priority = pendingPriority;
        name = pendingName;
        title = pendingTitle;
        description = pendingDescription;
        date = pendingDate;
    }

    @Override
    public void setName(String title) {
        // Writes the pending title under bit 4. An equal value leaves the bit as it is, and
        // setting the committed title back clears the bit.
        if (!StringUtils.equalStrings(title, pendingTitle)) {
            pendingTitle = title;
            updateStringFlag(title, this.title, 4);
        }
    }

    @Override
    public Integer getCount() {
        return pendingPriority;
    }

    @Override
    public boolean isReady() {
        return getDirtyFlags() != 0;
    }

    @Override
    public long getTimestamp() {
        return id;
    }

    @Override
    public String getSubtitle() {
        return pendingName;
    }

    @Override
    public void setCount(Integer priority) {
        // Uses the same pattern under bit 1 for the pending priority, with null-aware comparison
        // through IntegerUtils.
        if (!IntegerUtils.integersEqual(priority, pendingPriority)) {
            pendingPriority = priority;
            updateIntegerFlag(priority, this.priority, 1);
        }
    }

    @Override
    public void reset() {
        // Pending values are copied back only when some bit is set, because a clean record already
        // has equal copies.
        if (dirtyFlags != 0) {
            pendingPriority = priority;
            pendingName = name;
            pendingTitle = title;
            pendingDescription = description;
            pendingDate = date;
        }
        dirtyFlags = 0;
    }

    @Override
    public void setSubtitle(String name) {
        // Writes the pending name under bit 2 and compares it against the committed name.
        if (!StringUtils.equalStrings(name, pendingName)) {
            pendingName = name;
            updateStringFlag(name, this.name, 2);
        }
    }

    @Override
    public String getLabel() {
        return pendingDescription;
    }

    @Override
    public String getNote() {
        return pendingTitle;
    }

    @Override
    public void setDate(Date date) {
        // Writes the pending date under bit 16, using DateUtils to compare the two dates.
        if (!DateUtils.datesEqual(date, pendingDate)) {
            pendingDate = date;
            updateDateFlag(date, this.date, 16);
        }
    }

    @Override
    public Date getDate() {
        return pendingDate;
    }

    // Remaps the internal dirty bits to the external field order.
    public int getDirtyMask() {
        // Internal bits are 1 priority, 2 name, 4 title, 8 description and 16 date. For example, a
        // change made only through setDate gives flags 16 and mask 2, and setCount plus
        // setSubtitle give flags 3 and mask 1|4 = 5.
        int flags = dirtyFlags;
        int mask = 0;
        if ((flags & 1) != 0) mask |= 1 << 0;
        if ((flags & 2) != 0) mask |= 1 << 2;
        if ((flags & 4) != 0) mask |= 1 << 3;
        if ((flags & 8) != 0) mask |= 1 << 4;
        if ((flags & 16) != 0) mask |= 1 << 1;
        return mask;
    }

    @Override
    public long getDuration() {
        return version;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setNote(String title) {
        // Writes the pending description under bit 8 and compares it against the committed
        // description.
        if (!StringUtils.equalStrings(title, pendingDescription)) {
            pendingDescription = title;
            updateStringFlag(title, this.description, 8);
        }
    }
}
