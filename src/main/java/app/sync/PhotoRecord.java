/*
 * Holds a photo row's id and date, with a single dirty flag that only setDate raises. The static
 * helpers translate a numeric status code into a flag bit, a kind number or a short name. They
 * share the same two accepted codes, and any other code throws StorageException.
 */
package app.sync;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.store2.StorageException;
import app.util2.DateUtils;

public class PhotoRecord {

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
			"p",
			"s",
			"d"
	};

	static final int I_FIELD_DATE = 1;

	public long id;
	public Date date;

	// To track which of this app's fields have changed from when it was loaded
	//
	boolean dirty;

	// From data in SQLite to a PhotoRecord
	//
	public PhotoRecord(Cursor cursor, SimpleDateFormat df) throws ParseException {
		id = cursor.getLong(0);
		date = df.parse(cursor.getString(I_FIELD_DATE));
	}

	/**
	 * Code 9 gives 2 and code 10 gives 4.
	 */
	public static int mapStatusToFlag(int statuscode) throws StorageException {
		switch (statuscode) {
		case 9:
			return 2;
		case 10:
			return 4;
		default: throw new StorageException();
		}
	}
	/**
	 * Code 9 gives 7 and code 10 gives 2.
	 */
	public static int mapStatusToKind(int statuscode) throws StorageException {
		switch (statuscode) {
		case 9:
			return 7;
		case 10:
			return 2;
		default: throw new StorageException();
		}
	}
	public static String mapStatusToName(int statuscode) throws StorageException {
		switch (statuscode) {
		case 9:
			return "dr";
		case 10:
			return "dmt";
		default: throw new StorageException();
		}
	}

	public boolean isDirty() {
		return dirty;
	}
	
    /**
     * The dirty flag is set only when DateUtils.datesEqual reports a difference. Once set, it is
     * never cleared here.
     */
    public void setDate(Date created) {
    	if (!DateUtils.datesEqual(created, date)) {
    		date = created;
    		dirty = true;
    	}
    }

}
