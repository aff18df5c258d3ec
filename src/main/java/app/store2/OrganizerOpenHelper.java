/*
 * Creates, upgrades and checks the app's SQLite schema, opened under the name "Organizer" at
 * version 22. On a first open, onCreate builds every table and seeds table a with the version, all
 * inside one transaction. On an older database, onUpgrade runs one raw SQL script per version
 * step, fills placeholders for steps 10 and 12, then probes every table's columns before
 * committing. The create* builders derive table names and foreign key targets from kind or status
 * codes through the sync mappers. The equals-clause helpers turn an id into a WHERE term, writing
 * 0 as NULL.
 */
package app.store2;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import app.log.ErrorLogger;
import app.sync.PhotoRecord;
import app.sync.CodeMapper;
import app.sync.ReminderRecord;
import app.sync.NoteRecord;
import app.sync.ExtraColumns;
import app.sync.JoinTables;
import app.sync.MessageState;
import app.sync.MessageTable;

import soltalio.organizer.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.util2.IoUtils;
import app.util2.StringFormat;
import app.util2.TimeZones;
import app.timezone.DefaultZones;

public class OrganizerOpenHelper extends SQLiteOpenHelper {

	/**
	 * Passed to the framework and written into table a by seedSql; raising it makes the framework
	 * call onUpgrade with the stored older version.
	 */
	private static final int DATABASE_VERSION = 22;
	/**
	 * Together with LAST_UPGRADE_VERSION, bounds the step versions v that have a raw script
	 * upgrade_v_(v+1); upgradeSchema skips steps outside this range, so adding a step means
	 * raising the upper bound and adding a matching case.
	 */
	private static final int FIRST_UPGRADE_VERSION = 9;
	private static final int LAST_UPGRADE_VERSION = 21;

	/**
	 * Evaluates at class load to an insert of row i = 1 with v set to DATABASE_VERSION, the single
	 * version row; it can run only after table a exists.
	 */
	static final String seedSql =
			StringFormat.format("INSERT INTO %s (%s, %s) VALUES (1, %d)","a","i","v",DATABASE_VERSION);

	/**
	 * onUpgrade needs this to load raw upgrade scripts and localized strings from resources.
	 */
	final Context appContext;

	/**
	 * Set by onCreate and onUpgrade so callers can ask, through isCreated and isUpgraded, what
	 * happened while the database was opened.
	 */
	boolean created = false;
	boolean upgraded = false;


	public OrganizerOpenHelper(Context context) {
		// A null factory selects the default cursor factory.
		super(context,"Organizer",null,DATABASE_VERSION);

		appContext = context;
	}

	// Queries every table with its expected columns; a missing table or column makes the query throw.
	static boolean verifySchema(SQLiteDatabase db) throws StorageException {
		// Each table name pairs with the column array at the same index in columns, so a table is
		// added by inserting both entries at the same position.
		String[] tables = new String[] { "a", "s", "c", "t", "ct", "p", "e", "i", "r", "h", "m", "mt", "ds", "dc", "dt", "da", "dm", "dp", "de", "di", "dr", "dmt", "u", "us", "uds", "uc", "udc", "ut", "udt", "ua", "uda", "um", "udm", "up", "udp", "ue", "ude", "ui", "udi", "ur", "udr", "umt", "udmt", "uct" };
		String[][] columns = new String[][] {
				{ "i", "v" },
				{ "i", "b", "p", "n", "d", "l", "f", "e", "u", "a", "t", "m" },
				{ "i", "b", "p", "j", "m", "n", "d", "l", "f", "a", "e", "u" },
				{ "i", "ui", "p", "j", "mo", "q", "c", "s", "n", "im", "r", "d", "x", "cd", "ct", "qu", "qt", "h", "m", "pr", "t", "cs", "v", "z", "y", "nd", "w", "md", "l", "b", "o", "f", "a", "k", "e", "u", "g", "mc" },
				{ "c", "t", "m", "d", "e", "a" },
				{ "i", "u", "t", "m", "v", "o", "r", "a", "d" },
				{ "i", "u", "t", "m", "s", "f", "d", "e" },
				{ "i", "u", "t", "d", "y", "s", "f", "e", "p", "n", "nd", "a", "w", "o", "m", "k", "q" },
				{ "i", "u", "t", "e", "m", "d", "w", "s", "q", "y" },
				{ "i", "u", "f", "s", "c", "t", "n", "m", "p", "w", "d", "e", "o" },
				{ "i", "u", "m", "t", "d", "f", "w" },
				{ "i", "u", "m", "t", "o", "e" },
				NoteRecord.syncKeys, NoteRecord.syncKeys, NoteRecord.syncKeys, NoteRecord.syncKeys, NoteRecord.syncKeys,
				ReminderRecord.syncKeys, ReminderRecord.syncKeys, ReminderRecord.syncKeys,
				PhotoRecord.syncKeys, PhotoRecord.syncKeys,
				{ "i", "e", "r", "g", "v", "a", "b", "c" },
				MessageTable.columnNames, JoinTables.columnNames, MessageTable.columnNames, JoinTables.columnNames,
				MessageTable.columnNames, JoinTables.columnNames, MessageTable.columnNames, JoinTables.columnNames,
				MessageState.columnNames, JoinTables.columnNames, MessageTable.columnNames, JoinTables.columnNames,
				MessageTable.columnNames, JoinTables.columnNames, MessageTable.columnNames, JoinTables.columnNames,
				MessageTable.columnNames, JoinTables.columnNames, MessageTable.columnNames, JoinTables.columnNames,
				ExtraColumns.columnNames };

		int n = 0;

		for(int i = 0; i < tables.length; i++) {
			// The limit "1" keeps each probe to at most one row; SQLite still compiles the query
			// against the schema, so an empty table with all its columns passes while a missing
			// column throws.
			final Cursor cursor = db.query(tables[i],columns[i],null,null,null,null,null,"1");

			// A null cursor counts as a failed check and aborts with StorageException.
			if(cursor == null)
				throw new StorageException();

			try {
				// n counts only tables that returned a row; empty tables add nothing but do not
				// fail.
				if(cursor.moveToNext()) n += 1;
			} finally {
				// Closing in finally releases the cursor even when moveToNext throws.
				cursor.close();
			}
		}

		return n <= tables.length;
	}

	/**
	 * Single path for DDL and script statements; an SQL error thrown by execSQL reaches the
	 * caller's transaction handling unchanged.
	 */
	static void runSql(SQLiteDatabase db, String sql) {
		db.execSQL(sql);
	}

	/**
	 * Builds a link table for a status: p and s point at the two tables that PhotoRecord maps the
	 * status to, and rows go away when either side is deleted.
	 */
	static String createPairTableSql(int status) throws StorageException {
		final int primaryKind = PhotoRecord.mapStatusToFlag(status);
		final String primaryName = CodeMapper.getLabel(primaryKind);
		final String primaryColumn = CodeMapper.getTertiaryCode(primaryKind);

		final int secondaryKind = PhotoRecord.mapStatusToKind(status);
		final String secondaryName = CodeMapper.getLabel(secondaryKind);
		final String secondaryColumn = CodeMapper.getTertiaryCode(secondaryKind);

		// u is UNIQUE, so a second row with the same u value is rejected; deleting the referenced
		// row on either side removes the link row.
		return "CREATE TABLE "+PhotoRecord.mapStatusToName(status)+" ( "+
				"i INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
				"u TEXT UNIQUE NOT NULL, "+
				"p INTEGER NOT NULL, "+
				"s INTEGER NOT NULL, "+
				"d DATETIME NOT NULL, "+
				"FOREIGN KEY(p) REFERENCES "+primaryName+"("+primaryColumn+") ON DELETE CASCADE, "+
				"FOREIGN KEY(s) REFERENCES "+secondaryName+"("+secondaryColumn+") ON DELETE CASCADE)";
	}

	static String createSimpleTableSql(int kind) throws StorageException {
		// Table name comes from CodeMapper.getCode; u is UNIQUE, so inserting a duplicate u fails.
		return "CREATE TABLE "+CodeMapper.getCode(kind)+" ( "+
				"i INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
				"u TEXT UNIQUE NOT NULL, "+
				"d DATETIME NOT NULL)";
	}

	static String createOwnedTableSql(int kind) throws StorageException {
		// Table name and parent table both come from the kind through ReminderRecord and
		// CodeMapper; each row points at its parent through o, and deleting the parent deletes the
		// row by cascade.
		final String name = ReminderRecord.mapKindToName(kind);

		final int primaryKind = ReminderRecord.mapKindToFlag(kind);
		final String primaryName = CodeMapper.getLabel(primaryKind);
		final String primaryColumn = CodeMapper.getTertiaryCode(primaryKind);

		return "CREATE TABLE "+name+" ( "+
				"i INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
				"u TEXT UNIQUE NOT NULL, "+
				"o INTEGER NOT NULL, "+
				"d DATETIME NOT NULL , FOREIGN KEY (o) REFERENCES "+primaryName+"("+primaryColumn+") ON DELETE CASCADE)";
	}

	/**
	 * Links a row of u to a row of the kind's table; the composite key (u, d) stores each pair
	 * once, m defaults to 1, and deleting either side removes the link.
	 */
	static String createJoinTableSql(int kind) throws StorageException {
		final String primaryName = CodeMapper.getCode(kind);
		final String primaryColumn = CodeMapper.getPrimaryCode(kind);

		return "CREATE TABLE "+JoinTables.tableName(kind)+" ( "+
				"u INTEGER NOT NULL, "+
				"d INTEGER NOT NULL, "+
				"m BOOLEAN NOT NULL DEFAULT 1, "+
				"PRIMARY KEY (u, d), "+
				"FOREIGN KEY (u) REFERENCES u(i) ON DELETE CASCADE, "+
				"FOREIGN KEY (d) REFERENCES "+primaryName+"("+primaryColumn+") ON DELETE CASCADE)";
	}

	/**
	 * Same link shape as the join table, but keyed by (u, o), with s and m both required and o
	 * pointing at the column CodeMapper gives for the kind's labeled table.
	 */
	static String createMappingTableSql(int kind) throws StorageException {
		final String primaryName = CodeMapper.getLabel(kind);
		final String primaryColumn = CodeMapper.getTertiaryCode(kind);

		return "CREATE TABLE "+MessageTable.tableName(kind)+" ( "+
				"u INTEGER NOT NULL, "+
				"o INTEGER NOT NULL, "+
				"s INTEGER NOT NULL, "+
				"m INTEGER NOT NULL, "+
				"PRIMARY KEY (u, o), "+
				"FOREIGN KEY (u) REFERENCES u(i) ON DELETE CASCADE, "+
				"FOREIGN KEY (o) REFERENCES "+primaryName+"("+primaryColumn+") ON DELETE CASCADE)";
	}

	/**
	 * IF EXISTS keeps the statement from failing when the table is absent.
	 */
	static String dropTableSql(String table) {
		return "DROP TABLE IF EXISTS "+table;
	}

	/**
	 * Delegates with an empty prefix: column p with 5 fills the pattern as p=5, while 0 gives p IS
	 * NULL instead of an equality test.
	 */
	public static String equalsClause(String column, long value) {
		return prefixedEqualsClause("",column,value);
	}

	/**
	 * Same zero-as-NULL rule, with a further term appended after a space so conditions can be
	 * chained, e.g. an AND term following p=5.
	 */
	public static String formatEqualsClause(String column, long value, String nextTerm) {
		return value != 0 ?
				StringFormat.format("%s=%d %s",column,value,nextTerm) :
				StringFormat.format("%s IS NULL %s",column,nextTerm);
	}

	/**
	 * table is written directly before column, so it must carry its own dot: prefix "t." with
	 * column p and value 3 gives t.p=3.
	 */
	public static String prefixedEqualsClause(String table, String column, long value) {
		return value != 0 ?
				StringFormat.format("%s%s=%d",table,column,value) :
				StringFormat.format("%s%s IS NULL",table,column);
	}

	/**
	 * Runs steps prevVersion through newVersion - 1 in one transaction, where step v loads raw
	 * script upgrade_v_(v+1); upgrading from 15 to 22 runs seven scripts, 15 through 21. Any
	 * exception, including a failed schema check, is logged with code 199 and rethrown as
	 * SQLiteException; since setTransactionSuccessful is then skipped, endTransaction rolls back
	 * every step. Returns true only when it does not throw.
	 */
	static boolean upgradeSchema(Context context, SQLiteDatabase db, int prevVersion, int newVersion) {
		try {
			db.beginTransaction();
			for(int version = prevVersion; version < newVersion; version += 1) {
				// Only versions with an upgrade script are processed
				if(version < FIRST_UPGRADE_VERSION || version > LAST_UPGRADE_VERSION) continue;

				int resId;

				// Every case's range check holds within the bounds, so each version selects its
				// own script and breaks; the default is reached only for a version with no case.
				switch(version) {
					case 9:
						if(FIRST_UPGRADE_VERSION <= 9 && 9 <= LAST_UPGRADE_VERSION) { resId = R.raw.upgrade_9_10; break; }
					case 10:
						if(FIRST_UPGRADE_VERSION <= 10 && 10 <= LAST_UPGRADE_VERSION) { resId = R.raw.upgrade_10_11; break; }
					case 11:
						if(FIRST_UPGRADE_VERSION <= 11 && 11 <= LAST_UPGRADE_VERSION) { resId = R.raw.upgrade_11_12; break; }
					case 12:
						if(FIRST_UPGRADE_VERSION <= 12 && 12 <= LAST_UPGRADE_VERSION) { resId = R.raw.upgrade_12_13; break; }
					case 13:
						if(FIRST_UPGRADE_VERSION <= 13 && 13 <= LAST_UPGRADE_VERSION) { resId = R.raw.upgrade_13_14; break; }
					case 14:
						if(FIRST_UPGRADE_VERSION <= 14 && 14 <= LAST_UPGRADE_VERSION) { resId = R.raw.upgrade_14_15; break; }
					case 15:
						if(FIRST_UPGRADE_VERSION <= 15 && 15 <= LAST_UPGRADE_VERSION) { resId = R.raw.upgrade_15_16; break; }
					case 16:
						if(FIRST_UPGRADE_VERSION <= 16 && 16 <= LAST_UPGRADE_VERSION) { resId = R.raw.upgrade_16_17; break; }
					case 17:
						if(FIRST_UPGRADE_VERSION <= 17 && 17 <= LAST_UPGRADE_VERSION) { resId = R.raw.upgrade_17_18; break; }
					case 18:
						if(FIRST_UPGRADE_VERSION <= 18 && 18 <= LAST_UPGRADE_VERSION) { resId = R.raw.upgrade_18_19; break; }
					case 19:
						if(FIRST_UPGRADE_VERSION <= 19 && 19 <= LAST_UPGRADE_VERSION) { resId = R.raw.upgrade_19_20; break; }
					case 20:
						if(FIRST_UPGRADE_VERSION <= 20 && 20 <= LAST_UPGRADE_VERSION) { resId = R.raw.upgrade_20_21; break; }
					case 21:
						if(FIRST_UPGRADE_VERSION <= 21 && 21 <= LAST_UPGRADE_VERSION) { resId = R.raw.upgrade_21_22; break; }
					default:
						resId = 0;
				}

				// Reads the whole script and puts the platform line separator after each line, so
				// text on adjacent lines is not run together.
				final StringBuilder sql = new StringBuilder();
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(resId),StandardCharsets.UTF_8));
					String line = reader.readLine();
					final String lineSeparator = System.getProperty("line.separator");
					while(line != null) {
						sql.append(line);
						sql.append(lineSeparator);
						line = reader.readLine();
					}
				} catch(IOException e) {
					// Read failures are logged with code 197 and rethrown; the outer catch then
					// turns them into SQLiteException after the rollback.
					ErrorLogger.logError(e,197);
					throw e;
				} finally {
					// The reader is closed whether reading succeeded or failed.
					if(reader != null) IoUtils.close(reader);
				}

				// An empty script runs nothing for that step.
				if(sql.length() > 0) {
					String script = sql.toString();
					// The 10-to-11 script has placeholders for default section and category names;
					// they are replaced with the app's string resources for the current locale
					// before any statement runs.
					if(version == 10) {
						script = script.replace(
								"___SECTION_DEFAULT___",
								context.getString(R.string.text_section_inbox)).replace(
								"___SECTION_HOME___",
								context.getString(R.string.text_section_home)).replace(
								"___SECTION_WORK___",
								context.getString(R.string.text_section_work)).replace(
								"___CATEGORY_NEXT_WEEK___",
								context.getString(R.string.text_category_next_week)).replace(
								"___CATEGORY_NEXT_MONTH___",
								context.getString(R.string.text_category_next_month)).replace(
								"___CATEGORY_SOMETIME___",
								context.getString(R.string.text_category_sometime));
					} else if(version == 12) {
						// The 12-to-13 script needs the default zone: ___TIME_ZONE___ receives the
						// raw offset converted from milliseconds to seconds (3600000 becomes 3600)
						// and then passed through TimeZones.nudgeOffset with the daylight flag,
						// and ___TIME_ZONE_ID___ receives the id as a quoted SQL literal. Without
						// a zone, the offset becomes -1 and the id becomes NULL.
						final TimeZone zone = DefaultZones.getTimeZone();
						final int offset = zone != null ? TimeZones.nudgeOffset((int)TimeUnit.MILLISECONDS.toSeconds(zone.getRawOffset()),zone.useDaylightTime()) : -1;
						final String zoneId = zone != null ? zone.getID() : null;
						script = script.replace("___TIME_ZONE___",Integer.toString(offset)).replace("___TIME_ZONE_ID___",zoneId != null ? DatabaseUtils.sqlEscapeString(zoneId) : "NULL");
					}

					// Statements are split on semicolons and trimmed; empty pieces, such as the
					// text after the final semicolon, are skipped.
					String[] statements = script.split(";");
					for(String statement : statements) {
						statement = statement.trim();
						if(statement.length() > 0) runSql(db,statement);
					}
				}
			}

			// The check runs inside the same transaction, so a failing check rolls back every
			// script step.
			if(!verifySchema(db)) throw new StorageException();

			db.setTransactionSuccessful();
		} catch(Exception e) {
			ErrorLogger.logError(e,199);
			throw new SQLiteException();
		} finally {
			db.endTransaction();
		}

		return true;
	}

	/**
	 * Builds the version-22 schema directly, without any scripts; its tables and columns must
	 * match the list in verifySchema, since upgraded databases are checked against that list.
	 */
	void createTables(SQLiteDatabase db) throws StorageException {
		runSql(db,"CREATE TABLE a ( "+
				"i INTEGER NOT NULL PRIMARY KEY DEFAULT 1, "+
				"v INTEGER NOT NULL)");
		// Seeds the version row right after table a exists.
		runSql(db,OrganizerOpenHelper.seedSql);
		// s, c and t each point at themselves through p, so deleting a parent row cascades to its
		// children; c and t also hang off s through j.
		runSql(db,"CREATE TABLE s ( "+
				"i INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
				"b TEXT DEFAULT NULL, "+
				"p INTEGER DEFAULT NULL, "+
				"m DATETIME NOT NULL, "+
				"n TEXT DEFAULT NULL, "+
				"d TEXT DEFAULT NULL, "+
				"l INTEGER DEFAULT NULL, "+
				"f INTEGER NOT NULL DEFAULT 0, "+
				"e INTEGER NOT NULL, "+
				"u INTEGER NOT NULL DEFAULT 0, "+
				"a BOOLEAN NOT NULL DEFAULT 0, "+
				"t INTEGER NOT NULL DEFAULT 0, "+
				"FOREIGN KEY(p) REFERENCES s(i) ON DELETE CASCADE)");
		runSql(db,"CREATE TABLE c ( "+
				"i INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
				"b TEXT DEFAULT NULL, "+
				"p INTEGER DEFAULT NULL, "+
				"j INTEGER DEFAULT NULL, "+
				"m DATETIME NOT NULL, "+
				"n TEXT DEFAULT NULL, "+
				"d TEXT DEFAULT NULL, "+
				"l INTEGER DEFAULT NULL, "+
				"f INTEGER NOT NULL DEFAULT 0, "+
				"a BOOLEAN NOT NULL DEFAULT 0, "+
				"e INTEGER NOT NULL, "+
				"u INTEGER NOT NULL DEFAULT 0, "+
				"FOREIGN KEY(p) REFERENCES c(i) ON DELETE CASCADE, "+
				"FOREIGN KEY(j) REFERENCES s(i) ON DELETE CASCADE)");
		runSql(db,"CREATE TABLE t ( "+
				"i INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
				"ui TEXT DEFAULT NULL, "+
				"p INTEGER DEFAULT NULL, "+
				"j INTEGER NOT NULL, "+
				"mo DATETIME NOT NULL, "+
				"q INTEGER NOT NULL DEFAULT 0, "+
				"c INTEGER NOT NULL DEFAULT 0, "+
				"s INTEGER NOT NULL DEFAULT 0, "+
				"n TEXT DEFAULT NULL, "+
				"im INTEGER NOT NULL DEFAULT 0, "+
				"r INTEGER NOT NULL DEFAULT 0, "+
				"d TEXT DEFAULT NULL, "+
				"x INTEGER NOT NULL DEFAULT 0, "+
				"cd INTEGER DEFAULT NULL, "+
				"ct INTEGER DEFAULT NULL, "+
				"qu TEXT DEFAULT NULL, "+
				"qt TEXT DEFAULT NULL, "+
				"h INTEGER DEFAULT NULL, "+
				"m TEXT DEFAULT NULL, "+
				"pr TEXT DEFAULT NULL, "+
				"t TEXT DEFAULT NULL, "+
				"cs INTEGER NOT NULL DEFAULT 0, "+
				"v TIME DEFAULT NULL, "+
				"z INTEGER NOT NULL DEFAULT -1, "+
				"y TEXT DEFAULT NULL, "+
				"nd TEXT DEFAULT NULL, "+
				"w DATETIME DEFAULT NULL, "+
				"md INTEGER NOT NULL DEFAULT 0, "+
				"l INTEGER DEFAULT NULL, "+
				"b INTEGER DEFAULT NULL, "+
				"o INTEGER DEFAULT NULL, "+
				"f INTEGER NOT NULL DEFAULT 0, "+
				"a BOOLEAN NOT NULL DEFAULT 0, "+
				"k BOOLEAN NOT NULL DEFAULT 0, "+
				"e INTEGER NOT NULL, "+
				"u INTEGER NOT NULL DEFAULT 0, "+
				"g INTEGER NOT NULL DEFAULT 0, "+
				"mc INTEGER NOT NULL DEFAULT 0, "+
				"FOREIGN KEY(p) REFERENCES t(i) ON DELETE CASCADE, "+
				"FOREIGN KEY(j) REFERENCES s(i) ON DELETE CASCADE)");
		// Links c and t rows; the key (c, t) stores each pair once, and deleting either side
		// removes the link.
		runSql(db,"CREATE TABLE ct ( "+
				"c INTEGER NOT NULL, "+
				"t INTEGER NOT NULL, "+
				"m DATETIME NOT NULL, "+
				"d BOOLEAN NOT NULL DEFAULT 0, "+
				"e INTEGER NOT NULL, "+
				"a INTEGER NOT NULL DEFAULT 1000000, "+
				"PRIMARY KEY (c, t), "+
				"FOREIGN KEY(c) REFERENCES c(i) ON DELETE CASCADE, "+
				"FOREIGN KEY(t) REFERENCES t(i) ON DELETE CASCADE)");
		// p, e, i, r and mt all reference t with cascade, and r also references i, so deleting a t
		// row removes their dependent rows too.
		runSql(db,"CREATE TABLE p ( "+
				"i INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
				"u TEXT DEFAULT NULL, "+
				"t INTEGER NOT NULL, "+
				"m DATETIME NOT NULL, "+
				"v INTEGER DEFAULT NULL, "+
				"o TEXT DEFAULT NULL, "+
				"r TEXT DEFAULT NULL, "+
				"a TEXT DEFAULT NULL, "+
				"d DATETIME NOT NULL, "+
				"FOREIGN KEY(t) REFERENCES t(i) ON DELETE CASCADE)");
		runSql(db,"CREATE TABLE e ( "+
				"i INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
				"u TEXT DEFAULT NULL, "+
				"t INTEGER NOT NULL, "+
				"m DATETIME NOT NULL, "+
				"s DATETIME NOT NULL, "+
				"f DATETIME DEFAULT NULL, "+
				"d INTEGER DEFAULT NULL, "+
				"e TEXT DEFAULT NULL, "+
				"FOREIGN KEY(t) REFERENCES t(i) ON DELETE CASCADE)");
		runSql(db,"CREATE TABLE i ( "+
				"i INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
				"u TEXT DEFAULT NULL, "+
				"t INTEGER NOT NULL, "+
				"d DATETIME NOT NULL, "+
				"y INTEGER NOT NULL DEFAULT 0, "+
				"s INTEGER NOT NULL, "+
				"f INTEGER DEFAULT NULL, "+
				"e INTEGER DEFAULT NULL, "+
				"p BOOLEAN NOT NULL DEFAULT 0, "+
				"n BOOLEAN NOT NULL DEFAULT 0, "+
				"nd TEXT DEFAULT NULL, "+
				"a DATETIME DEFAULT NULL, "+
				"w INTEGER NOT NULL DEFAULT 0, "+
				"o INTEGER NOT NULL DEFAULT 0, "+
				"m INTEGER NOT NULL DEFAULT 0, "+
				"k INTEGER NOT NULL DEFAULT 1, "+
				"q INTEGER NOT NULL DEFAULT 0, "+
				"FOREIGN KEY(t) REFERENCES t(i) ON DELETE CASCADE)");
		runSql(db,"CREATE TABLE r ( "+
				"i INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
				"u TEXT DEFAULT NULL, "+
				"t INTEGER NOT NULL, "+
				"e INTEGER NOT NULL, "+
				"m DATETIME NOT NULL, "+
				"d INTEGER NOT NULL, "+
				"w DATETIME NOT NULL, "+
				"s TEXT DEFAULT NULL, "+
				"q TEXT DEFAULT NULL, "+
				"y INTEGER NOT NULL, "+
				"FOREIGN KEY(t) REFERENCES t(i) ON DELETE CASCADE, "+
				"FOREIGN KEY(e) REFERENCES i(i) ON DELETE CASCADE)");
		runSql(db,"CREATE TABLE h ( "+
				"i INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
				"u TEXT DEFAULT NULL, "+
				"f DATETIME NOT NULL, "+
				"s TEXT DEFAULT NULL, "+
				"c TEXT DEFAULT NULL, "+
				"t INTEGER NOT NULL DEFAULT 0, "+
				"n TEXT DEFAULT NULL, "+
				"m INTEGER NOT NULL DEFAULT 0, "+
				"p INTEGER NOT NULL DEFAULT 0, "+
				"w DATETIME NOT NULL, "+
				"d TEXT DEFAULT NULL, "+
				"e INTEGER NOT NULL DEFAULT 0, "+
				"o INTEGER DEFAULT NULL)");
		runSql(db,"CREATE TABLE m ( "+
				"i INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
				"u TEXT DEFAULT NULL, "+
				"m DATETIME NOT NULL, "+
				"t BOOLEAN NOT NULL DEFAULT 0, "+
				"d BOOLEAN NOT NULL DEFAULT 0, "+
				"f TEXT NOT NULL, "+
				"w DATETIME NOT NULL)");
		runSql(db,"CREATE TABLE mt ( "+
				"i INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
				"u TEXT DEFAULT NULL, "+
				"m INTEGER NOT NULL, "+
				"t INTEGER NOT NULL, "+
				"o DATETIME NOT NULL, "+
				"e INTEGER NOT NULL, "+
				"FOREIGN KEY(m) REFERENCES m(i) ON DELETE CASCADE, "+
				"FOREIGN KEY(t) REFERENCES t(i) ON DELETE CASCADE)");

		// Kinds 0 to 4 get simple tables, kinds 5 to 7 get owned tables and statuses 9 and 10 get
		// pair tables, with all names taken from the sync mappers.
		runSql(db,createSimpleTableSql(0));
		runSql(db,createSimpleTableSql(1));
		runSql(db,createSimpleTableSql(2));
		runSql(db,createSimpleTableSql(3));
		runSql(db,createSimpleTableSql(4));
		runSql(db,createOwnedTableSql(5));
		runSql(db,createOwnedTableSql(6));
		runSql(db,createOwnedTableSql(7));
		runSql(db,createPairTableSql(9));
		runSql(db,createPairTableSql(10));

		// e is UNIQUE, so two rows of u cannot share an e value; every join and mapping table
		// below references u(i).
		runSql(db,"CREATE TABLE u ( "+
				"i INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
				"e TEXT UNIQUE NOT NULL, "+
				"r INTEGER NOT NULL DEFAULT 0, "+
				"g INTEGER NOT NULL DEFAULT 0, "+
				"v INTEGER NOT NULL DEFAULT 0, "+
				"a INTEGER NOT NULL DEFAULT 0, "+
				"b INTEGER NOT NULL DEFAULT 0, "+
				"c INTEGER NOT NULL DEFAULT 0)");

		// Kind 8 gets only the uct table; kind 4 gets the hand-written um table with extra p, l
		// and d columns; every other kind gets createMappingTableSql. Each kind except 8 then gets
		// its createJoinTableSql table, so i = 4 creates um and then the join table for 4.
		for(int i = 0; i <= 10; i += 1) {
			String sql;
			if(i == 8)
				sql = "CREATE TABLE uct ( "+
						"u INTEGER NOT NULL, "+
						"p INTEGER NOT NULL, "+
						"s INTEGER NOT NULL, "+
						"a INTEGER NOT NULL, "+
						"b INTEGER NOT NULL, "+
						"m INTEGER NOT NULL, "+
						"PRIMARY KEY (u, p, s), "+
						"FOREIGN KEY (u) REFERENCES u(i) ON DELETE CASCADE, "+
						"FOREIGN KEY (p) REFERENCES c(i) ON DELETE CASCADE, "+
						"FOREIGN KEY (s) REFERENCES t(i) ON DELETE CASCADE)";
			else {
				runSql(db,i == 4 ?
						"CREATE TABLE um ( "+
								"u INTEGER NOT NULL, "+
								"o INTEGER NOT NULL, "+
								"s INTEGER NOT NULL, "+
								"m INTEGER NOT NULL, "+
								"p BOOLEAN NOT NULL DEFAULT 0, "+
								"l DATETIME DEFAULT NULL, "+
								"d DATETIME DEFAULT NULL, "+
								"PRIMARY KEY (u, o), "+
								"FOREIGN KEY (u) REFERENCES u(i) ON DELETE CASCADE, "+
								"FOREIGN KEY (o) REFERENCES m(i) ON DELETE CASCADE)" :
						createMappingTableSql(i));
				sql = createJoinTableSql(i);
			}
			runSql(db,sql);
		}
	}

	/**
	 * True only after onCreate committed every table; it stays false when creation threw.
	 */
	public boolean isCreated() {
		return created;
	}

	/**
	 * True once onUpgrade returns, since upgradeSchema either returns true or throws.
	 */
	public boolean isUpgraded() {
		return upgraded;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Errors are logged with code 196 and not rethrown; created stays false, and the
		// transaction ends without being marked successful, so its tables are rolled back.
		try {
			db.beginTransaction();
			createTables(db);
			db.setTransactionSuccessful();
			created = true;
		} catch(Exception e) {
			ErrorLogger.logError(e,196);
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A failed upgrade surfaces as SQLiteException from the open call and leaves upgraded
		// unchanged.
		upgraded = upgradeSchema(appContext,db,oldVersion,newVersion);
	}
}
