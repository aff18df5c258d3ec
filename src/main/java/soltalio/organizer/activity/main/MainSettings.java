/*
 * Stores main-screen state in its own SharedPreferences file: a sync time, a view mode, a count
 * and a sub-view flag value, plus per-list sets of longs keyed by buildKey. create runs initialize
 * after construction, and load reads the scalar values, with mode defaulting to 2. Sets are read
 * lazily into an in-memory cache and written only when they differ from the cached copy. Each save
 * method skips the write when nothing changed.
 */
package soltalio.organizer.activity.main;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import settings.AppPreferences;
import app.util2.LongSetCodec;
import app.util2.SetUtils;
import app.util2.StringFormat;

public class MainSettings extends AppPreferences
{
    public static final String PREFS_NAME = "soltalio.organizer.ma";

    protected static final int PREFERENCES_VERSION = 4;

    private static final String KEY_LAST_SYNC_TIME = "s";
    private static final String KEY_MODE = "m";
    private static final String KEY_COUNT = "c";

    private static final String KEY_EXTRA_VALUE_1 = "e1";

    long lastSyncTime = 0;
    int mode = 0;
    long count = 0;

    int extraValue = 0;

    final HashMap cache;

    /**
     * The index is used only for type 2 and the address only for type 7. For fingerprint 5: type 2
     * with index 3 gives "5d3", type 2 with no index gives "5d", type 7 with address 9 gives
     * "5c9", and type 4 gives "5m4".
     */
    static String buildKey(long fingerprint0, int type, Integer iterationIndex, long address)
    {
        final String result;

        if (type == 2)
        {
            if (iterationIndex != null)
            {
                result = StringFormat.format("%dd%d", fingerprint0, iterationIndex);
            }
            else
            {
                result = StringFormat.format("%dd", fingerprint0);
            }
        }
        else if (type == 7)
        {
            result = StringFormat.format("%dc%d", fingerprint0, address);
        }
        else
        {
            result = StringFormat.format("%dm%d", fingerprint0, type);
        }

        return result;
    }

    protected MainSettings(Context context)
    {
        super(PREFS_NAME, context);

        cache = new HashMap<>();
    }

    public static MainSettings create(Context context)
    {
        MainSettings i = new MainSettings(context);
        i.initialize();

        return i;
    }

    @Override
    protected int getPrefsVersion()
    {
        return PREFERENCES_VERSION;
    }

    @Override
    protected void load()
    {
        super.load();

        SharedPreferences preferences = getPreferences();

        lastSyncTime = preferences.getLong(KEY_LAST_SYNC_TIME, 0);
        // A missing mode key yields 2, not the field's initial 0.
        mode = preferences.getInt(KEY_MODE, 2);
        count = preferences.getLong(KEY_COUNT, 0);
        extraValue = preferences.getInt(KEY_EXTRA_VALUE_1, 0);
    }

    public long getSecondaryId()
    {
        return count;
    }

    public int getViewMode()
    {
        return mode;
    }

    /**
     * The first call parses the stored CSV and caches the result; later calls return that same
     * cached instance.
     */
    public Set getListState(long fingerprint0, int type, Integer iterationIndex, long address)
    {
        final String key = buildKey(fingerprint0, type, iterationIndex, address);
        Set checks;

        if (cache.containsKey(key))
        {
            checks = (Set)cache.get(key);
        }
        else
        {
            checks = LongSetCodec.fromCsv(getPreferences().getString(key, null));
            cache.put(key, checks);
        }

        return checks;
    }

    public long getSectionId()
    {
        return lastSyncTime;
    }

    /**
     * Opens an editor only if at least one value changed, and writes only the changed keys in a
     * single asynchronous apply.
     */
    void saveSelection(long resyncTime, int mode, long count)
    {
        if ((resyncTime != lastSyncTime) || (mode != this.mode) || (count != this.count))
        {
            SharedPreferences.Editor editor = getPreferences().edit();

            if (resyncTime != lastSyncTime)
            {
                lastSyncTime = resyncTime;
                editor.putLong(KEY_LAST_SYNC_TIME, resyncTime);
            }

            if (mode != this.mode)
            {
                this.mode = mode;
                editor.putInt(KEY_MODE, mode);
            }

            if (count != this.count)
            {
                this.count = count;
                editor.putLong(KEY_COUNT, count);
            }

            editor.apply();
        }
    }

    public void saveViewMode(int mode)
    {
        if (mode != this.mode)
        {
            this.mode = mode;

            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putInt(KEY_MODE, this.mode);
            editor.apply();
        }
    }

    /**
     * The cache keeps its own copy, so later changes to the caller's set do not alter it. A null
     * or empty set deletes the stored key instead of writing an empty string.
     */
    public void putSet(long fingerprint0, int type, Integer iterationIndex, long address, Set checks)
    {
        final String key = buildKey(fingerprint0, type, iterationIndex, address);

        if (!SetUtils.setsEqual(checks, (Set)cache.get(key)))
        {
            cache.put(key, (checks != null) ? new HashSet(checks): null);

            SharedPreferences.Editor editor = getPreferences().edit();

            if ((checks != null) && (checks.size() > 0))
            {
                editor.putString(key, LongSetCodec.toCsv(checks));
            }
            else
            {
                editor.remove(key);
            }

            editor.apply();
        }
    }

    public void saveSubViewFlags(int extraValue)
    {
        if (extraValue != this.extraValue)
        {
            this.extraValue = extraValue;

            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putInt(KEY_EXTRA_VALUE_1, this.extraValue);
            editor.apply();
        }
    }
}
