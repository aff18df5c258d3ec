/*
 * Declares the store calls that background tasks make, each taking the task's ProgressListener so
 * that long reads and writes can stop between rows. OrganizerService implements it, and a failure
 * at the database level surfaces as StorageException.
 */
package app.store2;

import android.util.SparseArray;

import org.json.JSONObject;

import java.util.ArrayList;

import app.data.model.Durations;
import app.net.task.ProgressListener;
import util.OversizedField;

/**
 * The store as the background tasks (app.net.task) see it. Every call runs on the task's thread
 * under LoadTask.LOCK and polls the listener, so a cancelled task stops with SyncAbortException.
 */
public interface ItemStore {

	/**
	 * Per day code from..to, an int[12]: the number of iterations due that day (0..5, one slot per
	 * priority) followed by the number of tasks due that day (6..11). sectionId 0 counts every
	 * section.
	 */
	SparseArray getDailyStats(long sectionId, int from, int to, ProgressListener listener) throws StorageException;

	/**
	 * The account's changed rows and deletions not yet sent to its server; null when none.
	 */
	JSONObject exportJson(long accountId, ProgressListener listener) throws StorageException;

	/**
	 * Takes the server's data (values) for the account and marks what exportJson gave (options)
	 * as sent; either may be null.
	 */
	boolean applyJsonUpdate(long accountId, JSONObject values, JSONObject options, ProgressListener listener)
			throws StorageException;

	/**
	 * Returns a raw list of Long task ids, so callers cast each element.
	 */
	ArrayList search(String text, ProgressListener listener) throws StorageException;

	/**
	 * The first text the server would refuse as too long; null when there is none.
	 */
	OversizedField queryBy(ProgressListener listener) throws StorageException;

	/**
	 * Looks up a sync account by its login code, not a task; returns null when no account has that
	 * code.
	 */
	Durations findTaskByCode(String code) throws StorageException;

	/**
	 * Gives the account a sync state row for every data row, and with strict marks all of them
	 * changed. Returns how many rows were added or marked.
	 */
	int updateAlarmState(long taskId, boolean strict, ProgressListener listener) throws StorageException;
}
