/*
 * Keeps an in-memory copy of one set of SharedPreferences values and keeps that copy in step with
 * the stored data. load fills every field from the preferences, but only if the stored settings
 * version matches; save writes every field back in one commit. Each setter compares the new value
 * with the field and returns true at once if nothing changed. Otherwise it writes only its own
 * keys and commits; in all but setSessionDates, the field changes only if the commit succeeds.
 * Dates are stored as text through DateFormats.getFormat(), and a null Integer is stored by
 * removing its key.
 */
package app.settings;

import android.content.SharedPreferences;

import app.log.ErrorLogger;

import app.util2.DateFormats;
import app.util2.DateUtils;
import app.util2.IntegerUtils;
import app.util2.StringUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents a set of {@link android.content.SharedPreferences} values.
 */
public class AppSettings {
    /**
     * Package-private, so only code in app.settings can create an instance; every field holds its
     * default until load runs.
     */
    AppSettings() {
    }

    /**
     * These defaults are both the initial field values and the fallbacks load uses when a key is
     * absent, so changing one changes both.
     */
    static final int DEFAULT_AUTO_REPEAT = 0;
    static final int DEFAULT_BEST_STREAK = 0;
    static final long DEFAULT_FAST_FACTOR = 71;
    static final long DEFAULT_FULL_FACTOR = 140;
    static final String DEFAULT_LABEL = null;
    static final int DEFAULT_LEVEL = 0;
    static final int DEFAULT_NOTIFY_DAYS = 0;
    /**
     * A null daily limit is stored as an absent key, not as a number; load reads an absent key
     * back as null.
     */
    static final Integer DEFAULT_DAILY_LIMIT = null;
    static final int DEFAULT_REMINDER_MINUTES = 0;
    static final Date DEFAULT_START_DATE = null;
    static final Date DEFAULT_FINISH_DATE = null;
    static final int DEFAULT_THRESHOLD = 0;
    static final int DEFAULT_BUILD_NUMBER = -1;
    static final String DEFAULT_BACKUP_SOURCE = null;
    static final String DEFAULT_BACKUP_URL = null;
    static final String DEFAULT_BACKUP_LABEL = null;
    static final String DEFAULT_PHOTO_URI = null;
    static final String DEFAULT_SESSION_ORIGIN = null;
    static final Date DEFAULT_BOOT_DATE = null;
    static final int DEFAULT_FIRST_DAY_OF_WEEK = 1;
    static final int DEFAULT_WEEKDAY_STARTED = 90000;
    static final int DEFAULT_WEEKDAY_ENDED = 210000;
    static final int DEFAULT_WEEKDAY_LAST_ALARM = 100000;
    static final String DEFAULT_PAUSE_CODE = null;
    static final String DEFAULT_PAUSE_LABEL = null;
    static final Integer DEFAULT_PAUSE_FIRST_DAY = null;
    static final Integer DEFAULT_PAUSE_LAST_DAY = null;
    static final Date DEFAULT_PAUSE_DATE = null;

    /**
     * Starts at 1 and goes back to 1 in load; each setter that changes a field raises it by one,
     * so a caller holding an earlier value can tell something changed since. As a plain int it
     * wraps to a negative number after Integer.MAX_VALUE increments.
     */
    int revision = 1;

    /**
     * save and every successful setter-independent save write this value, and load accepts only an
     * exact match, so raising it makes all data stored under the old number fail to load.
     */
    static final int LATEST_SETTING_VERSION = 4;

    /**
     * These strings are the keys on disk; renaming one leaves data under the old key that load no
     * longer reads.
     */
    static final String SETTING_VERSION = "settingsVersion";
    static final String LEVEL = "l";
    static final String LTD = "ltd";
    static final String START_DATE = "ssd";
    static final String FINISH_DATE = "sfd";
    static final String ORIGIN_INSTALL_ID = "soi";
    static final String BEST_STREAK = "bst";
    static final String FAST_FACTOR = "FF";
    static final String FULL_FACTOR = "F";
    static final String THRESHOLD = "th";
    static final String REMINDER_MINUTES = "rm0.5.2";
    static final String NOTIFY_DAYS = "nd0.5.2";
    static final String DAILY_LIMIT = "dl0.5.2";
    static final String AUTO_REPEAT = "ar0.5.2";
    static final String BOOT_DATE = "bid";
    static final String BUILD_NUMBER = "bld";
    static final String BACKUP_SOURCE = "bs";
    static final String BACKUP_URL = "bsu";
    static final String FIRST_DAY_OF_WEEK = "fdow";
    static final String WEEKDAY_STARTED = "wdsa";
    static final String WEEKDAY_ENDED = "wdea";
    static final String WEEKDAY_LAST_ALARM = "wdna";
    static final String USER_LABEL_1 = "ul";
    static final String USER_LABEL_2 = "ul1";
    static final String USER_PHOTO_1 = "up1";
    static final String PAUSE_CODE = "pco";
    static final String PAUSE_LABEL = "pcl";
    static final String PAUSE_FIRST_DAY = "pfd";
    static final String PAUSE_LAST_DAY = "pld";
    static final String PAUSE_DATE = "pcd";

    int level = DEFAULT_LEVEL;
    /**
     * Final, so it is only ever changed in place with clear and addAll; getLtdSet hands out a
     * clone, so callers cannot change it directly.
     */
    final HashSet ltdSet = new HashSet();
    String sessionOrigin = DEFAULT_SESSION_ORIGIN;
    Date startDate = DEFAULT_START_DATE;
    Date finishDate = DEFAULT_FINISH_DATE;
    int bestStreak = DEFAULT_BEST_STREAK;
    long fastFactor = DEFAULT_FAST_FACTOR;
    long fullFactor = DEFAULT_FULL_FACTOR;
    int threshold = DEFAULT_THRESHOLD;
    int reminderMinutes = DEFAULT_REMINDER_MINUTES;
    int notifyDays = DEFAULT_NOTIFY_DAYS;
    Integer dailyLimit = DEFAULT_DAILY_LIMIT;
    int autoRepeat = DEFAULT_AUTO_REPEAT;
    Date bootDate = DEFAULT_BOOT_DATE;
    int buildNumber = DEFAULT_BUILD_NUMBER;
    String backupSource = DEFAULT_BACKUP_SOURCE;
    String backupUrl = DEFAULT_BACKUP_URL;
    int firstDayOfWeek = DEFAULT_FIRST_DAY_OF_WEEK;
    int weekdayStart = DEFAULT_WEEKDAY_STARTED;
    int weekdayEnd = DEFAULT_WEEKDAY_ENDED;
    int weekdayAlarm = DEFAULT_WEEKDAY_LAST_ALARM;
    String userLabel = DEFAULT_LABEL;
    String userLabel1 = DEFAULT_BACKUP_LABEL;
    String userPhoto = DEFAULT_PHOTO_URI;
    String pauseCode = DEFAULT_PAUSE_CODE;
    String pauseLabel = DEFAULT_PAUSE_LABEL;
    Integer pauseFirstDay = DEFAULT_PAUSE_FIRST_DAY;
    Integer pauseLastDay = DEFAULT_PAUSE_LAST_DAY;
    Date pauseDate = DEFAULT_PAUSE_DATE;

    public String getUserPhoto() {
        return userPhoto;
    }

    public int getWeekdayEnd() {
        return weekdayEnd;
    }

    public int getWeekdayAlarm() {
        return weekdayAlarm;
    }

    public int getWeekdayStart() {
        return weekdayStart;
    }

    /**
     * Called only after a value has actually changed.
     */
    void incrementRevision() {
        revision++;
    }

    // Populates this instance by reading the shared preferences. Throws an exception if there is a settings version mismatch
    void load(final SharedPreferences preferences) throws SettingsVersionException {
        // A missing key reads as 0, which never equals the latest version, so empty preferences
        // also throw; in that case no field is touched.
        if (preferences.getInt(SETTING_VERSION, 0) != AppSettings.LATEST_SETTING_VERSION)
            throw new SettingsVersionException();

        // Resets the change counter because the fields now match what is stored.
        revision = 1;

        level = preferences.getInt(LEVEL, DEFAULT_LEVEL);

        // Clearing first keeps entries from an earlier load from surviving when the stored set is
        // smaller or absent.
        ltdSet.clear();
        // The stored set is copied into ltdSet rather than kept, so the object returned by the
        // preferences is never changed here.
        Set<String> ltdStringSet = preferences.getStringSet(LTD, null);
        if (ltdStringSet != null) ltdSet.addAll(ltdStringSet);

        // These four values succeed or fail together. For example, if only the finish date text
        // fails to parse, sessionOrigin, startDate and bestStreak are still reset to their
        // defaults.
        try {
            String startDateText = preferences.getString(START_DATE, null);
            String finishDateText = preferences.getString(FINISH_DATE, null);

            sessionOrigin = preferences.getString(ORIGIN_INSTALL_ID, null);
            startDate = startDateText != null ? DateFormats.getFormat().parse(startDateText) : null;
            finishDate = finishDateText != null ? DateFormats.getFormat().parse(finishDateText) : null;
            bestStreak = preferences.getInt(BEST_STREAK, 0);
        } catch (Exception ex) {
            ErrorLogger.logError(ex, 300);
            sessionOrigin = DEFAULT_SESSION_ORIGIN;
            startDate = DEFAULT_START_DATE;
            finishDate = DEFAULT_FINISH_DATE;
            bestStreak = DEFAULT_BEST_STREAK;
        }

        fastFactor = preferences.getLong(FAST_FACTOR, DEFAULT_FAST_FACTOR);
        fullFactor = preferences.getLong(FULL_FACTOR, DEFAULT_FULL_FACTOR);
        threshold = preferences.getInt(THRESHOLD, DEFAULT_THRESHOLD);

        reminderMinutes = preferences.getInt(REMINDER_MINUTES, DEFAULT_REMINDER_MINUTES);
        notifyDays = preferences.getInt(NOTIFY_DAYS, DEFAULT_NOTIFY_DAYS);
        // contains() tells an absent key (null) apart from a stored 0, matching save and
        // setReminder, which remove the key for null.
        dailyLimit = preferences.contains(DAILY_LIMIT) ? preferences.getInt(DAILY_LIMIT, 0) : null;
        autoRepeat = preferences.getInt(AUTO_REPEAT, DEFAULT_AUTO_REPEAT);

        try {
            String bootDateText = preferences.getString(BOOT_DATE, null);
            // A missing boot date becomes the current time, not the null default; only text that
            // fails to parse leaves bootDate null.
            bootDate = bootDateText != null ? DateFormats.getFormat().parse(bootDateText) : new Date();
        } catch (Exception ex) {
            ErrorLogger.logError(ex, 301);
            bootDate = DEFAULT_BOOT_DATE;
        }

        // The remaining keys read plainly, falling back to their defaults when absent.
        buildNumber = preferences.getInt(BUILD_NUMBER, DEFAULT_BUILD_NUMBER);
        backupSource = preferences.getString(BACKUP_SOURCE, DEFAULT_BACKUP_SOURCE);
        backupUrl = preferences.getString(BACKUP_URL, DEFAULT_BACKUP_URL);
        firstDayOfWeek = preferences.getInt(FIRST_DAY_OF_WEEK, DEFAULT_FIRST_DAY_OF_WEEK);
        weekdayStart = preferences.getInt(WEEKDAY_STARTED, DEFAULT_WEEKDAY_STARTED);
        weekdayEnd = preferences.getInt(WEEKDAY_ENDED, DEFAULT_WEEKDAY_ENDED);
        weekdayAlarm = preferences.getInt(WEEKDAY_LAST_ALARM, DEFAULT_WEEKDAY_LAST_ALARM);
        userLabel = preferences.getString(USER_LABEL_1, DEFAULT_LABEL);
        userLabel1 = preferences.getString(USER_LABEL_2, DEFAULT_BACKUP_LABEL);
        userPhoto = preferences.getString(USER_PHOTO_1, DEFAULT_PHOTO_URI);

        pauseCode = preferences.getString(PAUSE_CODE, DEFAULT_PAUSE_CODE);
        pauseLabel = preferences.getString(PAUSE_LABEL, DEFAULT_PAUSE_LABEL);
        // Same absent-versus-zero rule as the daily limit; setPause always writes both days, and
        // only save removes them when they are null.
        pauseFirstDay = preferences.contains(PAUSE_FIRST_DAY) ? preferences.getInt(PAUSE_FIRST_DAY, 0) : null;
        pauseLastDay = preferences.contains(PAUSE_LAST_DAY) ? preferences.getInt(PAUSE_LAST_DAY, 0) : null;
        try {
            String pauseDateText = preferences.getString(PAUSE_DATE, null);
            // An absent pause date stays null, unlike the boot date.
            pauseDate = pauseDateText != null ? DateFormats.getFormat().parse(pauseDateText) : DEFAULT_PAUSE_DATE;
        } catch (Exception ex) {
            ErrorLogger.logError(ex, 696);
            pauseDate = DEFAULT_PAUSE_DATE;
        }

    }

    // Saves the values of this object into the shared preferences
    boolean save(SharedPreferences.Editor editor) {

        // The version goes into the same commit as the values, so a successful save leaves data
        // that load will accept.
        editor.putInt(SETTING_VERSION, AppSettings.LATEST_SETTING_VERSION);

        editor.putInt(LEVEL, level);
        // An empty set is written as null, which removes the key; load then finds null and leaves
        // ltdSet empty, so the round trip holds.
        editor.putStringSet(LTD, ltdSet.isEmpty() ? null : ltdSet);

        editor.putString(ORIGIN_INSTALL_ID, sessionOrigin);
        // Dates are formatted with the same DateFormats format that load parses with; a null date
        // becomes a null string and its key is removed.
        editor.putString(START_DATE, startDate != null ? DateFormats.getFormat().format(startDate) : null);
        editor.putString(FINISH_DATE, finishDate != null ? DateFormats.getFormat().format(finishDate) : null);
        editor.putInt(BEST_STREAK, bestStreak);

        editor.putLong(FAST_FACTOR, fastFactor);
        editor.putLong(FULL_FACTOR, fullFactor);
        editor.putInt(THRESHOLD, threshold);
        editor.putInt(REMINDER_MINUTES, reminderMinutes);
        editor.putInt(NOTIFY_DAYS, notifyDays);
        // Removing the key, rather than writing 0, lets load read null back.
        if (dailyLimit != null) editor.putInt(DAILY_LIMIT, dailyLimit); else editor.remove(DAILY_LIMIT);
        editor.putInt(AUTO_REPEAT, autoRepeat);
        // If bootDate is null here the key is removed, so the next load sets bootDate to the
        // current time.
        editor.putString(BOOT_DATE, bootDate != null ? DateFormats.getFormat().format(bootDate) : null);
        editor.putInt(BUILD_NUMBER, buildNumber);
        editor.putString(BACKUP_SOURCE, backupSource);
        editor.putString(BACKUP_URL, backupUrl);
        editor.putInt(FIRST_DAY_OF_WEEK, firstDayOfWeek);
        editor.putInt(WEEKDAY_STARTED, weekdayStart);
        editor.putInt(WEEKDAY_ENDED, weekdayEnd);
        editor.putInt(WEEKDAY_LAST_ALARM, weekdayAlarm);
        editor.putString(USER_LABEL_1, userLabel);
        editor.putString(USER_LABEL_2, userLabel1);
        editor.putString(USER_PHOTO_1, userPhoto);

        editor.putString(PAUSE_CODE, pauseCode);
        editor.putString(PAUSE_LABEL, pauseLabel);
        if (pauseFirstDay != null) editor.putInt(PAUSE_FIRST_DAY, pauseFirstDay); else editor.remove(PAUSE_FIRST_DAY);
        if (pauseLastDay != null) editor.putInt(PAUSE_LAST_DAY, pauseLastDay); else editor.remove(PAUSE_LAST_DAY);
        editor.putString(PAUSE_DATE, pauseDate == null ? null : DateFormats.getFormat().format(pauseDate));

        // commit is synchronous and reports whether the write reached storage; save never changes
        // fields or the revision, whatever the result.
        return editor.commit();
    }

    /**
     * Same pattern as every single-value setter: equal value returns true with no write; otherwise
     * put, commit, and on success update the field and revision. On failure the field keeps its
     * old value and false is returned. Any edits already pending on the passed editor are
     * committed too.
     */
    public boolean setAutoRepeat(int value, SharedPreferences.Editor editor) {
        if (value != autoRepeat) {
            editor.putInt(AUTO_REPEAT, value);
            boolean saved = editor.commit();
            if (saved) { autoRepeat = value; incrementRevision(); }
            return saved;
        }
        return true;
    }

    /**
     * Same compare, commit, then update pattern as setAutoRepeat, using StringUtils.equalStrings
     * for the comparison.
     */
    public boolean setBackupSource(String source, SharedPreferences.Editor editor) {
        if (!StringUtils.equalStrings(source, backupSource)) {
            editor.putString(BACKUP_SOURCE, source);
            boolean saved = editor.commit();
            if (saved) { backupSource = source; incrementRevision(); }
            return saved;
        }
        return true;
    }

    public boolean setBackupUrl(String url, SharedPreferences.Editor editor) {
        if (!StringUtils.equalStrings(url, backupUrl)) {
            editor.putString(BACKUP_URL, url);
            boolean saved = editor.commit();
            if (saved) { backupUrl = url; incrementRevision(); }
            return saved;
        }
        return true;
    }

    public boolean setBootDate(Date date, SharedPreferences.Editor editor) {
        if (!DateUtils.datesEqual(date, bootDate)) {
            // Passing null removes the key, so after a successful commit the field is null but the
            // next load yields the current time.
            editor.putString(BOOT_DATE, date != null ? DateFormats.getFormat().format(date) : null);
            boolean saved = editor.commit();
            if (saved) { bootDate = date; incrementRevision(); }
            return saved;
        }
        return true;
    }

    public boolean setBuildNumber(int value, SharedPreferences.Editor editor) {
        if (value != buildNumber) {
            editor.putInt(BUILD_NUMBER, value);
            boolean saved = editor.commit();
            if (saved) { buildNumber = value; incrementRevision(); }
            return saved;
        }
        return true;
    }

    /**
     * Same pattern as setAutoRepeat, on the long fast factor.
     */
    boolean setFastFactor(long value, SharedPreferences.Editor editor) {
        if (value != fastFactor) {
            editor.putLong(FAST_FACTOR, value);
            boolean saved = editor.commit();
            if (saved) { fastFactor = value; incrementRevision(); }
            return saved;
        }
        return true;
    }

    public boolean setFirstDayOfWeek(int value, SharedPreferences.Editor editor) {
        if (value != firstDayOfWeek) {
            editor.putInt(FIRST_DAY_OF_WEEK, value);
            boolean saved = editor.commit();
            if (saved) { firstDayOfWeek = value; incrementRevision(); }
            return saved;
        }
        return true;
    }

    boolean setFullFactor(long value, SharedPreferences.Editor editor) {
        if (value != fullFactor) {
            editor.putLong(FULL_FACTOR, value);
            boolean saved = editor.commit();
            if (saved) { fullFactor = value; incrementRevision(); }
            return saved;
        }
        return true;
    }

    boolean setLevel(int value, SharedPreferences.Editor editor) {
        if (value != level) {
            editor.putInt(LEVEL, value);
            boolean saved = editor.commit();
            if (saved) { level = value; incrementRevision(); }
            return saved;
        }
        return true;
    }

    /**
     * Level and set are put in one commit, so on disk they change together or not at all. ltd must
     * not be null, since equals is called on it.
     */
    boolean setLevelAndLtdSet(int l, HashSet ltd, SharedPreferences.Editor editor) {
        if (l != level || !ltd.equals(ltdSet)) {
            editor.putInt(LEVEL, l);
            // An empty ltd is written as an empty set here rather than removed as in save; load
            // yields an empty ltdSet either way.
            editor.putStringSet(LTD, ltd);
            boolean saved = editor.commit();
            if (saved) {
                level = l;
                // Contents are copied into the final field rather than keeping the caller's set,
                // so later changes the caller makes to ltd do not reach ltdSet.
                ltdSet.clear();
                ltdSet.addAll(ltd);

                incrementRevision();
            }
            return saved;
        }
        return true;
    }

    boolean setLtdSet(HashSet value, SharedPreferences.Editor editor) {
        // value must not be null; the same copy-in rule as setLevelAndLtdSet applies.
        if (!value.equals(ltdSet)) {
            editor.putStringSet(LTD, value);
            boolean saved = editor.commit();
            if (saved) {
                ltdSet.clear();
                ltdSet.addAll(value);

                incrementRevision();
            }
            return saved;
        }
        return true;
    }

    /**
     * Changes only the label, leaving the pause code, days, date and level as they are.
     */
    public boolean setPauseLabel(String label, SharedPreferences.Editor editor) {
        if (!StringUtils.equalStrings(label, pauseLabel)) {
            editor.putString(PAUSE_LABEL, label);
            boolean saved = editor.commit();
            if (saved) {
                pauseLabel = label;
                incrementRevision();
            }
            return saved;
        }
        return true;
    }

    // Storing a pause also sets the level to 3
    public boolean setPause(String code, int first, int last, Date date, SharedPreferences.Editor editor) {
        // The level check means a call with the same pause data still rewrites everything when the
        // level is not 3, for example after setLevel moved it to 0.
        if (!StringUtils.equalStrings(code, pauseCode) ||
            !IntegerUtils.integersEqual(first, pauseFirstDay) ||
            !IntegerUtils.integersEqual(last, pauseLastDay) ||
            !DateUtils.datesEqual(date, pauseDate) ||
                level != 3
        ) {
            editor.putString(PAUSE_CODE, code);
            // Both days are always written, so after a successful call getPauseFirstDay and
            // getPauseLastDay are non-null.
            editor.putInt(PAUSE_FIRST_DAY, first);
            editor.putInt(PAUSE_LAST_DAY, last);
            // The date is formatted with no null check, so callers pass a non-null date.
            editor.putString(PAUSE_DATE, DateFormats.getFormat().format(date));
            editor.putInt(LEVEL, 3);
            boolean saved = editor.commit();
            if (saved) {
                pauseCode = code;
                pauseFirstDay = first;
                pauseLastDay = last;
                pauseDate = date;
                level = 3;
                incrementRevision();
            }
            return saved;
        }
        return true;
    }

    public boolean setReminder(int reminderMinutes, int notifyDays, Integer dailyLimit, SharedPreferences.Editor editor) {
        // Null and 0 count as different daily limits: moving from 0 to null removes the key and
        // raises the revision.
        if (reminderMinutes != this.reminderMinutes || notifyDays != this.notifyDays || !IntegerUtils.integersEqual(dailyLimit, this.dailyLimit)) {
            editor.putInt(REMINDER_MINUTES, reminderMinutes);
            editor.putInt(NOTIFY_DAYS, notifyDays);
            if (dailyLimit != null) editor.putInt(DAILY_LIMIT, dailyLimit); else editor.remove(DAILY_LIMIT);
            boolean saved = editor.commit();
            if (saved) {
                this.reminderMinutes = reminderMinutes;
                this.notifyDays = notifyDays;
                this.dailyLimit = dailyLimit;
                incrementRevision();
            }
            return saved;
        }
        return true;
    }

    /**
     * The level parameter shadows the field, so the field is reached as this.level throughout.
     */
    public boolean setSessionDates(String origin, Date start, Date finish, int streak, int level, SharedPreferences.Editor editor) {
        if (!StringUtils.equalStrings(origin, this.sessionOrigin) ||
                !DateUtils.datesEqual(start, startDate) ||
                !DateUtils.datesEqual(finish, finishDate) ||
                streak != bestStreak ||
                level != this.level
        ) {
            // All five values, including the level, go into one commit.
            editor.putString(ORIGIN_INSTALL_ID, origin);
            editor.putString(START_DATE, start != null ? DateFormats.getFormat().format(start) : null);
            editor.putString(FINISH_DATE, finish != null ? DateFormats.getFormat().format(finish) : null);
            editor.putInt(BEST_STREAK, streak);
            editor.putInt(LEVEL, level);
            boolean saved = editor.commit();
            // The fields are updated even when the commit fails
            sessionOrigin = origin;
            startDate = start;
            finishDate = finish;
            bestStreak = streak;
            this.level = level;
            incrementRevision();
            return saved;
        }
        return true;
    }

    /**
     * Same pattern as setAutoRepeat, on the threshold.
     */
    boolean setThreshold(int value, SharedPreferences.Editor editor) {
        if (value != threshold) {
            editor.putInt(THRESHOLD, value);
            boolean saved = editor.commit();
            if (saved) { threshold = value; incrementRevision(); }
            return saved;
        }
        return true;
    }

    /**
     * All three values are written and assigned together, so one changed photo also rewrites both
     * labels.
     */
    public boolean setUserInfo(String user1, String user2, String photo1, SharedPreferences.Editor editor) {
        if (!StringUtils.equalStrings(user1, userLabel) ||
                !StringUtils.equalStrings(user2, userLabel1) ||
                !StringUtils.equalStrings(photo1, userPhoto)
        ) {
            editor.putString(USER_LABEL_1, user1);
            editor.putString(USER_LABEL_2, user2);
            editor.putString(USER_PHOTO_1, photo1);
            boolean saved = editor.commit();
            if (saved) {
                userLabel = user1;
                userLabel1 = user2;
                userPhoto = photo1;
                incrementRevision();
            }
            return saved;
        }
        return true;
    }

    /**
     * Same pattern as setAutoRepeat; start, end and alarm are set separately, with no check of how
     * they relate.
     */
    public boolean setWeekdayEnd(int value, SharedPreferences.Editor editor) {
        if (value != weekdayEnd) {
            editor.putInt(WEEKDAY_ENDED, value);
            boolean saved = editor.commit();
            if (saved) { weekdayEnd = value; incrementRevision(); }
            return saved;
        }
        return true;
    }

    public boolean setWeekdayAlarm(int value, SharedPreferences.Editor editor) {
        if (value != weekdayAlarm) {
            editor.putInt(WEEKDAY_LAST_ALARM, value);
            boolean saved = editor.commit();
            if (saved) { weekdayAlarm = value; incrementRevision(); }
            return saved;
        }
        return true;
    }

    public int getAutoRepeat() {
        return autoRepeat;
    }

    public boolean setWeekdayStart(int value, SharedPreferences.Editor editor) {
        if (value != weekdayStart) {
            editor.putInt(WEEKDAY_STARTED, value);
            boolean saved = editor.commit();
            if (saved) { weekdayStart = value; incrementRevision(); }
            return saved;
        }
        return true;
    }

    public String getBackupSource() {
        return backupSource;
    }

    public String getBackupUrl() {
        return backupUrl;
    }

    public Date getBootDate() {
        return bootDate;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    /**
     * Package-private; see the revision field for when it changes.
     */
    int getRevision() {
        return this.revision;
    }

    /**
     * Null means no limit key is stored; 0 is a real stored value.
     */
    public Integer getDailyLimit() {
        return this.dailyLimit;
    }

    long getFastFactor() {
        return this.fastFactor;
    }

    public int getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    long getFullFactor() {
        return fullFactor;
    }

    public int getLevel() {
        return this.level;
    }

    /**
     * Returns a shallow copy, so adding to or removing from the result leaves this object
     * unchanged; changes must go through setLtdSet or setLevelAndLtdSet.
     */
    public HashSet getLtdSet() {
        return (HashSet)ltdSet.clone();
    }

    public int getNotifyDays() {
        return this.notifyDays;
    }

    /**
     * Null when no pause date is stored or the stored text failed to parse in load.
     */
    public Date getPauseDate() {
        return pauseDate;
    }

    public String getPauseLabel() {
        return pauseLabel;
    }

    public String getPauseCode() {
        return pauseCode;
    }

    /**
     * Null until setPause runs or load finds the key.
     */
    public Integer getPauseFirstDay() {
        return pauseFirstDay;
    }

    /**
     * Null until setPause runs or load finds the key.
     */
    public Integer getPauseLastDay() {
        return pauseLastDay;
    }

    public int getReminderMinutes() {
        return this.reminderMinutes;
    }

    public Date getFinishDate() {
        return finishDate;
    }

    public String getSessionOrigin() {
        return this.sessionOrigin;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    /**
     * Set only by load and setSessionDates, both under the bestStreak key.
     */
    public int getBestStreak() {
        return this.bestStreak;
    }

    int getThreshold() {
        return this.threshold;
    }

    public String getUserLabel() {
        return userLabel;
    }

    /**
     * Stored under USER_LABEL_2 and defaults to DEFAULT_BACKUP_LABEL, not DEFAULT_LABEL.
     */
    public String getUserLabel1() {
        return userLabel1;
    }
}
