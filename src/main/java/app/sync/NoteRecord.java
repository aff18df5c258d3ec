package app.sync;

import android.database.Cursor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.store2.StorageException;
import app.util2.DateUtils;

public class NoteRecord {

	// Keys expected in data
	static String[] fieldNames;
	public static String[] getFieldNames() {
		if (fieldNames == null)
			fieldNames = new String[] {
				"i", 		// 0
				"d", 		// 1
			};
		return fieldNames;
	}

	public static final String[] syncKeys = {
			"i",
			"u",
			"d",
	};

	static final int I_FIELD_DATE = 1;

	public long id;
	public Date date;

	// To track which of this app's fields have changed from when it was loaded
	//
	boolean dirty;

	// From data in SQLite to a NoteRecord object
	//
	public NoteRecord(Cursor cursor, SimpleDateFormat df) throws ParseException {
		id = cursor.getLong(0);
		// parse throws ParseException on text it cannot read.
		date = df.parse(cursor.getString(I_FIELD_DATE));
	}

	/**
	 * Codes 0 to 4 map to names. Anything else, including a negative code, throws
	 * StorageException.
	 */
	public static String codeToName(int code) throws StorageException {
		String cat;
		switch (code) {
		case 0:
			cat = "ds";
			break;
		case 1:
			cat = "dc";
			break;
		case 2:
			cat = "dt";
			break;
		case 3:
			cat = "da";
			break;
		case 4:
			cat = "dm";
			break;
		default: throw new StorageException();
		}
		return cat;
	}

	public boolean isDirty() {
		return dirty;
	}


    /**
     * The dirty flag stays set once raised; nothing here clears it.
     */
    public void setDate(Date created) {
    	if (!DateUtils.datesEqual(created, date)) {
    		date = created;
    		dirty = true;
    	}
    }

}
