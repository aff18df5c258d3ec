/*
 * Holds a keyed record with a name, label, optional rank, due date, priority, weight and two
 * timestamps. It is loaded from a nine-column cursor row or built from a key, a modifiedAt value
 * and a due date. Setters change a field and OR in its dirtyFlags bit only when the value differs.
 * hasChanges, hasFlag and getChangeMask read the result, and fromJson applies an incoming object
 * through the setters.
 */
package app.sync;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.DateUtils;
import app.util2.IntegerUtils;
import app.util2.StringUtils;

public class Subscription {

	public final String key;
	public long rowId;
	public Integer rank;
	public String label;
	public Date dueDate;
	public String name;
	public long createdAt;
	public long updatedAt;
	int dirtyFlags;
	public int priority;
	public int weight;

	public Subscription(Cursor cursor, SimpleDateFormat dateFormat)
			throws ParseException {
		rowId = cursor.getLong(0);
		key = cursor.getString(1);
		// SQL NULL in column 2 gives 0; updatedAt starts equal to createdAt, so setUpdatedAt sets
		// bit 1 only for a different value.
		createdAt = cursor.isNull(2) ? 0 : cursor.getLong(2);
		updatedAt = createdAt;
		dueDate = dateFormat.parse(cursor.getString(3));
		name = cursor.getString(4);
		label = cursor.getString(5);
		rank = cursor.isNull(6) ? null : cursor.getInt(6);
		priority = cursor.getInt(7);
		weight = cursor.getInt(8);
	}

	/**
	 * rowId and createdAt stay 0, name, label and rank stay null, and priority and weight stay 0;
	 * dirtyFlags starts empty.
	 */
	public Subscription(String key, long modifiedAt, Date dueDate) {
		this.key = key;
		this.updatedAt = modifiedAt;
		this.dueDate = dueDate;
	}

	public boolean hasChanges() {
		return dirtyFlags != 0;
	}

	public boolean hasFlag(int flag) {
		return (dirtyFlags & flag) != 0;
	}

	/**
	 * The dueDate bit 2 is left out, bit 1 stays 1, and each higher bit moves down one; for
	 * example name and weight changed (4 + 64 = 68) gives 2 + 32 = 34.
	 */
	public int getChangeMask() {
		int mask = 0;

		if ((dirtyFlags & 1) != 0) {
			mask |= 1;
		}

		if ((dirtyFlags & 4) != 0) {
			mask |= 2;
		}

		if ((dirtyFlags & 8) != 0) {
			mask |= 4;
		}

		if ((dirtyFlags & 16) != 0) {
			mask |= 8;
		}

		if ((dirtyFlags & 32) != 0) {
			mask |= 16;
		}

		if ((dirtyFlags & 64) != 0) {
			mask |= 32;
		}

		return mask;
	}

	public void setRank(Integer rank) {
		if (!IntegerUtils.integersEqual(rank, this.rank)) {
			this.rank = rank;
			dirtyFlags |= 16;
		}
	}

	static String[] flagKeys;

	public static String[] getFlagKeys() {
		if (flagKeys == null) {
			flagKeys = new String[] { "i", "b", "p", "m", "n", "d", "l", "f",
					"e" };
		}

		return flagKeys;
	}

	/**
	 * Absent keys reset their field to null or 0 and flag it when that differs from the current
	 * value; dueDate and updatedAt are not touched here.
	 */
	public void fromJson(JSONObject object) throws JSONException {
		setName(object.has("n") ? object.getString("n") : null);

		setLabel(object.has("d") ? object.getString("d") : null);

		setRank(object.has("c") ? object.getInt("c") : null);

		setPriority(object.has("f") ? object.getInt("f") : 0);

		setWeight(object.has("e") ? object.getInt("e") : 0);
	}

	public void setLabel(String label) {
		if (!StringUtils.equalStrings(label, this.label)) {
			this.label = label;
			dirtyFlags |= 8;
		}
	}

	public void setPriority(int priority) {
		if (priority != this.priority) {
			this.priority = priority;
			dirtyFlags |= 32;
		}
	}

	public void setDueDate(Date dueDate) {
		if (!DateUtils.datesEqual(dueDate, this.dueDate)) {
			this.dueDate = dueDate;
			dirtyFlags |= 2;
		}
	}

	public void setName(String name) {
		if (!StringUtils.equalStrings(name, this.name)) {
			this.name = name;
			dirtyFlags |= 4;
		}
	}

	public void setUpdatedAt(long updatedAt) {
		if (updatedAt != this.updatedAt) {
			this.updatedAt = updatedAt;
			dirtyFlags |= 1;
		}
	}

	public void setWeight(int weight) {
		if (weight != this.weight) {
			this.weight = weight;
			dirtyFlags |= 64;
		}
	}
}
