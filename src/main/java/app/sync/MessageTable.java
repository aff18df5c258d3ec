/*
 * Names a data table's sync state table from its tombstone code, and lists the columns of these
 * tables.
 */
package app.sync;

import app.store2.StorageException;

/**
 * The per-account sync state tables of the data tables: "u" followed by the tombstone table's name
 * without its leading "d" (us, uc, ut, ua, um, up, ue, ui, ur, umt). Each row ties an account u to a
 * row o, with its server state s and the mask m of fields changed since the last sync.
 */
public abstract class MessageTable {

	public static final String[] columnNames = { "u", "o", "s", "m" };

	public static String tableName(int kind) throws StorageException {
		// Drops the code's leading "d" and puts "u" in front: "dt" gives "ut".
		return "u"+CodeMapper.getCode(kind).substring(1);
	}
}
