/*
 * Names the acknowledgement table of a tombstone kind from CodeMapper's code, and lists its
 * columns.
 */
package app.sync;

import app.store2.StorageException;

/**
 * The per-account acknowledgement tables of the tombstone tables: "u" followed by the tombstone
 * table's name (uds, udc, ..., udmt). Each row ties an account u to a tombstone d; m is set while
 * the deletion has not yet been sent.
 */
public abstract class JoinTables {

	public static final String[] columnNames = { "u", "d", "m" };

	/**
	 * The tombstone code with a "u" in front: "dt" gives "udt".
	 */
	public static String tableName(int kind) throws StorageException {
		return "u"+CodeMapper.getCode(kind);
	}
}
