/*
 * Holds one iteration row for TaskDatabase.findItemById and deleteItem. The constructor reads by
 * index, so the query must project the columns of getColumnNames in order; that array is built
 * once and then shared.
 */
package app.store2;

import android.database.Cursor;

/**
 * One iteration row (table i) read in the column order of getColumnNames: i, u, t. amount is the
 * owning task, which the tombstone of a deleted iteration keeps as its owner.
 */
class ItemRecord {
	static String[] columnNames;

	final long id;
	final String key;
	final long amount;

	ItemRecord(Cursor cursor) {
		id = cursor.getLong(0);
		key = cursor.getString(1);
		amount = cursor.getLong(2);
	}

	static String[] getColumnNames() {
		if(columnNames == null) columnNames = new String[] { "i", "u", "t" };
		return columnNames;
	}
}
