/*
 * Wraps a single row id read from cursor column 0, with a one-entry flag-key array built on first
 * request.
 */
package app.sync;

import android.database.Cursor;

public class IdRecord {

	public long id;

	IdRecord(Cursor cursor) {
		id = cursor.getLong(0);
	}

	static String[] flagKeys;

	public static String[] getFlagKeys() {
		if (flagKeys == null) {
			flagKeys = new String[] { "i" };
		}

		return flagKeys;
	}
}
