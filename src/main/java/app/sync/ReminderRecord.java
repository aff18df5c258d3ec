/*
 * Holds a reminder row's id and date, with a dirty flag that setDate raises when the date changes.
 * The two static helpers accept only kinds 5, 6 and 7. For any other kind they throw
 * StorageException.
 */
package app.sync;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.store2.StorageException;
import app.util2.DateUtils;

public class ReminderRecord {

	// Keys expected in data
	static String[] fieldNames;
	public static String[] getFieldNames() {
		if (fieldNames == null)
			fieldNames = new String[] {
				"i", 	// 0
				"d", 	// 1
			};
		return fieldNames;
	}

	public static final String[] syncKeys = {
			"i",
			"u",
			"o",
			"d",
	};

	static final int I_FIELD_DATE = 1;

	public long id;
	public Date date;

	// To track which of this app's fields have changed from when it was loaded
	//
	boolean dirty;

	// From data in SQLite to a ReminderRecord
	//
	public ReminderRecord(Cursor cursor, SimpleDateFormat df) throws ParseException {
		id = cursor.getLong(0);
		date = df.parse(cursor.getString(I_FIELD_DATE));
	}

	/**
	 * All three accepted kinds map to the same flag value, 2.
	 */
	public static int mapKindToFlag(int kind) throws StorageException {
		switch (kind) {
		case 5:
		case 6:
		case 7:
			return 2;
		default: throw new StorageException();
		}
	}
	/**
	 * Each accepted kind gets its own name: 5 gives "dp", 6 gives "de" and 7 gives "di".
	 */
	public static String mapKindToName(int kind) throws StorageException {
		switch (kind) {
		case 5:
			return "dp";
		case 6:
			return "de";
		case 7:
			return "di";
		default: throw new StorageException();
		}
	}

	public boolean isDirty() {
		return dirty;
	}
	
    public void setDate(Date created) {
    	if (!DateUtils.datesEqual(created, date)) {
    		date = created;
    		dirty = true;
    	}
    }

}
