/*
 * Reads one section row by column index, so the query must select getColumnNames in that order; a
 * null parent becomes 0. The names array is built on first use and shared.
 */
package app.store2;

import android.database.Cursor;

/**
 * One section row (table s) read in the fixed column order of getColumnNames: i, b, p, e, u.
 */
class UnitRow {
	static String[] columnNames;

	final long id;
	final String key;
	final long parentId;
	final int position;
	final int childCount;

	UnitRow(Cursor cursor) {
		id = cursor.getLong(0);
		key = cursor.getString(1);
		parentId = cursor.isNull(2) ? 0L : cursor.getLong(2);
		position = cursor.getInt(3);
		childCount = cursor.getInt(4);
	}

	static String[] getColumnNames() {
		if(columnNames == null) columnNames = new String[] { "i", "b", "p", "e", "u" };
		return columnNames;
	}
}
