/*
 * Holds a settings row loaded from a SQLite cursor or built from an id, owner and time, and merges
 * a JSON item into it. The setters mark changes in changeFlags: 0x1 for update time, 0x2 for
 * active, 0x4 for sort order and 0x8 for limit. getDirtyFlags drops the update-time bit and shifts
 * the other three down by one.
 */
package app.sync;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsRecord {

	// Keys expected in data
	static String[] fieldNames;
	public static String[] getFieldNames() {
		if (fieldNames == null)
			fieldNames = new String[] {
				"c", 		// 0
				"t", 		// 1
				"m",		// 2
				"d", 		// 3
				"e",  		// 4
				"a",		// 5
			};
		return fieldNames;
	}

	/**
	 * Fixed at construction. It takes the loaded active value from the cursor, or false from the
	 * id constructor, and keeps that value even after setActive changes active.
	 */
	public final boolean visible;
	public long id;
	public Date updatedAt;
	public boolean active;
	public int sortOrder;
	public int limit;

	public long ownerId;
	// To track which fields have changed from when it was loaded
	//
	int changeFlags;

	public SettingsRecord(long record_id, long owner_id, Date sent_at) {
		id = record_id;
		ownerId = owner_id;
		updatedAt = sent_at;
		visible = false;
	}

	public SettingsRecord(Cursor cursor, SimpleDateFormat df) throws ParseException {
		id = cursor.getLong(0);
		ownerId = cursor.getLong(1);
		updatedAt = df.parse(cursor.getString(2));
		// Column 3 is non-zero for active. Columns 4 and 5 give sort order and limit.
		boolean active = (cursor.getInt(3) != 0);
		visible = active;
		this.active = active;
		sortOrder = cursor.getInt(4);
		limit = cursor.getInt(5);
	}

	// Determine fields that changed for field mask; the update time is not reported.
	public int getDirtyFlags() {
		// For example, an active change and a limit change give changeFlags 0xA, which maps to
		// 0x5.
		int changes = 0;
		if ( (changeFlags & 0x2) != 0)
			changes |= 0x1;
		if ( (changeFlags & 0x4) != 0)
			changes |= 0x2;
		if ( (changeFlags & 0x8) != 0)
			changes |= 0x4;
		return changes;
	}
	
	public boolean isDirty() {
		return changeFlags != 0;
	}
	
	public boolean hasFlag(int flag) {
		return (changeFlags & flag) != 0;
	}

	public void setSortOrder(int ord) {
		if (ord != sortOrder) {
			sortOrder = ord;
			changeFlags |= 0x4;
		}
	}

	/**
	 * Defaults apply when keys are absent: a missing or zero "d" means inactive, a missing "s"
	 * means sort order 0, and a missing "e" means a limit of 1000000.
	 */
	public void updateFromJson(JSONObject item) throws JSONException {

		setActive(item.has("d") && 
				item.getInt("d") != 0);
		setSortOrder(item.has("s")?
				item.getInt("s") : 0);
		setLimit(item.has("e")?
				item.getInt("e") : 1000000);

	}

	public void setActive(boolean state) {
		if (state != active) {
			active = state;
			changeFlags |= 0x2;
		}
	}

	public void setUpdatedAt(Date updated) {
		// Compares millisecond values, so both the argument and updatedAt must be non-null.
		if (updated.getTime() != updatedAt.getTime()) {
			updatedAt = updated;
			changeFlags |= 0x1;
		}
	}

	public void setLimit(int limit) {
		if (limit != this.limit) {
			this.limit = limit;
			changeFlags |= 0x8;
		}
	}

}
