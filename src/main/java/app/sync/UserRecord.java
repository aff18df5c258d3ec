/*
 * Loads a user row from a SQLite cursor and merges a JSON item into it. Each setter changes a
 * field only when the new value differs, and then sets that field's bit in changeFlags, from 0x1
 * for sent time up to 0x800 for timeout. getDirtyFlags drops the sent-time bit and shifts every
 * other bit down by one, which yields an 11-bit field mask. isDirty and hasFlag read the raw
 * changeFlags bits.
 */
package app.sync;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.IntegerUtils;
import app.util2.StringUtils;

public class UserRecord {

	// Keys expected in data
	static String[] fieldNames;
	public static String[] getFieldNames() {
		if (fieldNames == null)
			fieldNames = new String[] {
				"i", 		// 0
				"u", 		// 1
				"t", 		// 2
				"d", 		// 3
				"y",  		// 4
				"s",		// 5
				"f",	 	// 6
				"e",	 	// 7
				"p",		// 8
				"n",		// 9
				"nd",		// 10
				"w",		// 11
				"o",		// 12
				"m",		// 13
				"k"			// 14
			};
		return fieldNames;
	}

	public final String uuid;
	public long id;
	public Date sentAt;

	final long groupId;
	int statusCode;
	int typeCode;
	Integer score;
	boolean archived;
	boolean pinned;
	String label;
	Integer level;
	int limit;
	int offset;
	int timeout;
	int retries;

	// To track which of this app's fields have changed from when it was loaded
	//
	int changeFlags;

	// From data in SQLite to a UserRecord
	//
	UserRecord (Cursor cursor, SimpleDateFormat df) throws ParseException {
		id = cursor.getLong(0);
		uuid = cursor.getString(1);
		groupId = cursor.getLong(2);
		sentAt = df.parse(cursor.getString(3));
		// Column order from 4 on: type, status, score, level, archived, pinned, label, limit,
		// offset, retries and timeout. Note that retries is read before timeout.
		typeCode = cursor.getInt(4);
		statusCode = cursor.getInt(5);
		// Score, level and label keep SQL NULL as null. The int and boolean columns have no NULL
		// check.
		score = cursor.isNull(6)? null : cursor.getInt(6);
		level = cursor.isNull(7)? null : cursor.getInt(7);
		archived = 0 != cursor.getInt(8);
		pinned = 0 != cursor.getInt(9);
		label = cursor.isNull(10)? null : cursor.getString(10);
		limit = cursor.getInt(11);
		offset = cursor.getInt(12);
		retries = cursor.getInt(13);
		timeout = cursor.getInt(14);
	}

	UserRecord(String uid, long group, Date sent_at) {
		uuid = uid;
		groupId = group;
		sentAt = sent_at;
	}

	// Determine fields that changed for field mask; the sent time is not reported.
	public int getDirtyFlags() {
		// This is equivalent to (changeFlags >> 1) & 0x7FF. For example, a status change (0x4)
		// plus a label change (0x80) gives 0x84, which maps to 0x42.
		int changes = 0;
		if ( (changeFlags & 0x2) != 0)
			changes |= 0x1;
		if ( (changeFlags & 0x4) != 0)
			changes |= 0x2;
		if ( (changeFlags & 0x8) != 0)
			changes |= 0x4;
		if ( (changeFlags & 0x10) != 0)
			changes |= 0x8;
		if ( (changeFlags & 0x20) != 0)
			changes |= 0x10;
		if ( (changeFlags & 0x40) != 0)
			changes |= 0x20;
		if ( (changeFlags & 0x80) != 0)
			changes |= 0x40;
		if ( (changeFlags & 0x100) != 0)
			changes |= 0x80;
		if ( (changeFlags & 0x200) != 0)
			changes |= 0x100;
		if ( (changeFlags & 0x400) != 0)
			changes |= 0x200;
		if ( (changeFlags & 0x800) != 0)
			changes |= 0x400;
		return changes;
	}

	public boolean isDirty() {
		return changeFlags != 0;
	}

	public boolean hasFlag(int flag) {
		return (changeFlags & flag) != 0;
	}

	/**
	 * Absent keys reset fields to defaults (0, null or false) and mark a change when the stored
	 * value differed. The date format argument is not read.
	 */
	public void updateFromJson(JSONObject item, SimpleDateFormat df) throws JSONException {
		setTypeCode(item.has("y")?
				item.getInt("y") : 0);
		// The key "s" is required, and its absence throws JSONException before any later field is
		// updated.
		setStatusCode(item.getInt("s"));
		setScore(item.has("f")?
				item.getInt("f") : null);
		setLevel(item.has("e")?
				item.getInt("e") : null);
		setArchived(item.has("d")?
				item.getBoolean("d") : false);
		setPinned(item.has("b")?
				item.getBoolean("b") : false);
		setLabel(item.has("l")?
				item.getString("l") : null);
		setLimit(item.has("w")?
				item.getInt("w") : 0);
		setOffset(item.has("o")?
				item.getInt("o") : 0);
		setRetries(item.has("h")?
				item.getInt("h") : 0);
		// Unlike the other numeric fields, a missing "p" defaults the timeout to 1 rather than 0.
		setTimeout(item.has("p")?
				item.getInt("p") : 1);
	}

	public void setArchived(boolean featured) {
		if (featured != archived) {
			archived = featured;
			changeFlags |= 0x20;
		}
	}

	public void setScore(Integer lev) {
		if (!IntegerUtils.integersEqual(lev, score)) {
			score = lev;
			changeFlags |= 0x8;
		}
	}

	public void setSentAt(Date after) {
		// Compares millisecond values, so both dates must be non-null. The resulting bit 0x1 is
		// left out of getDirtyFlags.
		if (after.getTime() != sentAt.getTime()) {
			sentAt = after;
			changeFlags |= 0x1;
		}
	}

	public void setOffset(int docs) {
		if (docs != offset) {
			offset = docs;
			changeFlags |= 0x200;
		}
	}

	public void setRetries(int total) {
		if (total != retries) {
			retries = total;
			changeFlags |= 0x400;
		}
	}

	public void setLabel(String desc) {
		if (!StringUtils.equalStrings(desc, label)) {
			label = desc;
			changeFlags |= 0x80;
		}
	}

	public void setPinned(boolean em) {
		if (em != pinned) {
			pinned = em;
			changeFlags |= 0x40;
		}
	}

	public void setTimeout(int open) {
		if (open != timeout) {
			timeout = open;
			changeFlags |= 0x800;
		}
	}

	public void setStatusCode(int state) {
		if (state != statusCode) {
			statusCode = state;
			changeFlags |= 0x4;
		}
	}

	public void setLevel(Integer rank) {
		if (!IntegerUtils.integersEqual(rank, level)) {
			level = rank;
			changeFlags |= 0x10;
		}
	}

	public void setTypeCode(int state) {
		if (state != typeCode) {
			typeCode = state;
			changeFlags |= 0x2;
		}
	}

	public void setLimit(int dates) {
		if (dates != limit) {
			limit = dates;
			changeFlags |= 0x100;
		}
	}

}
