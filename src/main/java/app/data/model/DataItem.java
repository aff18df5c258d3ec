/*
 * Keeps an editable item with a committed and an edited copy of name, description, date, level and
 * colour, plus a dirty bit per field: 1 name, 2 date, 4 description, 8 level, 16 colour. The name,
 * description, date, level and colour setters change the edited copy only when the value differs,
 * then set or clear that field's bit against the committed copy. commit copies edited into
 * committed and clears the bits, and revert copies the other way. saveState and restoreState carry
 * both copies and the bits through a Bundle.
 */
package app.data.model;

import android.os.Bundle;

import app.log.ErrorLogger;
import app.util2.DateFormats;
import app.util2.DateUtils;
import app.util2.IntegerUtils;
import app.util2.StringUtils;

import java.text.ParseException;
import java.util.Date;

// title, note, startDate and position hold the committed values;
// subtitle, link, endDate and priority hold the edited ones.
public class DataItem extends DirtyTracked implements ItemEditor {
    String subtitle;
    String link;
    String title;
    Date endDate;
    String note;
    long id;
    int position;
    int priority;
    Date startDate;
    // color is the edited colour, savedColor the committed one (dirty bit 16); null is none.
    Integer color;
    Integer savedColor;

    /**
     * Package-private constructor used by copy; it takes committed and edited values separately,
     * so the two sets can differ from the start.
     */
    DataItem(long id, String title, String subtitle, Date startDate, Date endDate, String note, String link, int position, int priority) {
        this.id = id;
        this.title = title;
        this.subtitle = subtitle;
        this.startDate = startDate;
        this.endDate = endDate;
        this.note = note;
        this.link = link;
        this.position = position;
        this.priority = priority;
    }

    /**
     * Starts unmodified: each committed field gets the same value as its edited twin, and priority
     * copies position.
     */
    public DataItem(long id, String subtitle, Date startDate, String link, int position) {
        this.id = id;
        this.title = subtitle;
        this.subtitle = subtitle;
        this.startDate = startDate;
        this.endDate = startDate;
        this.note = link;
        this.link = link;
        this.position = position;
        this.priority = position;
    }

    /**
     * The colour goes into both the edited and the saved slot, so colour is not dirty at the
     * start.
     */
    public DataItem(long id, String subtitle, Date startDate, String link, int position, Integer color) {
        this(id, subtitle, startDate, link, position);
        this.color = color;
        this.savedColor = color;
    }

    public Integer getColor() {
        return this.color;
    }

    /**
     * Bit 16 follows the comparison with savedColor, not the fact of a change: with savedColor 5,
     * setting 7 sets the bit and setting 5 again clears it.
     */
    public void setColor(Integer color) {
        if (!IntegerUtils.integersEqual(color, this.color)) {
            this.color = color;
            if (IntegerUtils.integersEqual(color, this.savedColor)) {
                this.dirtyFlags &= ~16;
            } else {
                this.dirtyFlags |= 16;
            }
        }
    }

    /**
     * Only the two dates are set, both to the same value; names, description and colours stay
     * null, and id, position and priority stay 0.
     */
    public DataItem(Date startDate) {
        this.startDate = startDate;
        this.endDate = startDate;
    }

    @Override
    public void setLevel(int priority) {
        if (priority != this.priority) {
            this.priority = priority;
            // Like the other setters, it hands the helper the new value, the committed counterpart
            // and this field's dirty bit, here position and 8.
            updateIntFlag(priority, this.position, 8);
        }
    }

    @Override
    public void commit() {
        // Colour is copied too, so a revert right after a commit leaves every field at its
        // committed value.
        this.dirtyFlags = 0;
        this.title = this.subtitle;
        this.note = this.link;
        this.startDate = this.endDate;
        this.position = this.priority;
        this.savedColor = this.color;
    }

    @Override
    public void setDate(Date endDate) {
        if (!DateUtils.datesEqual(endDate, this.endDate)) {
            this.endDate = endDate;
            updateDateFlag(endDate, this.startDate, 2);
        }
    }

    @Override
    public int getLevel() {
        return this.priority;
    }

    @Override
    public void restoreState(Bundle bundle) {
        String dateStr;
        // Keys must match those used in saveState. Dates are stored as formatted strings; if parsing
        // fails, the error is logged and the current value is kept.
        this.id = bundle.getLong("t1");
        this.title = bundle.getString("t3");
        this.subtitle = bundle.getString("t2");
        Date newStartDate = null;
        try {
            dateStr = bundle.getString("t5");
            if (dateStr != null) {
                newStartDate = DateFormats.getFormat().parse(dateStr);
            }
            this.startDate = newStartDate;
        } catch (ParseException e) {
            ErrorLogger.logError(e, 478);
        }
        try {
            Date newEndDate = null;
            dateStr = bundle.getString("t4");
            if (dateStr != null) {
                newEndDate = DateFormats.getFormat().parse(dateStr);
            }
            this.endDate = newEndDate;
        } catch (ParseException e2) {
            ErrorLogger.logError(e2, 479);
        }
        this.note = bundle.getString("t7");
        this.link = bundle.getString("t6");
        this.position = bundle.getInt("t9");
        this.priority = bundle.getInt("t8");
        // Dirty bits come back as saved rather than being recomputed, so an item saved mid-edit
        // returns still modified.
        this.dirtyFlags = bundle.getInt("t10");
        // t11 and t12 are written only for non-null colours, so a missing key maps back to null.
        this.color = bundle.containsKey("t11") ? bundle.getInt("t11") : null;
        this.savedColor = bundle.containsKey("t12") ? bundle.getInt("t12") : null;
    }

    @Override
    public boolean isModified() {
        return getDirtyFlags() != 0;
    }

    public long getId() {
        return this.id;
    }

    @Override
    public String getDescription() {
        return this.link;
    }

    @Override
    public void revert() {
        if (this.dirtyFlags != 0) {
            this.subtitle = this.title;
            this.link = this.note;
            this.endDate = this.startDate;
            this.priority = this.position;
            this.color = this.savedColor;
        }
        this.dirtyFlags = 0;
    }

    @Override
    public void setDescription(String link) {
        if (!StringUtils.equalStrings(link, this.link)) {
            this.link = link;
            updateStringFlag(link, this.note, 4);
        }
    }

    @Override
    public String getName() {
        return this.subtitle;
    }

    @Override
    public void setName(String subtitle) {
        if (!StringUtils.equalStrings(subtitle, this.subtitle)) {
            this.subtitle = subtitle;
            updateStringFlag(subtitle, this.title, 1);
        }
    }

    @Override
    public Date getDate() {
        return this.endDate;
    }

    @Override
    public ItemEditor copy() {
        // The copy carries both value sets, both colours and the dirty bits, so its modified state
        // matches the source's.
        DataItem item = new DataItem(this.id, this.title, this.subtitle, this.startDate, this.endDate, this.note, this.link, this.position, this.priority);
        item.color = this.color;
        item.savedColor = this.savedColor;
        item.dirtyFlags = this.dirtyFlags;
        return item;
    }

    /**
     * Copies bits 1, 2, 4 and 8 of dirtyFlags and drops the colour bit 16. Example: dirtyFlags 26
     * (16 + 8 + 2) gives 10.
     */
    public int getFlags() {
        int flagsResult = 0;
        int flags = this.dirtyFlags;
        if ((flags & 1) != 0) {
            flagsResult = 0 | 1;
        }
        if ((flags & 2) != 0) {
            flagsResult |= 2;
        }
        if ((flags & 4) != 0) {
            flagsResult |= 4;
        }
        if ((flags & 8) != 0) {
            return flagsResult | 8;
        }
        return flagsResult;
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void saveState(Bundle bundle) {
        String str4;
        // Keys pair committed and edited values: t3/t2 name, t5/t4 date, t7/t6 description, t9/t8
        // level, t12/t11 colour; t1 is the id and t10 the dirty bits.
        bundle.putLong("t1", this.id);
        bundle.putString("t3", this.title);
        bundle.putString("t2", this.subtitle);
        String str;
        if (this.startDate != null) {
            // Dates use the DateFormats pattern that restoreState parses with.
            str = DateFormats.getFormat().format(this.startDate);
        } else {
            str = null;
        }
        bundle.putString("t5", str);
        if (this.endDate != null) {
            str4 = DateFormats.getFormat().format(this.endDate);
        } else {
            str4 = null;
        }
        bundle.putString("t4", str4);
        bundle.putString("t7", this.note);
        bundle.putString("t6", this.link);
        bundle.putInt("t9", this.position);
        bundle.putInt("t8", this.priority);
        bundle.putInt("t10", this.dirtyFlags);
        if (this.color != null) {
            bundle.putInt("t11", this.color);
        }
        if (this.savedColor != null) {
            bundle.putInt("t12", this.savedColor);
        }
    }
}
