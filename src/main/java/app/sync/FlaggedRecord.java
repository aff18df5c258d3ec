/*
 * Loads a flag row from a SQLite cursor and merges a JSON item into it. Only setFlagged and
 * setModifiedAt record changes in changeFlags: bit 0x2 for flagged and 0x1 for modified. setNote
 * and setEndAt assign their value without touching the bits. getDirtyFlags reports only the
 * flagged change, so isDirty and getDirtyFlags can disagree when only the modified time moved.
 */
package app.sync;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.util2.DateUtils;

public class FlaggedRecord {

	// Keys expected in data
	static String[] fieldNames;
	public static String[] getFieldNames() {
		if (fieldNames == null)
			fieldNames = new String[] {
				"i", 	// 0
				"u",	// 1
				"m", 	// 2
				"t",	// 3
				"f", 	// 4
				"w", 	// 5
			};
		return fieldNames;
	}

	/**
	 * These are cursor column indexes, not positions in fieldNames. For example, index 3 selects
	 * the flagged column here, while fieldNames[3] is the JSON key "t".
	 */
	static final int I_FIELD_UUID = 1;
	static final int I_FIELD_NOTE = 4;
	static final int I_FIELD_DATE = 2;
	static final int I_FIELD_FLAGGED = 3;
	static final int I_FIELD_ENDAT = 5;

	public final String uuid;

	public long id;
	public Date modifiedAt;

	// Changeable fields
	boolean flagged;
	Date endAt;
	String note;

	// To track which of this app's fields have changed from when it was loaded
	//
	int changeFlags;

	// From data in SQLite to a FlaggedRecord
	//
	public FlaggedRecord(Cursor cursor, SimpleDateFormat df) throws ParseException {
		id = cursor.getLong(0);
		uuid = cursor.getString(I_FIELD_UUID);
		// Columns are read as 2 modified date, 3 flagged (any non-zero int counts as true), 4 note
		// and 5 end date.
		modifiedAt = df.parse(cursor.getString(I_FIELD_DATE));
		flagged = cursor.getInt(I_FIELD_FLAGGED) != 0;
		note = cursor.getString(I_FIELD_NOTE);
		endAt = df.parse(cursor.getString(I_FIELD_ENDAT));
	}

	public FlaggedRecord(String uid, Date date, Date end) {
		uuid = uid;
		modifiedAt = date;
		endAt = end;
	}

	/**
	 * Returns 1 exactly when the flagged bit 0x2 is set. A modified-time change alone (0x1) gives
	 * 0.
	 */
	public int getDirtyFlags() {
		if ( (changeFlags & 0x2) != 0)
			return 1;
		else return 0;

	}
	
	public boolean isDirty() {
		return changeFlags != 0;
	}
	
	public boolean hasFlag(int flag) {
		return (changeFlags & flag) != 0;
	}

	public void updateFromJson(JSONObject item, SimpleDateFormat df) throws ParseException, JSONException {

		// A missing or zero "t" means not flagged.
		setFlagged(item.has(getFieldNames()[I_FIELD_FLAGGED]) &&
				item.getInt(getFieldNames()[I_FIELD_FLAGGED])!=0);
		// The key "f" must be present, because getString throws JSONException otherwise. A missing
		// "w" clears endAt to null.
		setNote(item.getString("f"));
		setEndAt(item.has("w")?
				df.parse(item.getString("w")) : null);

	}

	/**
	 * Assigns the value without setting a change bit, so a note change does not make isDirty true.
	 */
	public void setNote(String comment) {
		this.note = comment;
	}

	public void setModifiedAt(Date date) {
		if (!DateUtils.datesEqual(date, this.modifiedAt)) {
			this.modifiedAt = date;
			changeFlags |= 0x1;
		}
	}

	public void setFlagged(boolean flagged) {
		if (flagged != this.flagged) {
			this.flagged = flagged;
			changeFlags |= 0x2;
		}
	}

	public void setEndAt(Date date) {
		this.endAt = date;
	}

}
