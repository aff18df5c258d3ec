/*
 * Plain JUnit tests of NotificationBase's request codes, with no Robolectric. A ContextWrapper
 * hands every preferences lookup one map-backed SharedPreferences, so a counter saved by one
 * NotificationBase can be read by the next one on the same context. Each test calls
 * nextRequestCode only between beginNotification and endNotification. The tests check that codes
 * count from 1, carry on across instances, and wrap from Integer.MAX_VALUE to 1.
 */
package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

public class NotificationBaseTest {

	/** Preferences in memory: enough for getInt/putInt/apply. */
	static class MemoryPreferences implements SharedPreferences {
		/**
		 * Only committed values live here; editors keep their changes apart until apply or commit.
		 */
		final HashMap<String, Object> values = new HashMap<>();

		/**
		 * Returns a copy, so a caller cannot change the stored values through it.
		 */
		@Override public Map<String, ?> getAll() { return new HashMap<>(values); }
		@Override public String getString(String key, String defValue) { return values.containsKey(key) ? (String) values.get(key) : defValue; }
		@Override public Set<String> getStringSet(String key, Set<String> defValues) { return defValues; }
		/**
		 * A missing key gives the default. A key stored with another type would fail the cast.
		 */
		@Override public int getInt(String key, int defValue) { return values.containsKey(key) ? (Integer) values.get(key) : defValue; }
		@Override public long getLong(String key, long defValue) { return values.containsKey(key) ? (Long) values.get(key) : defValue; }
		@Override public float getFloat(String key, float defValue) { return values.containsKey(key) ? (Float) values.get(key) : defValue; }
		@Override public boolean getBoolean(String key, boolean defValue) { return values.containsKey(key) ? (Boolean) values.get(key) : defValue; }
		@Override public boolean contains(String key) { return values.containsKey(key); }
		@Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { }
		@Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { }

		@Override
		public Editor edit() {
			// Each editor has its own pending map, as with real SharedPreferences, so nothing
			// shows in values before apply.
			final HashMap<String, Object> pending = new HashMap<>();
			return new Editor() {
				@Override public Editor putString(String key, String value) { pending.put(key, value); return this; }
				@Override public Editor putStringSet(String key, Set<String> value) { pending.put(key, new HashSet<>(value)); return this; }
				@Override public Editor putInt(String key, int value) { pending.put(key, value); return this; }
				@Override public Editor putLong(String key, long value) { pending.put(key, value); return this; }
				@Override public Editor putFloat(String key, float value) { pending.put(key, value); return this; }
				@Override public Editor putBoolean(String key, boolean value) { pending.put(key, value); return this; }
				// A null value stands for removal, and apply deletes the key.
				@Override public Editor remove(String key) { pending.put(key, null); return this; }
				// clear empties the stored values at once, before apply, unlike the other edits.
				@Override public Editor clear() { values.clear(); return this; }
				// commit applies the same way as apply and always reports success.
				@Override public boolean commit() { apply(); return true; }
				@Override public void apply() {
					for (Map.Entry<String, Object> e : pending.entrySet()) {
						if (e.getValue() == null) values.remove(e.getKey()); else values.put(e.getKey(), e.getValue());
					}
				}
			};
		}
	}

	static class PreferencesContext extends ContextWrapper {
		final MemoryPreferences preferences = new MemoryPreferences();

		/**
		 * There is no base context, so only the methods overridden here work. Any other Context
		 * call would reach the null base.
		 */
		PreferencesContext() { super(null); }

		/**
		 * Returns itself, so code that switches to the application context still finds the
		 * in-memory preferences.
		 */
		@Override public Context getApplicationContext() { return this; }
		/**
		 * Every name and mode share one store.
		 */
		@Override public SharedPreferences getSharedPreferences(String name, int mode) { return preferences; }
	}

	@Test
	public void requestCodesStartAtOneAndNeverRepeat() {
		NotificationBase base = new NotificationBase(new PreferencesContext());
		base.beginNotification();
		// With nothing stored yet the first code is 1.
		assertEquals(1, base.nextRequestCode());
		assertEquals(2, base.nextRequestCode());
		base.endNotification();
		base.beginNotification();
		// The count goes on across begin/end pairs in the same instance instead of starting over.
		assertEquals(3, base.nextRequestCode());
		base.endNotification();
	}

	@Test
	public void requestCodesGoOnAfterARestart() {
		PreferencesContext context = new PreferencesContext();
		NotificationBase first = new NotificationBase(context);
		first.beginNotification();
		first.nextRequestCode();
		first.nextRequestCode();
		first.endNotification();

		// A new instance on the same context reads the stored count, so codes go on from 3 as they
		// would after a process restart.
		NotificationBase second = new NotificationBase(context);
		second.beginNotification();
		assertEquals(3, second.nextRequestCode());
		second.endNotification();
	}

	@Test
	public void requestCodeZeroStaysWithTheAlarm() {
		PreferencesContext context = new PreferencesContext();
		// Stores Integer.MAX_VALUE as the last code handed out, so the next increment would
		// overflow.
		context.preferences.edit().putInt(NotificationBase.KEY_REQUEST_CODE, Integer.MAX_VALUE).apply();
		NotificationBase base = new NotificationBase(context);
		base.beginNotification();
		int code = base.nextRequestCode();
		assertNotEquals(0, code);
		// After MAX_VALUE the code goes back to 1. It skips both 0 and the negative value an int
		// overflow would give.
		assertEquals(1, code);
		base.endNotification();
		// endNotification stored the wrapped code, so a later instance goes on from 1.
		assertEquals(1, context.preferences.getInt(NotificationBase.KEY_REQUEST_CODE, -1));
	}
}
