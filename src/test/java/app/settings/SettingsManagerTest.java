/*
 * Tests SettingsManager on an in-memory SharedPreferences, so no Android runtime is needed. Each
 * test starts with an empty store, and newManager builds a manager that reads whatever store the
 * field holds. A second manager on the same store must read back what the first one committed. The
 * tests cover the defaults written on first load, bit positions in the FF and F longs, listener
 * calls, and convertLegacyValues writing old keys into an editor.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/**
 * The settings rules that need no Android: the stored defaults, feature switches kept as bits of
 * "FF" and detailed switches as bits of "F", the whole-day times and the first day of the week,
 * and the conversion of the pre-version-4 keys.
 */
public class SettingsManagerTest {

    /**
     * An in-memory store with the commit semantics the settings rely on: edits are applied on
     * commit, a null string or set removes the key.
     */
    static class MemoryPreferences implements SharedPreferences {
        /**
         * The backing map is shared by the getters and by every editor that edit returns.
         */
        final Map<String, Object> values = new HashMap<>();

        /**
         * Returns a copy, so changes to the result do not reach the stored values.
         */
        public Map<String, ?> getAll() { return new HashMap<>(values); }
        public String getString(String key, String defValue) { return values.containsKey(key) ? (String) values.get(key) : defValue; }
        @SuppressWarnings("unchecked")
        public Set<String> getStringSet(String key, Set<String> defValues) { return values.containsKey(key) ? (Set<String>) values.get(key) : defValues; }
        /**
         * The typed getters cast and unbox the stored object, so reading a key with the wrong
         * getter throws. A stored null cannot occur, because commit removes keys whose value is
         * null.
         */
        public int getInt(String key, int defValue) { return values.containsKey(key) ? (Integer) values.get(key) : defValue; }
        public long getLong(String key, long defValue) { return values.containsKey(key) ? (Long) values.get(key) : defValue; }
        public float getFloat(String key, float defValue) { return values.containsKey(key) ? (Float) values.get(key) : defValue; }
        public boolean getBoolean(String key, boolean defValue) { return values.containsKey(key) ? (Boolean) values.get(key) : defValue; }
        public boolean contains(String key) { return values.containsKey(key); }
        public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { }
        public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { }

        public Editor edit() {
            return new Editor() {
                // Edits wait in pending and only reach values on commit. Each edit call gets its
                // own pending map.
                final Map<String, Object> pending = new HashMap<>();
                boolean clear;

                Editor put(String key, Object value) { pending.put(key, value); return this; }
                public Editor putString(String key, String value) { return put(key, value); }
                public Editor putStringSet(String key, Set<String> values) { return put(key, values); }
                public Editor putInt(String key, int value) { return put(key, value); }
                public Editor putLong(String key, long value) { return put(key, value); }
                public Editor putFloat(String key, float value) { return put(key, value); }
                public Editor putBoolean(String key, boolean value) { return put(key, value); }
                // remove is a put of null, which commit turns into removing the key.
                public Editor remove(String key) { return put(key, null); }
                public Editor clear() { clear = true; return this; }
                public boolean commit() {
                    // clear runs before the pending entries are applied, so edits made in the same
                    // editor survive a clear whatever the call order.
                    if (clear) {
                        values.clear();
                    }
                    for (Map.Entry<String, Object> e : pending.entrySet()) {
                        if (e.getValue() == null) {
                            values.remove(e.getKey());
                        } else {
                            values.put(e.getKey(), e.getValue());
                        }
                    }
                    return true;
                }
                // apply is synchronous here, so reads right after it already see the change.
                public void apply() { commit(); }
            };
        }
    }

    MemoryPreferences store;

    SettingsManager newManager() {
        // getPrefs is overridden to return the store field as it is at call time, and emptyStore
        // replaces that field before each test.
        return new SettingsManager(null) {
            @Override
            SharedPreferences getPrefs() {
                return store;
            }

            // The diagnostics slots live in an Android SparseLongArray, which needs the Android
            // runtime; they are not part of what is tested here.
            @Override
            void pushStatus() {
            }
        };
    }

    @Before
    public void emptyStore() {
        // A new store per test keeps bits written by one test out of the next.
        store = new MemoryPreferences();
    }

    @Test
    public void aNewStoreGetsTheDefaults() {
        SettingsManager settings = newManager();
        assertEquals(1, settings.getFirstDayOfWeek());
        assertEquals(90000, settings.getWholeDayStart());
        assertEquals(210000, settings.getWholeDayEnd());
        assertEquals(100000, settings.getWholeDayNotifyTime());
        // FF = 71: priorities, iterations, notifications and categories are on.
        assertTrue(settings.isLoggingEnabled());
        assertTrue(settings.isWifiOnly());
        assertTrue(settings.isNotificationsEnabled());
        assertTrue(settings.isDarkMode());
        assertFalse(settings.isProgressEnabled());
        assertFalse(settings.isAwardsEnabled());
        assertFalse(settings.isWidgetEnabled());
        // Four features are active, matching the four set bits of 71: 1, 2, 4 and 64.
        assertEquals(4, settings.getActiveFeatureCount());
        assertFalse(settings.isLicenseAccepted());
        assertFalse(settings.isDrawerIntroShown());
        // The first load of an empty store writes settingsVersion 4.
        assertEquals(4, store.getInt("settingsVersion", 0));
    }

    @Test
    public void aFeatureSwitchIsStoredAndReadBackByANewManager() {
        SettingsManager settings = newManager();
        assertTrue(settings.setDarkMode(false));
        assertTrue(settings.setCompactView(true));
        assertTrue(settings.setWidgetEnabled(true));
        // Dark mode is bit 6 and goes off, setCompactView sets bit 7 and setWidgetEnabled sets bit
        // 9, so FF becomes 71 - 64 + 128 + 512 = 647.
        assertEquals(71 - (1 << 6) + (1 << 7) + (1 << 9), store.getLong("FF", 0));

        SettingsManager reloaded = newManager();
        assertFalse(reloaded.isDarkMode());
        // Bit 7 is read back by isAwardsEnabled, so the compact view switch and the awards switch
        // share it.
        assertTrue(reloaded.isAwardsEnabled());
        assertTrue(reloaded.isWidgetEnabled());
        // Bits 0, 1, 2, 7 and 9 are now set, and the count is 5.
        assertEquals(5, reloaded.getActiveFeatureCount());
    }

    @Test
    public void listenersHearTheAwardsSwitchAsReason12() {
        SettingsManager settings = newManager();
        // Index 0 counts the calls and index 1 keeps the last reason. An array lets the anonymous
        // listener write to both.
        final int[] reasons = new int[2];
        SettingsManager.SettingsListener listener = new SettingsManager.SettingsListener() {
            @Override
            public void onSettingsChanged(SettingsManager source, int dataRevision, int changeReason) {
                reasons[0]++;
                reasons[1] = changeReason;
            }
        };
        settings.addListener(listener);
        settings.setCompactView(true);
        // saveFlags reports 13, then the awards switch reports 12.
        assertEquals(2, reasons[0]);
        assertEquals(12, reasons[1]);
    }

    @Test
    public void detailedSettingsAreStoredAsTheirOwnValues() {
        SettingsManager settings = newManager();
        // Each setter returns true here. Reading through a second manager shows that the values
        // were committed to the store and not only kept in the first manager.
        assertTrue(settings.setFirstDayOfWeek(2));
        assertTrue(settings.setWholeDayStart(80000));
        assertTrue(settings.setWholeDayEnd(220000));
        assertTrue(settings.setWholeDayNotifyTime(73000));
        assertTrue(settings.setTimeZoneEnabled(true));
        assertTrue(settings.setDoubleTapToQuit(false));
        // Vibration off is recorded as a set bit 10 of "F".
        assertTrue(settings.setLocked(true));

        SettingsManager reloaded = newManager();
        assertEquals(2, reloaded.getFirstDayOfWeek());
        assertEquals(80000, reloaded.getWholeDayStart());
        assertEquals(220000, reloaded.getWholeDayEnd());
        assertEquals(73000, reloaded.getWholeDayNotifyTime());
        assertTrue(reloaded.isTimeZonesEnabled());
        assertFalse(reloaded.isDoubleTapToQuit());
        assertTrue(reloaded.isLocked());
    }

    @Test
    public void stepsAreStoredInvertedAndOnByDefault() {
        SettingsManager settings = newManager();
        assertTrue(settings.isStepsEnabled());
        settings.setStepsEnabled(false);
        // Turning steps off sets bit 11 of F. A store without that bit, such as a new one,
        // therefore reads as steps on.
        assertEquals(1L << 11, store.getLong("F", 0) & (1L << 11));
        assertFalse(newManager().isStepsEnabled());
    }

    @Test
    public void legacyKeysBecomeTheFlagWords() {
        Map<String, Object> old = new HashMap<>();
        MemoryPreferences target = new MemoryPreferences();
        SharedPreferences.Editor editor = target.edit();
        // convertLegacyValues only writes into the editor; nothing reaches target until commit.
        SettingsManager.convertLegacyValues(old, editor);
        editor.commit();
        // From an empty map, FF gets the default 71 and F gets 128, which is bit 7.
        assertEquals(71L, target.getLong("FF", 0));
        assertEquals(128L, target.getLong("F", 0));

        old.put("pf", Boolean.FALSE);
        old.put("aw", Boolean.TRUE);
        old.put("itze", Boolean.TRUE);
        old.put("fdow", 2);
        old.put("wdsa", "not an int");
        editor = target.edit();
        SettingsManager.convertLegacyValues(old, editor);
        editor.commit();
        // pf false clears bit 0 of FF and aw true sets bit 7. itze true sets bit 1 of F on top of
        // 128.
        assertEquals(71L - 1 + (1 << 7), target.getLong("FF", 0));
        assertEquals(128L + (1 << 1), target.getLong("F", 0));
        // fdow is copied as an int. wdsa holds a non-integer value and is not written at all, so
        // no wrongly typed value reaches the store.
        assertEquals(2, target.getInt("fdow", 0));
        assertFalse(target.contains("wdsa"));
    }
}
