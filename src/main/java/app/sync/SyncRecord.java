/*
 * Holds a keyed record with start and end values, a date and a status, loaded from a six-column
 * cursor row or built directly. setDate and setStatus set dirtyFlags bits 1 and 2 only on real
 * changes.
 */
package app.sync;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncRecord {

	public final String key;
	public long id;
	final long start;
	final long end;
	public Date date;
	int status;
	int dirtyFlags;

	public SyncRecord(String key, long start, long end, Date date) {
		this.key = key;
		this.start = start;
		this.end = end;
		this.date = date;
	}

	SyncRecord(Cursor cursor, SimpleDateFormat dateFormat) throws ParseException {
		id = cursor.getLong(0);
		key = cursor.getString(1);
		start = cursor.getLong(2);
		end = cursor.getLong(3);
		date = dateFormat.parse(cursor.getString(4));
		status = cursor.getInt(5);
	}

	boolean hasDateChange() {
		return (dirtyFlags & 1) != 0;
	}

	public boolean hasChanges() {
		return dirtyFlags != 0;
	}

	public boolean hasStatusChange() {
		return (dirtyFlags & 2) != 0;
	}

	static String[] flagKeys;

	public static String[] getFlagKeys() {
		if (flagKeys == null) {
			flagKeys = new String[] { "i", "u", "m", "t", "o", "e" };
		}

		return flagKeys;
	}

	/**
	 * Reports whether status changed, as 1 or 0, not the status value itself.
	 */
	public int getStatusValue() {
		return (dirtyFlags & 2) != 0 ? 1 : 0;
	}

	/**
	 * Ignores dateFormat and reads only status; a missing s resets status to 0.
	 */
	public void fromJson(JSONObject object, SimpleDateFormat dateFormat) throws JSONException {
		setStatus(object.has("s") ? object.getInt("s") : 0);
	}

	/**
	 * Compares by getTime, so neither the argument nor the current date may be null.
	 */
	public void setDate(Date date) {
		if (date.getTime() != this.date.getTime()) {
			this.date = date;
			dirtyFlags |= 1;
		}
	}

	public void setStatus(int status) {
		if (status != this.status) {
			this.status = status;
			dirtyFlags |= 2;
		}
	}
}
