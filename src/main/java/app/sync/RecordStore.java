/*
 * Both flag methods OR bits into m, so flags already set stay set. The upserts write or refresh a
 * tombstone, then mark it unsent for every account in table u. Each method turns kind into table
 * and column names through CodeMapper.
 */
package app.sync;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

import app.store2.StorageException;

/**
 * Writes the sync bookkeeping that goes with a local change: the change masks of the per-account
 * state rows and the tombstones of deleted rows, each acknowledged per account.
 */
public abstract class RecordStore {

	/**
	 * Sets flag in the change mask of every account's state row of the row id of kind.
	 */
	public static void orMessageFlags(SQLiteDatabase db, int flag, long id, int kind) throws StorageException {
		final String table = MessageTable.tableName(kind);
		// Nothing is inserted: a record with no state row stays without one.
		db.execSQL("UPDATE "+table+" SET m=m|? WHERE o=?", new Object[] { flag, id });
	}

	/**
	 * Sets flag in the change mask of the state rows of every row of kind that matches where.
	 */
	public static void orFlagsBySelect(SQLiteDatabase db, int flag, String where, int kind) throws StorageException {
		final String table = MessageTable.tableName(kind);
		final String rows = CodeMapper.getLabel(kind);
		// where goes into the subquery as given, so it names the data table's columns and takes no
		// bind values.
		db.execSQL("UPDATE "+table+" SET m=m|? WHERE o IN (SELECT "+CodeMapper.getTertiaryCode(kind)+" FROM "+rows+
				" WHERE "+where+")", new Object[] { flag });
	}

	/**
	 * Records the deletion of the row with sync key key in the simple tombstone table of kind (0 to
	 * 4: ds, dc, dt, da, dm) and marks it unsent for every account.
	 */
	public static void upsertChannel(SQLiteDatabase db, String key, Date date, SimpleDateFormat dateFormat, int kind)
			throws StorageException {
		final ContentValues cv = new ContentValues(2);
		cv.put("d", dateFormat.format(date));
		upsert(db, CodeMapper.getCode(kind), key, cv, kind);
	}

	/**
	 * Same for the owned tombstone tables (5 to 7: dp, de, di); owner is the row the deleted row
	 * belonged to.
	 */
	public static void upsertCount(SQLiteDatabase db, String key, long owner, Date date, SimpleDateFormat dateFormat,
								   int kind) throws StorageException {
		final ContentValues cv = new ContentValues(2);
		cv.put("o", owner);
		cv.put("d", dateFormat.format(date));
		upsert(db, CodeMapper.getCode(kind), key, cv, kind);
	}

	static void upsert(SQLiteDatabase db, String table, String key, ContentValues cv, int kind) throws StorageException {
		final String[] args = new String[] { key };
		// An existing tombstone for the key only has its date (and owner) rewritten. u is added to
		// cv only for the insert.
		if(db.update(table, cv, "u=?", args) == 0) {
			cv.put("u", key);
			// insert answers -1 when it fails.
			if(db.insert(table, null, cv) < 1) throw new StorageException();
		}
		// The SELECT pairs every row of u with the one tombstone whose u is key, so each account
		// is written a row with m=1 for it.
		db.execSQL("INSERT OR REPLACE INTO "+JoinTables.tableName(kind)+" (u, d, m) SELECT u.i, "+table+".i, 1 FROM u, "+
				table+" WHERE "+table+".u=?", args);
	}
}
