/*
 * Keeps the app's settings in one private SharedPreferences file. It loads them lazily into an
 * AppSettings snapshot and writes each change straight back through a fresh editor. Every public
 * getter and setter first calls loadIfNeeded. On first use that method migrates older stored
 * layouts to version 4, loads the data or seeds defaults, and publishes a status summary to
 * ErrorLogger. Setters compare the new value with the snapshot and skip the write when nothing
 * changed; after a successful save they tell weakly held listeners the revision and a numeric
 * change reason. Many boolean options are packed as bits into two long words, read through
 * readFlags and readExtraFlags and written through saveFlags and saveExtraFlags.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import app.log.ErrorLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import app.util2.DateUtils;
import app.util2.IntegerUtils;
import app.util2.StringUtils;

/**
 * Holds one lazily loaded copy of the stored settings. Callers should use the methods rather than
 * the fields, since each method loads the snapshot before touching data.
 */
public class SettingsManager {

    /**
     * Cached by the first getPrefs call and null until then, so read it only through getPrefs.
     */
    SharedPreferences prefs;
    /**
     * Set once loadIfNeeded has finished, even when loading failed and defaults were used, so
     * later calls do not retry the load.
     */
    boolean initialized = false;
    /**
     * Replaced wholesale by loadIfNeeded. Until then it holds a fresh AppSettings whose values
     * were not read from storage.
     */
    AppSettings data = new AppSettings();
    /**
     * Holds WeakReference wrappers, not listeners. A listener stays registered only while
     * something else keeps a strong reference to it, and cleared entries are pruned on every add
     * and remove.
     */
    final ArrayList listeners = new ArrayList(10);
    final Context context;

    public SettingsManager(Context context) {
        this.context = context;
    }

    /**
     * Receives the revision, read once per notification, and the reason code passed to
     * notifyListeners. Examples are 1 for most field changes and 13 or 14 for the two flag words.
     */
    public interface SettingsListener {
        void onSettingsChanged(SettingsManager settings, int dataRevision, int changeReason);
    }

    public boolean isSupported() {
        return true;
    }

    /**
     * Duplicates are not checked, so adding the same listener twice makes it receive each
     * notification twice.
     */
    public void addListener(SettingsListener listener) {
        pruneListeners();
        listeners.add(new WeakReference(listener));
    }

    /**
     * Searches from the end and stops at the first match. With duplicate registrations, each call
     * removes only the most recently added one.
     */
    public void removeListener(SettingsListener listener) {
        pruneListeners();
        for (int i = listeners.size() - 1; i >= 0; --i) {
            WeakReference ref = (WeakReference)listeners.get(i);
            if (ref.get() == listener) {
                listeners.remove(i);
                return;
            }
        }
    }

    /**
     * Walks backwards so that removing an entry does not shift the indices still to be visited.
     */
    void pruneListeners() {
        for (int i = listeners.size() - 1; i >= 0; --i) {
            WeakReference ref = (WeakReference)listeners.get(i);
            if (ref.get() == null) {
                listeners.remove(i);
            }
        }
    }

    /**
     * Iterates over a clone of the list, so a listener that adds or removes listeners inside its
     * callback does not disturb this loop. The revision is read once, so every listener in one
     * round sees the same number.
     */
    void notifyListeners(int changeReason) {
        loadIfNeeded();
        ArrayList safeCopy = (ArrayList)listeners.clone();
        int dataRevision = data.getRevision();
        Iterator it = safeCopy.iterator();
        while (it.hasNext()) {
            WeakReference ref = (WeakReference)it.next();
            SettingsListener listener = (SettingsListener)ref.get();
            if (listener != null) {
                listener.onSettingsChanged(this, dataRevision, changeReason);
            }
        }
    }

    /**
     * Converts the version 3 layout of separately keyed values into two packed flag words and
     * copies the plain values that keep their keys. Boolean reads come in two kinds: pf, if, nsf
     * and cf count as on unless stored as false, while every other key counts as on only when
     * stored as true. With an empty map the first word becomes 1+2+4+64 = 71, and the second
     * becomes 128 from the bit 7 that is always set.
     */
    static void convertLegacyValues(Map oldValues, SharedPreferences.Editor editor) {
        long bitSet = 0;

        // bit 0
        {
            Object value = oldValues.get("pf");
            // A missing or non-Boolean value counts as enabled here, so bit 0 defaults to on.
            boolean enabled = (value == null
                    || !(value instanceof Boolean)
                    || ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 0;
            }
        }

        // bit 1
        {
            Object value = oldValues.get("if");
            boolean enabled = (value == null
                    || !(value instanceof Boolean)
                    || ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 1;
            }
        }

        // bit 2
        {
            Object value = oldValues.get("nsf");
            boolean enabled = (value == null
                    || !(value instanceof Boolean)
                    || ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 2;
            }
        }

        // bit 3
        {
            Object value = oldValues.get("fsf");
            // From here the test is reversed: only a stored true sets the bit, so a missing or
            // mistyped key leaves it off.
            boolean enabled = (value != null
                    && value instanceof Boolean
                    && ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 3;
            }
        }

        // bit 4
        {
            Object value = oldValues.get("ep");
            boolean enabled = (value != null
                    && value instanceof Boolean
                    && ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 4;
            }
        }

        // bit 5
        {
            Object value = oldValues.get("ef");
            boolean enabled = (value != null
                    && value instanceof Boolean
                    && ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 5;
            }
        }

        // bit 7
        {
            // The blocks are not in bit order, but each one ORs in only its own shifted bit, so
            // their order does not change the result.
            Object value = oldValues.get("aw");
            boolean enabled = (value != null
                    && value instanceof Boolean
                    && ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 7;
            }
        }

        // bit 6
        {
            // Like the first three blocks, cf defaults to on when it is missing or not a Boolean.
            Object value = oldValues.get("cf");
            boolean enabled = (value == null
                    || !(value instanceof Boolean)
                    || ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 6;
            }
        }

        // Stored under FF before the same variable is reset and reused for the second word.
        editor.putLong("FF", bitSet);

        bitSet = 0;

        // bit 1
        {
            Object value = oldValues.get("itze");
            boolean enabled = (value != null
                    && value instanceof Boolean
                    && ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 1;
            }
        }

        // bit 2
        {
            Object value = oldValues.get("stci");
            boolean enabled = (value != null
                    && value instanceof Boolean
                    && ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 2;
            }
        }

        // bit 3
        {
            Object value = oldValues.get("sdttq");
            boolean enabled = (value != null
                    && value instanceof Boolean
                    && ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 3;
            }
        }

        // bit 4
        {
            Object value = oldValues.get("scut");
            boolean enabled = (value != null
                    && value instanceof Boolean
                    && ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 4;
            }
        }

        // bit 5
        {
            Object value = oldValues.get("scpt");
            boolean enabled = (value != null
                    && value instanceof Boolean
                    && ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 5;
            }
        }

        // bit 6
        {
            Object value = oldValues.get("iuld");
            boolean enabled = (value != null
                    && value instanceof Boolean
                    && ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 6;
            }
        }

        // bit 8
        {
            Object value = oldValues.get("sbsfa");
            boolean enabled = (value != null
                    && value instanceof Boolean
                    && ((Boolean)value).booleanValue());
            if (enabled) {
                bitSet |= 1 << 8;
            }
        }

        // bit 7 is always set
        bitSet |= (1 << 7);

        // The second word is stored under F. This conversion never sets its bit 0.
        editor.putLong("F", bitSet);

        // Only values already stored as Integer are copied. A key holding any other type is
        // dropped, because migrateSettings clears the editor before calling this.
        for (String stringIntKey : new String[] {
                "l", "ltd", "bst", "th", "rm0.5.2", "nd0.5.2", "dl0.5.2", "ar0.5.2", "bld", "fdow", "wdsa", "wdea", "wdna"
        }) {
            Object oldValue = oldValues.get(stringIntKey);
            if (oldValue instanceof Integer) {
                editor.putInt(stringIntKey, ((Integer)oldValue).intValue());
            }
        }

        // Same rule for text: only values stored as String are carried over.
        for (String stringKey : new String[] {
                "soi", "ssd", "sfd", "bid", "bs"
        }) {
            Object oldValue = oldValues.get(stringKey);
            if (oldValue instanceof String) {
                editor.putString(stringKey, (String)oldValue);
            }
        }
    }

    /**
     * Brings stored values from oldVersion up to newVersion in a single commit. For an upgrade,
     * each step from oldVersion to newVersion-1 runs, and only step 3 has a conversion; for
     * example, oldVersion 2 runs steps 2 and 3. When oldVersion is not lower, everything is
     * cleared. A failed commit throws SettingsVersionException, which loadIfNeeded catches and
     * turns into a reset to defaults.
     */
    void migrateSettings(int oldVersion, int newVersion) throws SettingsVersionException {
        SharedPreferences.Editor editor = getPrefs().edit();
        Map oldValues;
        if (oldVersion < newVersion) {
            for (int migrationStep = oldVersion; migrationStep < newVersion; ++migrationStep) {
                // getAll reflects only committed data. Nothing is committed until after the loop,
                // so every step sees the same snapshot.
                oldValues = getPrefs().getAll();
                // When an editor commits, its clear is applied before its puts. The values
                // convertLegacyValues writes after this call therefore survive, while every old
                // key is removed.
                editor.clear();
                if (migrationStep == 3) {
                    convertLegacyValues(oldValues, editor);
                }
            }
        } else {
            // Same or newer stored version: all keys are dropped and only the version number is
            // written.
            editor.clear();
        }
        // Written in the same commit as the data, so the version and the converted values change
        // together or not at all.
        editor.putInt("settingsVersion", newVersion);
        if (!editor.commit()) {
            throw new SettingsVersionException();
        }
    }

    /**
     * Publishes a summary to ErrorLogger status slots: option bits from the first flag word go in
     * slot 0, and plain values go in slots 16 to 21. Each getter used here calls loadIfNeeded.
     * When called from there, that returns at once because initialized is already true.
     */
    void pushStatus() {
        long statusFlags = 0;
        if (isLoggingEnabled()) {
            statusFlags |= (1 << 0);
        }
        if (isWifiOnly()) {
            statusFlags |= (1 << 1);
        }
        if (isNotificationsEnabled()) {
            statusFlags |= (1 << 2);
        }
        if (isSoundOn()) {
            statusFlags |= (1 << 3);
        }
        if (isProgressEnabled()) {
            statusFlags |= (1 << 4);
        }
        if (isAlertsOn()) {
            statusFlags |= (1 << 5);
        }
        if (isAlertsOn()) {
            statusFlags |= (1 << 6);
        }
        if (isDarkMode()) {
            statusFlags |= (1 << 7);
        }
        if (isAwardsEnabled()) {
            statusFlags |= (1 << 8);
        }
        if (isPrefetchEnabled()) {
            statusFlags |= (1 << 9);
        }
        if (isWidgetEnabled()) {
            statusFlags |= (1 << 10);
        }
        if (isVibrateOn()) {
            statusFlags |= (1 << 11);
        }
        ErrorLogger.setStatus(0, statusFlags);
        ErrorLogger.setStatus(16, getFrequency());
        ErrorLogger.setStatus(17, getPageSize());
        ErrorLogger.setStatus(21, getState());
        ErrorLogger.setStatus(18, getRemainingSlots());
        // Mode 1 sets bit 0 and mode 2 sets bit 1, so slot 19 holds 1, 2, or 0 for any other mode.
        // setActiveWindow writes the same encoding.
        int serverEnvironment = 0;
        if (getMode() == 1) {
            serverEnvironment |= (1 << 0);
        }
        if (getMode() == 2) {
            serverEnvironment |= (1 << 1);
        }
        ErrorLogger.setStatus(19, serverEnvironment);
    }

    /**
     * Runs its body once per instance. A stored version other than 4 is migrated first, then the
     * data is loaded. When no version key exists, defaults are written instead. Any exception,
     * including a failed migration commit, is logged with code 302 and replaced by fresh defaults
     * that are saved.
     */
    void loadIfNeeded() {
        if (initialized) {
            return;
        }
        try {
            AppSettings temp = new AppSettings();
            SharedPreferences settings = getPrefs();
            // A missing version key is treated as a first run, and the fresh AppSettings is saved
            // so later runs find stored data.
            if (settings.contains("settingsVersion")) {
                int oldVersion = settings.getInt("settingsVersion", 0);
                if (oldVersion != 4) {
                    migrateSettings(oldVersion, 4);
                }
                temp.load(getPrefs());
            } else {
                temp.save(getPrefs().edit());
            }
            // Assigned only after a complete load, so a failure part way leaves no half-filled
            // snapshot in data.
            data = temp;
        }
        catch (Exception e) {
            ErrorLogger.logError(e, 302);
            data = new AppSettings();
            // This save runs inside the catch. If it throws, the exception escapes before
            // initialized is set, and the next call tries the whole load again.
            data.save(getPrefs().edit());
        }
        // Set before pushStatus because pushStatus calls getters that call loadIfNeeded. With the
        // flag still false, they would start the load again.
        initialized = true;
        pushStatus();
    }

    /**
     * Opens the private preferences file on first use and reuses the handle afterwards.
     */
    SharedPreferences getPrefs() {
        if (prefs == null) {
            prefs = context.getSharedPreferences("soltalio.organizer", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public int getVersion() {
        loadIfNeeded();
        return data.getBuildNumber();
    }

    /**
     * Returns true without writing when the value is unchanged. Otherwise it returns the save
     * result and notifies with reason 1 only on success. Most scalar setters below follow this
     * pattern with their own reason codes.
     */
    public boolean setVersion(int value) {
        loadIfNeeded();
        if (value != data.getBuildNumber()) {
            boolean saved = data.setBuildNumber(value, getPrefs().edit());
            if (saved) {
                notifyListeners(1);
            }
            return saved;
        }
        return true;
    }

    public int getRevision() {
        loadIfNeeded();
        return data.getRevision();
    }

    public String getServerUrl() {
        loadIfNeeded();
        return data.getBackupUrl();
    }

    public boolean setServerUrl(String value) {
        loadIfNeeded();
        if (!StringUtils.equalStrings(value, data.getBackupUrl())) {
            boolean saved = data.setBackupUrl(value, getPrefs().edit());
            if (saved) {
                notifyListeners(1);
            }
            return saved;
        }
        return true;
    }

    public String getHost() {
        loadIfNeeded();
        return data.getBackupSource();
    }

    public boolean setHost(String value) {
        loadIfNeeded();
        if (!StringUtils.equalStrings(value, data.getBackupSource())) {
            boolean saved = data.setBackupSource(value, getPrefs().edit());
            if (saved) {
                notifyListeners(1);
            }
            return saved;
        }
        return true;
    }

    /**
     * The first packed word of options. Each is/set pair from isLoggingEnabled to
     * setPrefetchEnabled reads or edits one bit of it.
     */
    long readFlags() {
        loadIfNeeded();
        return data.getFastFactor();
    }

    /**
     * The second packed word, used by the pairs from isDrawerIntroShown onward.
     */
    long readExtraFlags() {
        loadIfNeeded();
        return data.getFullFactor();
    }

    /**
     * Writes the whole word and notifies with reason 13 after a successful change. An equal word
     * returns true with no write and no notification.
     */
    boolean saveFlags(long flags) {
        loadIfNeeded();
        if (flags != data.getFastFactor()) {
            boolean saved = data.setFastFactor(flags, getPrefs().edit());
            if (saved) {
                notifyListeners(13);
            }
            return saved;
        }
        return true;
    }

    /**
     * Same as saveFlags but for the second word, notifying with reason 14.
     */
    boolean saveExtraFlags(long flags) {
        loadIfNeeded();
        if (flags != data.getFullFactor()) {
            boolean saved = data.setFullFactor(flags, getPrefs().edit());
            if (saved) {
                notifyListeners(14);
            }
            return saved;
        }
        return true;
    }

    /**
     * Level values 0, 1, 2 and 3 are tested in this class, for example by selectPage, addPageId,
     * setActiveWindow and setSchedule.
     */
    public int getState() {
        loadIfNeeded();
        return data.getLevel();
    }

    public Date getLastUpdated() {
        loadIfNeeded();
        return data.getBootDate();
    }

    public boolean setLastUpdated(Date value) {
        loadIfNeeded();
        if (!DateUtils.datesEqual(value, data.getBootDate())) {
            boolean saved = data.setBootDate(value, getPrefs().edit());
            if (saved) {
                notifyListeners(1);
            }
            return saved;
        }
        return true;
    }

    // Without requireSaved, listeners are notified even when the level could not be stored.
    public boolean clearModeIfAllowed(boolean requireSaved) {
        // Levels 0 and 2 are left untouched and return false, and any other level is set to 0. The
        // result is true whenever listeners were told.
        loadIfNeeded();
        boolean saved = false;
        if (data.getLevel() != 0 && data.getLevel() != 2) {
            saved = data.setLevel(0, getPrefs().edit());
            if (!requireSaved || saved) {
                saved = true;
                notifyListeners(1);
            }
        }
        return saved;
    }

    public Date getEndDate() {
        loadIfNeeded();
        return data.getFinishDate();
    }

    public Date getStartDate() {
        loadIfNeeded();
        return data.getStartDate();
    }

    public Date getExpiryDate() {
        loadIfNeeded();
        return data.getPauseDate();
    }

    /**
     * Returns the period option stored by setActiveWindow, which is 0 after a call that found no
     * current window.
     */
    public int getMode() {
        loadIfNeeded();
        return data.getBestStreak();
    }

    /**
     * Merges comma-separated page numbers into the stored set. Only the whole string is trimmed,
     * so an item with spaces such as " 3" fails to parse, is logged with code 658 and skipped.
     * Numbers are stored in canonical form, so "007" becomes "7" and matches an existing "7".
     */
    public void addPagesFromCsv(String csv) {
        loadIfNeeded();
        HashSet uniquePages = data.getLtdSet();
        int oldCount = uniquePages.size();
        if (csv != null && csv.length() > 0) {
            String[] tempList = csv.trim().split(",");
            if (tempList != null && tempList.length > 0) {
                for (int i = 0; i < tempList.length; ++i) {
                    String tempId = tempList[i];
                    if (tempId != null && tempId.length() > 0) {
                        try {
                            int pageNumber = Integer.parseInt(tempId);
                            uniquePages.add(String.valueOf(pageNumber));
                        }
                        catch (NumberFormatException e) {
                            ErrorLogger.logError(e, 658);
                        }
                    }
                }
            }
        }
        // Writes only when the set grew. At level 1 with more than 15 pages, the level drops to 0
        // in the same write; for example, 14 stored pages plus "20,21" give 16 pages and level 0.
        if (oldCount != uniquePages.size()) {
            boolean saved;
            if (data.getLevel() == 1 && uniquePages.size() > 15) {
                saved = data.setLevelAndLtdSet(0, uniquePages, getPrefs().edit());
            } else {
                saved = data.setLtdSet(uniquePages, getPrefs().edit());
            }
            if (saved) {
                notifyListeners(1);
            }
        }
    }

    /**
     * Sets or clears the active window. The window is taken only when both dates are given,
     * periodOption is 1 or 2, and the current time lies between the dates inclusive; the level
     * then becomes 2. Otherwise id, dates and period are all cleared.
     */
    public void setActiveWindow(String id, Date startDate, Date endDate, int periodOption) {
        loadIfNeeded();

        String newId = null;
        Date newStartDate = null;
        Date newFinishDate = null;
        int newPauseCode = 0;
        // Level 2 is kept only by the branch below. Without a current window it becomes 0, while
        // any other level is kept as it is.
        int newState = getState() != 2 ? getState() : 0;

        if (startDate != null && endDate != null &&
                (periodOption == 1
                || periodOption == 2)) {
            Date d = new Date();
            if (d.compareTo(startDate) >= 0 && d.compareTo(endDate) <= 0) {
                newId = id;
                newStartDate = startDate;
                newFinishDate = endDate;
                newPauseCode = periodOption;
                newState = 2;
            }
        }

        // Writes only when some part differs. The period is compared with getBestStreak, the same
        // field that getMode returns.
        if (!StringUtils.equalStrings(newId, data.getSessionOrigin()) ||
                !DateUtils.datesEqual(newStartDate, data.getStartDate()) ||
                !DateUtils.datesEqual(newFinishDate, data.getFinishDate()) ||
                newPauseCode != data.getBestStreak() ||
                newState != data.getLevel()) {
            data.setSessionDates(newId, newStartDate, newFinishDate, newPauseCode, newState, getPrefs().edit());
            // Same encoding as pushStatus uses for slot 19, built from the new period so the
            // logger matches without a full pushStatus.
            int statusFlags = 0;
            if (newPauseCode == 1) {
                statusFlags |= (1 << 0);
            }
            if (newPauseCode == 2) {
                statusFlags |= (1 << 1);
            }
            ErrorLogger.setStatus(19, statusFlags);
            ErrorLogger.setStatus(21, newState);
            notifyListeners(1);
        }
    }

    public String getLabel() {
        loadIfNeeded();
        return data.getSessionOrigin();
    }

    public String getTheme() {
        loadIfNeeded();
        return data.getUserPhoto();
    }

    /**
     * token, label and theme are compared with getUserLabel, getUserLabel1 and getUserPhoto, the
     * fields that getToken, getLocale and getTheme read back.
     */
    public boolean setIdentity(String token, String label, String theme) {
        loadIfNeeded();
        if (!StringUtils.equalStrings(token, data.getUserLabel()) ||
                !StringUtils.equalStrings(label, data.getUserLabel1()) ||
                !StringUtils.equalStrings(theme, data.getUserPhoto())) {
            boolean saved = data.setUserInfo(token, label, theme, getPrefs().edit());
            if (saved) {
                notifyListeners(1);
            }
            return saved;
        }
        return true;
    }

    /**
     * Any non-null token counts.
     */
    public boolean hasToken() {
        return getToken() != null;
    }

    public String getToken() {
        loadIfNeeded();
        return data.getUserLabel();
    }

    public String getLocale() {
        loadIfNeeded();
        return data.getUserLabel1();
    }

    /**
     * Counts the token plus eleven bits of the first flag word, so the result ranges from 0 to 12.
     */
    public int getActiveFeatureCount() {
        int count = hasToken() ? 1 : 0;
        if (isWidgetEnabled()) {
            count++;
        }
        if (isVibrateOn()) {
            count++;
        }
        if (isLoggingEnabled()) {
            count++;
        }
        if (isWifiOnly()) {
            count++;
        }
        if (isNotificationsEnabled()) {
            count++;
        }
        if (isSoundOn()) {
            count++;
        }
        if (isProgressEnabled()) {
            count++;
        }
        if (isAlertsOn()) {
            count++;
        }
        if (isDarkMode()) {
            count++;
        }
        if (isAwardsEnabled()) {
            count++;
        }
        return isPrefetchEnabled() ? count + 1 : count;
    }

    // 0b000000000001
    public boolean isLoggingEnabled() {
        return (readFlags() & (1L << 0)) != 0;
    }

    // 0b000000000001
    public boolean setLoggingEnabled(boolean enabled) {
        // Reads the word, changes one bit and writes the whole word back. Every flag setter below
        // follows this read-modify-write and returns the save result.
        long flags = readFlags();
        if (enabled) {
            flags |= (1L << 0);
        } else {
            flags &= ~(1L << 0);
        }
        return saveFlags(flags);
    }

    // 0b000000000010
    public boolean isWifiOnly() {
        return (readFlags() & (1L << 1)) != 0;
    }

    // 0b000000000010
    public boolean setWifiOnly(boolean enabled) {
        long flags = readFlags();
        if (enabled) {
            flags |= (1L << 1);
        } else {
            flags &= ~(1L << 1);
        }
        // saveFlags has already sent reason 13 when the word changed. Reason 9 is added here, and
        // it is also sent when the bit was already in the requested state.
        boolean success = saveFlags(flags);
        if (success) {
            notifyListeners(9);
        }
        return success;
    }

    // 0b000000000100
    public boolean isNotificationsEnabled() {
        return (readFlags() & (1L << 2)) != 0;
    }

    // 0b000000000100
    public boolean setSaveOnExit(boolean enabled) {
        long flags = readFlags();
        if (enabled) {
            flags |= (1L << 2);
        } else {
            flags &= ~(1L << 2);
        }
        // Same double notification as setWifiOnly, with reason 8 after the 13 from saveFlags.
        boolean success = saveFlags(flags);
        if (success) {
            notifyListeners(8);
        }
        return success;
    }

    // 0b000000001000
    public boolean isSoundOn() {
        return (readFlags() & (1L << 3)) != 0;
    }

    // 0b000000001000
    public boolean setSoundOn(boolean enabled) {
        long flags = readFlags();
        if (enabled) {
            flags |= (1L << 3);
        } else {
            flags &= ~(1L << 3);
        }
        return saveFlags(flags);
    }

    // 0b000000010000
    public boolean isProgressEnabled() {
        return (readFlags() & (1L << 4)) != 0;
    }

    // 0b000000010000
    public boolean setCrashReporting(boolean enabled) {
        long flags = readFlags();
        if (enabled) {
            flags |= (1L << 4);
        } else {
            flags &= ~(1L << 4);
        }
        return saveFlags(flags);
    }

    // 0b000000100000
    public boolean isAlertsOn() {
        return (readFlags() & (1L << 5)) != 0;
    }

    // 0b000000100000
    public boolean setAlertsOn(boolean enabled) {
        long flags = readFlags();
        if (enabled) {
            flags |= (1L << 5);
        } else {
            flags &= ~(1L << 5);
        }
        // Adds reason 10 after the 13 from saveFlags, including when nothing changed.
        boolean success = saveFlags(flags);
        if (success) {
            notifyListeners(10);
        }
        return success;
    }

    // 0b010000000000
    public boolean isVibrateOn() {
        return (readFlags() & (1L << 10)) != 0;
    }

    // 0b010000000000
    public boolean setVibrateOn(boolean enabled) {
        long flags = readFlags();
        if (enabled) {
            flags |= (1L << 10);
        } else {
            flags &= ~(1L << 10);
        }
        // Adds reason 11 after the 13 from saveFlags.
        boolean success = saveFlags(flags);
        if (success) {
            notifyListeners(11);
        }
        return success;
    }

    // 0b001000000000
    public boolean isWidgetEnabled() {
        return (readFlags() & (1L << 9)) != 0;
    }

    // 0b001000000000
    public boolean setWidgetEnabled(boolean enabled) {
        long flags = readFlags();
        if (enabled) {
            flags |= (1L << 9);
        } else {
            flags &= ~(1L << 9);
        }
        // Sends reason 11, the same code setVibrateOn sends, so listeners cannot tell these two
        // apart by reason alone.
        boolean success = saveFlags(flags);
        if (success) {
            notifyListeners(11);
        }
        return success;
    }

    // 0b000001000000
    public boolean isDarkMode() {
        return (readFlags() & (1L << 6)) != 0;
    }

    // 0b000001000000
    public boolean setDarkMode(boolean enabled) {
        long flags = readFlags();
        if (enabled) {
            flags |= (1L << 6);
        } else {
            flags &= ~(1L << 6);
        }
        return saveFlags(flags);
    }

    // 0b000010000000
    public boolean isAwardsEnabled() {
        return (readFlags() & (1L << 7)) != 0;
    }

    // 0b000010000000
    public boolean setCompactView(boolean enabled) {
        long flags = readFlags();
        if (enabled) {
            flags |= (1L << 7);
        } else {
            flags &= ~(1L << 7);
        }
        // Adds reason 12 after the 13 from saveFlags.
        boolean success = saveFlags(flags);
        if (success) {
            notifyListeners(12);
        }
        return success;
    }

    // 0b000100000000
    public boolean isPrefetchEnabled() {
        return (readFlags() & (1L << 8)) != 0;
    }

    // 0b000100000000
    public boolean setPrefetchEnabled(boolean enabled) {
        long flags = readFlags();
        if (enabled) {
            flags |= (1L << 8);
        } else {
            flags &= ~(1L << 8);
        }
        return saveFlags(flags);
    }

    // 0b000000000001
    public boolean isDrawerIntroShown() {
        return (readExtraFlags() & (1L << 0)) != 0;
    }

    // 0b000000000001
    public boolean setDrawerIntroShown(boolean enabled) {
        // Edits the second word. None of the setters for this word send any reason beyond the 14
        // from saveExtraFlags.
        long flags = readExtraFlags();
        if (enabled) {
            flags |= (1L << 0);
        } else {
            flags &= ~(1L << 0);
        }
        return saveExtraFlags(flags);
    }

    // 0b000000000010
    public boolean isTimeZonesEnabled() {
        return (readExtraFlags() & (1L << 1)) != 0;
    }

    // 0b000000000010
    public boolean setTimeZoneEnabled(boolean enabled) {
        long flags = readExtraFlags();
        if (enabled) {
            flags |= (1L << 1);
        } else {
            flags &= ~(1L << 1);
        }
        return saveExtraFlags(flags);
    }

    // 0b000000000100
    public boolean isRevealNewItemsEnabled() {
        return (readExtraFlags() & (1L << 2)) != 0;
    }

    // 0b000000000100
    public boolean setScrollToCreatedItem(boolean enabled) {
        long flags = readExtraFlags();
        if (enabled) {
            flags |= (1L << 2);
        } else {
            flags &= ~(1L << 2);
        }
        return saveExtraFlags(flags);
    }

    // 0b000000001000
    public boolean isDoubleTapToQuit() {
        return (readExtraFlags() & (1L << 3)) != 0;
    }

    // 0b000000001000
    public boolean setDoubleTapToQuit(boolean enabled) {
        long flags = readExtraFlags();
        if (enabled) {
            flags |= (1L << 3);
        } else {
            flags &= ~(1L << 3);
        }
        return saveExtraFlags(flags);
    }

    // 0b000000010000
    public boolean isCalendarCompletedShown() {
        return (readExtraFlags() & (1L << 4)) != 0;
    }

    // 0b000000010000
    public boolean setCalendarCompletedShown(boolean enabled) {
        long flags = readExtraFlags();
        if (enabled) {
            flags |= (1L << 4);
        } else {
            flags &= ~(1L << 4);
        }
        return saveExtraFlags(flags);
    }

    // 0b000000100000
    public boolean isImportanceEnabled() {
        return (readExtraFlags() & (1L << 5)) != 0;
    }

    // 0b000000100000
    public boolean setAutoSync(boolean enabled) {
        long flags = readExtraFlags();
        if (enabled) {
            flags |= (1L << 5);
        } else {
            flags &= ~(1L << 5);
        }
        return saveExtraFlags(flags);
    }

    // 0b000001000000
    public boolean isLicenseAccepted() {
        return (readExtraFlags() & (1L << 6)) != 0;
    }

    // 0b000001000000
    public boolean setLicenseAccepted(boolean enabled) {
        long flags = readExtraFlags();
        if (enabled) {
            flags |= (1L << 6);
        } else {
            flags &= ~(1L << 6);
        }
        return saveExtraFlags(flags);
    }

    // 0b000010000000
    public boolean isAutoSaveEnabled() {
        return (readExtraFlags() & (1L << 7)) != 0;
    }

    // 0b000010000000
    public boolean setLessConfirmations(boolean enabled) {
        long flags = readExtraFlags();
        if (enabled) {
            flags |= (1L << 7);
        } else {
            flags &= ~(1L << 7);
        }
        return saveExtraFlags(flags);
    }

    // 0b000100000000
    public boolean isPreviewEnabled() {
        return (readExtraFlags() & (1L << 8)) != 0;
    }

    // 0b000100000000
    public boolean setPreviewEnabled(boolean enabled) {
        long flags = readExtraFlags();
        if (enabled) {
            flags |= (1L << 8);
        } else {
            flags &= ~(1L << 8);
        }
        return saveExtraFlags(flags);
    }

    // 0b001000000000
    public boolean isPriorityCompletedShown() {
        return (readExtraFlags() & (1L << 9)) != 0;
    }

    // 0b001000000000
    public boolean setPriorityCompletedShown(boolean enabled) {
        long flags = readExtraFlags();
        if (enabled) {
            flags |= (1L << 9);
        } else {
            flags &= ~(1L << 9);
        }
        return saveExtraFlags(flags);
    }

    // 0b100000000000, stored inverted
    public boolean isStepsEnabled() {
        // Bit 11 is inverted: a clear bit means steps are on, so a flag word of 0 reports
        // isStepsEnabled() as true.
        return (readExtraFlags() & (1L << 11)) == 0;
    }

    // 0b100000000000, stored inverted
    public boolean setStepsEnabled(boolean enabled) {
        // Inverted: disabling sets the bit and enabling clears it.
        long flags = readExtraFlags();
        if (!enabled) {
            flags |= (1L << 11);
        } else {
            flags &= ~(1L << 11);
        }
        return saveExtraFlags(flags);
    }

    // 0b010000000000
    public boolean isLocked() {
        return (readExtraFlags() & (1L << 10)) != 0;
    }

    // 0b010000000000
    public boolean setLocked(boolean enabled) {
        long flags = readExtraFlags();
        if (enabled) {
            flags |= (1L << 10);
        } else {
            flags &= ~(1L << 10);
        }
        return saveExtraFlags(flags);
    }

    /**
     * Parses the stored ids as integers so they sort numerically; for example, {"10","2","7"}
     * gives "2,7,10" rather than string order. Entries that do not parse are logged with code 659
     * and dropped. Returns null for an empty set or when nothing parses.
     */
    public String getSelectedPages() {
        loadIfNeeded();
        HashSet uniquePages = data.getLtdSet();
        if (uniquePages.size() > 0) {
            ArrayList sortedIds = new ArrayList();
            Iterator it = uniquePages.iterator();
            while (it.hasNext()) {
                String tempId = (String)it.next();
                try {
                    sortedIds.add(Integer.parseInt(tempId));
                }
                catch (NumberFormatException e) {
                    ErrorLogger.logError(e, 659);
                }
            }
            Collections.sort(sortedIds);
            StringBuilder arrayTemp = new StringBuilder();
            it = sortedIds.iterator();
            while (it.hasNext()) {
                Integer tempId = (Integer)it.next();
                if (arrayTemp.length() > 0) {
                    arrayTemp.append(",");
                }
                arrayTemp.append(String.valueOf(tempId));
            }
            if (arrayTemp.length() > 0) {
                return arrayTemp.toString();
            }
        }
        return null;
    }

    /**
     * Adds ids 0 to 15, sixteen entries in all, and sets level 0 in the same write. It writes and
     * notifies even when every id was already present.
     */
    public boolean selectAll() {
        loadIfNeeded();
        HashSet uniquePages = data.getLtdSet();
        for (int i = 0; i <= 15; ++i) {
            String tempId = Integer.toString(i);
            uniquePages.add(tempId);
        }
        boolean saved = data.setLevelAndLtdSet(0, uniquePages, getPrefs().edit());
        if (saved) {
            notifyListeners(1);
        }
        return saved;
    }

    /**
     * Unlike clearModeIfAllowed, this sets level 0 whatever the current level is.
     */
    public boolean clearMode() {
        loadIfNeeded();
        boolean saved = data.setLevel(0, getPrefs().edit());
        if (saved) {
            notifyListeners(1);
        }
        return saved;
    }

    /**
     * True only when each of 0 through 15 is present. Extra ids do not affect the result.
     */
    public boolean isAllSelected() {
        loadIfNeeded();
        HashSet uniquePages = data.getLtdSet();
        for (int i = 0; i <= 15; ++i) {
            String tempId = Integer.toString(i);
            if (!uniquePages.contains(tempId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Allows a page while fewer than 15 are stored, or at exactly 15 when the page is already
     * among them. At 16 or more it returns false.
     */
    public boolean canSelectPage(int pageId) {
        loadIfNeeded();
        String tempId = Integer.toString(pageId);
        HashSet uniquePages = data.getLtdSet();
        return uniquePages.size() < 15
                || (uniquePages.size() == 15 && uniquePages.contains(tempId));
    }

    /**
     * Requires level 0 or 3 and the same room rule as canSelectPage, and adding a page switches
     * the level to 1. When either test fails, it returns false with no write.
     */
    public boolean selectPage(int pageId) {
        loadIfNeeded();
        String tempId = Integer.toString(pageId);
        HashSet uniquePages = data.getLtdSet();
        if ((getState() == 0 || getState() == 3)
                && (uniquePages.size() < 15
                || (uniquePages.size() == 15 && uniquePages.contains(tempId)))) {
            uniquePages.add(tempId);
            boolean saved = data.setLevelAndLtdSet(1, uniquePages, getPrefs().edit());
            if (saved) {
                notifyListeners(1);
            }
            return saved;
        }
        return false;
    }

    /**
     * Acts only at level 1. An id already present returns true with no write. A new id that pushes
     * the count past 15 is saved with level 0 instead of 1.
     */
    public boolean addPageId(int pageId) {
        loadIfNeeded();
        if (getState() == 1) {
            String tempId = Integer.toString(pageId);
            boolean saved = true;
            HashSet uniquePages = data.getLtdSet();
            int oldCount = uniquePages.size();
            uniquePages.add(tempId);
            if (uniquePages.size() > oldCount) {
                int adjustedState = 1;
                if (uniquePages.size() > 15) {
                    adjustedState = 0;
                }
                saved = data.setLevelAndLtdSet(adjustedState, uniquePages, getPrefs().edit());
                if (saved) {
                    notifyListeners(1);
                }
            }
            return saved;
        }
        return false;
    }

    /**
     * Fifteen minus the stored count. This goes negative when more than 15 ids are stored; for
     * example, it is -1 after selectAll.
     */
    public int getRemainingSlots() {
        loadIfNeeded();
        HashSet uniquePages = data.getLtdSet();
        int occupiedSlots = uniquePages.size();
        return 15 - occupiedSlots;
    }

    /**
     * Reason 5. setWholeDayEnd and setWholeDayNotifyTime follow the same pattern with reasons 6
     * and 4.
     */
    public boolean setWholeDayStart(int value) {
        loadIfNeeded();
        if (value != data.getWeekdayStart()) {
            boolean saved = data.setWeekdayStart(value, getPrefs().edit());
            if (saved) {
                notifyListeners(5);
            }
            return saved;
        }
        return true;
    }

    public int getWholeDayStart() {
        loadIfNeeded();
        return data.getWeekdayStart();
    }

    public boolean setWholeDayEnd(int value) {
        loadIfNeeded();
        if (value != data.getWeekdayEnd()) {
            boolean saved = data.setWeekdayEnd(value, getPrefs().edit());
            if (saved) {
                notifyListeners(6);
            }
            return saved;
        }
        return true;
    }

    public int getWholeDayEnd() {
        loadIfNeeded();
        return data.getWeekdayEnd();
    }

    public boolean setWholeDayNotifyTime(int value) {
        loadIfNeeded();
        if (value != data.getWeekdayAlarm()) {
            boolean saved = data.setWeekdayAlarm(value, getPrefs().edit());
            if (saved) {
                notifyListeners(4);
            }
            return saved;
        }
        return true;
    }

    public int getWholeDayNotifyTime() {
        loadIfNeeded();
        return data.getWeekdayAlarm();
    }

    /**
     * Writes when any of the four values differs or the level is not 3. A call with unchanged
     * values therefore still writes while the level is anything else.
     */
    public boolean setSchedule(String id, int minWidth, int maxWidth, Date expiryDate) {
        loadIfNeeded();
        if (!StringUtils.equalStrings(id, data.getPauseCode()) ||
                !IntegerUtils.integersEqual(minWidth, data.getPauseFirstDay()) ||
                !IntegerUtils.integersEqual(maxWidth, data.getPauseLastDay()) ||
                !DateUtils.datesEqual(expiryDate, data.getPauseDate()) ||
                3 != data.getLevel()) {
            boolean saved = data.setPause(id, minWidth, maxWidth, expiryDate, getPrefs().edit());
            if (saved) {
                notifyListeners(1);
            }
            return saved;
        }
        return true;
    }

    public String getScheduleTitle() {
        loadIfNeeded();
        return data.getPauseCode();
    }

    public String getUserName() {
        loadIfNeeded();
        return data.getPauseLabel();
    }

    public boolean setUserName(String value) {
        loadIfNeeded();
        if (!StringUtils.equalStrings(value, data.getPauseLabel())) {
            boolean saved = data.setPauseLabel(value, getPrefs().edit());
            if (saved) {
                notifyListeners(1);
            }
            return saved;
        }
        return true;
    }

    /**
     * Returns the minWidth last passed to setSchedule.
     */
    public Integer getMinWidth() {
        loadIfNeeded();
        return data.getPauseFirstDay();
    }

    public Integer getMaxWidth() {
        loadIfNeeded();
        return data.getPauseLastDay();
    }

    public boolean setDisplayConfig(int minutes, int priority, Integer batchLimit) {
        loadIfNeeded();
        // batchLimit may be null. IntegerUtils.integersEqual is used for it because the other two fields
        // are primitives.
        if (minutes != data.getReminderMinutes() ||
                priority != data.getNotifyDays() ||
                !IntegerUtils.integersEqual(batchLimit, data.getDailyLimit())) {
            boolean saved = data.setReminder(minutes, priority, batchLimit, getPrefs().edit());
            if (saved) {
                notifyListeners(7);
            }
            return saved;
        }
        return true;
    }

    public int getPriority() {
        loadIfNeeded();
        return data.getNotifyDays();
    }

    /**
     * May be null, since setDisplayConfig accepts a null limit.
     */
    public Integer getBatchLimit() {
        loadIfNeeded();
        return data.getDailyLimit();
    }

    public boolean setPageSize(int pageSize) {
        loadIfNeeded();
        if (pageSize != data.getThreshold()) {
            boolean saved = data.setThreshold(pageSize, getPrefs().edit());
            if (saved) {
                notifyListeners(1);
            }
            return saved;
        }
        return true;
    }

    public int getPageSize() {
        loadIfNeeded();
        return data.getThreshold();
    }

    public int getFrequency() {
        loadIfNeeded();
        return data.getAutoRepeat();
    }

    public boolean setFrequency(int freq) {
        loadIfNeeded();
        if (freq != data.getAutoRepeat()) {
            boolean saved = data.setAutoRepeat(freq, getPrefs().edit());
            if (saved) {
                notifyListeners(1);
            }
            return saved;
        }
        return true;
    }

    /**
     * Returns the minutes value stored by setDisplayConfig.
     */
    public int getSortMode() {
        loadIfNeeded();
        return data.getReminderMinutes();
    }

    /**
     * Standard setter pattern, notifying with reason 1 on a successful change.
     */
    public boolean setFirstDayOfWeek(int value) {
        loadIfNeeded();
        if (value != data.getFirstDayOfWeek()) {
            boolean saved = data.setFirstDayOfWeek(value, getPrefs().edit());
            if (saved) {
                notifyListeners(1);
            }
            return saved;
        }
        return true;
    }

    public int getFirstDayOfWeek() {
        loadIfNeeded();
        return data.getFirstDayOfWeek();
    }
}
