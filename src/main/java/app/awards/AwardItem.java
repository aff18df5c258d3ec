/*
 * Tracks per-day awards for finishing tasks, keeps them in a private shared-preferences file, and
 * reports overdue days and server results to weakly held listeners. Award days are stored as one
 * int bitmask per month key, under preference keys "awp" plus the month key, and mirrored in
 * awardBits. The progress day, account key, earned count and calendar flag are stored beside them.
 * The stored-value accessors and setters all call ensureLoaded() first, so the file is read lazily
 * and only once. checkTodayAward() updates the progress day, then checks the snoozed day and the
 * five-in-seven window, and then either notifies or clears the snooze. dispatchAwards() queues a
 * request with the earned count, and onTaskFinished() parses the returned award string and reports
 * a status.
 */
package app.awards;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseIntArray;

import soltalio.organizer.R;

import app.data.model.BitFlags;
import app.dispatch.TaskDispatcher;
import app.log.ErrorLogger;
import app.server.AddAwardsTask;
import app.server.NetworkTask;
import app.settings.SettingsManager;
import app.store.Database;
import app.store.DatabaseException;
import app.time.Clock;
import app.util2.DateUtils;
import app.util2.StringFormat;
import app.util2.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class AwardItem implements SettingsManager.SettingsListener, NetworkTask.TaskListener {

    /**
     * One entry parsed from a server award string: a day value and its count, in the order
     * "day;count".
     */
    public class Award {
        public final int day;
        public final int count;

        Award(int day, int count) {
            this.day = day;
            this.count = count;
        }
    }

    /**
     * Callbacks fired from the notify methods on a cloned copy of the listener list, so a listener
     * may add or remove listeners while it is being called.
     */
    public interface AwardListener
    {
        void onAwardAdded(AwardItem item, int status);
        void onAwardsChanged(AwardItem item);
        void onOverdue(AwardItem item, Integer failDay, String failMessage);
    }

    /**
     * How long snooze() suppresses overdue notifications.
     */
    static final long SNOOZE_DURATION_MS = TimeUnit.MINUTES.toMillis(5);

    // Set once ensureLoaded() has populated the fields from the shared preferences
    boolean loaded = false;
    /**
     * Value used when the "ak" preference is absent or the preferences file can't be opened, so a
     * missing account key reads as null.
     */
    static final String DEFAULT_ACCOUNT_KEY = null;
    boolean showInCalendar;
    // Last day handled by updateDayProgress(); 19700101 when reset
    int progressDay;
    // Whether the progress day had tasks when it was recorded
    boolean progressDayAwarded;
    String accountKey;
    int awardCount;

    /**
     * Maps a month key to a bitmask of the awarded days in that month; a zero mask is never kept,
     * because ensureLoaded() skips zero values and setAwardBit() deletes the entry instead.
     */
    SparseIntArray awardBits;
    SharedPreferences prefs;
    /**
     * A single editor, created on first use by getEditor() and reused for every commit.
     */
    SharedPreferences.Editor editor;
    /**
     * Weak references, so a registered listener doesn't keep its owner alive; cleared entries are
     * dropped by pruneListeners().
     */
    final ArrayList<WeakReference<AwardListener>> listeners = new ArrayList<WeakReference<AwardListener>>(4);
    // Overdue notifications are suppressed until this time
    Date snoozeUntil;
    // Optional snooze effective date
    Integer snoozeDay;
    /**
     * Replaced by onTaskFinished() only when the finished task returns a non-null award string; it
     * stays null until then.
     */
    ArrayList<Award> awards;
    final Context context;
    final SettingsManager timeProvider;
    final Database repository;
    final Clock dayClock;
    final TaskDispatcher dispatcher;

    /**
     * Registers for settings changes at once, but reads no preferences until the first accessor
     * runs ensureLoaded().
     */
    public AwardItem(Context context, SettingsManager timeProvider, Database repository, Clock dayClock, TaskDispatcher dispatcher) {
        this.context = context;
        this.timeProvider = timeProvider;
        timeProvider.addListener(this);
        this.repository = repository;
        this.dayClock = dayClock;
        this.dispatcher = dispatcher;
    }

    /**
     * Parses "day;count" pairs separated by '|', e.g. "5;2|7;1" gives Award(5,2) and Award(7,1).
     * Null or empty input returns null rather than an empty list.
     */
    ArrayList<Award> parseAwards(String awardString) {
        ArrayList<Award> computed = null;
        if (awardString != null && awardString.length() > 0) {
            computed = new ArrayList<Award>();
            for (int curr = 0; curr < awardString.length(); ) {
                int next = awardString.indexOf('|', curr);
                if (next == -1) {
                    next = awardString.length();
                }
                int middle = awardString.indexOf(';', curr);
                // Both parts of the segment must be non-empty. A ';' found past this segment's '|'
                // belongs to the next segment, so "5|7;1" skips "5" and still parses "7;1".
                if (middle != -1 && middle > curr && middle < next - 1) {
                    try {
                        Award a = new Award(Integer.parseInt(awardString.substring(curr, middle)), Integer.parseInt(awardString.substring(middle + 1, next)));
                        computed.add(a);
                    } catch (NumberFormatException nf) {
                        // A non-numeric part drops only that pair; parsing goes on with the next
                        // segment.
                        ErrorLogger.logError(nf, 178);
                    }
                }
                // Steps past the '|', or past the end, which ends the loop.
                curr = next + 1;
            }
        }
        return computed;
    }

    /**
     * Prunes cleared references first, then removes at most one entry whose referent is the same
     * object (identity, not equals).
     */
    public boolean removeListener(AwardListener listener) {
        pruneListeners();
        boolean removed = false;
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i).get() == listener) {
                listeners.remove(i);
                removed = true;
                break;
            }
        }
        return removed;
    }
    /**
     * Sets or clears the day-of-month bit in that day's month mask. For example, if the mask
     * already has the bit, setting it changes nothing and returns true without a commit. The
     * in-memory mask changes only after the commit succeeds, so memory and file stay in step.
     */
    boolean setAwardBit(int day, boolean value) {
        ensureLoaded();
        boolean success = false;
        if (awardBits != null) {
            int month = DateUtils.monthKey(day);
            int existingFlags = awardBits.get(month);
            int newFlags = BitFlags.flagOf(DateUtils.getDay(day));
            if (value) {
                newFlags |= existingFlags;
            } else {
                newFlags = existingFlags & ~newFlags;
            }
            if (newFlags == existingFlags) {
                success = true;
            } else {
                SharedPreferences.Editor edit = getEditor();
                if (edit != null) {
                    String key = StringFormat.format("%s%d", "awp", month);
                    // An empty month has its key removed rather than stored as 0, which keeps
                    // ensureLoaded() and clearStoredAwards() from meeting zero entries.
                    if (newFlags != 0) {
                        edit.putInt(key, newFlags);
                    } else {
                        edit.remove(key);
                    }
                    success = edit.commit();
                    if (success) {
                        if (newFlags != 0) {
                            awardBits.put(month, newFlags);
                        } else {
                            awardBits.delete(month);
                        }
                    }
                } else {
                    // With no preferences file there is nothing to write, and the call is still
                    // reported as a success.
                    success = true;
                }
            }
        }
        return success;
    }

    /**
     * Unlike setAwardBit(), a missing editor makes this return false. A null key removes "ak"
     * instead of storing it.
     */
    boolean setAccountKey(String key) {
        ensureLoaded();
        boolean success = false;
        // An unchanged key is a success with no write.
        if (!StringUtils.equalStrings(key, accountKey)) {
            SharedPreferences.Editor edit = getEditor();
            if (edit != null) {
                if (key != null) {
                    edit.putString("ak", key);
                } else {
                    edit.remove("ak");
                }
                success = edit.commit();
                if (success) {
                    accountKey = key;
                }
            }
        } else {
            success = true;
        }
        return success;
    }

    boolean setAwardCount(int count) {
        ensureLoaded();
        boolean success = false;
        if (count != awardCount) {
            SharedPreferences.Editor edit = getEditor();
            if (edit != null) {
                edit.putInt("am", count);
                success = edit.commit();
                if (success) {
                    awardCount = count;
                }
            }
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Day and awarded flag are written together in one commit, so they can't be stored out of
     * step; the fields change only after the commit succeeds.
     */
    boolean setProgressDay(int day, boolean awarded) {
        ensureLoaded();
        boolean success;
        if (day != progressDay || awarded != progressDayAwarded) {
            SharedPreferences.Editor edit = getEditor();
            if (edit != null) {
                edit.putInt("pt", day);
                edit.putBoolean("ptwpt", awarded);
                if ((success = edit.commit()) == true) {
                    progressDay = day;
                    progressDayAwarded = awarded;
                }
            } else {
                success = false;
            }
        } else {
            success = true;
        }
        return success;
    }

    /**
     * Same pattern as the other setters: no write when the value is unchanged, and the field is
     * updated only after the commit succeeds.
     */
    public boolean setShowInCalendar(boolean show) {
        ensureLoaded();
        boolean succeded = false;
        if (show != showInCalendar) {
            SharedPreferences.Editor edit = getEditor();
            if (edit != null) {
                edit.putBoolean("saic", show);
                succeded = edit.commit();
                if (succeded) {
                    showInCalendar = show;
                }
            }
        } else {
            succeded = true;
        }
        return succeded;
    }

    @Override
    public void onTaskStarted(NetworkTask task) {
        // Only type-0 tasks concern awards; the same check is made in onTaskFinished(), which
        // casts such tasks to AddAwardsTask.
        if (task.getType() == 0) {
            notifyAwardsChanged();
        }
    }

    public boolean isShowInCalendar() {
        ensureLoaded();
        return showInCalendar;
    }

    /**
     * The date is kept as snoozeDay; checkTodayAward() passes it to canAwardForDay() as the day to
     * re-check for remaining tasks.
     */
    public void snooze(Integer date) {
        snoozeUntil = new Date(System.currentTimeMillis() + SNOOZE_DURATION_MS);
        snoozeDay = date;
    }
    /**
     * countEarnedAwards() runs before the reset so the stored count can be raised to the current
     * total; resetAll(false) then clears the award bits but keeps that count.
     */
    void resetStats() {
        // Get current number of awards earned
        countEarnedAwards();
        resetAll(false);
    }

    /**
     * While a snooze is set, listeners are not notified; once it has expired, the stats are reset
     * instead. Only an unset snooze leads to notifyOverdue().
     */
    void checkSnoozeOrNotify(Integer failDate, String failMessage) {
        if (snoozeUntil != null) {
            Date now = new Date();
            if (now.after(snoozeUntil)) {
                resetStats();
            }
        } else {
            notifyOverdue(failDate, failMessage);
        }
    }

    // SettingsManager.SettingsListener
    @Override
    public void onSettingsChanged(SettingsManager source, int changedSection, int changedField) {
        // Reacts only to field 12, and only when awards are enabled in the settings.
        if (changedField == 12) {
            if (timeProvider.isAwardsEnabled()) {
                checkTodayAward();
            }
        }
    }


    public void addListener(AwardListener listener) {
        pruneListeners();
        listeners.add(new WeakReference<AwardListener>(listener));
    }

    /**
     * The progressDay argument shadows the stored progress day, which is read separately through
     * getProgressDay(). A positive count on that day clears its bit. On an earlier day it raises
     * an overdue check, but only if any awards exist. A zero count sets the bit only when the
     * stored progress day matches and was recorded as awarded.
     */
    public boolean awardDay(int day, int completed, int progressDay) {
        boolean success = false;
        if (completed > 0) {
            if (day == progressDay) {
                success = setAwardBit(day, false);
            } else if (day < progressDay) {
                if (hasAnyAwards()) {
                    checkSnoozeOrNotify(day, context.getString(R.string.text_you_have_overdue_tasks));
                }
            }
        } else if (completed == 0 && day == progressDay && getProgressDay() == progressDay && isProgressDayAwarded()) {
            success = setAwardBit(day, true);
        }
        return success;
    }

    /**
     * Counts awarded days up to and including today, comparing month keys numerically. Earlier
     * months count every set bit, the current month counts only days 1..today, and later months
     * are ignored.
     */
    public int countEarnedAwards() {
        ensureLoaded();
        int count = 0;
        if (awardBits != null) {
            // Do not count the days that are in the future.
            int today = dayClock.today();
            int todayDay = DateUtils.getDay(today);
            int todayMonth = DateUtils.monthKey(today);
            for (int i = 0; i < awardBits.size(); i++) {
                int month = awardBits.keyAt(i);
                if (month < todayMonth) {
                    count += Integer.bitCount(awardBits.valueAt(i));
                } else if (month == todayMonth) {
                    int flags = awardBits.valueAt(i);
                    // Per-day check, so bits for future days of this month are not counted; e.g.
                    // on day 10 with days 3, 9 and 15 set, the count is 2.
                    for (int j = 1; j <= todayDay; j++) {
                        if (BitFlags.hasFlag(j, flags)) {
                            count++;
                        }
                    }
                }
            }
        }
        // The stored count only ever rises here; a lower total leaves it unchanged.
        if (count > getAwardCount()) {
            setAwardCount(count);
        }
        return count;
    }

    // Checks previous date for unmarked tasks for days prior to today
    boolean canAwardForDay(Integer lastWarningDate, int effectiveDate) {
        // Allowed by default: with no awards at all, or no earlier warning day, the check passes.
        // A database error is logged and also leaves the award allowed.
        boolean awardable = true;
        if (hasAnyAwards()) {
                if (lastWarningDate != null && lastWarningDate < effectiveDate) {
                    try {
                        // If there are any tasks for the warning date, then award
                        // will not be granted for the day.
                        if (repository.getSnapshot(0L, lastWarningDate).count > 0) {
                            awardable = false;
                        }
                    } catch (DatabaseException dbe) {
                        ErrorLogger.logError(dbe, 177);
                    }
                }
        }
        return awardable;
    }

    /**
     * The order matters: updateDayProgress() first records yesterday's award bit and today's
     * progress, so the snooze check and the weekly window below see current bits.
     */
    public void checkTodayAward() {
        int today = dayClock.today();
        String failMessage = null;
        updateDayProgress(today);
        boolean canAward = canAwardForDay(snoozeDay, today);
        if (canAward) {
            String[] errmsg = new String[1];
            canAward = hasEnoughAwards(today, errmsg);
            if (!canAward) {
                failMessage = errmsg[0];
            }

        }
        // Failure passes a null day, so a listener receives only the message, which may also be
        // null when the snoozed-day check failed.
        if (!canAward) {
            checkSnoozeOrNotify(null, failMessage);
        } else {
            // Clear snooze effective dates
            snoozeUntil = null;
            snoozeDay = null;
        }
    }

    /**
     * Runs only when the day has changed. The previous progress day is skipped when it holds the
     * reset value 19700101 or lies after today. It earns its bit only if it had tasks when
     * recorded and the snapshot now shows none. Today is then recorded as awarded when it has
     * tasks and is not before 20190410.
     */
    void updateDayProgress(int today) {
        // Update day progress
        try {
            int progressDay = getProgressDay();
            if (today != progressDay) {
                if (progressDay != 19700101 && progressDay < today) {
                    if (isProgressDayAwarded()) {
                        if (repository.getSnapshot(0L, progressDay).count == 0) {
                            setAwardBit(progressDay, true);
                        }
                    }
                }
                boolean awarded = false;
                int todayTasks = repository.getSnapshot(0L, today).count;
                awarded = today < 20190410 || todayTasks <= 0 ? false : true;
                setProgressDay(today, awarded);
            }
        } catch (DatabaseException dbe) {
            // If a snapshot throws, the progress day is not advanced, so the next call tries the
            // same transition again.
            ErrorLogger.logError(dbe, 176);
        }
    }

    /**
     * Walks every day from the first awarded day up to, but not including, effectiveDate, using a
     * seven-slot ring of hit flags. It fails as soon as fewer than five of the last seven slots
     * are hits.
     */
    boolean hasEnoughAwards(int effectiveDate, String[] errmsg) {
        boolean enough = true;
        Integer firstDate = getFirstAwardDay();
        if (firstDate != null) {
            int awardDay = firstDate;
            int counter = 0;
            BitFlags month = null;
            // The slots start as hits, so the first days are judged as if preceded by a full week.
            // For example, hit, miss, miss, miss leaves a sum of 4 on the third miss and fails
            // there.
            int[] weeks = {1, 1, 1, 1, 1, 1, 1};
            while (awardDay < effectiveDate) {
                int dayMonth = DateUtils.monthKey(awardDay);
                // The month set is fetched again when the day's month key differs from its
                // rawValue. A month with no awards yields null, counts every day as a miss, and is
                // fetched again each day.
                if (month == null || month.rawValue != dayMonth) {
                    month = getAwardSet(dayMonth);
                }
                weeks[counter] = month != null && month.matches(DateUtils.getDay(awardDay)) ? 1 : 0;
                // The index wraps after slot 6, so each new day overwrites the day seven days
                // earlier.
                counter = (counter + 1) % 7;
                // Check that at least five awards has been provided for the past seven
                // complete days
                if (weeks[0] + weeks[1] + weeks[2] + weeks[3] + weeks[4] + weeks[5] + weeks[6] < 5) {
                    enough = false;
                    if (errmsg != null && errmsg.length > 0) {
                        errmsg[0] = context.getString(R.string.text_you_have_too_few_awards);
                    }
                    break;
                }
                awardDay = dayClock.addToDate(awardDay, 0, 0, 1);
            }
        }
        return enough;
    }

    /**
     * Walks backwards so removing an entry doesn't shift the ones still to be visited.
     */
    void pruneListeners() {
        for (int i = listeners.size() - 1; i >= 0; i--) {
            WeakReference<AwardListener> wr = listeners.get(i);
            if (wr.get() == null) {
                listeners.remove(i);
            }
        }
    }
    boolean hasAnyAwards() {
        ensureLoaded();
        return awardBits != null ? awardBits.size() != 0 : false;
    }


    /**
     * Returns only whether the award bits were cleared; the outcome of the progress-day,
     * account-key and count writes is not reported.
     */
    public boolean resetAll(boolean includingCount) {
        // Clear all award data
        setProgressDay(19700101, false);
        setAccountKey(null);
        if (includingCount) {
            setAwardCount(0);
        }
        snoozeUntil = null;
        snoozeDay = null;
        return clearStoredAwards();
    }
    /**
     * Removes every "awp" key in one commit. Without a preferences file it returns false and
     * leaves awardBits untouched; the in-memory map is cleared only after a successful commit.
     */
    boolean clearStoredAwards() {
        ensureLoaded();
        boolean success = false;
        if (prefs != null) {
            SharedPreferences.Editor edit = getEditor();
            if (edit != null) {
                Map<String, ?> all = prefs.getAll();
                Set<String> keys;
                if (all != null && (keys = all.keySet()) != null) {
                    for (String key : keys) {
                        if (key.length() > 3 && key.indexOf("awp") == 0) {
                            edit.remove(key);
                        }
                    }
                    success = edit.commit();
                } else {
                    success = true;
                }
            }
        }
        if (success) {
            awardBits.clear();
        }
        return success;
    }

    /**
     * Maps the task outcome to a status for listeners, which are notified for every type-0 task
     * whether it succeeded or not. The status is 2 when the task finished and its result parsed, 0
     * on a JSON error or an unmatched error, 3 for error code 1, and 4 for error code 2 with
     * sub-code 1 or 2.
     */
    @Override
    public void onTaskFinished(NetworkTask task) {
        if (task.getType() == 0) {
            AddAwardsTask award = (AddAwardsTask) task;
            int status = 0;
            if (task.isFinished()) {
                status = 2;
                try {
                    String awardString = award.getAwardResult();
                    if (awardString != null) {
                        awards = parseAwards(awardString);
                    }
                } catch (JSONException jex) {
                    ErrorLogger.logError(jex, 175);
                    status = 0;
                }
            } else if (award.getErrorCode() == 1) {
                status = 3;
            } else if (award.getErrorCode() == 2) {
                int code = award.getErrorCode2();
                if (code == 1 || code == 2) {
                    status = 4;
                }
            }
            notifyAwardAdded(status);
        }
    }

    public boolean dispatchAwards() {
        boolean success = true;
        // While a type-0 task is pending nothing is queued, and the call still returns true; false
        // means no account key could be stored.
        if (!hasPendingDispatch()) {
            String accountKey = getOrCreateAccountKey();
            if (accountKey != null) {
                // The earned count is recomputed here, which can also raise the stored count; this
                // object receives the task callbacks.
                dispatcher.queueSimpleRequest(accountKey, countEarnedAwards(), this);
            } else {
                success = false;
            }
        }
        return success;
    }
    String getAccountKey() {
        ensureLoaded();
        return accountKey;
    }
    /**
     * A new key is a random UUID plus "-today-time": the day code and the time code of the
     * moment, the time padded to at least four digits.
     * Re-reading after storing means null is returned if the commit failed.
     */
    String getOrCreateAccountKey() {
        ensureLoaded();
        String acc = getAccountKey();
        if (acc == null) {
            acc = UUID.randomUUID().toString() + StringFormat.format("-%d-%04d", dayClock.today(), dayClock.getCurrentTime());
            setAccountKey(acc);
            acc = getAccountKey();
        }
        return acc;
    }
    public int getAwardCount() {
        ensureLoaded();
        return awardCount;
    }
    public ArrayList<Award> getAwards() {
        return awards;
    }
    /**
     * SparseIntArray keeps its keys in ascending order, so index 0 holds the smallest month key.
     */
    public Integer getFirstAwardDay() {
        ensureLoaded();
        if (awardBits != null && awardBits.size() > 0) {
            int minKey = awardBits.keyAt(0);
            int bits = awardBits.get(minKey);
            if (bits != 0) {
                // The first set bit is the day of month
                return DateUtils.toDate(DateUtils.getYear(minKey), DateUtils.getMonth(minKey), Integer.numberOfTrailingZeros(bits) + 1);
            }
        }
        return null;
    }
    int getProgressDay() {
        ensureLoaded();
        return progressDay;
    }
    boolean isProgressDayAwarded() {
        ensureLoaded();
        return progressDayAwarded;
    }
    /**
     * A pending dispatch is recognised by a task with id 0 in the dispatcher.
     */
    public boolean hasPendingDispatch() {
        return dispatcher.findTaskById(0) != null;
    }

    /**
     * Returns null for a month with no awarded days, so callers such as hasEnoughAwards() must
     * handle null.
     */
    public BitFlags getAwardSet(int month) {
        ensureLoaded();
        BitFlags flags = null;
        if (awardBits != null) {
            int existing = awardBits.get(month);
            if (existing != 0) {
                flags = new BitFlags(month, existing);
            }
        }
        return flags;
    }

    /**
     * Returns null when the preferences file couldn't be opened; every setter checks for that.
     */
    SharedPreferences.Editor getEditor() {
        if (editor == null) {
            ensureLoaded();
            if (prefs != null) {
                editor = prefs.edit();
            }
        }
        return editor;
    }
    /**
     * The loaded flag is set before reading, so a failure part-way is not retried and later calls
     * use whatever was read. Mode 0 is Context.MODE_PRIVATE.
     */
    void ensureLoaded() {
        if (!loaded) {
            loaded = true;
            prefs = context.getSharedPreferences("am", 0);
            if (prefs != null) {
                showInCalendar = prefs.getBoolean("saic", false);
                progressDay = prefs.getInt("pt", 19700101);
                progressDayAwarded = prefs.getBoolean("ptwpt", false);
                accountKey = prefs.getString("ak", DEFAULT_ACCOUNT_KEY);
                awardCount = prefs.getInt("am", 0);
                awardBits = new SparseIntArray(6);
                Map<String, ?> all = prefs.getAll();
                if (all != null) {
                    Set<String> keys = all.keySet();
                    if (keys != null) {
                        for (String key : keys) {
                            // Only keys longer than the "awp" prefix count; the rest must parse as
                            // a non-zero month key with a non-zero mask, and bad suffixes are
                            // logged and skipped.
                            if (key.length() > 3 && key.indexOf("awp") == 0) {
                                try {
                                    int month = Integer.parseInt(key.substring(3));
                                    if (month != 0) {
                                        int flags = prefs.getInt(key, 0);
                                        if (flags != 0) {
                                            awardBits.put(month, flags);
                                        }
                                    }
                                } catch (NumberFormatException nfex) {
                                    ErrorLogger.logError(nfex, 174);
                                }
                            }
                        }
                    }
                }
            } else {
                // Without a preferences file the fields take the same defaults as an empty file,
                // and awardBits is non-null so callers can still read and clear it.
                showInCalendar = false;
                progressDay = 19700101;
                progressDayAwarded = false;
                accountKey = DEFAULT_ACCOUNT_KEY;
                awardCount = 0;
                awardBits = new SparseIntArray(1);
            }
        }
    }

    /**
     * Iterates over a clone so a listener that adds or removes listeners during its callback
     * doesn't disturb the loop; cleared references are skipped, not removed.
     */
    @SuppressWarnings("unchecked")
    void notifyAwardAdded(int status) {
        ArrayList<WeakReference<AwardListener>> ccopy = (ArrayList<WeakReference<AwardListener>>) listeners.clone();
        for (WeakReference<AwardListener> wr : ccopy) {
            AwardListener listener = null;
            if ((listener = wr.get()) != null) {
                listener.onAwardAdded(this, status);
            }
        }
    }

    /**
     * Same cloned-list pattern as notifyAwardAdded(); fired when an award task starts.
     */
    @SuppressWarnings("unchecked")
    void notifyAwardsChanged() {
        ArrayList<WeakReference<AwardListener>> ccopy = (ArrayList<WeakReference<AwardListener>>) listeners.clone();
        for (WeakReference<AwardListener> wr : ccopy) {
            AwardListener listener = null;
            if ((listener = wr.get()) != null) {
                listener.onAwardsChanged(this);
            }
        }
    }

    /**
     * Same cloned-list pattern, passing the failing day (null when unknown) and the message to
     * each live listener.
     */
    @SuppressWarnings("unchecked")
    void notifyOverdue(Integer failDate, String failMessage) {
        ArrayList<WeakReference<AwardListener>> ccopy = (ArrayList<WeakReference<AwardListener>>) listeners.clone();
        for (WeakReference<AwardListener> wr : ccopy) {
            AwardListener listener = null;
            if ((listener = wr.get()) != null) {
                listener.onOverdue(this, failDate, failMessage);
            }
        }
    }
}
