/*
 * Holds an item as pairs of stored and current values, plus an id, label and timestamp, and
 * converts it to and from a JSON object keyed t0 to t26. Setters write one side of a pair and set
 * one dirty bit while it differs from the other side; the index pair and the completed flag are
 * paired differently from the rest. toJson leaves out values equal to their defaults and the JSON
 * constructor restores them, so a round trip rebuilds every field but starts with no dirty bits.
 * copyFrom, copy and equals all work over the same set of fields.
 */
package app.data.model;

import app.util2.IntegerUtils;
import app.util2.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonRecord extends DirtyTracked implements ItemView {
    long id;
    String label;
    long timestamp;
    int storedKind;
    int kind;
    int storedSize;
    int size;
    Integer storedScore;
    Integer score;
    Integer storedLevel;
    Integer level;
    boolean storedEnabled;
    boolean enabled;
    boolean storedVisible;
    boolean visible;
    String storedUrl;
    String url;
    int storedPriority;
    int priority;
    int storedWeight;
    int weight;
    /**
     * For this pair the roles are reversed: setMonths writes storedIndex and compares it against
     * index.
     */
    int index;
    int storedIndex;
    int storedRate;
    int rate;
    /**
     * completed is compared against hidden for bit 2048. Only the constructors assign hidden.
     */
    boolean hidden;
    boolean completed;

    /**
     * Stored and current copies start equal, label stays null, and hidden and completed start
     * false.
     */
    public JsonRecord(long id, long timestamp, int kind, int size, Integer score, Integer level, boolean enabled, boolean visible, String url, int priority, int weight, int index, int rate) {
        this.id = id;
        this.timestamp = timestamp;
        this.storedKind = kind;
        this.kind = kind;
        this.storedSize = size;
        this.size = size;
        this.storedScore = score;
        this.score = score;
        this.storedLevel = level;
        this.level = level;
        this.storedEnabled = enabled;
        this.enabled = enabled;
        this.storedVisible = visible;
        this.visible = visible;
        this.storedUrl = url;
        this.url = url;
        this.storedPriority = priority;
        this.priority = priority;
        this.storedWeight = weight;
        this.weight = weight;
        this.index = index;
        this.storedIndex = index;
        this.storedRate = rate;
        this.rate = rate;
    }

    /**
     * Leaves id at 0, which isModified reports as modified. Rate starts at 1 to match the default
     * that toJson omits; every other field starts at zero, false or null.
     */
    public JsonRecord(long timestamp, int size, Integer level) {
        this.timestamp = timestamp;
        this.storedSize = size;
        this.size = size;
        this.storedLevel = level;
        this.level = level;
        this.storedRate = 1;
        this.rate = 1;
    }

    /**
     * Takes every field separately for use by copy. The dirty bits are not a parameter, so a
     * record built here starts with none.
     */
    JsonRecord(long id, long timestamp, int storedKind, int kind, int storedSize, int size, Integer storedScore, Integer score, Integer storedLevel, Integer level, boolean storedEnabled, boolean enabled, boolean storedVisible, boolean visible, String storedUrl, String url, int storedPriority, int priority, int storedWeight, int weight, int index, int storedIndex, int storedRate, int rate, boolean hidden, boolean completed) {
        this.id = id;
        this.timestamp = timestamp;
        this.storedKind = storedKind;
        this.kind = kind;
        this.storedSize = storedSize;
        this.size = size;
        this.storedScore = storedScore;
        this.score = score;
        this.storedLevel = storedLevel;
        this.level = level;
        this.storedEnabled = storedEnabled;
        this.enabled = enabled;
        this.storedVisible = storedVisible;
        this.visible = visible;
        this.storedUrl = storedUrl;
        this.url = url;
        this.storedPriority = storedPriority;
        this.priority = priority;
        this.storedWeight = storedWeight;
        this.weight = weight;
        this.index = index;
        this.storedIndex = storedIndex;
        this.storedRate = storedRate;
        this.rate = rate;
        this.hidden = hidden;
        this.completed = completed;
    }

    /**
     * Keys t5 and t6 are read without a has() check, so a missing one throws JSONException.
     * Every other key falls back to the default that toJson omits.
     */
    public JsonRecord(JSONObject json) throws JSONException {
        this.id = json.has("t0") ? json.getLong("t0") : 0L;
        this.label = json.has("t1") ? json.getString("t1") : null;
        this.timestamp = json.has("t2") ? json.getLong("t2") : 0L;
        this.storedKind = json.has("t3") ? json.getInt("t3") : 0;
        this.kind = json.has("t4") ? json.getInt("t4") : 0;
        // toJson always writes t5 and t6, so any object it produced carries both keys.
        this.storedSize = json.getInt("t5");
        this.size = json.getInt("t6");
        this.storedScore = json.has("t7") ? json.getInt("t7") : null;
        this.score = json.has("t8") ? json.getInt("t8") : null;
        this.storedLevel = json.has("t9") ? json.getInt("t9") : null;
        this.level = json.has("t10") ? json.getInt("t10") : null;
        this.storedEnabled = json.has("t11") ? json.getBoolean("t11") : false;
        this.enabled = json.has("t12") ? json.getBoolean("t12") : false;
        this.storedVisible = json.has("t13") ? json.getBoolean("t13") : false;
        this.visible = json.has("t14") ? json.getBoolean("t14") : false;
        this.storedUrl = json.has("t15") ? json.getString("t15") : null;
        this.url = json.has("t16") ? json.getString("t16") : null;
        this.storedPriority = json.has("t17") ? json.getInt("t17") : 0;
        this.priority = json.has("t18") ? json.getInt("t18") : 0;
        this.storedWeight = json.has("t19") ? json.getInt("t19") : 0;
        this.weight = json.has("t20") ? json.getInt("t20") : 0;
        this.index = json.has("t21") ? json.getInt("t21") : 0;
        this.storedIndex = json.has("t22") ? json.getInt("t22") : 0;
        // A missing t23 or t24 means 1, the same rate default used by the short constructor.
        this.storedRate = json.has("t23") ? json.getInt("t23") : 1;
        this.rate = json.has("t24") ? json.getInt("t24") : 1;
        this.hidden = json.has("t25") ? json.getBoolean("t25") : false;
        this.completed = json.has("t26") ? json.getBoolean("t26") : false;
    }

    @Override
    public void setPeriod(int rate) {
        // Bit 1024 is set while the rate differs from storedRate.
        if (rate != this.rate) {
            this.rate = rate;
            updateIntFlag(rate, this.storedRate, 1 << 10);
        }
    }

    public String getLabel() {
        return label;
    }

    /**
     * Copies another view's values through the setters, so only fields that differ raise bits,
     * each compared the way its own setter compares it. id, label and timestamp are not copied.
     */
    public void copyFrom(ItemView source) {
        setType(source.getType());
        setStartDay(source.getStartDay());
        setFinishDay(source.getFinishDay());
        setTime(source.getTime());
        setLocked(source.isLocked());
        setNotify(source.isNotify());
        setDelays(source.getDelays());
        setWeekDays(source.getWeekDays());
        setMonthDays(source.getMonthDays());
        setMonths(source.getMonths());
        setPeriod(source.getPeriod());
        setDeleted(source.isDeleted());
    }

    @Override
    public boolean isDeleted() {
        return completed;
    }

    /**
     * Package-private. Bit 2048 follows whether completed differs from hidden; getDirtyMask leaves
     * this bit out, but isModified still sees it.
     */
    void setDeleted(boolean completed) {
        if (completed != this.completed) {
            this.completed = completed;
            updateBoolFlag(completed, this.hidden, 1 << 11);
        }
    }

    @Override
    public boolean isNotify() {
        return visible;
    }

    @Override
    public void setDelays(String url) {
        // Bit 64 is set while url differs from storedUrl, using a null-aware string comparison.
        if (!StringUtils.equalStrings(url, this.url)) {
            this.url = url;
            updateStringFlag(url, this.storedUrl, 1 << 6);
        }
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public void setType(int kind) {
        // Bit 1 is set while kind differs from storedKind.
        if (kind != this.kind) {
            this.kind = kind;
            updateIntFlag(kind, this.storedKind, 1 << 0);
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Returns storedIndex, the value setMonths writes.
     */
    @Override
    public int getMonths() {
        return storedIndex;
    }

    @Override
    public void setMonths(int index) {
        // Bit 512 is set while storedIndex differs from index, so index acts as the base value for
        // this pair.
        if (index != this.storedIndex) {
            this.storedIndex = index;
            updateIntFlag(index, this.index, 1 << 9);
        }
    }

    @Override
    public int getType() {
        return kind;
    }

    @Override
    public String getDelays() {
        return url;
    }

    @Override
    public int getPeriod() {
        return rate;
    }

    @Override
    public void setStartDay(int size) {
        // Bit 2 is set while size differs from storedSize.
        if (size != this.size) {
            this.size = size;
            updateIntFlag(size, this.storedSize, 1 << 1);
        }
    }

    @Override
    public void setNotify(boolean visible) {
        // Bit 32 is set while visible differs from storedVisible.
        if (visible != this.visible) {
            this.visible = visible;
            updateBoolFlag(visible, this.storedVisible, 1 << 5);
        }
    }

    @Override
    public int getMonthDays() {
        return weight;
    }

    @Override
    public boolean isLocked() {
        return enabled;
    }

    @Override
    public boolean isModified() {
        // An id of 0 means no id has been assigned yet, and such a record counts as modified even
        // when no bit is set.
        return id == 0L || getDirtyFlags() != 0;
    }

    @Override
    public int getStartDay() {
        return size;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public void setMonthDays(int weight) {
        // Bit 256 is set while weight differs from storedWeight.
        if (weight != this.weight) {
            this.weight = weight;
            updateIntFlag(weight, this.storedWeight, 1 << 8);
        }
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) return true;
        if (!(other instanceof JsonRecord)) return false;

        JsonRecord that = (JsonRecord) other;

        // Compares every field except the dirty bits, so two records with equal values but
        // different bits are equal. Any single differing field makes the result false.
        return id != that.id || !StringUtils.equalStrings(label, that.label) || timestamp != that.timestamp || storedKind != that.storedKind || kind != that.kind || storedSize != that.storedSize || size != that.size || !IntegerUtils.integersEqual(storedScore, that.storedScore) || !IntegerUtils.integersEqual(score, that.score) || !IntegerUtils.integersEqual(storedLevel, that.storedLevel) || !IntegerUtils.integersEqual(level, that.level) || storedEnabled != that.storedEnabled || enabled != that.enabled || storedVisible != that.storedVisible || visible != that.visible || !StringUtils.equalStrings(storedUrl, that.storedUrl) || !StringUtils.equalStrings(url, that.url) || storedPriority != that.storedPriority || priority != that.priority || storedWeight != that.storedWeight || weight != that.weight || index != that.index || storedIndex != that.storedIndex || storedRate != that.storedRate || rate != that.rate || hidden != that.hidden || completed != that.completed ? false : true;
    }

    @Override
    public int getWeekDays() {
        return priority;
    }

    @Override
    public void setWeekDays(int priority) {
        // Bit 128 is set while priority differs from storedPriority.
        if (priority != this.priority) {
            this.priority = priority;
            updateIntFlag(priority, this.storedPriority, 1 << 7);
        }
    }

    @Override
    public void setLocked(boolean enabled) {
        // Bit 16 is set while enabled differs from storedEnabled.
        if (enabled != this.enabled) {
            this.enabled = enabled;
            updateBoolFlag(enabled, this.storedEnabled, 1 << 4);
        }
    }

    @Override
    public void setFinishDay(Integer score) {
        // Bit 4 is set while score differs from storedScore, using IntegerUtils so null compares
        // correctly.
        if (!IntegerUtils.integersEqual(score, this.score)) {
            this.score = score;
            updateIntegerFlag(score, storedScore, 1 << 2);
        }
    }

    @Override
    public void setTime(Integer level) {
        // Bit 8 is set while level differs from storedLevel.
        if (!IntegerUtils.integersEqual(level, this.level)) {
            this.level = level;
            updateIntegerFlag(level, storedLevel, 1 << 3);
        }
    }

    @Override
    public Integer getFinishDay() {
        return score;
    }

    @Override
    public Integer getTime() {
        return level;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void markCompleted() {
        // Acts only on the first call. Bit 2048 then reflects whether true differs from hidden.
        if (!completed) {
            completed = true;
            updateBoolFlag(true, this.hidden, (1 << 11));
        }
    }

    @Override
    public ItemView copy() {
        // The dirty bits are not copied, so the copy starts with no bits set even when this record
        // has some. Label has no constructor parameter and is assigned afterwards.
        JsonRecord record = new JsonRecord(id, timestamp, storedKind, kind, storedSize, size, storedScore, score, storedLevel, level, storedEnabled, enabled, storedVisible, visible, storedUrl, url, storedPriority, priority, storedWeight, weight, index, storedIndex, storedRate, rate, hidden, completed);
        record.label = label;
        return record;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();

        // Zero, null, false and a rate of 1 are left out, and the JSON constructor restores
        // exactly these defaults. For example, a record from the short constructor with a nonzero
        // timestamp, size 3 and no level writes only t2, t5 and t6.
        if (id != 0L) json.put("t0", id);
        if (label != null) json.put("t1", label);
        if (timestamp != 0L) json.put("t2", timestamp);
        if (storedKind != 0) json.put("t3", storedKind);
        if (kind != 0) json.put("t4", kind);

        // Written even when 0, because the JSON constructor reads these keys without a has()
        // check.
        json.put("t5", storedSize);
        json.put("t6", size);

        if (storedScore != null) json.put("t7", storedScore);
        if (score != null) json.put("t8", score);
        if (storedLevel != null) json.put("t9", storedLevel);
        if (level != null) json.put("t10", level);
        if (storedEnabled) json.put("t11", true);
        if (enabled) json.put("t12", true);
        if (storedVisible) json.put("t13", true);
        if (visible) json.put("t14", true);
        if (storedUrl != null) json.put("t15", storedUrl);
        if (url != null) json.put("t16", url);
        if (storedPriority != 0) json.put("t17", storedPriority);
        if (priority != 0) json.put("t18", priority);
        if (storedWeight != 0) json.put("t19", storedWeight);
        if (weight != 0) json.put("t20", weight);
        if (index != 0) json.put("t21", index);
        if (storedIndex != 0) json.put("t22", storedIndex);
        if (storedRate != 1) json.put("t23", storedRate);
        if (rate != 1) json.put("t24", rate);
        if (hidden) json.put("t25", hidden);
        if (completed) json.put("t26", completed);

        return json;
    }

    /**
     * Bits 1 through 1024 pass through unchanged and bit 2048 is dropped, so the mask can be zero
     * while isModified is true.
     */
    public int getDirtyMask() {
        int flags = dirtyFlags;
        int mask = 0;
        if ((flags & 1) != 0) mask |= 1 << 0;
        if ((flags & 2) != 0) mask |= 1 << 1;
        if ((flags & 4) != 0) mask |= 1 << 2;
        if ((flags & 8) != 0) mask |= 1 << 3;
        if ((flags & 16) != 0) mask |= 1 << 4;
        if ((flags & 32) != 0) mask |= 1 << 5;
        if ((flags & 64) != 0) mask |= 1 << 6;
        if ((flags & 128) != 0) mask |= 1 << 7;
        if ((flags & 256) != 0) mask |= 1 << 8;
        if ((flags & 512) != 0) mask |= 1 << 9;
        if ((flags & 1024) != 0) mask |= 1 << 10;
        return mask;
    }
}
