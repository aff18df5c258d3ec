/*
 * Copies one six-column row from a cursor into final fields; getColumnNames gives the projection
 * whose order the constructor's column indexes depend on.
 */
package app.store2;

import android.database.Cursor;

class OrganizerRow
{
	static String[] columnNames;

	final long id;
	final String name;
	final long timeMillis;
	final long dueMillis;
	final int kind;
	final int state;

	OrganizerRow(Cursor cursor) {
		id = cursor.getLong(0);
		name = cursor.getString(1);
		// NULL times are read as 0.
		timeMillis = cursor.isNull(2) ? 0 : cursor.getLong(2);
		dueMillis = cursor.isNull(3) ? 0 : cursor.getLong(3);
		kind = cursor.getInt(4);
		state = cursor.getInt(5);
	}

	static String[] getColumnNames() {
		if(columnNames == null) columnNames = new String[] { "i", "b", "p", "j", "e", "u" };
		return columnNames;
	}
}
