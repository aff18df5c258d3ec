/*
 * Keeps the result of a version check in the SharedPreferences file "nvm": when a check was last
 * tried and last succeeded, the newest known version, a text per language, and a user choice with
 * its time. load() fills the fields once, and most methods call it first. refreshIfDue queues a
 * request with this object as listener, and onTaskFinished stores what comes back. Writes are
 * small edits while saved is true; otherwise save() rewrites every key.
 */
package app.remoteconfig;

import android.content.Context;
import android.content.SharedPreferences;

import app.dispatch.TaskDispatcher;
import app.log.ErrorLogger;
import app.server.CheckVersionTask;
import app.server.NetworkTask;
import app.util2.StringFormat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

public class ConfigStore implements NetworkTask.TaskListener {
	/**
	 * A new check needs both gaps to pass: 12 hours since the last attempt and 2 days since the
	 * last success.
	 */
	static final long refreshInterval = TimeUnit.HOURS.toMillis(12);
	static final long expireInterval = TimeUnit.DAYS.toMillis(2);
	/**
	 * After choice state 2 is recorded, the text stays hidden until 21 days past fetchTime.
	 */
	static final long fetchExpiry = TimeUnit.DAYS.toMillis(21);

	final Context context;
	final TaskDispatcher requestQueue;
	SharedPreferences prefs;
	boolean loaded;
	/**
	 * True when storage holds the current format and the last commit worked; false makes the next
	 * write a full save().
	 */
	boolean saved;
	long lastCheckTime;
	long lastSuccessTime;
	/**
	 * Baseline number; hasNewVersion and getNewVersionText compare the stored version against it.
	 */
	int version = 1540;
	/**
	 * Language code to text; stored as the key set "fl" plus one "language_<code>" string per key.
	 */
	final Map languages = new HashMap();
	int fetchState;
	long fetchTime;

	public ConfigStore(Context context, TaskDispatcher requestQueue) {
		this.context = context;
		this.requestQueue = requestQueue;
	}

	String languageKey(String language) {
		return StringFormat.format("language_%s", language);
	}

	@Override
	public void onTaskStarted(NetworkTask task) {
	}

	@Override
	public void onTaskFinished(NetworkTask task) {
		// Only a CheckVersionTask whose state is 3 is handled; every other finished task is
		// ignored.
		if (task.getState() != 3 || !(task instanceof CheckVersionTask)) {
			return;
		}
		CheckVersionTask checkTask = (CheckVersionTask)task;
		load();
		int latestVersion = checkTask.getLatestVersion();
		// A higher version replaces the stored version and texts; otherwise only the success time
		// moves. If parsing the notes fails, notes stays null and the texts are cleared.
		if (latestVersion > version) {
			Map notes = null;
			try {
				notes = checkTask.getVersionNotes();
			}
			catch (JSONException e) {
				ErrorLogger.logError(e, 493);
			}
			applyServerUpdate(System.currentTimeMillis(), latestVersion, notes);
		}
		else {
			saveSuccessTime(System.currentTimeMillis());
		}
	}

	public String getNewVersionText() {
		load();
		boolean fetchOk = false;
		// a value is returned when no state is recorded, the recorded state has expired, or a newer version is known
		if (fetchState == 0 || fetchState == 2 && System.currentTimeMillis() > fetchTime + fetchExpiry || fetchState == 1 && version > 1540) {
			fetchOk = true;
		}

		if (fetchOk) {
			String lang = Locale.getDefault().getLanguage();
			// Codes longer than two letters are cut, e.g. "fil" becomes "fi"; a language without
			// stored text yields null.
			if (lang.length() > 2) {
				lang = lang.substring(0, 2);
			}
			return (String)languages.get(lang);
		}
		return null;
	}

	public boolean hasNewVersion() {
		return version > 1540;
	}

	public void refreshIfDue() {
		long now = System.currentTimeMillis();
		if (now > lastCheckTime + refreshInterval && now > lastSuccessTime + expireInterval) {
			// The attempt time is stored before the request, so a failed request is not retried
			// for 12 hours.
			saveCheckTime(now);
			requestUpdate();
		}
	}

	void requestUpdate() {
		// No new request is queued while the dispatcher still holds a task with id 2.
		NetworkTask existing = requestQueue.findTaskById(2);
		if (existing == null) {
			requestQueue.queueIntRequest(1540, version, this);
		}
	}

	/**
	 * Choice 0 stores state 1, choice 1 stores state 2, and any other value changes nothing; both
	 * stamp the current time.
	 */
	public void setUpdateChoice(int state) {
		if (state != 0) {
			if (state == 1) {
				saveFetchState(2, System.currentTimeMillis());
			}
		}
		else {
			saveFetchState(1, System.currentTimeMillis());
		}
	}

	boolean resetAndSave(int oldState, int newState) {
		// Drops the in-memory values to defaults and rewrites the store, returning whether the
		// commit worked.
		reset();
		return save();
	}

	void applyServerUpdate(long now, int newVersion, Map newLanguages) {
		load();
		lastSuccessTime = now;
		version = newVersion;
		languages.clear();
		if (newLanguages != null) {
			languages.putAll(newLanguages);
		}
		// A new version clears the earlier choice, so getNewVersionText offers the text again.
		fetchState = 0;
		fetchTime = 0L;
		boolean ok = false;
		if (saved) {
			SharedPreferences.Editor editor = openEditor();
			if (editor != null) {
				editor.putLong("lsct", lastSuccessTime);
				editor.putInt("anv", version);
				// An empty map stores null under "fl", which removes that key.
				editor.putStringSet("fl", languages.isEmpty() ? null : languages.keySet());
				Set keys = languages.keySet();
				if (newLanguages != null) {
					for (Object key : keys) {
						editor.putString(languageKey((String)key), (String)languages.get(key));
					}
				}
				editor.putInt("is", fetchState);
				editor.putLong("it", fetchTime);
				ok = editor.commit();
			}
		}
		else {
			ok = save();
		}
		// A failed commit leaves saved false, so the next write rewrites everything.
		saved = ok;
	}

	void saveCheckTime(long when) {
		load();
		if (when != lastCheckTime) {
			lastCheckTime = when;
			boolean ok = false;
			if (saved) {
				SharedPreferences.Editor editor = openEditor();
				if (editor != null) {
					editor.putLong("lct", lastCheckTime);
					ok = editor.commit();
				}
			}
			else {
				ok = save();
			}
			saved = ok;
		}
	}

	void saveSuccessTime(long when) {
		load();
		if (when != lastCheckTime) {
			lastSuccessTime = when;
			boolean ok = false;
			if (saved) {
				SharedPreferences.Editor editor = openEditor();
				if (editor != null) {
					editor.putLong("lsct", lastSuccessTime);
					ok = editor.commit();
				}
			}
			else {
				ok = save();
			}
			saved = ok;
		}
	}

	void saveFetchState(int state, long when) {
		load();
		fetchState = state;
		fetchTime = when;
		boolean ok = false;
		if (saved) {
			SharedPreferences.Editor editor = openEditor();
			if (editor != null) {
				editor.putInt("is", fetchState);
				editor.putLong("it", fetchTime);
				ok = editor.commit();
			}
		}
		else {
			ok = save();
		}
		saved = ok;
	}

	SharedPreferences.Editor openEditor() {
		SharedPreferences prefs = getPreferences();
		// Null preferences give a null editor, and callers then record a failed write.
		return prefs == null ? null : prefs.edit();
	}

	SharedPreferences getPreferences() {
		if (prefs == null) {
			prefs = context.getSharedPreferences("nvm", 0);
		}
		return prefs;
	}

	void reset() {
		lastCheckTime = 0L;
		lastSuccessTime = 0L;
		version = 1540;
		languages.clear();
		fetchState = 0;
		fetchTime = 0L;
	}

	void load() {
		// Runs once; loaded is set before reading, so a failed read is not retried.
		if (loaded) {
			return;
		}
		loaded = true;

		try {
			SharedPreferences prefs = getPreferences();
			if (prefs != null && prefs.contains("v")) {
				int storedVersion = prefs.getInt("v", 0);
				// Only format 1 is read; any other stored format resets to defaults and rewrites
				// the store.
				if (storedVersion == 1) {
					saved = true;
					lastCheckTime = prefs.getLong("lct", 0L);
					lastSuccessTime = prefs.getLong("lsct", 0L);
					version = prefs.getInt("anv", 1540);
					languages.clear();
					Set languageKeys = prefs.getStringSet("fl", null);
					if (languageKeys != null) {
						for (Object key : languageKeys) {
							String value = prefs.getString(languageKey((String)key), null);
							// A code listed in "fl" without its string is dropped.
							if (value != null) {
								languages.put(key, value);
							}
						}
					}
					fetchState = prefs.getInt("is", 0);
					fetchTime = prefs.getLong("it", 0L);
				}
				else {
					saved = resetAndSave(storedVersion, 1);
				}
			}
			else {
				reset();
				saved = save();
			}
		}
		catch (Exception e) {
			ErrorLogger.logError(e, 491);
			reset();
			saved = save();
		}
	}

	boolean save() {
		boolean ok = false;
		SharedPreferences.Editor editor = openEditor();
		if (editor != null) {
			// Clearing first removes the strings of languages no longer in the map.
			editor.clear();
			editor.putInt("v", 1);
			editor.putLong("lct", lastCheckTime);
			editor.putLong("lsct", lastSuccessTime);
			editor.putInt("anv", version);
			Set languageKeys = languages.keySet();
			Set storedKeys = languageKeys == null || languageKeys.isEmpty() ? null : languageKeys;
			editor.putStringSet("fl", storedKeys);
			if (languageKeys != null) {
				for (Object key : languageKeys) {
					editor.putString(languageKey((String)key), (String)languages.get(key));
				}
			}
			editor.putInt("is", fetchState);
			editor.putLong("it", fetchTime);
			ok = editor.commit();
		}
		return ok;
	}
}
