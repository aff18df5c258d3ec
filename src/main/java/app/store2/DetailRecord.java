/*
 * Holds one task row as TaskDatabase.findTaskById returns it, so storeTask can compare the stored
 * parent, section, position and ranks with the new values. The constructor reads by index, so the
 * query must project the columns of getColumnNames in exactly that order.
 */
package app.store2;

import android.database.Cursor;

/**
 * One task row (table t) read in the fixed column order of getColumnNames: i, ui, p, j, e, b, o,
 * u, qu.
 */
public class DetailRecord {
	static String[] columnNames;

	public final long id;
	public final String key;
	public final long parentId;
	public final long unitId;
	public final int position;
	public final Integer primaryRank;
	public final Integer secondaryRank;
	public final int childCount;
	public final String quantity;

	public DetailRecord(Cursor cursor) {
		id = cursor.getLong(0);
		key = cursor.getString(1);
		// A NULL parent reads as 0, the value the clause helpers turn back into IS NULL.
		parentId = cursor.isNull(2) ? 0L : cursor.getLong(2);
		unitId = cursor.getLong(3);
		position = cursor.getInt(4);
		// Null rather than 0 for a NULL rank, so storeTask can tell "no rank" apart from rank 0.
		primaryRank = cursor.isNull(5) ? null : Integer.valueOf(cursor.getInt(5));
		secondaryRank = cursor.isNull(6) ? null : Integer.valueOf(cursor.getInt(6));
		childCount = cursor.getInt(7);
		quantity = cursor.getString(8);
	}

	public static String[] getColumnNames() {
		if(columnNames == null) columnNames = new String[] { "i", "ui", "p", "j", "e", "b", "o", "u", "qu" };
		return columnNames;
	}
}
