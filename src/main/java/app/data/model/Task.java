/*
 * Holds one editable task record and tracks its changes. Values come from a database cursor row or
 * a saved Bundle, are edited through setters that update dirtyFlags, and are then either committed
 * as the new baseline or reverted. Date and time edits go through setDate, setTime and
 * setTimeZone. These keep flag bits 4 and 8 in step with dueDate and shift between stored instants
 * and local wall time using the zone code. When flag bit 2 is set, the progress strings minValue,
 * midValue and maxValue derive one another, and recalcPercentage then rewrites percentDone from
 * min over max. saveState and restoreState must agree on bundle keys, and getPackedFlags
 * translates dirty bits into a separate change mask.
 */
package app.data.model;

import android.database.Cursor;
import android.os.Bundle;

import app.log.ErrorLogger;
import app.timezone.DefaultZones;
import app.util.DisplayUtils;
import app.util.RecurrenceUtil;
import app.util2.DateFormats;
import app.util2.DateUtils;
import app.util2.IntegerUtils;
import app.util2.LongArrays;
import app.util2.StringFormat;
import app.util2.StringUtils;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Each tracked value has a prev twin that holds the last committed baseline. Setters compare the
 * new value with that twin and set or clear one bit in dirtyFlags, so revertChanges can revert and
 * getPackedFlags can report what changed. Bit Integer.MIN_VALUE is kept separately for changes to
 * the alarm list.
 */
public class Task extends DirtyTracked implements ItemState {
    /**
     * Every pair below is a baseline twin followed by the live value. commitChanges copies live
     * into prev, revertChanges copies prev back, and copy and saveState carry both, so a new
     * tracked field must be added to all of them and to restoreState.
     */
    int prevStatusCode;
    /**
     * Zone code read by getTimeZoneId and handed to DefaultZones together with timeZone;
     * setTimeZone changes both at once.
     */
    int statusCode;
    /**
     * Row id, set directly by setId and never dirty-tracked.
     */
    long id;
    /**
     * Not read from the cursor and not dirty-tracked; only setUid, saveState and restoreState
     * write it.
     */
    String uid;
    long prevStartTime;
    long startTime;
    long prevEndTime;
    long endTime;
    int prevPriority;
    int priority;
    int prevStatus;
    /**
     * Bit set tested by hasComponent, which needs every requested bit; changes record dirty bit 8.
     */
    int status;
    int prevFlags;
    /**
     * Bit set of options: 1 collapsed progress, 2 manual progress, 4 date part, 8 time part, 16
     * collapsed iterations, 32 notification, 64 iterated by parent, 128 complete after action.
     * Changes record dirty bit 16.
     */
    int flags;
    String prevSummary;
    String summary;
    int prevRank;
    int rank;
    int prevOrder;
    int order;
    String prevDescription;
    String description;
    int prevViewFlags;
    /**
     * Two packed bytes: the low byte is read by getActionMode and the high byte by getActionType.
     */
    int viewFlags;
    Integer prevCompletedCount;
    Integer completedCount;
    Integer prevTotalCount;
    Integer totalCount;
    String prevTitle;
    String title;
    Integer prevPercentDone;
    /**
     * Stored as an integer, written through setProgressUnit and converted through DisplayUtils by
     * getProgress and getProgressPercent.
     */
    Integer percentDone;
    String prevMinValue;
    /**
     * minValue, midValue and maxValue are the progress-done, remaining and total strings. They
     * stay as text and are parsed only when derived values or the percentage are recomputed, and
     * countDecimals reads them to pick output precision.
     */
    String minValue;
    String prevMidValue;
    String midValue;
    String prevMaxValue;
    String maxValue;
    Date prevDueDate;
    /**
     * Stored instant. When flag 8 is set and statusCode is not -1, getDate and getTime convert it
     * to local wall time before splitting it.
     */
    Date dueDate;
    String prevTimeZone;
    String timeZone;
    String prevLocation;
    String location;
    int prevTimeSpent;
    /**
     * Packed grid index row * 8 + column, split by getMaxDuration and getMaxDurationMode.
     */
    int timeSpent;
    Integer prevEstimate;
    Integer estimate;
    Integer prevSortKey;
    Integer sortKey;
    Integer prevReminderOffset;
    Integer reminderOffset;
    int prevSyncFlags;
    /**
     * Bit set exposed as getStyle. Each of bits 1 to 128 has its own boolean setter, all routed
     * through setStyle so that dirty bit 33554432 is kept.
     */
    int syncFlags;
    boolean prevRunning;
    boolean running;
    boolean prevActive;
    boolean active;
    int prevVersion;
    int version;
    long[] prevLinkedIds;
    /**
     * setCategoryIds and setImageIds replace these arrays by assignment; the baseline copies
     * become clones in commitChanges.
     */
    long[] linkedIds;
    long[] prevChildIds;
    long[] childIds;
    /**
     * No baseline twin and no setter here; it is read through getSubtaskCount and carried by copy
     * and the bundle.
     */
    int revision;
    /**
     * Items are ItemView; saveState, removeIteration and setIterations cast them to JsonRecord.
     * Changes to the list set only the sign bit of dirtyFlags.
     */
    ArrayList alarms;
    /**
     * Baseline for alarms, rebuilt through RecurrenceUtil.copyList by commitChanges and
     * setAlarmList and read back by revertChanges.
     */
    ArrayList alarmsBackup;
    /**
     * Only stored and carried by copy; it is neither dirty-tracked nor written by saveState.
     */
    Date snoozeUntil;

    static String[] keyTable;
    static long[] emptyLongs;

    public static String[] getKeyTable() {
        // Builds the array on the first call. Every caller then gets the same array instance, so
        // changing an element changes it for all of them.
        if (keyTable == null) {
            keyTable = new String[] { "i", "p", "j", "q", "c", "s", "n", "im", "r", "d", "x", "cd", "ct", "qu", "h", "m", "pr",
                    "t", "v", "z", "y", "nd", "md", "l", "b", "o", "f", "a", "k", "u", "e" };
        }
        return keyTable;
    }

    public static long[] getEmptyLongs() {
        // Single shared empty array. hasLinkedIds compares against this exact instance, so putting
        // a different empty array in linkedIds changes that answer.
        if (emptyLongs == null) {
            emptyLongs = new long[0];
        }
        return emptyLongs;
    }

    /**
     * A statusCode of -1 means no zone code. getDate, getTime, setTime and setDate then skip
     * zone conversion, and saveState omits keys t38/t39.
     */
    public Task() {
        prevStatusCode = -1;
        statusCode = -1;
        // linkedIds starts as the shared empty array while prevLinkedIds and childIds stay null,
        // so a new task has hasLinkedIds false and getChildCount 0.
        linkedIds = getEmptyLongs();
    }

    /**
     * Reads columns 0 to 30 by position, so the query must list them in exactly this order. Each
     * value is also copied to its prev twin, so a loaded task starts with no difference from its
     * baseline. A ParseException from column 18 propagates to the caller.
     */
    public Task(Cursor cursor, long[] linkedIds, long[] childIds, SimpleDateFormat dateFormat) throws ParseException {
        this.id = cursor.getLong(0);
        // A null start column becomes 0 rather than null, because startTime is a primitive long.
        long start = cursor.isNull(1) ? 0L : cursor.getLong(1);
        this.startTime = start;
        this.prevStartTime = start;
        this.endTime = cursor.getLong(2);
        this.prevEndTime = this.endTime;
        this.priority = cursor.getInt(3);
        this.prevPriority = this.priority;
        this.status = cursor.getInt(4);
        this.prevStatus = this.status;
        this.flags = cursor.getInt(5);
        this.prevFlags = this.flags;
        this.summary = cursor.getString(6);
        this.prevSummary = this.summary;
        this.rank = cursor.getInt(7);
        this.prevRank = this.rank;
        this.order = cursor.getInt(8);
        this.prevOrder = this.order;
        this.description = cursor.getString(9);
        this.prevDescription = this.description;
        this.viewFlags = cursor.getInt(10);
        this.prevViewFlags = this.viewFlags;
        // Nullable integer columns map to null instead of 0, keeping "not set" distinct from zero;
        // columns 12, 14, 23, 24 and 25 follow the same pattern.
        Integer number = cursor.isNull(11) ? null : Integer.valueOf(cursor.getInt(11));
        this.completedCount = number;
        this.prevCompletedCount = number;
        number = cursor.isNull(12) ? null : Integer.valueOf(cursor.getInt(12));
        this.totalCount = number;
        this.prevTotalCount = number;
        this.title = cursor.getString(13);
        this.prevTitle = this.title;
        number = cursor.isNull(14) ? null : Integer.valueOf(cursor.getInt(14));
        this.percentDone = number;
        this.prevPercentDone = number;
        this.minValue = cursor.getString(15);
        this.prevMinValue = this.minValue;
        this.midValue = cursor.getString(16);
        this.prevMidValue = this.midValue;
        this.maxValue = cursor.getString(17);
        this.prevMaxValue = this.maxValue;
        // Column 18 is text parsed with the caller's format; a null column gives a null due date.
        Date date = cursor.isNull(18) ? null : dateFormat.parse(cursor.getString(18));
        this.dueDate = date;
        this.prevDueDate = date;
        this.statusCode = cursor.getInt(19);
        this.prevStatusCode = this.statusCode;
        this.timeZone = cursor.getString(20);
        this.prevTimeZone = this.timeZone;
        this.location = cursor.getString(21);
        this.prevLocation = this.location;
        this.timeSpent = cursor.getInt(22);
        this.prevTimeSpent = this.timeSpent;
        number = cursor.isNull(23) ? null : Integer.valueOf(cursor.getInt(23));
        this.estimate = number;
        this.prevEstimate = number;
        number = cursor.isNull(24) ? null : Integer.valueOf(cursor.getInt(24));
        this.sortKey = number;
        this.prevSortKey = number;
        number = cursor.isNull(25) ? null : Integer.valueOf(cursor.getInt(25));
        this.reminderOffset = number;
        this.prevReminderOffset = number;
        this.syncFlags = cursor.getInt(26);
        this.prevSyncFlags = this.syncFlags;
        // Columns 27 and 28 hold integers, and any nonzero value reads as true.
        boolean enabled = cursor.getInt(27) != 0;
        this.running = enabled;
        this.prevRunning = enabled;
        enabled = cursor.getInt(28) != 0;
        this.active = enabled;
        this.prevActive = enabled;
        // revision has no prev twin, so commitChanges, revertChanges and dirty tracking never touch it.
        this.revision = cursor.getInt(29);
        this.version = cursor.getInt(30);
        this.prevVersion = this.version;
        // Current and baseline share the caller's arrays here; commitChanges later swaps the
        // baselines for clones.
        this.linkedIds = linkedIds;
        this.prevLinkedIds = this.linkedIds;
        this.childIds = childIds;
        this.prevChildIds = this.childIds;
    }

    /**
     * Puts low in bits 0-7 and high from bit 8 up. low must be 0 to 255 or it spills into the high
     * byte. Example: packFlags(3, 2) = 3 | 512 = 515.
     */
    public static int packFlags(int low, int high) {
        return low | high << 8;
    }

    /**
     * Example: lowByte(515) = 3.
     */
    public static int lowByte(int value) {
        return value & 255;
    }

    /**
     * The char literal is 0xFF00, so only bits 8-15 survive. Example: highByte(515) = 2; bits
     * above 15 are dropped.
     */
    public static int highByte(int value) {
        return (value & '\uff00') >> 8;
    }

    /**
     * timeSpent is a grid index with 8 columns per row. Example: gridRow(29) = 3, gridColumn(29) =
     * 5, and gridIndex(3, 5) gives 29 back; a column outside 0 to 7 would not round-trip.
     */
    public static int gridRow(int index) {
        return index / 8;
    }

    public static int gridColumn(int index) {
        return index % 8;
    }

    public static int gridIndex(int row, int column) {
        return row * 8 + column;
    }

    /**
     * Locale.ENGLISH makes the decimal separator a dot, and disabling grouping stops thousands
     * separators from appearing, so the text can be parsed again by Double.parseDouble and by
     * format.parse in setProgress. Passing -1 leaves the format's default maximum number of fraction
     * digits in place.
     */
    public static NumberFormat numberFormat(int maxFractionDigits) {
        NumberFormat format = NumberFormat.getNumberInstance(Locale.ENGLISH);
        format.setGroupingUsed(false);
        // A minimum of 0 fraction digits drops trailing zeros. With a maximum of 2, 7.5 prints as
        // "7.5" and 7.456 as "7.46".
        format.setMinimumFractionDigits(0);
        if (maxFractionDigits != -1) {
            format.setMaximumFractionDigits(maxFractionDigits);
        }
        return format;
    }

    @Override
    public String getQuantity() {
        // title is the field behind getQuantity and setQuantity.
        return this.title;
    }

    @Override
    public boolean isTimeSet() {
        // Bit 8 of flags marks that dueDate carries a time part.
        return this.hasFlag(8);
    }

    @Override
    public void setSectionId(long value) {
        // endTime backs getSectionId. Dirty bit 2 is compared against prevEndTime, the value
        // getOriginalSectionId returns.
        if (value != this.endTime) {
            this.endTime = value;
            this.updateLongFlag(value, this.prevEndTime, 2);
        }
    }

    @Override
    public void setNotificationEnabled(boolean value) {
        // Flag bit 32. -33 is ~32, so false clears only that bit, and setFlags records dirty bit
        // 16.
        if (value != this.isNotificationEnabled()) {
            this.setFlags(value ? this.flags | 32 : this.flags & -33);
        }
    }

    @Override
    public void setQuantity(String value) {
        // The equality check skips work when the text is unchanged. Otherwise the dirty bit is set
        // or cleared by comparing with prevTitle, so entering the old value again clears it; dirty
        // bit 4096.
        if (!StringUtils.equalStrings(value, this.title)) {
            this.title = value;
            this.updateStringFlag(value, this.prevTitle, 4096);
        }
    }

    @Override
    public void setNotificationDelays(String value) {
        // location backs the notification delay string; dirty bit 1048576.
        if (!StringUtils.equalStrings(value, this.location)) {
            this.location = value;
            this.updateStringFlag(value, this.prevLocation, 1048576);
        }
    }

    @Override
    public int getTimeZoneId() {
        // Returns statusCode, the zone code paired with getTimeZoneName.
        return this.statusCode;
    }

    @Override
    public void setType(int value) {
        // priority holds the type: isTask checks for 0 and isConvertibleToTask for 1; dirty bit 4.
        if (value != this.priority) {
            this.priority = value;
            this.updateIntFlag(value, this.prevPriority, 4);
        }
    }

    @Override
    public String getTimeZoneName() {
        return this.timeZone;
    }

    @Override
    public int getFlags() {
        return this.flags;
    }

    /**
     * Flag bit 4 marks that a date part is set and bit 8 marks that a time part is set, so 12
     * means both. When only a time is given, it is anchored on the fixed date code 19700102. A
     * null time with a date set keeps the date alone at 23:59:59. A null time with no date clears
     * both bits and the due date. The date code must be read before setFlags changes the flags,
     * because getDate depends on bit 4.
     */
    @Override
    public void setTime(Integer timeCode) {
        int currentFlags = this.getFlags();
        Integer dateCode = this.getDate();
        Date result;
        if (timeCode != null) {
            int code;
            // Example: flags 4 with a date code and a new time become 4 | 12 = 12, and the due
            // date is built from both.
            if (dateCode != null && (currentFlags & 4) != 0) {
                this.setFlags(currentFlags | 12);
                code = dateCode;
            } else {
                // -5 is ~4: the date bit is dropped and the time bit set, so flags 0 become 8.
                this.setFlags(currentFlags & -5 | 8);
                code = 19700102;
            }

            // The codes are taken as local wall time and shifted to an instant when a zone code is
            // set; getTime and getDate apply the reverse shift.
            result = DateUtils.toDateTime(code, timeCode);
            code = this.getTimeZoneId();
            if (code != -1) {
                result.setTime(DefaultZones.fromLocal(result.getTime(), this.getTimeZoneName(), code));
            }
        } else if (dateCode != null && (currentFlags & 4) != 0) {
            // -9 is ~8, so flags 12 become 4 and keep only the date bit.
            this.setFlags(currentFlags & -9 | 4);
            result = DateUtils.atTime(dateCode, 23, 59, 59);
        } else {
            // -13 is ~12 and clears both bits, so flags 12 become 0.
            this.setFlags(currentFlags & -13);
            result = null;
        }

        // setDueDate records dirty bit 131072 only when the resulting date differs.
        this.setDueDate(result);
    }

    @Override
    public long getSectionId() {
        return this.endTime;
    }

    @Override
    public int getMaxDuration() {
        return gridRow(this.getTimeSpent());
    }

    @Override
    public int getType() {
        return this.priority;
    }

    /**
     * Only when every bit of 128 is set in status does this increment completedCount (null counts
     * as 0, giving 1) and then let updateProgressFromCounter recompute the percentage. Otherwise nothing changes.
     */
    @Override
    public boolean isShown() {
        boolean shown;
        if (this.hasComponent(128)) {
            this.setCounterDone(this.completedCount != null ? this.completedCount + 1 : 1);
            this.updateProgressFromCounter();
            shown = true;
        } else {
            shown = false;
        }

        return shown;
    }

    @Override
    public String getNotificationDelays() {
        return this.location;
    }

    @Override
    public Date getDateTime() {
        return this.dueDate;
    }

    @Override
    public int getMaxDurationMode() {
        return gridColumn(this.getTimeSpent());
    }

    public int getViewFlags() {
        return this.viewFlags;
    }

    @Override
    public void setBookmark(Integer value) {
        // sortKey with dirty bit 8388608; getPrevSortKey exposes its baseline.
        if (!IntegerUtils.integersEqual(value, this.sortKey)) {
            this.sortKey = value;
            this.updateIntegerFlag(value, this.prevSortKey, 8388608);
        }
    }

    /**
     * Reads the keys that saveState writes, and both sides must use the same key names. Integer
     * keys that are absent restore as null. Absent t38/t39 restore as -1 and absent t44/t45 as 0,
     * matching the values that saveState leaves out.
     */
    @Override
    public void restoreState(Bundle bundle) {
        this.id = bundle.getLong("t0");
        this.uid = bundle.getString("t1");
        this.prevStartTime = bundle.getLong("t2");
        this.startTime = bundle.getLong("t3");
        this.prevEndTime = bundle.getLong("t4");
        this.endTime = bundle.getLong("t5");
        this.prevPriority = bundle.getInt("t6");
        this.priority = bundle.getInt("t7");
        this.prevStatus = bundle.getInt("t8");
        this.status = bundle.getInt("t9");
        this.prevFlags = bundle.getInt("t10");
        this.flags = bundle.getInt("t11");
        this.prevSummary = bundle.getString("t12");
        this.summary = bundle.getString("t13");
        this.prevRank = bundle.getInt("t14");
        this.rank = bundle.getInt("t15");
        this.prevOrder = bundle.getInt("t16");
        this.order = bundle.getInt("t17");
        this.prevDescription = bundle.getString("t18");
        this.description = bundle.getString("t19");
        this.prevViewFlags = bundle.getInt("t20");
        this.viewFlags = bundle.getInt("t21");
        // containsKey decides null, because Bundle.getInt returns 0 for a missing key.
        this.prevCompletedCount = bundle.containsKey("t22") ? bundle.getInt("t22") : null;
        this.completedCount = bundle.containsKey("t23") ? bundle.getInt("t23") : null;
        this.prevTotalCount = bundle.containsKey("t24") ? bundle.getInt("t24") : null;
        this.totalCount = bundle.containsKey("t25") ? bundle.getInt("t25") : null;
        this.prevTitle = bundle.getString("t26");
        this.title = bundle.getString("t27");
        this.prevPercentDone = bundle.containsKey("t28") ? bundle.getInt("t28") : null;
        this.percentDone = bundle.containsKey("t29") ? bundle.getInt("t29") : null;
        this.prevMinValue = bundle.getString("t30");
        this.minValue = bundle.getString("t31");
        this.prevMidValue = bundle.getString("t32");
        this.midValue = bundle.getString("t33");
        this.prevMaxValue = bundle.getString("t34");
        this.maxValue = bundle.getString("t35");

        // A due date that fails to parse is logged, and the field keeps the value it had before
        // restore.
        try {
            String prevDue = bundle.getString("t36");
            this.prevDueDate = prevDue != null ? DateFormats.getFormat().parse(prevDue) : null;
        } catch (ParseException e) {
            ErrorLogger.logError(e, 430);
        }

        try {
            String due = bundle.getString("t37");
            this.dueDate = due != null ? DateFormats.getFormat().parse(due) : null;
        } catch (ParseException e) {
            ErrorLogger.logError(e, 431);
        }

        this.prevStatusCode = bundle.containsKey("t38") ? bundle.getInt("t38") : -1;
        this.statusCode = bundle.containsKey("t39") ? bundle.getInt("t39") : -1;
        // The explicit null default matches the key being left out when the zone name was null.
        this.prevTimeZone = bundle.getString("t40", null);
        this.timeZone = bundle.getString("t41", null);
        this.prevLocation = bundle.getString("t42");
        this.location = bundle.getString("t43");
        this.prevTimeSpent = bundle.containsKey("t44") ? bundle.getInt("t44") : 0;
        this.timeSpent = bundle.containsKey("t45") ? bundle.getInt("t45") : 0;
        this.prevEstimate = bundle.containsKey("t46") ? bundle.getInt("t46") : null;
        this.estimate = bundle.containsKey("t47") ? bundle.getInt("t47") : null;
        this.prevSortKey = bundle.containsKey("t48") ? bundle.getInt("t48") : null;
        this.sortKey = bundle.containsKey("t49") ? bundle.getInt("t49") : null;
        this.prevReminderOffset = bundle.containsKey("t50") ? bundle.getInt("t50") : null;
        this.reminderOffset = bundle.containsKey("t51") ? bundle.getInt("t51") : null;
        this.prevRank = bundle.getInt("t14");
        this.rank = bundle.getInt("t15");
        this.prevOrder = bundle.getInt("t16");
        this.order = bundle.getInt("t17");
        this.prevRunning = bundle.getBoolean("t52");
        this.running = bundle.getBoolean("t53");
        this.prevActive = bundle.getBoolean("t54");
        this.active = bundle.getBoolean("t55");
        this.prevSyncFlags = bundle.getInt("t65");
        this.syncFlags = bundle.getInt("t66");
        this.revision = bundle.getInt("t56");
        this.prevVersion = bundle.getInt("t57");
        this.version = bundle.getInt("t58");
        this.prevLinkedIds = bundle.getLongArray("t59");
        this.linkedIds = bundle.getLongArray("t60");
        this.prevChildIds = bundle.getLongArray("t61");
        this.childIds = bundle.getLongArray("t62");
        // A present key holding a null array leaves alarms untouched. An absent key clears them,
        // which is also the result when saveState could not encode the alarms.
        if (bundle.containsKey("t63")) {
            String[] encoded = bundle.getStringArray("t63");
            if (encoded != null) {
                try {
                    // The list is built aside and assigned only after every item has parsed, so
                    // one bad JSON string keeps the previous alarms instead of leaving a partial
                    // list.
                    ArrayList list = new ArrayList(encoded.length);
                    String[] items = encoded;
                    int count = encoded.length;

                    for(int index = 0; index < count; ++index) {
                        String json = items[index];
                        JsonRecord record = new JsonRecord(new JSONObject(json));
                        list.add(record);
                    }

                    this.alarms = list;
                } catch (Exception e) {
                    ErrorLogger.logError(e, 432);
                }
            }
        } else {
            this.alarms = null;
        }

        // Restored last and taken verbatim, so the restored task reports the same pending changes
        // without comparing fields again.
        this.dirtyFlags = bundle.getInt("t64");
    }

    @Override
    public void setModeValue(int value) {
        // ORs the given bits into flags; setRating is the clearing counterpart.
        this.setFlags(value | this.flags);
    }

    public final int getStyle() {
        return this.syncFlags;
    }

    @Override
    public int getOriginalOrder() {
        // prevVersion is the baseline of version, which getOrder returns.
        return this.prevVersion;
    }

    @Override
    public void setImportance(int value) {
        // rank with dirty bit 64.
        if (value != this.rank) {
            this.rank = value;
            this.updateIntFlag(value, this.prevRank, 64);
        }
    }

    public int getTimeSpent() {
        return this.timeSpent;
    }

    @Override
    public void addIteration(ItemView item) {
        // A null list is created with room for one item.
        if (this.alarms == null) {
            this.alarms = new ArrayList(1);
        } else {
            Iterator iterator = this.alarms.iterator();

            while(iterator.hasNext()) {
                ItemView existing = (ItemView)iterator.next();
            }
        }

        // Appending sets the sign bit of dirtyFlags, the one bit kept for list changes;
        // hasAlarmWork masks it out.
        this.alarms.add(item);
        this.dirtyFlags |= Integer.MIN_VALUE;
    }

    @Override
    public Integer getCounterDone() {
        return this.completedCount;
    }

    public int getChildCount() {
        // A null array counts as zero children.
        return this.childIds != null ? this.childIds.length : 0;
    }

    @Override
    public void setPriority(int value) {
        // order with dirty bit 128, exposed through getPriority.
        if (value != this.order) {
            this.order = value;
            this.updateIntFlag(value, this.prevOrder, 128);
        }
    }

    // Maps each internal dirty bit to its bit in the packed change mask.
    public int getPackedFlags() {
        int packed = 0;
        // Bits 1 to 4096 keep their position in the packed mask.
        if ((this.dirtyFlags & 1) != 0) {
            packed = 1;
        }

        if ((this.dirtyFlags & 2) != 0) {
            packed |= 2;
        }

        if ((this.dirtyFlags & 4) != 0) {
            packed |= 4;
        }

        if ((this.dirtyFlags & 8) != 0) {
            packed |= 8;
        }

        if ((this.dirtyFlags & 16) != 0) {
            packed |= 16;
        }

        if ((this.dirtyFlags & 32) != 0) {
            packed |= 32;
        }

        if ((this.dirtyFlags & 64) != 0) {
            packed |= 64;
        }

        if ((this.dirtyFlags & 128) != 0) {
            packed |= 128;
        }

        if ((this.dirtyFlags & 256) != 0) {
            packed |= 256;
        }

        if ((this.dirtyFlags & 512) != 0) {
            packed |= 512;
        }

        if ((this.dirtyFlags & 1024) != 0) {
            packed |= 1024;
        }

        if ((this.dirtyFlags & 2048) != 0) {
            packed |= 2048;
        }

        if ((this.dirtyFlags & 4096) != 0) {
            packed |= 4096;
        }

        // From bit 8192 upward most bits move to a new position; for example 8192 becomes 16384
        // and the due date bit 131072 becomes 524288.
        if ((this.dirtyFlags & 8192) != 0) {
            packed |= 16384;
        }

        // The char literal here is 32768 (0x8000), used as an int mask.
        if ((this.dirtyFlags & 16384) != 0) {
            packed |= '耀';
        }

        if ((this.dirtyFlags & '耀') != 0) {
            packed |= 65536;
        }

        if ((this.dirtyFlags & 65536) != 0) {
            packed |= 131072;
        }

        if ((this.dirtyFlags & 131072) != 0) {
            packed |= 524288;
        }

        if ((this.dirtyFlags & 262144) != 0) {
            packed |= 1048576;
        }

        if ((this.dirtyFlags & 524288) != 0) {
            packed |= 2097152;
        }

        if ((this.dirtyFlags & 1048576) != 0) {
            packed |= 4194304;
        }

        // The timeSpent bit 2097152 maps to 536870912, out of sequence with its neighbours.
        if ((this.dirtyFlags & 2097152) != 0) {
            packed |= 536870912;
        }

        if ((this.dirtyFlags & 4194304) != 0) {
            packed |= 8388608;
        }

        if ((this.dirtyFlags & 8388608) != 0) {
            packed |= 16777216;
        }

        if ((this.dirtyFlags & 16777216) != 0) {
            packed |= 33554432;
        }

        if ((this.dirtyFlags & 33554432) != 0) {
            packed |= 67108864;
        }

        // Bits 134217728 and 268435456 keep their position. Bits 67108864, 536870912, 1073741824
        // and the sign bit have no entry, so they never appear in the result.
        if ((this.dirtyFlags & 134217728) != 0) {
            packed |= 134217728;
        }

        return (this.dirtyFlags & 268435456) != 0 ? packed | 268435456 : packed;
    }

    @Override
    public Integer getBookmark() {
        return this.sortKey;
    }

    @Override
    public void updateProgressDone(String value) {
        // Stores minValue and, with flag bit 2, derives a partner value. midValue becomes max -
        // min when maxValue parses; maxValue becomes min + mid when maxValue is empty and midValue
        // parses. recalcPercentage runs at the end whether or not flag 2 is set.
        this.setProgressDone(value);
        if (this.isManualProgress()) {
            Double other = null;
            Double base = null;

            try {
                Double parsedMin;
                if (this.minValue != null && !this.minValue.isEmpty()) {
                    // Negative inputs clamp to 0. base is assigned only after both parses succeed,
                    // so an unparsable maxValue leaves base null and blocks every derivation even
                    // when minValue parsed.
                    parsedMin = Math.max(Double.parseDouble(this.minValue), 0.0);
                } else {
                    parsedMin = null;
                }

                if (this.maxValue != null && !this.maxValue.isEmpty()) {
                    other = Math.max(Double.parseDouble(this.maxValue), 0.0);
                }

                base = parsedMin;
            } catch (Exception e) {
                ErrorLogger.logError(e, 481);
            }

            if (base != null) {
                if (other != null) {
                    // Example: min "2.5" and max "10" give 7.5; a min above the max gives 0, never
                    // a negative remainder.
                    double difference = Math.max(other - base, 0.0);
                    // The fraction digit count is the larger of precisionForMagnitude for the
                    // result and countDecimals of each input. So 7.5 prints as "7.5" whenever at
                    // least one fraction digit is allowed.
                    int digits = DisplayUtils.precisionForMagnitude(difference);
                    if (this.minValue != null) {
                        digits = Math.max(digits, DisplayUtils.countDecimals(this.minValue));
                    }

                    if (this.maxValue != null) {
                        digits = Math.max(digits, DisplayUtils.countDecimals(this.maxValue));
                    }

                    String text;
                    try {
                        text = numberFormat(digits).format(difference);
                    } catch (Exception e) {
                        ErrorLogger.logError(e, 475);
                        text = StringFormat.format(DisplayUtils.decimalPattern(digits), difference);
                    }

                    this.setProgressRemaining(text);
                } else if (this.maxValue == null || this.maxValue.isEmpty()) {
                    if (this.midValue != null && !this.midValue.isEmpty()) {
                        try {
                            // A bad midValue is logged and nothing is derived.
                            other = Math.max(Double.parseDouble(this.midValue), 0.0);
                        } catch (Exception e) {
                            ErrorLogger.logError(e, 482);
                        }

                        if (other != null) {
                            Double sum = other + base;
                            int digits = DisplayUtils.precisionForMagnitude(sum);
                            if (this.minValue != null) {
                                digits = Math.max(digits, DisplayUtils.countDecimals(this.minValue));
                            }

                            digits = Math.max(digits, DisplayUtils.countDecimals(this.midValue));

                            String text;
                            try {
                                text = numberFormat(digits).format(sum);
                            } catch (Exception e) {
                                ErrorLogger.logError(e, 485);
                                text = StringFormat.format(DisplayUtils.decimalPattern(digits), sum);
                            }

                            this.setProgressTotal(text);
                        }
                    }
                }
            }
        }

        this.recalcPercentage();
    }

    /**
     * Mirror of updateProgressDone with midValue as the input. It derives minValue as max - mid, or maxValue
     * as min + mid. When max is within about 1e-6 of zero, no min is derived. Parse errors from
     * the first block are swallowed without a report.
     */
    @Override
    public void updateProgressRemaining(String value) {
        this.setProgressRemaining(value);
        if (this.isManualProgress()) {
            Double other = null;
            Double base = null;

            try {
                Double parsedMid;
                if (this.midValue != null && !this.midValue.isEmpty()) {
                    parsedMid = Math.max(Double.parseDouble(this.midValue), 0.0);
                } else {
                    parsedMid = null;
                }

                if (this.maxValue != null && !this.maxValue.isEmpty()) {
                    other = Math.max(Double.parseDouble(this.maxValue), 0.0);
                }

                base = parsedMid;
            } catch (Exception ignored) {
            }

            if (base != null) {
                if (other != null) {
                    if (Math.abs(other) > 9.999999974752427E-7D) {
                        // Example: mid "4" and max "10" give a min of "6"; a mid above the max
                        // gives 0. With max "0" this block is skipped and maxValue stays as given.
                        double difference = Math.max(other - base, 0.0);
                        int digits = DisplayUtils.precisionForMagnitude(difference);
                        if (this.midValue != null) {
                            digits = Math.max(digits, DisplayUtils.countDecimals(this.midValue));
                        }

                        if (this.maxValue != null) {
                            digits = Math.max(digits, DisplayUtils.countDecimals(this.maxValue));
                        }

                        String text;
                        try {
                            text = numberFormat(digits).format(difference);
                        } catch (Exception e) {
                            ErrorLogger.logError(e, 474);
                            text = StringFormat.format(DisplayUtils.decimalPattern(digits), base);
                        }

                        this.setProgressDone(text);
                    }
                } else if (this.maxValue == null || this.maxValue.isEmpty()) {
                    if (this.minValue != null && !this.minValue.isEmpty()) {
                        try {
                            other = Math.max(Double.parseDouble(this.minValue), 0.0);
                        } catch (Exception e) {
                            ErrorLogger.logError(e, 480);
                        }

                        if (other != null) {
                            // Example: min "6" and mid "4" with no max give a max of "10".
                            Double sum = other + base;
                            int precision = DisplayUtils.precisionForMagnitude(sum);
                            int digits = Math.max(precision, DisplayUtils.countDecimals(this.minValue));
                            if (this.midValue != null) {
                                digits = Math.max(digits, DisplayUtils.countDecimals(this.midValue));
                            }

                            String text;
                            try {
                                text = numberFormat(digits).format(sum);
                            } catch (Exception e) {
                                ErrorLogger.logError(e, 484);
                                text = StringFormat.format(DisplayUtils.decimalPattern(digits), sum);
                            }

                            this.setProgressTotal(text);
                        }
                    }
                }
            }
        }

        this.recalcPercentage();
    }

    public Integer getPrevSortKey() {
        return this.prevSortKey;
    }

    @Override
    public boolean hasFlag(int mask) {
        return (mask & this.flags) != 0;
    }

    @Override
    public void setCounterTotal(Integer value) {
        // totalCount with dirty bit 2048; updateProgressFromCounter divides by it only when it is
        // above 0.
        if (!IntegerUtils.integersEqual(value, this.totalCount)) {
            this.totalCount = value;
            this.updateIntegerFlag(value, this.prevTotalCount, 2048);
        }
    }

    @Override
    public int getSubtaskCount() {
        return this.revision;
    }

    public int getPrevStatus() {
        return this.prevStatus;
    }

    @Override
    public void setProgressUnit(Integer value) {
        // percentDone with dirty bit 8192; setPercentFromFloat is the usual caller.
        if (!IntegerUtils.integersEqual(value, this.percentDone)) {
            this.percentDone = value;
            this.updateIntegerFlag(value, this.prevPercentDone, 8192);
        }
    }

    @Override
    public void setTimeZone(int code, String zone) {
        // Keeps the due date's local wall-clock reading while swapping zones. The instant becomes
        // local time under the old zone, then an instant again under the new one. With no due
        // date, no time part (flag 8) or a code of -1, the instant is kept as is. statusCode and
        // timeZone are assigned directly, so their dirty bits 262144 and 524288 are updated
        // explicitly at the end.
        if (code != this.statusCode || !StringUtils.equalStrings(zone, this.timeZone)) {
            Date date = this.getDateTime();
            Date localDate;
            if (date != null && this.isTimeSet() && this.statusCode != -1) {
                localDate = new Date(DefaultZones.toLocal(date.getTime(), this.timeZone, this.statusCode));
            } else {
                localDate = date;
            }

            this.statusCode = code;
            this.timeZone = zone;

            // This test reads the new code, so moving from -1 to a real zone treats the stored
            // instant as local wall time under the new zone.
            if (date != null && this.isTimeSet() && this.statusCode != -1) {
                date = new Date(DefaultZones.fromLocal(localDate.getTime(), this.timeZone, this.statusCode));
            } else {
                date = localDate;
            }

            this.setDueDate(date);
            this.updateIntFlag(this.statusCode, this.prevStatusCode, 262144);
            this.updateStringFlag(this.timeZone, this.prevTimeZone, 524288);
        }
    }

    public Integer getPrevReminderOffset() {
        return this.prevReminderOffset;
    }

    @Override
    public long[] getCategoryIds() {
        return this.linkedIds;
    }

    @Override
    public Integer getCounterTotal() {
        return this.totalCount;
    }

    @Override
    public void setRating(int mask) {
        // Clears the given bits of flags; with mask 2, flags 3 become 1.
        this.setFlags(~mask & this.flags);
    }

    public long getPrevStartTime() {
        return this.prevStartTime;
    }

    @Override
    public boolean updateProgressFromCounter() {
        // Needs status bit 8, flag bit 2 clear, a done count of at least 0 and a total above 0.
        // Example: 3 of 4 passes 0.75 to setPercentFromFloat. A total of 0 returns false and
        // leaves percentDone as it was.
        if (this.hasComponent(8) && !this.hasFlag(2) && this.completedCount != null &&
                this.completedCount >= 0 && this.totalCount != null && this.totalCount > 0) {
            this.setPercentFromFloat((float)this.completedCount / this.totalCount);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isCompleted() {
        // active backs isCompleted and setCompleted; its baseline prevActive is what isTwoLineFlag
        // returns.
        return this.active;
    }

    @Override
    public void setCounterDone(Integer value) {
        // completedCount with dirty bit 1024.
        if (!IntegerUtils.integersEqual(value, this.completedCount)) {
            this.completedCount = value;
            this.updateIntegerFlag(value, this.prevCompletedCount, 1024);
        }
    }

    public Integer getPrevPercentDone() {
        return this.prevPercentDone;
    }

    @Override
    public void setCompleted(boolean value) {
        if (value != this.active) {
            // Marking complete fills the counter with the total (status bit 128, total above 0),
            // sets progress to 1.0 when status bit 8 is set, and clears running. Marking
            // incomplete changes only active and its dirty bit 134217728.
            this.active = value;
            this.updateBoolFlag(value, this.prevActive, 134217728);
            if (value) {
                if ((this.getComponents() & 128) != 0 && this.totalCount != null && this.totalCount > 0) {
                    this.setCounterDone(this.totalCount);
                }

                if ((this.getComponents() & 8) != 0) {
                    // With flag 2 set, setProgress also rewrites minValue and midValue from
                    // maxValue.
                    this.setProgress(1.0F);
                }

                if (this.isRunning()) {
                    this.setRunning(false);
                }
            }

        }
    }

    /**
     * Requires every bit of the mask, unlike hasFlag, which accepts any bit.
     */
    @Override
    public boolean hasComponent(int mask) {
        return (this.status & mask) == mask;
    }

    @Override
    public int getActionType() {
        // High byte of viewFlags: 515 gives 2.
        return highByte(this.viewFlags);
    }

    public String getPrevMinValue() {
        return this.prevMinValue;
    }

    public String getPrevMidValue() {
        return this.prevMidValue;
    }

    @Override
    public long[] getImageIds() {
        return this.childIds;
    }

    /**
     * Toggles flag bit 2, which switches on the derived min/mid/max arithmetic in updateProgressDone,
     * updateProgressRemaining, updateProgressTotal and setProgress.
     */
    @Override
    public void setManualProgress(boolean value) {
        if (value != this.isManualProgress()) {
            if (value) {
                this.setModeValue(2);
            } else {
                this.setRating(2);
            }

        }
    }

    @Override
    public int getImportance() {
        return this.rank;
    }

    public String getPrevMaxValue() {
        return this.prevMaxValue;
    }

    @Override
    public void setComponents(int value) {
        if (value != this.status) {
            // status with dirty bit 8; addComponent and removeComponent pass through here.
            this.status = value;
            this.updateIntFlag(value, this.prevStatus, 8);
        }
    }

    @Override
    public Integer getTime() {
        Date date = this.getDateTime();
        if (date != null && this.isTimeSet()) {
            int zone = this.getTimeZoneId();
            if (zone != -1) {
                date = new Date(DefaultZones.toLocal(date.getTime(), this.getTimeZoneName(), zone));
            }
        }

        return date != null && this.isTimeSet() ? DateUtils.toTimeCode(date) : null;
    }

    public String getUid() {
        return this.uid;
    }

    @Override
    public void setProgressCollapsed(boolean value) {
        // Flag bit 1.
        if (value != this.isProgressCollapsed()) {
            if (value) {
                this.setModeValue(1);
            } else {
                this.setRating(1);
            }

        }
    }

    @Override
    public int getActionMode() {
        // Low byte of viewFlags: 515 gives 3.
        return lowByte(this.viewFlags);
    }

    @Override
    public void setCompleteAfterAction(boolean value) {
        if (value != this.isCompleteAfterAction()) {
            // Flag bit 128; -129 is ~128.
            this.setFlags(value ? this.flags | 128 : this.flags & -129);
        }
    }

    public boolean hasRecurrence() {
        // Flag bit 4, the date-part bit that getDate and setTime check.
        return this.hasFlag(4);
    }

    @Override
    public void addCategoryId(long value) {
        // Appends only when the id is absent, so duplicates are not added. setCategoryIds then
        // records dirty bit 536870912 against prevLinkedIds.
        if (LongArrays.indexOfLong(this.linkedIds, value) == -1) {
            this.setCategoryIds(LongArrays.append(this.linkedIds, value));
        }

    }

    @Override
    public boolean isConvertibleToTask() {
        // priority 1; isTask checks for priority 0.
        return this.priority == 1;
    }

    public boolean hasLinkedIds() {
        // Identity comparison with the shared empty array, not a length check.
        return this.linkedIds != getEmptyLongs();
    }

    @Override
    public boolean isModified() {
        // True when any field bit is dirty or any alarm item reports isModified; the alarm-list
        // sign bit on its own does not count.
        return this.hasAlarmWork() || this.hasTriggeredAlarm();
    }

    @Override
    public void toggleFlag(int mask) {
        // Example: flags 5 with mask 4 become 1; flags 1 with mask 4 become 5.
        if (this.hasFlag(mask)) {
            this.setRating(mask);
        } else {
            this.setModeValue(mask);
        }

    }

    @Override
    public void setImageIds(long[] value) {
        // childIds with dirty bit 1073741824, compared through LongArrays.arraysEqual before
        // assignment.
        if (!LongArrays.arraysEqual(value, this.childIds)) {
            this.childIds = value;
            this.updateLongArrayFlag(value, this.prevChildIds, 1073741824);
        }
    }

    @Override
    public long getOriginalSectionId() {
        return this.prevEndTime;
    }

    public boolean getPrevRunning() {
        return this.prevRunning;
    }

    @Override
    public long getId() {
        return this.id;
    }

    /**
     * Replaces only the high byte of viewFlags and keeps the low byte, which getActionMode reads.
     */
    @Override
    public void setActionType(int value) {
        // Example: viewFlags 515 (mode 3, type 2) and setActionType(5) give 3 | 5 << 8 = 1283.
        int packed = packFlags(this.getActionMode(), value);
        if (packed != this.viewFlags) {
            this.viewFlags = packed;
            this.updateIntFlag(packed, this.prevViewFlags, 512);
        }
    }

    /**
     * Stores maxValue and, when flag bit 2 is set, derives midValue as max - min, using the same
     * clamping and digit rules as updateProgressDone.
     */
    @Override
    public void updateProgressTotal(String value) {
        this.setProgressTotal(value);
        if (this.isManualProgress()) {
            Double base = null;
            Double other = null;

            try {
                Double parsedMin;
                if (this.minValue != null && !this.minValue.isEmpty()) {
                    parsedMin = Math.max(Double.parseDouble(this.minValue), 0.0);
                } else {
                    parsedMin = null;
                }

                if (this.maxValue != null && !this.maxValue.isEmpty()) {
                    other = Math.max(Double.parseDouble(this.maxValue), 0.0);
                }

                base = parsedMin;
            } catch (Exception e) {
                ErrorLogger.logError(e, 477);
            }

            // Both values must parse; unlike updateProgressDone there is no branch for a missing
            // max. Example: min "2.5" and max "10" give a midValue of "7.5".
            if (base != null && other != null) {
                double difference = Math.max(other - base, 0.0);
                int digits = DisplayUtils.precisionForMagnitude(difference);
                if (this.minValue != null) {
                    digits = Math.max(digits, DisplayUtils.countDecimals(this.minValue));
                }

                if (this.minValue != null) {
                    digits = Math.max(digits, DisplayUtils.countDecimals(this.minValue));
                }

                String text;
                try {
                    text = numberFormat(digits).format(difference);
                } catch (Exception e) {
                    ErrorLogger.logError(e, 483);
                    text = StringFormat.format(DisplayUtils.decimalPattern(digits), difference);
                }

                this.setProgressRemaining(text);
            }
        }

        this.recalcPercentage();
    }

    public boolean isTwoLineFlag() {
        return this.prevActive;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getProgressTotal() {
        return this.maxValue;
    }

    @Override
    public Integer getStarOrder() {
        return this.reminderOffset;
    }

    public boolean hasSyncFlag(int mask) {
        return (this.prevStatus & mask) == mask;
    }

    // Takes the current values as the new baseline and clears the dirty bits.
    @Override
    public void commitChanges() {
        // Clearing dirtyFlags here also drops the alarm sign bit.
        this.dirtyFlags = 0;
        this.prevStartTime = this.startTime;
        this.prevEndTime = this.endTime;
        this.prevStatus = this.status;
        this.prevFlags = this.flags;
        this.prevSummary = this.summary;
        this.prevRank = this.rank;
        this.prevOrder = this.order;
        this.prevDescription = this.description;
        this.prevViewFlags = this.viewFlags;
        this.prevCompletedCount = this.completedCount;
        this.prevTotalCount = this.totalCount;
        this.prevTitle = this.title;
        this.prevPercentDone = this.percentDone;
        this.prevMinValue = this.minValue;
        this.prevMidValue = this.midValue;
        this.prevMaxValue = this.maxValue;
        this.prevDueDate = this.dueDate;
        this.prevStatusCode = this.statusCode;
        this.prevTimeZone = this.timeZone;
        this.prevLocation = this.location;
        this.prevTimeSpent = this.timeSpent;
        this.prevEstimate = this.estimate;
        this.prevSortKey = this.sortKey;
        this.prevReminderOffset = this.reminderOffset;
        this.prevSyncFlags = this.syncFlags;
        this.prevPriority = this.priority;
        this.prevRunning = this.running;
        this.prevActive = this.active;
        this.prevVersion = this.version;
        // Baselines get clones, so after a commit the baseline and live arrays are separate
        // objects.
        this.prevLinkedIds = this.linkedIds != null ? (long[])this.linkedIds.clone() : null;
        this.prevChildIds = this.childIds != null ? (long[])this.childIds.clone() : null;
        this.alarmsBackup = RecurrenceUtil.copyList(this.alarms);
    }

    // Reverts unsaved changes back to the baseline values.
    @Override
    public void revertChanges() {
        // With no dirty bits the fields are left alone. Alarm edits are therefore undone only when
        // some dirty bit is set, such as the sign bit from addIteration.
        if (this.dirtyFlags != 0) {
            this.startTime = this.prevStartTime;
            this.endTime = this.prevEndTime;
            this.status = this.prevStatus;
            this.flags = this.prevFlags;
            this.summary = this.prevSummary;
            this.rank = this.prevRank;
            this.order = this.prevOrder;
            this.description = this.prevDescription;
            this.viewFlags = this.prevViewFlags;
            this.completedCount = this.prevCompletedCount;
            this.totalCount = this.prevTotalCount;
            this.title = this.prevTitle;
            this.percentDone = this.prevPercentDone;
            this.minValue = this.prevMinValue;
            this.midValue = this.prevMidValue;
            this.maxValue = this.prevMaxValue;
            this.dueDate = this.prevDueDate;
            this.statusCode = this.prevStatusCode;
            this.timeZone = this.prevTimeZone;
            this.location = this.prevLocation;
            this.timeSpent = this.prevTimeSpent;
            this.estimate = this.prevEstimate;
            this.sortKey = this.prevSortKey;
            this.reminderOffset = this.prevReminderOffset;
            this.syncFlags = this.prevSyncFlags;
            this.priority = this.prevPriority;
            this.running = this.prevRunning;
            this.active = this.prevActive;
            this.version = this.prevVersion;
            // Live arrays are cloned from the baseline, so live and baseline are separate objects
            // again.
            this.linkedIds = this.prevLinkedIds != null ? (long[])this.prevLinkedIds.clone() : null;
            this.childIds = this.prevChildIds != null ? (long[])this.prevChildIds.clone() : null;
            this.alarms = RecurrenceUtil.copyList(this.alarmsBackup);
        }

        this.dirtyFlags = 0;
    }

    @Override
    public String getProgressDone() {
        return this.minValue;
    }

    public boolean wasLocked() {
        // Reads bit 32 of the baseline flags, the same bit isNotificationEnabled reads from the
        // live flags.
        return (this.prevFlags & 32) != 0;
    }

    @Override
    public void setDescription(String value) {
        if (!StringUtils.equalStrings(value, this.description)) {
            this.description = value;
            // description with dirty bit 256.
            this.updateStringFlag(value, this.prevDescription, 256);
        }
    }

    @Override
    public Float getProgressPercent() {
        // Null when no percentage is set; otherwise the stored integer is converted through
        // DisplayUtils.
        return this.percentDone != null ? DisplayUtils.microsToPercent(this.percentDone) : null;
    }

    @Override
    public int getComponents() {
        return this.status;
    }

    @Override
    public boolean isIterationsCollapsed() {
        // Flag bit 16.
        return (this.flags & 16) != 0;
    }

    public boolean isSyncedReadOnly() {
        // syncFlags bit 16, written by setEnabled.
        return (this.syncFlags & 16) != 0;
    }

    @Override
    public String getName() {
        return this.summary;
    }

    @Override
    public Float getProgress() {
        return this.percentDone != null ? DisplayUtils.microsToFraction(this.percentDone) : null;
    }

    @Override
    public void setRunning(boolean value) {
        if (value != this.running) {
            this.running = value;
            // running with dirty bit 67108864; setCompleted(true) clears it.
            this.updateBoolFlag(value, this.prevRunning, 67108864);
        }
    }

    @Override
    public boolean isProgressCollapsed() {
        return (this.flags & 1) != 0;
    }

    public boolean hasSyncFlag2() {
        return (this.syncFlags & 2) != 0;
    }

    @Override
    public Integer getColor() {
        // estimate backs getColor and setColor.
        return this.estimate;
    }

    @Override
    public void setIterationsCollapsed(boolean value) {
        if (value != this.isIterationsCollapsed()) {
            // Flag bit 16; -17 is ~16.
            this.setFlags(value ? this.flags | 16 : this.flags & -17);
        }
    }

    @Override
    public boolean isNotificationEnabled() {
        return (this.flags & 32) != 0;
    }

    public boolean hasSyncFlag80() {
        return (this.syncFlags & 128) != 0;
    }

    @Override
    public void setName(String value) {
        if (!StringUtils.equalStrings(value, this.summary)) {
            this.summary = value;
            // summary backs the name; dirty bit 32.
            this.updateStringFlag(value, this.prevSummary, 32);
        }
    }

    @Override
    public Integer getProgressUnit() {
        return this.percentDone;
    }

    public boolean hasSyncFlag1() {
        return (this.syncFlags & 1) != 0;
    }

    @Override
    public void setParentId(long value) {
        if (value != this.startTime) {
            // startTime backs the parent id with dirty bit 1; a null cursor column loaded it as 0.
            this.startTime = value;
            this.updateLongFlag(value, this.prevStartTime, 1);
        }
    }

    @Override
    public void addComponent(int mask) {
        // ORs mask into status; removeComponent clears it again.
        this.setComponents(mask | this.status);
    }

    public boolean hasSyncFlag20() {
        return (this.syncFlags & 32) != 0;
    }

    @Override
    public void setEnabled(boolean value) {
        // syncFlags bit 16, read back by isSyncedReadOnly.
        if (value != this.isSyncedReadOnly()) {
            this.setStyle(value ? this.getStyle() | 16 : this.getStyle() & -17);
        }
    }

    @Override
    public boolean isManualProgress() {
        return (this.flags & 2) != 0;
    }

    @Override
    public boolean isIteratedByParent() {
        return (this.flags & 64) != 0;
    }

    public boolean hasAlarmWork() {
        // Masks off the sign bit, so only field setters count here, not addIteration,
        // removeIteration or setIterations.
        return (this.getDirtyFlags() & 2147483647) != 0;
    }

    @Override
    public void setMuted(boolean value) {
        if (value != this.hasSyncFlag40()) {
            // syncFlags bit 64.
            this.setStyle(value ? this.getStyle() | 64 : this.getStyle() & -65);
        }
    }

    @Override
    public void setProgress(Float ratio) {
        this.setPercentFromFloat(ratio);
        if (this.isManualProgress()) {
            Double maximum = null;

            try {
                if (this.maxValue != null && !this.maxValue.isEmpty()) {
                    maximum = Math.max(Double.parseDouble(this.maxValue), 0.0);
                }
            } catch (NumberFormatException ignored) {
            }

            if (ratio != null && maximum != null) {
                int digits = DisplayUtils.precisionForMagnitude(maximum);
                if (this.maxValue != null) {
                    digits = Math.max(digits, DisplayUtils.countDecimals(this.maxValue));
                }

                String partText;
                String restText;
                try {
                    NumberFormat format = numberFormat(digits);
                    // The done part is formatted, parsed back and narrowed through float before
                    // subtracting, so remaining comes from the rounded value shown. Example: ratio
                    // 0.333 and max "10" with one fraction digit give done "3.3" and remaining
                    // "6.7".
                    double part = (double)ratio * maximum;
                    partText = format.format(part);

                    double rounded = format.parse(partText).floatValue();
                    restText = format.format(Math.max(maximum - rounded, 0.0));
                } catch (Exception e) {
                    ErrorLogger.logError(e, 476);
                    // The fallback subtracts the unrounded part instead.
                    double part = (double)ratio * maximum;
                    partText = StringFormat.format(DisplayUtils.decimalPattern(digits), part);

                    double rest = Math.max(maximum - part, 0.0);
                    restText = StringFormat.format(DisplayUtils.decimalPattern(digits), rest);
                }

                this.setProgressDone(partText);
                this.setProgressRemaining(restText);
            }
        }
    }

    @Override
    public void removeIteration(ItemView item) {
        if (this.alarms != null) {
            // Items with id 0 are removed outright. Stored items are instead marked completed
            // through JsonRecord and stay in the list.
            if (item.getId() == 0L) {
                this.alarms.remove(item);
            } else {
                ((JsonRecord)item).markCompleted();
            }

            // Set whenever the list exists, which makes dirtyFlags nonzero so revertChanges will
            // restore alarmsBackup.
            this.dirtyFlags |= Integer.MIN_VALUE;
        }
    }

    public void setSnoozeUntil(Date value) {
        this.snoozeUntil = value;
    }

    @Override
    public void setVisible2(boolean value) {
        if (value != this.hasSyncFlag20()) {
            // syncFlags bit 32.
            this.setStyle(value ? this.getStyle() | 32 : this.getStyle() & -33);
        }
    }

    @Override
    public void setProgressDone(String value) {
        if (!StringUtils.equalStrings(value, this.minValue)) {
            // minValue with dirty bit 16384; updateProgressDone adds the derived updates on top of
            // this.
            this.minValue = value;
            this.updateStringFlag(value, this.prevMinValue, 16384);
        }
    }

    @Override
    public ArrayList getIterations() {
        return this.alarms;
    }

    public void setPercentFromFloat(Float fraction) {
        // Null clears percentDone; otherwise DisplayUtils.fractionToMicros turns the fraction,
        // such as 0.75 for three of four, into the stored integer.
        Integer micros = fraction != null ? DisplayUtils.fractionToMicros((float)fraction) : null;
        this.setProgressUnit(micros);
    }

    @Override
    public void setLocked2(boolean value) {
        if (value != this.hasSyncFlag8()) {
            // syncFlags bit 8.
            this.setStyle(value ? this.getStyle() | 8 : this.getStyle() & -9);
        }
    }

    @Override
    public void setProgressRemaining(String value) {
        if (!StringUtils.equalStrings(value, this.midValue)) {
            // midValue with dirty bit 32768.
            this.midValue = value;
            this.updateStringFlag(value, this.prevMidValue, 32768);
        }
    }

    @Override
    public void setIteratedByParent(boolean value) {
        if (value != this.isIteratedByParent()) {
            // Flag bit 64.
            this.setFlags(value ? this.flags | 64 : this.flags & -65);
        }
    }

    public void setId(long value) {
        // Not dirty-tracked.
        this.id = value;
    }

    @Override
    public void setSelected(boolean value) {
        if (value != this.hasSyncFlag2()) {
            // syncFlags bit 2.
            this.setStyle(value ? this.getStyle() | 2 : this.getStyle() & -3);
        }
    }

    @Override
    public void setCategoryIds(long[] value) {
        // Replaces linkedIds by assignment; dirty bit 536870912 is compared against prevLinkedIds.
        if (!LongArrays.arraysEqual(value, this.linkedIds)) {
            this.linkedIds = value;
            this.updateLongArrayFlag(value, this.prevLinkedIds, 536870912);
        }
    }

    /**
     * Changes only the column and keeps the current row. setMaxDuration changes the row and keeps the
     * column.
     */
    @Override
    public void setMaxDurationMode(int column) {
        this.setTimeSpent(gridIndex(this.getMaxDuration(), column));
    }

    public void setAlarms(ArrayList list) {
        // Copies the list container into a new ArrayList that shares the items. Unlike
        // setAlarmList it leaves alarmsBackup and dirtyFlags alone.
        this.alarms = list != null ? new ArrayList(list) : null;
    }

    @Override
    public void setColor(Integer value) {
        if (!IntegerUtils.integersEqual(value, this.estimate)) {
            this.estimate = value;
            // estimate with dirty bit 4194304.
            this.updateIntegerFlag(value, this.prevEstimate, 4194304);
        }
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    /**
     * Also takes a fresh baseline, so revertChanges will return to exactly this list.
     */
    public void setAlarmList(ArrayList list) {
        ArrayList copy;
        if (list != null) {
            copy = new ArrayList(list);
        } else {
            copy = null;
        }

        this.alarms = copy;
        this.alarmsBackup = RecurrenceUtil.copyList(this.alarms);
    }

    @Override
    public long getParentId() {
        return this.startTime;
    }

    @Override
    public boolean isTask() {
        return this.priority == 0;
    }

    @Override
    public void removeCategoryId(long value) {
        // Delegates to LongArrays.removeValue; setCategoryIds records a change only when the
        // result differs.
        this.setCategoryIds(LongArrays.removeValue(this.linkedIds, value));
    }

    public void setTimeSpent(int value) {
        if (value != this.timeSpent) {
            this.timeSpent = value;
            // timeSpent with dirty bit 2097152; the grid setters write through here.
            this.updateIntFlag(value, this.prevTimeSpent, 2097152);
        }
    }

    @Override
    public void setOrder(int value) {
        if (value != this.version) {
            // version with dirty bit 268435456; getOrder reads it and getOriginalOrder reads its
            // baseline.
            this.version = value;
            this.updateIntFlag(value, this.prevVersion, 268435456);
        }
    }

    @Override
    public String getProgressRemaining() {
        return this.midValue;
    }

    public void setDueDate(Date value) {
        // dueDate with dirty bit 131072; setDate, setTime and setTimeZone all end here.
        if (!DateUtils.datesEqual(value, this.dueDate)) {
            this.dueDate = value;
            this.updateDateFlag(value, this.prevDueDate, 131072);
        }
    }

    @Override
    public void setAutoSync(boolean value) {
        if (value != this.hasSyncFlag80()) {
            // syncFlags bit 128.
            this.setStyle(value ? this.getStyle() | 128 : this.getStyle() & -129);
        }
    }

    @Override
    public int getPriority() {
        return this.order;
    }

    public void setUid(String value) {
        // Not dirty-tracked.
        this.uid = value;
    }

    @Override
    public void setBold(boolean value) {
        if (value != this.hasSyncFlag1()) {
            // syncFlags bit 1.
            this.setStyle(value ? this.getStyle() | 1 : this.getStyle() & -2);
        }
    }

    @Override
    public void setActionMode(int value) {
        // Example: viewFlags 515 and setActionMode(7) give 7 | 2 << 8 = 519.
        int packed = packFlags(value, this.getActionType());
        if (packed != this.viewFlags) {
            this.viewFlags = packed;
            this.updateIntFlag(packed, this.prevViewFlags, 512);
        }
    }

    @Override
    public boolean hasImages() {
        // False for a null or an empty array.
        return this.childIds != null && this.childIds.length > 0;
    }

    void recalcPercentage() {
        // Runs after every updateProgress call, even without flag 2, and stores min / max as the
        // percentage. Example: min "3" and max "12" give 0.25. A negative min clamps to 0 and
        // gives 0. A max at or below 0, or any parse error, leaves percentDone unchanged.
        if (this.minValue != null && this.maxValue != null) {
            Float max = null;
            Float min = null;

            try {
                min = Math.max(Float.parseFloat(this.minValue), 0.0F);
                max = Math.max(Float.parseFloat(this.maxValue), 0.0F);
            } catch (Exception ignored) {
            }

            if (min != null && max != null && Math.abs(max) > 1.0E-6F) {
                Float ratio = min / max;

                try {
                    this.setPercentFromFloat(ratio);
                } catch (Exception e) {
                    ErrorLogger.logError(e, 434);
                }
            }
        }

    }

    @Override
    public void setStyle(int value) {
        if (value != this.syncFlags) {
            // syncFlags with dirty bit 33554432; the boolean setters for bits 1 to 128 pass
            // through here.
            this.syncFlags = value;
            this.updateIntFlag(value, this.prevSyncFlags, 33554432);
        }
    }

    @Override
    public void setFlags(int value) {
        if (value != this.flags) {
            // flags with dirty bit 16; every flag toggle and the date and time setters pass
            // through here.
            this.flags = value;
            this.updateIntFlag(value, this.prevFlags, 16);
        }
    }

    @Override
    public void removeComponent(int mask) {
        // Clears the mask bits from status.
        this.setComponents(~mask & this.status);
    }

    @Override
    public void setAnimated(boolean value) {
        if (value != this.hasSyncFlag4()) {
            // syncFlags bit 4.
            this.setStyle(value ? this.getStyle() | 4 : this.getStyle() & -5);
        }
    }

    @Override
    public void setStarOrder(Integer value) {
        if (!IntegerUtils.integersEqual(value, this.reminderOffset)) {
            this.reminderOffset = value;
            // reminderOffset with dirty bit 16777216, read by getStarOrder.
            this.updateIntegerFlag(value, this.prevReminderOffset, 16777216);
        }
    }

    @Override
    public int getOrder() {
        return this.version;
    }

    @Override
    public void setMaxDuration(int row) {
        // Example: timeSpent 29 (row 3, column 5) with setMaxDuration(1) becomes 1 * 8 + 5 = 13.
        this.setTimeSpent(gridIndex(row, this.getMaxDurationMode()));
    }

    /**
     * Counterpart of setTime, taking the date code. A date with an existing time part (flag 8)
     * combines both. A date alone is set to 23:59:59. A time alone is anchored on 19700102. With
     * neither, bits 4 and 8 are cleared and the due date becomes null. The time code is read
     * before the flags change, because getTime depends on bit 8.
     */
    @Override
    public void setDate(Integer dateCode) {
        int currentFlags = this.getFlags();
        Integer timeCode = this.getTime();
        Date result;
        int zone;
        if (dateCode != null) {
            // Example: flags 8 with a stored time and a new date code become 12.
            if (timeCode != null && (currentFlags & 8) != 0) {
                this.setFlags(currentFlags | 12);
                result = DateUtils.toDateTime(dateCode, timeCode);
                zone = this.getTimeZoneId();
                if (zone != -1) {
                    result.setTime(DefaultZones.fromLocal(result.getTime(), this.getTimeZoneName(), zone));
                }
            } else {
                // Without a time part the date stands alone, so flags 0 become 4.
                this.setFlags(currentFlags & -9 | 4);
                result = DateUtils.atTime(dateCode, 23, 59, 59);
            }
        } else if (timeCode != null && (currentFlags & 8) != 0) {
            // The date is cleared but a time part exists: flags 12 become 8, and the time is
            // anchored on the fixed date code again.
            this.setFlags(currentFlags & -5 | 8);
            result = DateUtils.toDateTime(19700102, timeCode);
            zone = this.getTimeZoneId();
            if (zone != -1) {
                result.setTime(DefaultZones.fromLocal(result.getTime(), this.getTimeZoneName(), zone));
            }
        } else {
            this.setFlags(currentFlags & -13);
            result = null;
        }

        this.setDueDate(result);
    }

    public boolean hasSyncFlag8() {
        return (this.syncFlags & 8) != 0;
    }

    @Override
    public void setProgressTotal(String value) {
        if (!StringUtils.equalStrings(value, this.maxValue)) {
            this.maxValue = value;
            // maxValue with dirty bit 65536.
            this.updateStringFlag(value, this.prevMaxValue, 65536);
        }
    }

    @Override
    public Integer getDate() {
        Date date = this.getDateTime();
        // The zone shift applies only when flag 8 is set, so a date-only due date at 23:59:59 is
        // read as stored. The result is null unless flag 4 is set.
        if (date != null && this.isTimeSet()) {
            int zone = this.getTimeZoneId();
            if (zone != -1) {
                date = new Date(DefaultZones.toLocal(date.getTime(), this.getTimeZoneName(), zone));
            }
        }

        return date != null && this.hasRecurrence() ? DateUtils.toDateCode(date) : null;
    }

    public boolean hasTriggeredAlarm() {
        // True at the first alarm whose isModified is true; a null or empty list gives false.
        if (this.alarms == null) {
            return false;
        } else {
            Iterator iterator = this.alarms.iterator();

            ItemView item;
            do {
                if (!iterator.hasNext()) {
                    return false;
                }

                item = (ItemView)iterator.next();
            } while(!item.isModified());

            return true;
        }
    }

    @Override
    public boolean isCompleteAfterAction() {
        return (this.flags & 128) != 0;
    }

    public boolean hasSyncFlag4() {
        return (this.getStyle() & 4) != 0;
    }

    /**
     * Writes the keys that restoreState reads. Nullable integers, strings, a statusCode of -1 and a
     * timeSpent of 0 are written only when set, and their absence is what later restores the
     * default. If any alarm fails to serialize, t63 is left out entirely.
     */
    @Override
    public void saveState(Bundle bundle) {
        bundle.putLong("t0", this.id);
        if (this.uid != null) {
            bundle.putString("t1", this.uid);
        }

        bundle.putLong("t2", this.prevStartTime);
        bundle.putLong("t3", this.startTime);
        bundle.putLong("t4", this.prevEndTime);
        bundle.putLong("t5", this.endTime);
        bundle.putInt("t6", this.prevPriority);
        bundle.putInt("t7", this.priority);
        bundle.putInt("t8", this.prevStatus);
        bundle.putInt("t9", this.status);
        bundle.putInt("t10", this.prevFlags);
        bundle.putInt("t11", this.flags);
        bundle.putString("t12", this.prevSummary);
        bundle.putString("t13", this.summary);
        bundle.putInt("t14", this.prevRank);
        bundle.putInt("t15", this.rank);
        bundle.putInt("t16", this.prevOrder);
        bundle.putInt("t17", this.order);
        bundle.putString("t18", this.prevDescription);
        bundle.putString("t19", this.description);
        bundle.putInt("t20", this.prevViewFlags);
        bundle.putInt("t21", this.viewFlags);
        if (this.prevCompletedCount != null) {
            bundle.putInt("t22", this.prevCompletedCount);
        }

        if (this.completedCount != null) {
            bundle.putInt("t23", this.completedCount);
        }

        if (this.prevTotalCount != null) {
            bundle.putInt("t24", this.prevTotalCount);
        }

        if (this.totalCount != null) {
            bundle.putInt("t25", this.totalCount);
        }

        if (this.prevTitle != null) {
            bundle.putString("t26", this.prevTitle);
        }

        if (this.title != null) {
            bundle.putString("t27", this.title);
        }

        if (this.prevPercentDone != null) {
            bundle.putInt("t28", this.prevPercentDone);
        }

        if (this.percentDone != null) {
            bundle.putInt("t29", this.percentDone);
        }

        bundle.putString("t30", this.prevMinValue);
        bundle.putString("t31", this.minValue);
        bundle.putString("t32", this.prevMidValue);
        bundle.putString("t33", this.midValue);
        bundle.putString("t34", this.prevMaxValue);
        bundle.putString("t35", this.maxValue);
        // Dates are written as text through DateFormats.getFormat, and restoreState parses them
        // back with the same format.
        bundle.putString("t36", this.prevDueDate != null ? DateFormats.getFormat().format(this.prevDueDate) : null);
        bundle.putString("t37", this.dueDate != null ? DateFormats.getFormat().format(this.dueDate) : null);
        if (this.prevStatusCode != -1) {
            bundle.putInt("t38", this.prevStatusCode);
        }

        if (this.statusCode != -1) {
            bundle.putInt("t39", this.statusCode);
        }

        if (this.prevTimeZone != null) {
            bundle.putString("t40", this.prevTimeZone);
        }

        if (this.timeZone != null) {
            bundle.putString("t41", this.timeZone);
        }

        if (this.prevLocation != null) {
            bundle.putString("t42", this.prevLocation);
        }

        if (this.location != null) {
            bundle.putString("t43", this.location);
        }

        if (this.prevTimeSpent != 0) {
            bundle.putInt("t44", this.prevTimeSpent);
        }

        if (this.timeSpent != 0) {
            bundle.putInt("t45", this.timeSpent);
        }

        if (this.prevEstimate != null) {
            bundle.putInt("t46", this.prevEstimate);
        }

        if (this.estimate != null) {
            bundle.putInt("t47", this.estimate);
        }

        if (this.prevSortKey != null) {
            bundle.putInt("t48", this.prevSortKey);
        }

        if (this.sortKey != null) {
            bundle.putInt("t49", this.sortKey);
        }

        if (this.prevReminderOffset != null) {
            bundle.putInt("t50", this.prevReminderOffset);
        }

        if (this.reminderOffset != null) {
            bundle.putInt("t51", this.reminderOffset);
        }

        bundle.putBoolean("t52", this.prevRunning);
        bundle.putBoolean("t53", this.running);
        bundle.putBoolean("t54", this.prevActive);
        bundle.putBoolean("t55", this.active);
        bundle.putInt("t65", this.prevSyncFlags);
        bundle.putInt("t66", this.syncFlags);
        bundle.putInt("t56", this.revision);
        bundle.putInt("t57", this.prevVersion);
        bundle.putInt("t58", this.version);
        bundle.putLongArray("t59", this.prevLinkedIds);
        bundle.putLongArray("t60", this.linkedIds);
        bundle.putLongArray("t61", this.prevChildIds);
        bundle.putLongArray("t62", this.childIds);
        if (this.alarms != null) {
            try {
                // Every item must be a JsonRecord. A failed cast or toJson call is logged and t63
                // is skipped, so restoreState will set alarms to null.
                int size = this.alarms.size();
                String[] encoded = new String[size];

                for(int index = 0; index < size; ++index) {
                    encoded[index] = ((JsonRecord)this.alarms.get(index)).toJson().toString();
                }

                bundle.putStringArray("t63", encoded);
            } catch (Exception e) {
                ErrorLogger.logError(e, 433);
            }
        }

        // Written as is, including the alarm sign bit.
        bundle.putInt("t64", this.dirtyFlags);
    }

    @Override
    public void setIterations(ArrayList list) {
        // Merges incoming items. A non-zero id updates the stored item with the same id and sets
        // the sign bit; an id with no match is dropped. Items with id 0 are appended unless
        // deleted, and a null list changes nothing.
        if (list != null) {
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                ItemView item = (ItemView)iterator.next();
                if (item.getId() != 0L) {
                    if (this.alarms != null) {
                        Iterator existingIterator = this.alarms.iterator();

                        while(existingIterator.hasNext()) {
                            ItemView existing = (ItemView)existingIterator.next();
                            if (existing.getId() == item.getId()) {
                                ((JsonRecord)existing).copyFrom(item);
                                this.dirtyFlags |= Integer.MIN_VALUE;
                                // Stops at the first match, so only one stored item per id is
                                // updated.
                                break;
                            }
                        }
                    }
                } else if (!item.isDeleted()) {
                    this.addIteration(item);
                }
            }
        }

    }

    public boolean hasSyncFlag40() {
        return (this.syncFlags & 64) != 0;
    }

    @Override
    public ItemState copy() {
        // Builds a new Task field by field. Arrays and Date objects are the same instances as in
        // this task, while alarms and alarmsBackup go through RecurrenceUtil.copyList. dirtyFlags
        // is copied too, so the copy reports the same pending changes.
        Task result = new Task();
        result.id = this.id;
        result.prevStartTime = this.prevStartTime;
        result.startTime = this.startTime;
        result.prevEndTime = this.prevEndTime;
        result.endTime = this.endTime;
        result.prevPriority = this.prevPriority;
        result.priority = this.priority;
        result.prevStatus = this.prevStatus;
        result.status = this.status;
        result.prevFlags = this.prevFlags;
        result.flags = this.flags;
        result.prevSummary = this.prevSummary;
        result.summary = this.summary;
        result.prevRank = this.prevRank;
        result.rank = this.rank;
        result.prevOrder = this.prevOrder;
        result.order = this.order;
        result.prevDescription = this.prevDescription;
        result.description = this.description;
        result.prevViewFlags = this.prevViewFlags;
        result.viewFlags = this.viewFlags;
        result.prevCompletedCount = this.prevCompletedCount;
        result.completedCount = this.completedCount;
        result.prevTotalCount = this.prevTotalCount;
        result.totalCount = this.totalCount;
        result.prevTitle = this.prevTitle;
        result.title = this.title;
        result.prevPercentDone = this.prevPercentDone;
        result.percentDone = this.percentDone;
        result.prevMinValue = this.prevMinValue;
        result.minValue = this.minValue;
        result.prevMidValue = this.prevMidValue;
        result.midValue = this.midValue;
        result.prevMaxValue = this.prevMaxValue;
        result.maxValue = this.maxValue;
        result.prevDueDate = this.prevDueDate;
        result.dueDate = this.dueDate;
        result.prevStatusCode = this.prevStatusCode;
        result.statusCode = this.statusCode;
        result.prevTimeZone = this.prevTimeZone;
        result.timeZone = this.timeZone;
        result.prevLocation = this.prevLocation;
        result.location = this.location;
        result.prevTimeSpent = this.prevTimeSpent;
        result.timeSpent = this.timeSpent;
        result.prevEstimate = this.prevEstimate;
        result.estimate = this.estimate;
        result.prevSortKey = this.prevSortKey;
        result.sortKey = this.sortKey;
        result.prevReminderOffset = this.prevReminderOffset;
        result.reminderOffset = this.reminderOffset;
        result.prevSyncFlags = this.prevSyncFlags;
        result.syncFlags = this.syncFlags;
        result.prevRunning = this.prevRunning;
        result.running = this.running;
        result.prevActive = this.prevActive;
        result.active = this.active;
        result.revision = this.revision;
        result.prevVersion = this.prevVersion;
        result.version = this.version;
        result.prevLinkedIds = this.prevLinkedIds;
        result.linkedIds = this.linkedIds;
        result.prevChildIds = this.prevChildIds;
        result.childIds = this.childIds;
        result.alarmsBackup = RecurrenceUtil.copyList(this.alarmsBackup);
        result.alarms = RecurrenceUtil.copyList(this.alarms);
        result.snoozeUntil = this.snoozeUntil;
        result.dirtyFlags = this.dirtyFlags;
        return result;
    }
}
