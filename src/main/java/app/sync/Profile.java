/*
 * Holds a keyed record with a date, an optional number, three optional strings and an end date. It
 * is loaded from a nine-column cursor row or built from a key, timestamp and date. Setters store a
 * value and set a dirtyFlags bit only when it differs. hasChanges, the isXChanged checks and
 * getChangeMask read those bits, and fromJson pushes a JSON object through the setters.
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

public class Profile {

	public final String key;
	public long rowId;
	final long timestamp;
	public Date date;
	Integer number;
	String label;
	String note;
	String tag;
	Date endDate;
	int dirtyFlags;

	Profile(String key, long timestamp, Date date) {
		this.key = key;
		this.timestamp = timestamp;
		this.date = date;
	}

	/**
	 * Columns 3 and 8 must both hold text that dateFormat can parse, or ParseException is thrown;
	 * the four nullable columns map SQL NULL to null.
	 */
	Profile(Cursor cursor, SimpleDateFormat dateFormat) throws ParseException {
		rowId = cursor.getLong(0);
		key = cursor.getString(1);
		timestamp = cursor.getLong(2);
		date = dateFormat.parse(cursor.getString(3));
		number = cursor.isNull(4) ? null : cursor.getInt(4);
		label = cursor.isNull(5) ? null : cursor.getString(5);
		note = cursor.isNull(6) ? null : cursor.getString(6);
		tag = cursor.isNull(7) ? null : cursor.getString(7);
		endDate = dateFormat.parse(cursor.getString(8));
	}

	public boolean isLabelChanged() {
		return (dirtyFlags & 8) != 0;
	}

	boolean isDateChanged() {
		return (dirtyFlags & 1) != 0;
	}

	public boolean isNumberChanged() {
		return (dirtyFlags & 2) != 0;
	}

	public boolean isNoteChanged() {
		return (dirtyFlags & 16) != 0;
	}

	public boolean isEndDateChanged() {
		return (dirtyFlags & 4) != 0;
	}

	public boolean isTagChanged() {
		return (dirtyFlags & 32) != 0;
	}

	public boolean hasChanges() {
		return dirtyFlags != 0;
	}

	static String[] flagKeys;

	public static String[] getFlagKeys() {
		if (flagKeys == null) {
			flagKeys = new String[] { "i", "u", "t", "m", "v", "o", "r", "a",
					"d" };
		}

		return flagKeys;
	}

	/**
	 * Drops the date bit 1 and moves each other bit down one position; for example number and tag
	 * changed (2 + 32 = 34) gives 1 + 16 = 17.
	 */
	public int getChangeMask() {
		int mask = 0;

		if ((dirtyFlags & 2) != 0) {
			mask |= 1;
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

		if ((dirtyFlags & 4) != 0) {
			mask |= 2;
		}

		return mask;
	}

	/**
	 * A missing optional key resets its field to null, which sets the field's bit when it
	 * previously held a value.
	 */
	public void fromJson(JSONObject object, SimpleDateFormat dateFormat) throws ParseException,
			JSONException {
		setNumber(object.has("v") ? object.getInt("v") : null);

		setLabel(object.has("k") ? object.getString("k") : null);

		setNote(object.has("l") ? object.getString("l")
				: null);

		setTag(object.has("q") ? object.getString("q") : null);

		// The e key is required: getString throws JSONException when it is absent, after the four
		// optional fields have already been set. date and timestamp are never changed here.
		setEndDate(dateFormat.parse(object.getString("e")));
	}

	public void setLabel(String label) {
		if (!StringUtils.equalStrings(label,
				this.label)) {
			this.label = label;
			dirtyFlags |= 8;
		}
	}

	/**
	 * Compares by getTime, so a null argument or a null current date throws; only a different
	 * millisecond value sets bit 1.
	 */
	public void setDate(Date date) {
		if (date.getTime() != this.date.getTime()) {
			this.date = date;
			dirtyFlags |= 1;
		}
	}

	public void setNumber(Integer number) {
		if (!IntegerUtils.integersEqual(number, this.number)) {
			this.number = number;
			dirtyFlags |= 2;
		}
	}

	public void setNote(String note) {
		if (!StringUtils.equalStrings(note, this.note)) {
			this.note = note;
			dirtyFlags |= 16;
		}
	}

	public void setEndDate(Date endDate) {
		if (!DateUtils.datesEqual(endDate, this.endDate)) {
			this.endDate = endDate;
			dirtyFlags |= 4;
		}
	}

	public void setTag(String tag) {
		if (!StringUtils.equalStrings(tag, this.tag)) {
			this.tag = tag;
			dirtyFlags |= 32;
		}
	}
}
