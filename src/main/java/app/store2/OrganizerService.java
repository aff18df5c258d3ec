/*
 * Runs every query and write on one SQLite database, for the screens directly and for background
 * tasks through ItemStore. A write opens a transaction, changes the rows and the counters that
 * depend on them through TaskDatabase and RecordStore helpers, adds or marks per-account sync
 * state, and commits. Only then does it bump dataVersion and the touched area's counter, which
 * screens poll to decide whether to reload. Sync is two calls: exportJson, which gives rows their
 * keys and gathers pending changes, then applyJsonUpdate, which marks those changes sent and
 * merges the server's copy. Dates are stored as UTC text through one shared, locked formatter, and
 * days travel as yyyymmdd codes in the device zone.
 */
package app.store2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.data.model.DatedRecord;
import app.data.model.Durations;
import app.data.model.EditableItem;
import app.data.model.ItemRow;
import app.data.model.ItemSummary;
import app.data.model.JsonRecord;
import app.data.model.MutableTimedItem;
import app.data.model.SyncedRecord;
import app.data.model.Task;
import app.net.task.LoadTask;
import app.net.task.ProgressListener;
import app.sync.CodeMapper;
import app.sync.JoinTables;
import app.sync.MessageTable;
import app.sync.RecordStore;

/**
 * Owns the "Organizer" database and runs every read and write against it. Each write runs in one
 * transaction, keeps the counters of the schema (child counts, positions, task totals, link
 * counts) and the per-account change masks, and moves the version counters the screens compare to
 * decide whether to reload. Background loads (LoadTask) run one at a time on a worker thread and
 * report back on the main thread.
 */
public class OrganizerService implements ItemStore {

	/**
	 * Text form of every DATETIME column, in UTC.
	 */
	public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/**
	 * Gives the database path, cache folder, content resolver and preferences used by backup,
	 * restore and the reminder mark.
	 */
	final Context context;
	/**
	 * Creates or upgrades the schema; getDatabase opens the database through it once and keeps the
	 * connection.
	 */
	final OrganizerOpenHelper helper;
	/**
	 * One instance shared by all threads, which is why the constructor makes its format and parse
	 * methods lock.
	 */
	final SimpleDateFormat dateFormat;
	/**
	 * A single thread, so registered loads run strictly in the order they were submitted and never
	 * two at once.
	 */
	final ExecutorService worker = Executors.newSingleThreadExecutor();
	/**
	 * Moves each finished load's callback onto the main thread.
	 */
	final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * Opened lazily by getDatabase and set back to null by close; both methods hold this object's
	 * lock, so the field is read and written under it.
	 */
	SQLiteDatabase database;

	// Version counters: every write moves dataVersion, and the one of the area it touched.
	int dataVersion = 1;
	/**
	 * taskVersion also moves whenever sections or categories change, because task rows show their
	 * section's name and their category chips.
	 */
	int taskVersion = 1;
	int sectionVersion = 1;
	int categoryVersion = 1;

	// The settings that change what the stored data shows (see updateFilter).
	int featureFlags;
	int weekdayStart;
	int weekdayEnd;
	/**
	 * Read back only by maxDurationReached, where a value of 0 or less means the calendar's own
	 * first day of the week.
	 */
	int firstDayOfWeek;

	/**
	 * Builds only the helper and the formatter; the database file opens on the first getDatabase
	 * call.
	 */
	public OrganizerService(Context context) {
		this.context = context;
		helper = new OrganizerOpenHelper(context);
		// The main thread, the worker and a sync read and write dates with it at once: one at a time.
		dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.US) {
			// DateFormat.format(Date) delegates to this three-argument form, so locking here
			// covers every format call made on the shared instance.
			@Override
			public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, java.text.FieldPosition pos) {
				return super.format(date, toAppendTo, pos);
			}

			// DateFormat.parse(String) delegates to this form, so each parse also holds the
			// instance lock while it uses the formatter's shared calendar.
			@Override
			public synchronized Date parse(String text, java.text.ParsePosition pos) {
				return super.parse(text, pos);
			}
		};
		// Every stored date is UTC text of fixed width, so SQL compares dates as strings in time
		// order, for example v>=? AND v<? in getDailyStats.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Opens the database on first use, creating it at version 22 or upgrading an older one, with
	 * foreign keys on so that deleting a row removes the rows that point at it.
	 */
	public synchronized SQLiteDatabase getDatabase() throws StorageException {
		// The lock makes concurrent first callers share one connection instead of each opening its
		// own.
		if (database == null) {
			try {
				final SQLiteDatabase db = helper.getWritableDatabase();
				// Set before the connection is stored in database, so no caller gets a connection
				// on which deletes do not cascade.
				db.setForeignKeyConstraintsEnabled(true);
				database = db;
			} catch (SQLiteException e) {
				// The database field stays null after a failure, so the next call tries to open
				// again.
				throw new StorageException();
			}
		}
		return database;
	}

	public SimpleDateFormat getDateFormat() {
		return dateFormat;
	}

	/**
	 * The next getDatabase call reopens the database. writeBackup and restoreDocument rely on this
	 * to copy or replace the file while no connection holds it.
	 */
	public synchronized void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	// Versions

	public synchronized int getVersion() {
		return dataVersion;
	}

	public synchronized int getTaskVersion() {
		return taskVersion;
	}

	public synchronized int getSectionVersion() {
		return sectionVersion;
	}

	public synchronized int getCategoryVersion() {
		return categoryVersion;
	}

	/**
	 * A task-only change moves dataVersion and taskVersion and leaves the section and category
	 * versions alone, so those lists need not reload.
	 */
	synchronized void tasksChanged() {
		dataVersion++;
		taskVersion++;
	}

	/**
	 * Also moves taskVersion, because a section change can alter task totals and the section names
	 * that task rows show.
	 */
	synchronized void sectionsChanged() {
		dataVersion++;
		sectionVersion++;
		taskVersion++;
	}

	/**
	 * Also moves taskVersion, because task rows show their categories as chips.
	 */
	synchronized void categoriesChanged() {
		dataVersion++;
		categoryVersion++;
		taskVersion++;
	}

	/**
	 * Takes the settings that change what the stored data shows: nine feature switches (packed
	 * into featureFlags in argument order) and the working week (first and last working day, first
	 * day of the week). A change moves every version, so open screens reload.
	 */
	public void updateFilter(boolean f0, boolean f1, boolean f2, boolean f3, boolean f4, boolean f5, boolean f6,
							 boolean f7, boolean f8, int weekdayStart, int weekdayEnd, int firstDayOfWeek) {
		// Bit i holds argument fi. With only f0 and f3 true, packed is 1 + 8 = 9.
		final boolean[] flags = { f0, f1, f2, f3, f4, f5, f6, f7, f8 };
		int packed = 0;
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) packed |= 1 << i;
		}
		// Compare and store happen together under the lock, so two callers passing the same new
		// settings bump the versions only once.
		synchronized (this) {
			if (packed == featureFlags && weekdayStart == this.weekdayStart && weekdayEnd == this.weekdayEnd
					&& firstDayOfWeek == this.firstDayOfWeek) return;
			featureFlags = packed;
			this.weekdayStart = weekdayStart;
			this.weekdayEnd = weekdayEnd;
			this.firstDayOfWeek = firstDayOfWeek;
		}
		// Runs outside the lock, since both methods take it themselves. Together they move
		// dataVersion and taskVersion by 2, and sectionVersion and categoryVersion by 1.
		sectionsChanged();
		categoriesChanged();
	}

	/**
	 * index is the argument position in updateFilter: 0 for f0 through 8 for f8.
	 */
	public synchronized boolean isFeatureOn(int index) {
		return (featureFlags & (1 << index)) != 0;
	}

	// Background loads

	/**
	 * Runs task on the worker thread with this store as its client. When it finishes, its
	 * secondaryCallback hears of it on the main thread.
	 */
	public void registerTask(final LoadTask task) {
		// Both fields are set before execute, so the task already has its client and callback when
		// the worker starts it.
		task.client = this;
		task.callback = new LoadTask.TaskListener() {
			@Override
			public void onFinished(final LoadTask finished) {
				// onFinished runs on the worker thread; posting moves delivery to the main thread.
				// secondaryCallback is read only when the post runs, so it may still be set or
				// cleared after registration.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (finished.secondaryCallback != null) finished.secondaryCallback.onLoaded(finished);
					}
				});
			}
		};
		worker.execute(task);
	}

	/**
	 * The synchronous form of getDailyStats, for a first draw; null when the read fails.
	 */
	public SparseArray getSparseRecords(long sectionId, int from, int to) {
		// Waits for any background task holding LoadTask.LOCK, so this read does not interleave
		// with its writes. The null listener turns every check into a no-op, so this call cannot
		// be cancelled.
		try {
			synchronized (LoadTask.LOCK) {
				return getDailyStats(sectionId, from, to, null);
			}
		} catch (StorageException e) {
			return null;
		}
	}

	// Day codes (yyyymmdd) in the device's zone

	public static int dayCode(Date date) {
		// MONTH is zero-based, hence the +1. The fifth day of the third month of year Y gives
		// Y*10000 + 300 + 5.
		final Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
				+ calendar.get(Calendar.DAY_OF_MONTH);
	}

	public static Date dayStart(int dayCode) {
		final Calendar calendar = Calendar.getInstance();
		// clear drops the current time of day, so the result is local midnight of the coded day.
		calendar.clear();
		// The inverse of dayCode: code / 10000 is the year, (code / 100) % 100 the month (minus 1
		// for Calendar), and code % 100 the day.
		calendar.set(dayCode / 10000, (dayCode / 100) % 100 - 1, dayCode % 100);
		return calendar.getTime();
	}

	String format(Date date) {
		return dateFormat.format(date);
	}

	Date parse(String text) throws StorageException {
		// A NULL column stays null, so optional dates such as an open effort's finish pass through
		// unchanged.
		if (text == null) return null;
		try {
			return dateFormat.parse(text);
		} catch (ParseException e) {
			// Unparseable stored text is reported as a storage failure, like any other bad read.
			throw new StorageException();
		}
	}

	static void check(ProgressListener listener) throws SyncAbortException {
		// A null listener, as synchronous callers pass, never cancels. Otherwise checkCancelled
		// throws SyncAbortException, which unwinds through finally blocks and rolls back an open
		// transaction.
		if (listener != null) listener.checkCancelled();
	}

	static String[] args(Object... values) {
		final String[] ret = new String[values.length];
		// String.valueOf turns a null element into the text "null", not SQL NULL, so a null value
		// would be bound as that text.
		for (int i = 0; i < values.length; i++) ret[i] = String.valueOf(values[i]);
		return ret;
	}

	static Cursor checked(Cursor cursor) throws StorageException {
		// Turns a null cursor into StorageException, so every caller can loop over the result
		// without its own null check.
		if (cursor == null) throw new StorageException();
		return cursor;
	}

	/**
	 * Adds the per-account sync state of a new row of kind, marked as wholly changed and not yet
	 * on the server.
	 */
	static void addSyncState(SQLiteDatabase db, int kind, long rowId) throws StorageException {
		// Adds one state row per row of table u and leaves an existing state row untouched. m=-1
		// has every bit set and s=0 means never sent; exportJson picks rows with m!=0, and
		// applyJsonUpdate sets s=1, m=0 once the server takes them.
		db.execSQL("INSERT OR IGNORE INTO " + MessageTable.tableName(kind) + " (u, o, s, m) SELECT i, ?, 0, -1 FROM u",
				new Object[] { rowId });
	}

	// ItemStore

	@Override
	public SparseArray getDailyStats(long sectionId, int from, int to, ProgressListener listener)
			throws StorageException {
		// Two passes fill one map keyed by day code: first the dated open tasks, then each rule
		// occurrence still without a result. A day with nothing due gets no entry.
		final SQLiteDatabase db = getDatabase();
		final SparseArray<int[]> ret = new SparseArray<>();
		// first and last bound a half-open range of UTC text, from local midnight of from up to
		// local midnight of the day after to, so any time on day to is inside.
		final String first = format(dayStart(from));
		final Calendar end = Calendar.getInstance();
		end.setTime(dayStart(to));
		end.add(Calendar.DAY_OF_MONTH, 1);
		final String last = format(end.getTime());

		// Open tasks due in the range, slotted by priority.
		Cursor cursor = checked(db.rawQuery("SELECT v, r FROM t WHERE k=0 AND v IS NOT NULL AND v>=? AND v<?"
				+ (sectionId != 0 ? " AND j=?" : ""), sectionId != 0 ? args(first, last, sectionId) : args(first, last)));
		// parse or a cancel can throw inside the loop; finally closes the cursor either way.
		try {
			while (cursor.moveToNext()) {
				check(listener);
				// The priority r is clamped to 0..5 and offset by 6. A priority-3 task counts in
				// slots 9, 8, 7 and 6 of its due day's array.
				count(ret, dayCode(parse(cursor.getString(0))), 6 + Math.max(0, Math.min(5, cursor.getInt(1))));
			}
		} finally {
			cursor.close();
		}

		// Each day of the range an iteration's rule falls on without a result for that day (as
		// countOpenOnDay), slotted by the priority of their task.
		cursor = checked(db.rawQuery("SELECT i.i, t.r, i.t, " + RULE_COLUMNS + " FROM i JOIN t ON t.i=i.t WHERE t.k=0"
				+ " AND i.s<=? AND (i.f IS NULL OR i.f>=?)" + (sectionId != 0 ? " AND t.j=?" : ""),
				sectionId != 0 ? args(to, from, sectionId) : args(to, from)));
		try {
			while (cursor.moveToNext()) {
				check(listener);
				// SQL already dropped iterations whose first day (i.s) is after to or whose last
				// day (i.f) is before from. ruleDays then walks the remaining days one at a time,
				// so the cost grows with the length of the range.
				for (int day : ruleDays(cursor, 3, from, to, Integer.MAX_VALUE)) {
					// Each matching day costs one existence query against the results. An
					// occurrence that already has a result for that day is not counted.
					if (!hasResult(cursor.getLong(2), cursor.getLong(0), day)) {
						// Iterations fill slots 0..5 of the same int[12], again clamped to the
						// task's priority.
						count(ret, day, Math.max(0, Math.min(5, cursor.getInt(1))));
					}
				}
			}
		} finally {
			cursor.close();
		}
		return ret;
	}

	/**
	 * Worked example: slot 8 gives 8/6*6 = 6, so slots 8, 7 and 6 each go up by one; slot 3 gives
	 * 0, so slots 3 down to 0 go up.
	 */
	static void count(SparseArray<int[]> days, int day, int slot) {
		int[] counts = days.get(day);
		if (counts == null) {
			// The array is created only when the first item lands on a day, so callers must treat
			// a missing day as all zeros.
			counts = new int[12];
			days.put(day, counts);
		}
		// A slot counts the items of its priority and above, as the calendars read the slot of
		// their threshold: the group's first slot (0 or 6) counts them all.
		for (int s = slot; s >= slot / 6 * 6; s--) counts[s]++;
	}

	/**
	 * The kinds that sync, each before the kinds whose rows point at its rows, and those links:
	 * table, column, table pointed at. A link travels as the sync key of the row it points at.
	 */
	static final int[] SYNC_KINDS = { 0, 1, 2, 3, 4, 5, 6, 7, 9, 10 };
	/**
	 * Each entry is {table, column, target table}. Where table and target are the same (parents of
	 * sections, categories and tasks), the link is inside one table, and takeServerRows sets it
	 * only after every row of that table is in.
	 */
	static final String[][] SYNC_LINKS = { { "s", "p", "s" }, { "c", "p", "c" }, { "c", "j", "s" }, { "t", "p", "t" },
			{ "t", "j", "s" }, { "p", "t", "t" }, { "e", "t", "t" }, { "i", "t", "t" }, { "r", "t", "t" },
			{ "r", "e", "i" }, { "mt", "m", "m" }, { "mt", "t", "t" } };
	static final java.security.SecureRandom syncKeys = new java.security.SecureRandom();

	/**
	 * Returns null for a plain column, so exportJson and takeServerRows copy its value as it is.
	 */
	static String linkedTable(String table, String column) {
		for (String[] link : SYNC_LINKS) if (link[0].equals(table) && link[1].equals(column)) return link[2];
		return null;
	}

	/**
	 * Scans SYNC_KINDS for the kind whose label is table and returns that kind's key column. A
	 * table outside SYNC_KINDS throws instead of returning null.
	 */
	static String keyColumn(String table) throws StorageException {
		for (int kind : SYNC_KINDS) if (CodeMapper.getLabel(kind).equals(table)) return CodeMapper.getGroupCode(kind);
		throw new StorageException();
	}

	/**
	 * Sync keys are decimal numbers, so a media row's key also names its file on the server
	 * (the item id of commitMedia and downloadMedia).
	 */
	static String newSyncKey() {
		// Masking with Long.MAX_VALUE clears the sign bit, so a key is a non-negative decimal of
		// at most 19 digits, with no minus sign.
		return String.valueOf(syncKeys.nextLong() & Long.MAX_VALUE);
	}

	/**
	 * Integers come back as Long and reals as Double; NULL and blob columns both become
	 * JSONObject.NULL, so blob contents are not sent.
	 */
	static Object jsonValue(Cursor cursor, int i) {
		switch (cursor.getType(i)) {
			case Cursor.FIELD_TYPE_INTEGER:
				return cursor.getLong(i);
			case Cursor.FIELD_TYPE_FLOAT:
				return cursor.getDouble(i);
			case Cursor.FIELD_TYPE_STRING:
				return cursor.getString(i);
			default:
				return JSONObject.NULL;
		}
	}

	/**
	 * The reverse of jsonValue for ContentValues: JSON null becomes SQL NULL, Double and Float
	 * stay real, other numbers become long, booleans become 1 or 0, and anything else is stored as
	 * its text.
	 */
	static void putValue(ContentValues cv, String name, Object value) {
		if (value == null || value == JSONObject.NULL) cv.putNull(name);
		else if (value instanceof Double || value instanceof Float) cv.put(name, ((Number) value).doubleValue());
		else if (value instanceof Number) cv.put(name, ((Number) value).longValue());
		else if (value instanceof Boolean) cv.put(name, (Boolean) value ? 1 : 0);
		else cv.put(name, value.toString());
	}

	/**
	 * Keys (second) and ids (first) of the account's deletions of kind not yet sent.
	 */
	static ArrayList<app.util2.Pair<Long, String>> pendingDeletions(SQLiteDatabase db, long accountId, int kind)
			throws StorageException {
		final String tombs = CodeMapper.getCode(kind);
		// A tombstone stays pending for the account while its state row has m!=0; applyJsonUpdate,
		// and takeServerRows for keys the server lacks, set m to 0.
		final Cursor cursor = checked(db.rawQuery("SELECT d.i, d.u FROM " + tombs + " d JOIN " + JoinTables.tableName(kind)
				+ " x ON x.d=d.i WHERE x.u=? AND x.m!=0", args(accountId)));
		final ArrayList<app.util2.Pair<Long, String>> ret = new ArrayList<>();
		try {
			while (cursor.moveToNext()) ret.add(new app.util2.Pair<>(cursor.getLong(0), cursor.getString(1)));
		} finally {
			cursor.close();
		}
		return ret;
	}

	/**
	 * A task's category links (table ct, which has no sync state of its own) travel with the task
	 * row: each link's columns but t, its category as the category's sync key.
	 */
	static org.json.JSONArray categoryLinks(SQLiteDatabase db, long taskId) throws StorageException, JSONException {
		final org.json.JSONArray ret = new org.json.JSONArray();
		// The alias c puts the category's sync key under the column name c. Each link object
		// therefore reads like a ct row with its category id swapped for the key, and
		// takeCategoryLinks swaps it back.
		final Cursor cursor = checked(db.rawQuery("SELECT c.b AS c, ct.m, ct.d, ct.e, ct.a FROM ct JOIN c ON c.i=ct.c WHERE ct.t=?",
				args(taskId)));
		try {
			while (cursor.moveToNext()) {
				final JSONObject link = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) link.put(cursor.getColumnName(i), jsonValue(cursor, i));
				ret.put(link);
			}
		} finally {
			cursor.close();
		}
		return ret;
	}

	/**
	 * The task takes the server's category links in place of its own; links to categories not
	 * here are left out.
	 */
	static void takeCategoryLinks(SQLiteDatabase db, long taskId, org.json.JSONArray links) throws StorageException, JSONException {
		// Deletes every link of the task first, so the server's list replaces the local one
		// instead of merging with it.
		db.delete("ct", "t=?", args(taskId));
		for (int i = 0; i < links.length(); i++) {
			final JSONObject link = links.getJSONObject(i);
			// Finds the local category by its sync key. 0 means the category is not here, and that
			// link is skipped.
			final long category = TaskDatabase.queryLongOrZero(db, "c", "i", "b=?", new String[] { link.getString("c") });
			if (category == 0) continue;
			final ContentValues cv = new ContentValues();
			for (java.util.Iterator<String> names = link.keys(); names.hasNext(); ) {
				final String name = names.next();
				putValue(cv, name, link.get(name));
			}
			// Written after the JSON fields are copied, so the local ids replace the key text
			// copied under c, and any t in the object is replaced too.
			cv.put("c", category);
			cv.put("t", taskId);
			// CONFLICT_REPLACE lets a repeated link in the list replace the earlier one instead of
			// failing the whole update.
			if (db.insertWithOnConflict("ct", null, cv, SQLiteDatabase.CONFLICT_REPLACE) < 1) throw new StorageException();
		}
	}

	/**
	 * What the account has not sent yet: under "rows" per table the changed rows by sync key
	 * (rows without a key get one first), under "gone" per table the keys of the deletions not
	 * yet sent; "ids" and "dead" hold their row and tombstone ids, "media" the key and file name
	 * of each changed media row. Null when there is nothing to send.
	 */
	@Override
	public JSONObject exportJson(long accountId, ProgressListener listener) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		// This first transaction gives every synced row without a key a random one, so the second
		// step can name every row and every link by key.
		db.beginTransaction();
		try {
			for (int kind : SYNC_KINDS) {
				final String table = CodeMapper.getLabel(kind);
				final String key = CodeMapper.getGroupCode(kind);
				// The ids are all read before any update, so the loop does not walk a cursor over
				// rows it is changing.
				for (long id : queryIds(db, "SELECT i FROM " + table + " WHERE " + key + " IS NULL")) {
					check(listener);
					db.execSQL("UPDATE " + table + " SET " + key + "=? WHERE i=?", new Object[] { newSyncKey(), id });
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		try {
			final JSONObject rows = new JSONObject(), gone = new JSONObject(), ids = new JSONObject(), dead = new JSONObject();
			final org.json.JSONArray media = new org.json.JSONArray();
			for (int kind : SYNC_KINDS) {
				final String table = CodeMapper.getLabel(kind);
				final String key = CodeMapper.getGroupCode(kind);
				final JSONObject changed = new JSONObject();
				final org.json.JSONArray changedIds = new org.json.JSONArray();
				// Lists the state rows of this account with any change bit set; o is the id of the
				// data row.
				for (long id : queryIds(db, "SELECT o FROM " + MessageTable.tableName(kind) + " WHERE u=? AND m!=0", accountId)) {
					check(listener);
					final Cursor cursor = checked(db.query(table, null, "i=?", args(id), null, null, null));
					try {
						// A state row whose data row is gone is skipped. continue still runs the
						// finally block and closes the cursor.
						if (!cursor.moveToNext()) continue;
						final JSONObject row = new JSONObject();
						for (int i = 0; i < cursor.getColumnCount(); i++) {
							final String name = cursor.getColumnName(i);
							final String linked = linkedTable(table, name);
							// The row id and the key column stay out of the body, because the key
							// becomes the name of the object in changed.
							if (name.equals("i") || name.equals(key)) continue;
							// A link is sent as the key of the row it points at, so the server
							// never sees local ids. A NULL link goes through jsonValue and is sent
							// as JSON null.
							if (linked != null && !cursor.isNull(i)) row.put(name, TaskDatabase.queryStringOrNull(db, linked,
									keyColumn(linked), "i=?", args(cursor.getLong(i))));
							else row.put(name, jsonValue(cursor, i));
						}
						// Task rows (kind 2) carry their ct links, which have no sync state of
						// their own.
						if (kind == 2) row.put("categoryLinks", categoryLinks(db, id));
						final String rowKey = cursor.getString(cursor.getColumnIndexOrThrow(key));
						changed.put(rowKey, row);
						changedIds.put(id);
						// Media rows (kind 4) are also listed as [key, f], pairing each changed
						// row's key with its file column.
						if (kind == 4) media.put(new org.json.JSONArray().put(rowKey).put(row.getString("f")));
					} finally {
						cursor.close();
					}
				}
				final org.json.JSONArray goneKeys = new org.json.JSONArray(), deadIds = new org.json.JSONArray();
				for (app.util2.Pair<Long, String> tomb : pendingDeletions(db, accountId, kind)) {
					goneKeys.put(tomb.second);
					deadIds.put(tomb.first);
				}
				// A table with no changes or no deletions is left out of the matching maps, so ids
				// and dead alone tell whether anything is pending.
				if (changedIds.length() > 0) {
					rows.put(table, changed);
					ids.put(table, changedIds);
				}
				if (deadIds.length() > 0) {
					gone.put(table, goneKeys);
					dead.put(table, deadIds);
				}
			}
			if (ids.length() == 0 && dead.length() == 0) return null;
			// Shape: {rows:{table:{key:row}}, gone:{table:[key]}, ids:{table:[id]},
			// dead:{table:[tombstone id]}, media:[[key, file]]}. applyJsonUpdate reads ids and
			// dead back as options.
			return new JSONObject().put("rows", rows).put("gone", gone).put("ids", ids).put("dead", dead).put("media", media);
		} catch (JSONException e) {
			throw new StorageException();
		}
	}

	/**
	 * With options (what exportJson gave and the server took) those rows and deletions are
	 * marked sent. With values (the server's data: per table the rows by sync key) the account
	 * takes what the server holds: synced rows without a change here that the server no longer
	 * holds are deleted, rows it lacks are added and those without a change here overwritten;
	 * rows changed or deleted here stay so, to be sent. True when the data changed.
	 */
	@Override
	public boolean applyJsonUpdate(long accountId, JSONObject values, JSONObject options, ProgressListener listener)
			throws StorageException {
		final SQLiteDatabase db = getDatabase();
		boolean changed = false;
		db.beginTransaction();
		try {
			// options is the object exportJson returned. Its ids and dead maps name the state rows
			// and tombstones to mark as sent.
			if (options != null) {
				for (int kind : SYNC_KINDS) {
					// getJSONObject throws when ids or dead is missing. The catch below turns that
					// into StorageException, and the whole update rolls back.
					final org.json.JSONArray ids = options.getJSONObject("ids").optJSONArray(CodeMapper.getLabel(kind));
					final org.json.JSONArray dead = options.getJSONObject("dead").optJSONArray(CodeMapper.getLabel(kind));
					for (int i = 0; ids != null && i < ids.length(); i++) {
						check(listener);
						// s=1 records that the server has the row, and m=0 clears its change bits
						// for this account only.
						db.execSQL("UPDATE " + MessageTable.tableName(kind) + " SET s=1, m=0 WHERE u=? AND o=?",
								new Object[] { accountId, ids.getLong(i) });
					}
					// Clearing m takes each tombstone out of pendingDeletions for this account.
					for (int i = 0; dead != null && i < dead.length(); i++) {
						db.execSQL("UPDATE " + JoinTables.tableName(kind) + " SET m=0 WHERE u=? AND d=?",
								new Object[] { accountId, dead.getLong(i) });
					}
				}
			}
			// Runs in the same transaction, so marking rows sent and merging the server's rows
			// commit or roll back together.
			if (values != null) changed = takeServerRows(db, accountId, values, listener);
			db.setTransactionSuccessful();
		} catch (JSONException e) {
			throw new StorageException();
		} finally {
			db.endTransaction();
		}
		// Versions move only after commit and only when rows changed. Moving the section and
		// category versions also moves taskVersion.
		if (changed) {
			sectionsChanged();
			categoriesChanged();
		}
		return changed;
	}

	boolean takeServerRows(SQLiteDatabase db, long accountId, JSONObject data, ProgressListener listener)
			throws StorageException, JSONException {
		boolean changed = false;
		// The first pass walks SYNC_KINDS backwards, children before the kinds they point at, and
		// deletes local rows the server no longer holds.
		for (int k = SYNC_KINDS.length - 1; k >= 0; k--) {
			final int kind = SYNC_KINDS[k];
			final String table = CodeMapper.getLabel(kind);
			final String key = CodeMapper.getGroupCode(kind);
			final JSONObject held = data.optJSONObject(table);
			final ArrayList<Long> doomed = new ArrayList<>();
			// The candidates are rows this account has synced (s!=0), with no change waiting (m=0)
			// and with a key. Rows never sent, or changed here since, are kept so they can be
			// sent.
			final Cursor cursor = checked(db.rawQuery("SELECT r.i, r." + key + " FROM " + table + " r JOIN "
					+ MessageTable.tableName(kind) + " x ON x.o=r.i WHERE x.u=? AND x.s!=0 AND x.m=0 AND r." + key
					+ " IS NOT NULL", args(accountId)));
			try {
				while (cursor.moveToNext()) {
					// held is null when the server sent nothing for the table, so every candidate
					// in it is deleted.
					if (held == null || !held.has(cursor.getString(1))) doomed.add(cursor.getLong(0));
				}
			} finally {
				cursor.close();
			}
			for (long id : doomed) {
				check(listener);
				// An earlier delete in this loop may already have removed the row through a
				// cascade, for example a section's delete taking its tasks.
				if (!TaskDatabase.existsRow(db, table, "i=?", args(id))) continue;
				// Sections, categories and tasks go through their delete methods, which adjust
				// counters, cascade and leave tombstones. These run as transactions nested in the
				// caller's. Other kinds are plain deletes, with foreign keys removing their
				// dependents.
				if (kind == 0) deleteSection(id);
				else if (kind == 1) deleteCategory(id);
				else if (kind == 2) deleteTask(id);
				else db.delete(table, "i=?", args(id));
				changed = true;
			}
		}
		// The second pass walks SYNC_KINDS forwards, parents first, so a link target is already
		// present when a row that points at it is added.
		for (int kind : SYNC_KINDS) {
			final String table = CodeMapper.getLabel(kind);
			final String key = CodeMapper.getGroupCode(kind);
			final String state = MessageTable.tableName(kind);
			final JSONObject held = data.optJSONObject(table);
			final ArrayList<String> pending = new ArrayList<>();
			// A tombstone whose key the server still holds stays pending, and that key is not
			// re-added below. A tombstone the server lacks needs no sending, so its m is cleared
			// here.
			for (app.util2.Pair<Long, String> tomb : pendingDeletions(db, accountId, kind)) {
				if (held != null && held.has(tomb.second)) pending.add(tomb.second);
				else db.execSQL("UPDATE " + JoinTables.tableName(kind) + " SET m=0 WHERE u=? AND d=?",
						new Object[] { accountId, tomb.first });
			}
			// After the tombstones, a table the server sent nothing for has nothing more to take.
			if (held == null) continue;
			final ArrayList<Long> taken = new ArrayList<>();
			final ArrayList<JSONObject> takenRows = new ArrayList<>();
			for (java.util.Iterator<String> rowKeys = held.keys(); rowKeys.hasNext(); ) {
				check(listener);
				final String rowKey = rowKeys.next();
				// The server still holds a row that was deleted here; the delete wins until it is
				// sent.
				if (pending.contains(rowKey)) continue;
				// An existing row with change bits for this account keeps its local values, since
				// they have not been sent yet.
				long id = TaskDatabase.queryLongOrZero(db, table, "i", key + "=?", new String[] { rowKey });
				if (id != 0 && TaskDatabase.queryIntOrDefault(db, state, "m", "u=? AND o=?", args(accountId, id), 0) != 0)
					continue;
				final JSONObject row = held.getJSONObject(rowKey);
				final ContentValues cv = new ContentValues();
				boolean orphan = false;
				for (java.util.Iterator<String> names = row.keys(); names.hasNext(); ) {
					final String name = names.next();
					final Object value = row.get(name);
					final String linked = linkedTable(table, name);
					// Links within the table and the ct list are skipped here. The links are set
					// after every row of the table is in, and the category list after the row is
					// written.
					if (table.equals(linked) || name.equals("categoryLinks")) continue;
					if (linked == null || value == JSONObject.NULL) {
						putValue(cv, name, value);
						continue;
					}
					// A link to another table is turned from key to local id. 0 means the target
					// is missing, and the whole row is skipped rather than stored pointing
					// nowhere.
					final long target = TaskDatabase.queryLongOrZero(db, linked, "i", keyColumn(linked) + "=?",
							new String[] { value.toString() });
					orphan |= target == 0;
					cv.put(name, target);
				}
				if (orphan) continue;
				// An existing row is overwritten; a new one is inserted under the server's key.
				if (id != 0) {
					if (db.update(table, cv, "i=?", args(id)) != 1) throw new StorageException();
				} else {
					cv.put(key, rowKey);
					id = db.insert(table, null, cv);
					if (id < 1) throw new StorageException();
				}
				// The row now matches the server, so its state is set to synced with no change
				// bits, replacing any earlier state row.
				db.execSQL("INSERT OR REPLACE INTO " + state + " (u, o, s, m) VALUES (?, ?, 1, 0)",
						new Object[] { accountId, id });
				// Sets the task's category links once the row exists.
				if (row.has("categoryLinks")) takeCategoryLinks(db, id, row.getJSONArray("categoryLinks"));
				taken.add(id);
				takenRows.add(row);
				changed = true;
			}
			// Links within the table are set once all its rows are in.
			for (int i = 0; i < taken.size(); i++) {
				for (String[] link : SYNC_LINKS) {
					if (!link[0].equals(table) || !link[2].equals(table) || !takenRows.get(i).has(link[1])) continue;
					final Object value = takenRows.get(i).get(link[1]);
					// A JSON null or an unknown key writes NULL. A row whose parent could not be
					// found therefore ends up at the top level.
					final long target = value == JSONObject.NULL ? 0 : TaskDatabase.queryLongOrZero(db, table, "i",
							key + "=?", new String[] { value.toString() });
					db.execSQL("UPDATE " + table + " SET " + link[1] + "=? WHERE i=?",
							new Object[] { target == 0 ? null : target, taken.get(i) });
				}
			}
		}
		return changed;
	}

	/**
	 * Ids of the tasks whose name or description contains text, most recently changed first.
	 */
	@Override
	public ArrayList search(String text, ProgressListener listener) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		// Backslashes are escaped first, so the escapes added for % and _ are not doubled. For the
		// text 50% the pattern is %50\%%, which matches a literal percent sign.
		final String pattern = "%" + text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
		final Cursor cursor = checked(db.rawQuery(
				"SELECT i FROM t WHERE n LIKE ? ESCAPE '\\' OR d LIKE ? ESCAPE '\\' ORDER BY mo DESC",
				new String[] { pattern, pattern }));
		final ArrayList<Long> ret = new ArrayList<>();
		try {
			while (cursor.moveToNext()) {
				check(listener);
				ret.add(cursor.getLong(0));
			}
		} finally {
			cursor.close();
		}
		return ret;
	}

	/**
	 * The texts the sync sends, by kind, table and column: names and descriptions of sections,
	 * categories, tasks and achievements, effort descriptions, iteration result notes.
	 */
	static final String[][] SYNC_TEXTS = { { "0", "s", "n" }, { "0", "s", "d" }, { "1", "c", "n" }, { "1", "c", "d" },
			{ "2", "t", "n" }, { "2", "t", "d" }, { "3", "h", "n" }, { "3", "h", "d" }, { "6", "e", "e" }, { "9", "r", "q" } };

	/**
	 * The first of those texts longer than OversizedField.MAX_LENGTH; null when there is none.
	 */
	@Override
	public util.OversizedField queryBy(ProgressListener listener) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		for (String[] field : SYNC_TEXTS) {
			check(listener);
			// One query per field with LIMIT 1, in SYNC_TEXTS order. The result is the first field
			// that holds an oversized value, not the longest value.
			final Cursor cursor = checked(db.rawQuery("SELECT i, " + field[2] + " FROM " + field[1] + " WHERE length("
					+ field[2] + ")>CAST(? AS INTEGER) LIMIT 1", args(util.OversizedField.MAX_LENGTH)));
			try {
				// field[0] holds the kind as text and is parsed back to an int for OversizedField.
				if (cursor.moveToFirst()) return new util.OversizedField(Integer.parseInt(field[0]), cursor.getLong(0), cursor.getString(1));
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * The sync account with the login code, or null.
	 */
	@Override
	public Durations findTaskByCode(String code) throws StorageException {
		// LIMIT 1: when several accounts share the code, whichever SQLite returns first is used.
		final Cursor cursor = checked(getDatabase().query("u", new String[] { "i", "e", "r", "g", "v", "a", "b", "c" },
				"e=?", new String[] { code }, null, null, null, "1"));
		try {
			// The columns reach MutableTimedItem by position, in the order of the projection
			// above.
			return cursor.moveToNext() ? new MutableTimedItem(cursor.getLong(0), cursor.getString(1), cursor.getLong(2),
					cursor.getLong(3), cursor.getLong(4), cursor.getLong(5), cursor.getLong(6), cursor.getLong(7)) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Prepares the account for a full sync: every data row gets a sync state row for it, and with
	 * strict every state row is marked wholly changed. Returns the number of rows marked.
	 */
	@Override
	public int updateAlarmState(long accountId, boolean strict, ProgressListener listener) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		int marked = 0;
		db.beginTransaction();
		try {
			// Every kind from 0 to 10 gets state rows except kind 8, and each kind costs one
			// cancel check.
			for (int kind = 0; kind <= 10; kind++) {
				check(listener);
				if (kind == 8) continue;
				final String state = MessageTable.tableName(kind);
				final String rows = CodeMapper.getLabel(kind);
				final int before = TaskDatabase.queryCount(db, state, "u=?", args(accountId));
				// INSERT OR IGNORE keeps existing state rows, so only data rows without one get a
				// new row, marked wholly changed and never sent.
				db.execSQL("INSERT OR IGNORE INTO " + state + " (u, o, s, m) SELECT ?, i, 0, -1 FROM " + rows,
						new Object[] { accountId });
				if (strict) {
					final ContentValues cv = new ContentValues(1);
					cv.put("m", -1);
					// strict marks every state row of the account, old or new, and counts them
					// all.
					marked += db.update(state, cv, "u=?", args(accountId));
				} else {
					// Without strict, the count is only the rows just added: 40 before and 55
					// after gives 15.
					marked += TaskDatabase.queryCount(db, state, "u=?", args(accountId)) - before;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return marked;
	}

	/**
	 * Reads column 0 of every row as long; the values are bound as text through args.
	 */
	static ArrayList<Long> queryIds(SQLiteDatabase db, String sql, Object... values) throws StorageException {
		final Cursor cursor = checked(db.rawQuery(sql, args(values)));
		final ArrayList<Long> ret = new ArrayList<>();
		try {
			while (cursor.moveToNext()) ret.add(cursor.getLong(0));
		} finally {
			cursor.close();
		}
		return ret;
	}

	static long[] toArray(ArrayList<Long> ids) {
		final long[] ret = new long[ids.size()];
		for (int i = 0; i < ret.length; i++) ret[i] = ids.get(i);
		return ret;
	}

	// Sections (table s)

	public ArrayList<ItemSummary> listSections(long parentId) throws StorageException {
		// equalsClause with parentId 0 gives the IS NULL form, so 0 lists the top-level sections,
		// ordered by position e.
		final Cursor cursor = checked(getDatabase().query("s", ItemSummary.projection(),
				OrganizerOpenHelper.equalsClause("p", parentId), null, null, null, "e"));
		final ArrayList<ItemSummary> ret = new ArrayList<>(cursor.getCount());
		try {
			while (cursor.moveToNext()) ret.add(new ItemSummary(cursor));
		} finally {
			cursor.close();
		}
		return ret;
	}

	public ItemSummary findSection(long id) throws StorageException {
		final Cursor cursor = checked(getDatabase().query("s", ItemSummary.projection(), "i=?", args(id), null, null,
				null, "1"));
		try {
			return cursor.moveToNext() ? new ItemSummary(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	public EditableItem openSection(long id) throws StorageException {
		final Cursor cursor = checked(getDatabase().query("s", EditableItem.projection(), "i=?", args(id), null, null,
				null, "1"));
		try {
			return cursor.moveToNext() ? new EditableItem(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Ids of the section and of every section below it.
	 */
	public ArrayList<Long> listSubsectionIds(long sectionId) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final ArrayList<Long> ret = new ArrayList<>();
		ret.add(sectionId);
		// Breadth-first: the list grows while it is walked, so the result holds the section, then
		// its children by position, then their children.
		for (int i = 0; i < ret.size(); i++) {
			ret.addAll(queryIds(db, "SELECT i FROM s WHERE p=? ORDER BY e", ret.get(i)));
		}
		return ret;
	}

	public int getMaxSectionPosition(long parentId) throws StorageException {
		// 0 when the parent has no children, so max + 1 is always a free last position.
		return TaskDatabase.queryIntOrDefault(getDatabase(), "s", "MAX(e)", OrganizerOpenHelper.equalsClause("p", parentId),
				null, 0);
	}

	/**
	 * Inserts a section at position under parentId (0 for the top level); the sections from that
	 * position on move down by one and the parent's child count goes up.
	 */
	public EditableItem insertSection(long parentId, String name, String description, Integer color, int position)
			throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final Date now = new Date();
		final long id;
		db.beginTransaction();
		try {
			// A missing parent fails before anything is written, and endTransaction rolls back.
			if (parentId != 0 && !TaskDatabase.existsRow(db, "s", "i=?", args(parentId))) throw new StorageException();
			// The siblings shift before the insert, so the new row is the only one at its
			// position.
			TaskDatabase.incrementUnitPositions(db, 0, parentId, position, now, dateFormat);
			final ContentValues cv = new ContentValues();
			if (parentId != 0) cv.put("p", parentId);
			cv.put("m", format(now));
			cv.put("n", name);
			cv.put("d", description);
			if (color != null) cv.put("l", color);
			cv.put("e", position);
			id = db.insert("s", null, cv);
			if (id < 1) throw new StorageException();
			// The parent's child count changes inside the same transaction as the insert.
			if (parentId != 0) TaskDatabase.adjustUnitUnits(db, parentId, 1);
			addSyncState(db, 0, id);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		sectionsChanged();
		// Reads the row back after commit, so the caller gets the stored values, column defaults
		// included.
		return openSection(id);
	}

	/**
	 * The columns a section (table s) and a category (table c) share, as their save writes them.
	 */
	ContentValues groupValues(long parentId, int position, String name, String description, Integer color, int flags,
			Date now) {
		final ContentValues cv = new ContentValues();
		// Unlike the insert, a save writes NULL explicitly when there is no parent or no color, so
		// a cleared value really clears.
		if (parentId != 0) cv.put("p", parentId);
		else cv.putNull("p");
		cv.put("e", position);
		cv.put("n", name);
		cv.put("d", description);
		if (color != null) cv.put("l", color);
		else cv.putNull("l");
		cv.put("f", flags);
		cv.put("m", format(now));
		return cv;
	}

	/**
	 * Writes the section's name, description, color and flags, and moves it when its parent or
	 * position changed. A parent below the section itself is refused (false).
	 */
	public boolean saveSection(long id, long parentId, int position, String name, String description, Integer color,
							   int flags) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final Date now = new Date();
		db.beginTransaction();
		try {
			final UnitRow old = TaskDatabase.findUnitById(db, id);
			// A return inside try skips setTransactionSuccessful, so endTransaction rolls back;
			// nothing has been written yet at this point.
			if (old == null) return false;
			if (parentId != old.parentId || position != old.position) {
				// listSubsectionIds includes the section itself, so moving a section under itself
				// or under any of its descendants is refused.
				if (parentId != 0 && listSubsectionIds(id).contains(parentId)) return false;
				// The section leaves its old place before it takes the new one. Child counts
				// change only when the parent changes, not for a move among siblings.
				TaskDatabase.decrementFlagTree(db, id, old.parentId, old.position, now, dateFormat);
				if (old.parentId != 0 && parentId != old.parentId) TaskDatabase.adjustUnitUnits(db, old.parentId, -1);
				TaskDatabase.incrementUnitPositions(db, id, parentId, position, now, dateFormat);
				if (parentId != 0 && parentId != old.parentId) TaskDatabase.adjustUnitUnits(db, parentId, 1);
				RecordStore.orMessageFlags(db, 32, id, 0);
			}
			final ContentValues cv = groupValues(parentId, position, name, description, color, flags, now);
			if (db.update("s", cv, "i=?", args(id)) != 1) throw new StorageException();
			RecordStore.orMessageFlags(db, 1, id, 0);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		sectionsChanged();
		return true;
	}

	/**
	 * Deletes the section with its subsections, their categories and tasks (the rows below go with
	 * them through their foreign keys), leaving tombstones for the synced ones.
	 */
	public boolean deleteSection(long id) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final boolean ret;
		db.beginTransaction();
		try {
			final UnitRow unit = TaskDatabase.findUnitById(db, id);
			// A missing section gives false, but the transaction still commits and the versions
			// still move.
			ret = unit != null && TaskDatabase.deleteUnitTree(db, unit, new Date(), dateFormat);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		sectionsChanged();
		return ret;
	}

	/**
	 * The color a section shows: its own, or the nearest ancestor's; count is how many levels up
	 * it was found (added to level), color null when none has one.
	 */
	public Integer[] findInheritedColor(String table, long id, int level) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		long current = id;
		int depth = level;
		// guard stops the walk after 1000 levels, so a parent chain that loops cannot run forever.
		for (int guard = 0; current != 0 && guard < 1000; guard++) {
			final Cursor cursor = checked(db.query(table, new String[] { "l", "p" }, "i=?", args(current), null, null,
					null, "1"));
			try {
				if (!cursor.moveToNext()) break;
				// Level 0, the section without a color, its parent with one: the result is
				// {parent's color, 1}.
				if (!cursor.isNull(0)) return new Integer[] { cursor.getInt(0), depth };
				current = cursor.isNull(1) ? 0 : cursor.getLong(1);
			} finally {
				cursor.close();
			}
			depth++;
		}
		// When nothing is found, the color is null and the count is level itself, not the depth
		// reached.
		return new Integer[] { null, level };
	}

	// Categories (table c)

	static String siblingsClause(long parentId, long sectionId) {
		// Children of a parent match on p alone. Top-level categories match on section j with p IS
		// NULL, where sectionId 0 gives the IS NULL form for categories shown in every section.
		return parentId != 0 ? OrganizerOpenHelper.equalsClause("p", parentId) :
				OrganizerOpenHelper.formatEqualsClause("j", sectionId, "AND p IS NULL");
	}

	public ArrayList<ItemRow> listCategories(long sectionId, long parentId) throws StorageException {
		final Cursor cursor = checked(getDatabase().query("c", ItemRow.projection(), siblingsClause(parentId, sectionId),
				null, null, null, "e"));
		final ArrayList<ItemRow> ret = new ArrayList<>(cursor.getCount());
		try {
			while (cursor.moveToNext()) ret.add(new ItemRow(cursor));
		} finally {
			cursor.close();
		}
		return ret;
	}

	public ItemRow findCategoryRow(long id) throws StorageException {
		final Cursor cursor = checked(getDatabase().query("c", ItemRow.projection(), "i=?", args(id), null, null, null,
				"1"));
		try {
			return cursor.moveToNext() ? new ItemRow(cursor) : null;
		} finally {
			cursor.close();
		}
	}

	public SyncedRecord openCategory(long id) throws StorageException {
		final Cursor cursor = checked(getDatabase().query("c",
				new String[] { "i", "p", "j", "n", "a", "d", "l", "f", "e", "u" }, "i=?", args(id), null, null, null, "1"));
		try {
			if (!cursor.moveToNext()) return null;
			// NULL p and j read as 0, the same 0-for-none rule that insertCategory and
			// saveCategory take.
			return new SyncedRecord(cursor.getLong(0), cursor.isNull(1) ? 0 : cursor.getLong(1),
					cursor.isNull(2) ? 0 : cursor.getLong(2), cursor.getString(3), cursor.getInt(4) != 0,
					cursor.getString(5), cursor.isNull(6) ? null : cursor.getInt(6), cursor.getInt(7), cursor.getInt(8),
					cursor.getInt(9));
		} finally {
			cursor.close();
		}
	}

	public int getMaxCategoryPosition(long parentId, long sectionId) throws StorageException {
		return TaskDatabase.queryIntOrDefault(getDatabase(), "c", "MAX(e)", siblingsClause(parentId, sectionId), null, 0);
	}

	/**
	 * Inserts a category at position among the children of parentId (or the top-level categories
	 * of sectionId, 0 for those shown in every section).
	 */
	public long insertCategory(long parentId, long sectionId, String name, String description, Integer color,
							   int position) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final Date now = new Date();
		final long id;
		db.beginTransaction();
		try {
			// The siblings make room before the insert, as in insertSection. The first argument is
			// 0 because the new row does not exist yet.
			TaskDatabase.incrementSubtreeCounts(db, 0, parentId, sectionId, position, now, dateFormat);
			final ContentValues cv = new ContentValues();
			if (parentId != 0) cv.put("p", parentId);
			if (sectionId != 0) cv.put("j", sectionId);
			cv.put("m", format(now));
			cv.put("n", name);
			cv.put("d", description);
			if (color != null) cv.put("l", color);
			cv.put("e", position);
			id = db.insert("c", null, cv);
			if (id < 1) throw new StorageException();
			if (parentId != 0) TaskDatabase.adjustCollectionUnits(db, parentId, 1);
			addSyncState(db, 1, id);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		categoriesChanged();
		return id;
	}

	public boolean saveCategory(long id, long parentId, long sectionId, int position, String name, String description,
								Integer color, int flags) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final Date now = new Date();
		db.beginTransaction();
		try {
			final Cursor cursor = checked(db.query("c", new String[] { "p", "j", "e" }, "i=?", args(id), null, null,
					null, "1"));
			final long oldParent;
			final long oldSection;
			final int oldPosition;
			try {
				// An unknown id returns inside try, so the transaction rolls back before any
				// write.
				if (!cursor.moveToNext()) return false;
				oldParent = cursor.isNull(0) ? 0 : cursor.getLong(0);
				oldSection = cursor.isNull(1) ? 0 : cursor.getLong(1);
				oldPosition = cursor.getInt(2);
			} finally {
				cursor.close();
			}
			if (parentId != oldParent || sectionId != oldSection || position != oldPosition) {
				// A category cannot move below itself.
				for (long up = parentId; up != 0; ) {
					if (up == id) return false;
					// Walks up from the new parent. Reaching id means the target is inside the
					// category's own subtree.
					up = TaskDatabase.queryLongOrZero(db, "c", "p", "i=?", args(up));
				}
				TaskDatabase.decrementSubtreeCounts(db, id, oldParent, oldSection, oldPosition, now, dateFormat);
				if (oldParent != 0 && oldParent != parentId) TaskDatabase.adjustCollectionUnits(db, oldParent, -1);
				TaskDatabase.incrementSubtreeCounts(db, id, parentId, sectionId, position, now, dateFormat);
				if (parentId != 0 && oldParent != parentId) TaskDatabase.adjustCollectionUnits(db, parentId, 1);
				RecordStore.orMessageFlags(db, 128, id, 1);
			}
			final ContentValues cv = groupValues(parentId, position, name, description, color, flags, now);
			// Categories also store their section j, which groupValues does not write; 0 clears it
			// to NULL.
			if (sectionId != 0) cv.put("j", sectionId);
			else cv.putNull("j");
			if (db.update("c", cv, "i=?", args(id)) != 1) throw new StorageException();
			RecordStore.orMessageFlags(db, 1, id, 1);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		categoriesChanged();
		return true;
	}

	/**
	 * Deletes the category with its subcategories; the tasks lose their links to them.
	 */
	public boolean deleteCategory(long id) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final boolean ret;
		db.beginTransaction();
		try {
			final OrganizerRow row = TaskDatabase.findCollectionById(db, id);
			ret = row != null && TaskDatabase.deleteCollectionTree(db, row, new Date(), dateFormat);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		categoriesChanged();
		return ret;
	}

	/**
	 * Ids of the categories a task in the section may carry: the section's own and those shown in
	 * every section.
	 */
	public ArrayList<Long> listSectionCategoryIds(long sectionId) throws StorageException {
		// j IS NULL picks the categories shown in every section, alongside those of sectionId.
		return queryIds(getDatabase(), "SELECT i FROM c WHERE j IS NULL OR j=? ORDER BY e", sectionId);
	}

	/**
	 * The categories in ids, in the order of ids; unknown ids are left out.
	 */
	public ArrayList<app.data.model.CategoryNode> listCategoryNodes(long[] ids) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final ArrayList<app.data.model.CategoryNode> ret = new ArrayList<>(ids.length);
		// One query per id keeps the order of ids, and an unknown id just adds nothing.
		for (long id : ids) {
			final Cursor cursor = checked(db.query("c", app.data.model.CategoryNode.projection(), "i=?", args(id), null,
					null, null, "1"));
			try {
				if (cursor.moveToNext()) ret.add(new app.data.model.CategoryNode(cursor));
			} finally {
				cursor.close();
			}
		}
		return ret;
	}

	// Tasks (table t)

	/**
	 * Reads a task. With links its category ids, image ids and iterations come along; without
	 * them the task carries the shared empty array, which marks them as not loaded.
	 */
	public Task loadTask(long id, boolean links, boolean images) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final Cursor cursor = checked(db.query("t", Task.getKeyTable(), "i=?", args(id), null, null, null, "1"));
		try {
			if (!cursor.moveToNext()) return null;
			// Only links with d=0 are read; other ct rows stay out of categoryIds.
			final long[] categoryIds = links ? toArray(queryIds(db, "SELECT c FROM ct WHERE t=? AND d=0 ORDER BY c", id))
					: Task.getEmptyLongs();
			// links also loads images, so links=true gives the full set.
			final long[] imageIds = images || links ? toArray(queryIds(db, "SELECT m FROM mt WHERE t=? ORDER BY e", id))
					: Task.getEmptyLongs();
			final Task task = new Task(cursor, categoryIds, imageIds, dateFormat);
			if (links) task.setAlarmList(listIterationDefinitions(id));
			task.commitChanges();
			return task;
		} catch (ParseException e) {
			throw new StorageException();
		} finally {
			cursor.close();
		}
	}

	public ArrayList<JsonRecord> listIterationDefinitions(long taskId) throws StorageException {
		// Ordered by q, the position storeIterations writes, with the id breaking ties.
		final Cursor cursor = checked(getDatabase().query("i",
				new String[] { "i", "t", "y", "s", "f", "e", "p", "n", "nd", "w", "o", "m", "k" }, "t=?", args(taskId),
				null, null, "q, i"));
		final ArrayList<JsonRecord> ret = new ArrayList<>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				ret.add(new JsonRecord(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2), cursor.getInt(3),
						cursor.isNull(4) ? null : cursor.getInt(4), cursor.isNull(5) ? null : cursor.getInt(5),
						cursor.getInt(6) != 0, cursor.getInt(7) != 0, cursor.getString(8), cursor.getInt(9),
						cursor.getInt(10), cursor.getInt(11), cursor.getInt(12)));
			}
		} finally {
			cursor.close();
		}
		return ret;
	}

	static String siblingTasksClause(long sectionId, long parentId) {
		return parentId != 0 ? OrganizerOpenHelper.equalsClause("p", parentId) :
				OrganizerOpenHelper.formatEqualsClause("j", sectionId, "AND p IS NULL");
	}

	public int getMaxTaskPosition(long sectionId, long parentId) throws StorageException {
		return TaskDatabase.queryIntOrDefault(getDatabase(), "t", "MAX(e)", siblingTasksClause(sectionId, parentId),
				null, 0);
	}

	public int getMaxRank(String column) throws StorageException {
		// column is placed into the SQL text, not bound. 0 when the table is empty.
		return TaskDatabase.queryIntOrDefault(getDatabase(), "t", "MAX(" + column + ")", null, null, 0);
	}

	/**
	 * The sibling just after (next) or just before position, or 0 when there is none.
	 */
	public long findAdjacentTask(long sectionId, long parentId, long id, int position, boolean next)
			throws StorageException {
		// Excludes id itself, so a task finds its neighbor even when a sibling shares its
		// position; e>? or e<? is strict, so that sibling is skipped too.
		final Cursor cursor = checked(getDatabase().query("t", new String[] { "i" },
				siblingTasksClause(sectionId, parentId) + (next ? " AND e>?" : " AND e<?") + " AND i!=?",
				args(position, id), null, null, next ? "e ASC" : "e DESC", "1"));
		try {
			return cursor.moveToNext() ? cursor.getLong(0) : 0L;
		} finally {
			cursor.close();
		}
	}

	/**
	 * The task and its ancestors, nearest first, as (id, name) pairs.
	 */
	public ArrayList<app.util2.Pair<Long, String>> listTaskChain(long id) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final ArrayList<app.util2.Pair<Long, String>> ret = new ArrayList<>();
		long current = id;
		// Stops at a task with no parent, at a missing row, or after 1000 entries. For a subtask
		// of a top-level task, the result is [subtask, parent].
		while (current != 0 && ret.size() < 1000) {
			final Cursor cursor = checked(db.query("t", new String[] { "n", "p" }, "i=?", args(current), null, null,
					null, "1"));
			try {
				if (!cursor.moveToNext()) break;
				ret.add(new app.util2.Pair<>(current, cursor.getString(0)));
				current = cursor.isNull(1) ? 0 : cursor.getLong(1);
			} finally {
				cursor.close();
			}
		}
		return ret;
	}

	/**
	 * The task's progress on a 0..1 scale, recomputed from its subtasks first when it follows them.
	 */
	public float computeProgress(long id) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		// updateProgress may recompute and store h from the subtasks, so even this read runs in a
		// write transaction.
		db.beginTransaction();
		try {
			TaskDatabase.updateProgress(db, id, new Date(), dateFormat, false);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// h is stored in millionths, so 250000 reads as 0.25. A missing task or a NULL h reads as
		// 0.
		return TaskDatabase.queryIntOrDefault(db, "t", "h", "i=?", args(id), 0) / 1000000f;
	}

	static ContentValues taskValues(Task task, SimpleDateFormat dateFormat) {
		final ContentValues cv = new ContentValues();
		// No parent is written as NULL, not 0, matching the IS NULL clauses that find top-level
		// tasks.
		if (task.getParentId() != 0) cv.put("p", task.getParentId());
		else cv.putNull("p");
		cv.put("j", task.getSectionId());
		cv.put("q", task.getType());
		cv.put("c", task.getComponents());
		cv.put("s", task.getFlags());
		cv.put("n", task.getName());
		cv.put("im", task.getImportance());
		cv.put("r", task.getPriority());
		cv.put("d", task.getDescription());
		cv.put("x", task.getViewFlags());
		cv.put("cd", task.getCounterDone());
		cv.put("ct", task.getCounterTotal());
		cv.put("qu", task.getQuantity());
		cv.put("h", task.getProgressUnit());
		cv.put("m", task.getProgressDone());
		cv.put("pr", task.getProgressRemaining());
		cv.put("t", task.getProgressTotal());
		// The due date is stored as UTC text, or NULL when there is none, so date-range queries on
		// v skip undated tasks.
		cv.put("v", task.getDateTime() != null ? dateFormat.format(task.getDateTime()) : null);
		cv.put("z", task.getTimeZoneId());
		cv.put("y", task.getTimeZoneName());
		cv.put("nd", task.getNotificationDelays());
		cv.put("md", task.getTimeSpent());
		cv.put("l", task.getColor());
		cv.put("b", task.getBookmark());
		cv.put("o", task.getStarOrder());
		cv.put("f", task.getStyle());
		cv.put("a", task.isRunning() ? 1 : 0);
		cv.put("k", task.isCompleted() ? 1 : 0);
		cv.put("e", task.getOrder());
		return cv;
	}

	/**
	 * Inserts a new task (id 0) or writes a loaded one, with everything that goes with it: its
	 * place among its siblings, the child counts and task totals, its ranks, category links,
	 * images and iterations, and the progress and quantity sums of it and its parents. The task
	 * takes the new id and its changes are committed.
	 */
	public boolean storeTask(Task task) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final Date now = new Date();
		// A new task, or one moved to another section, changes the sections' task totals (s.t).
		boolean totalsChanged = false;
		db.beginTransaction();
		try {
			final long id;
			final DetailRecord old;
			Integer oldProgress = null;
			boolean wasCompleted = false;
			boolean wasRunning = false;
			// Id 0 takes the insert path; otherwise the stored row is loaded and compared with the
			// task.
			if (task.getId() == 0) {
				old = null;
				// An order of 0 or less appends the task: with the last sibling at 7, the task
				// gets 8.
				if (task.getOrder() <= 0) task.setOrder(getMaxTaskPosition(task.getSectionId(), task.getParentId()) + 1);
				TaskDatabase.incrementTaskPositions(db, 0, task.getParentId(), task.getSectionId(), task.getOrder(), now,
						dateFormat);
				final ContentValues cv = taskValues(task, dateFormat);
				// mo is the modified time that search orders by.
				cv.put("mo", format(now));
				id = db.insert("t", null, cv);
				if (id < 1) throw new StorageException();
				task.setId(id);
				if (task.getParentId() != 0) TaskDatabase.adjustTaskUnits(db, task.getParentId(), 1);
				// A section's total counts subtasks too, which is why a section move below shifts
				// the whole subtree.
				TaskDatabase.incrementTotal(db, task.getSectionId(), 1);
				totalsChanged = true;
				// A new task takes its ranks only when it has them; a null rank takes no slot.
				if (task.getBookmark() != null) TaskDatabase.incrementB(db, id, task.getBookmark());
				if (task.getStarOrder() != null) TaskDatabase.incrementO(db, id, task.getStarOrder());
				addSyncState(db, 2, id);
			} else {
				id = task.getId();
				// The old values are read before anything is written, for the progress, completion
				// and running checks further down.
				old = TaskDatabase.findTaskById(db, id);
				if (old == null) return false;
				oldProgress = TaskDatabase.queryIntOrDefault(db, "t", "h", "i=?", args(id), -1);
				wasCompleted = TaskDatabase.queryIntOrDefault(db, "t", "k", "i=?", args(id), 0) != 0;
				wasRunning = TaskDatabase.queryIntOrDefault(db, "t", "a", "i=?", args(id), 0) != 0;
				// A parent or section change counts as a move; a new position alone only reorders
				// siblings.
				final boolean moved = old.parentId != task.getParentId() || old.unitId != task.getSectionId();
				if (moved || old.position != task.getOrder()) {
					// Walks up from the new parent. Meeting id means the task would land inside
					// its own subtree, so the store is refused and rolled back.
					for (long up = task.getParentId(); up != 0; ) {
						if (up == id) return false;
						up = TaskDatabase.queryLongOrZero(db, "t", "p", "i=?", args(up));
					}
					// The task leaves its old place among its old siblings before it takes the new
					// one.
					TaskDatabase.incrementFlagTree(db, id, old.parentId, old.unitId, old.position, now, dateFormat);
					TaskDatabase.incrementTaskPositions(db, id, task.getParentId(), task.getSectionId(), task.getOrder(),
							now, dateFormat);
				}
				if (moved) {
					if (old.parentId != task.getParentId()) {
						if (old.parentId != 0) TaskDatabase.adjustTaskUnits(db, old.parentId, -1);
						if (task.getParentId() != 0) TaskDatabase.adjustTaskUnits(db, task.getParentId(), 1);
					}
					if (old.unitId != task.getSectionId()) {
						// The subtasks move to the new section with the task.
						final ArrayList<Long> tree = new ArrayList<>();
						tree.add(id);
						// Breadth-first walk of the subtree; the list grows as it is read.
						for (int i = 0; i < tree.size(); i++) tree.addAll(queryIds(db, "SELECT i FROM t WHERE p=?", tree.get(i)));
						for (long member : tree) {
							// The task itself gets its new section from the update below, through
							// taskValues.
							if (member != id) db.execSQL("UPDATE t SET j=? WHERE i=?", new Object[] { task.getSectionId(), member });
						}
						// Both totals move by the whole subtree: a task with 3 subtasks moves 4
						// from the old section to the new one.
						TaskDatabase.decrementTotal(db, old.unitId, tree.size());
						TaskDatabase.incrementTotal(db, task.getSectionId(), tree.size());
						totalsChanged = true;
					}
				}
				// A changed rank releases the old value before taking the new one. equal treats
				// two nulls as unchanged.
				if (!equal(old.primaryRank, task.getBookmark())) {
					if (old.primaryRank != null) TaskDatabase.decrementB(db, id, old.primaryRank);
					if (task.getBookmark() != null) TaskDatabase.incrementB(db, id, task.getBookmark());
				}
				if (!equal(old.secondaryRank, task.getStarOrder())) {
					if (old.secondaryRank != null) TaskDatabase.decrementO(db, id, old.secondaryRank);
					if (task.getStarOrder() != null) TaskDatabase.incrementO(db, id, task.getStarOrder());
				}
				final ContentValues cv = taskValues(task, dateFormat);
				cv.put("mo", format(now));
				if (db.update("t", cv, "i=?", args(id)) != 1) throw new StorageException();
				RecordStore.orMessageFlags(db, -1, id, 2);
			}

			// The identity compare with the shared empty array means links that were not loaded
			// stay as stored. A null list stores an empty set, which removes every link.
			if (task.getCategoryIds() != Task.getEmptyLongs()) storeCategoryLinks(db, id, task.getCategoryIds() != null ? task.getCategoryIds() : new long[0], now);
			if (task.getImageIds() != Task.getEmptyLongs()) storeImageLinks(db, id, task.getImageIds() != null ? task.getImageIds() : new long[0], now);
			// Null iterations leave the stored ones untouched.
			if (task.getIterations() != null) storeIterations(db, id, task.getIterations(), now);

			final Integer progress = task.getProgressUnit();
			// For a new task oldProgress is null, so any progress value adds a history row. For an
			// existing task, only a changed value does.
			if (progress != null && (oldProgress == null || oldProgress.intValue() != progress.intValue())) {
				TaskDatabase.insertRecord(db, id, progress, null, null, null, now, now, dateFormat);
			}
			// The task is updated first, then its parent, because the parent's sum reads the
			// child's new value.
			TaskDatabase.updateProgress(db, id, now, dateFormat, true);
			if (task.getParentId() != 0) TaskDatabase.updateProgress(db, task.getParentId(), now, dateFormat, true);
			TaskDatabase.refreshSummaryValue(db, id, now, dateFormat);
			// A task that changed parent also updates the parent it left, whose sum has lost the
			// task.
			if (old != null && old.parentId != 0 && old.parentId != task.getParentId()) {
				TaskDatabase.updateProgress(db, old.parentId, now, dateFormat, true);
				TaskDatabase.refreshSummaryValue(db, old.parentId, now, dateFormat);
			}
			if (task.isCompleted()) TaskDatabase.touchUpdatedDate(db, id, now, dateFormat);
			// A task started without a running effort gets one from now; one stopped (paused,
			// completed, or from its notification) ends its running effort.
			if (!wasRunning && task.isRunning() && !TaskDatabase.existsRow(db, "e", "t=? AND f IS NULL", args(id))) {
				// insertEffort opens its own transaction nested in this one, and moves taskVersion
				// itself.
				insertEffort(id, now, null, null, null);
			}
			if (wasRunning && !task.isRunning()) {
				// Every open effort of the task is closed at now, and its duration d is set in
				// seconds from its stored start.
				for (long effort : queryIds(db, "SELECT i FROM e WHERE t=? AND f IS NULL", id)) {
					final ContentValues ev = new ContentValues();
					ev.put("m", format(now));
					ev.put("f", format(now));
					ev.put("d", app.util.TimeUtil.secondsBetween(parse(TaskDatabase.queryStringOrNull(db, "e", "s", "i=?",
							args(effort))), now));
					db.update("e", ev, "i=?", args(effort));
					RecordStore.orMessageFlags(db, -1, effort, 6);
				}
			}
			// Completion adds a type-0 achievement. Reopening removes the newest type-0
			// achievement carrying the task's name.
			if (task.isCompleted() && !wasCompleted) addAchievement(db, id, 0, now);
			if (!task.isCompleted() && wasCompleted) removeAchievement(db, 0, task.getName(), null);
			db.setTransactionSuccessful();
			task.commitChanges();
		} finally {
			db.endTransaction();
		}
		// New tasks and section moves change the totals that section lists show, so they bump the
		// section version; other saves bump only the task version.
		if (totalsChanged) sectionsChanged();
		else tasksChanged();
		return true;
	}

	static boolean equal(Integer a, Integer b) {
		return a == null ? b == null : a.equals(b);
	}

	static boolean contains(long[] ids, long id) {
		for (long each : ids) if (each == id) return true;
		return false;
	}

	void storeCategoryLinks(SQLiteDatabase db, long taskId, long[] ids, Date now) throws StorageException {
		// Diffs against the stored d=0 links: removed ones are deleted, new ones appended at the
		// end of their category's order.
		final ArrayList<Long> old = queryIds(db, "SELECT c FROM ct WHERE t=? AND d=0", taskId);
		int delta = 0;
		for (long id : old) {
			if (!contains(ids, id)) {
				db.delete("ct", "c=? AND t=?", args(id, taskId));
				delta--;
			}
		}
		for (long id : ids) {
			if (old.contains(id)) continue;
			final ContentValues cv = new ContentValues();
			cv.put("c", id);
			cv.put("t", taskId);
			cv.put("m", format(now));
			// A category whose last link is at 4 gives the new link 5; a category with no links
			// gives 1.
			cv.put("e", TaskDatabase.queryIntOrDefault(db, "ct", "MAX(e)", "c=?", args(id), 0) + 1);
			if (db.insertWithOnConflict("ct", null, cv, SQLiteDatabase.CONFLICT_REPLACE) < 1) throw new StorageException();
			delta++;
		}
		if (delta != 0) {
			// delta is the net change: 2 added and 1 removed gives +1.
			TaskDatabase.adjustTaskField(db, taskId, delta);
			RecordStore.orMessageFlags(db, 1024, taskId, 2);
		}
	}

	void storeImageLinks(SQLiteDatabase db, long taskId, long[] ids, Date now) throws StorageException {
		final ArrayList<Long> old = queryIds(db, "SELECT m FROM mt WHERE t=?", taskId);
		int delta = 0;
		for (long id : old) {
			if (!contains(ids, id)) {
				// A link that was synced (has a key) leaves a tombstone in dmt, so its deletion
				// can be sent.
				final String key = TaskDatabase.queryStringOrNull(db, "mt", "u", "m=? AND t=?", args(id, taskId));
				db.delete("mt", "m=? AND t=?", args(id, taskId));
				if (key != null) {
					final ContentValues cv = new ContentValues();
					cv.put("u", key);
					cv.put("p", taskId);
					cv.put("s", taskId);
					cv.put("d", format(now));
					db.insertWithOnConflict("dmt", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
				}
				delta--;
			}
		}
		// Positions are rewritten 0..n-1 in array order, so a reorder alone updates existing rows.
		for (int position = 0; position < ids.length; position++) {
			final long id = ids[position];
			final ContentValues cv = new ContentValues();
			cv.put("e", position);
			if (old.contains(id)) {
				db.update("mt", cv, "m=? AND t=?", args(id, taskId));
				continue;
			}
			cv.put("m", id);
			cv.put("t", taskId);
			cv.put("o", format(now));
			final long row = db.insert("mt", null, cv);
			if (row < 1) throw new StorageException();
			// Each new link row gets its own sync state (kind 10).
			addSyncState(db, 10, row);
			delta++;
		}
		if (delta != 0) TaskDatabase.adjustMountCount(db, taskId, delta);
	}

	void storeIterations(SQLiteDatabase db, long taskId, ArrayList iterations, Date now) throws StorageException {
		int position = 0;
		for (Object each : iterations) {
			final app.data.model.ItemView item = (app.data.model.ItemView) each;
			// A deleted item with id 0 was never stored and is simply dropped.
			if (item.isDeleted()) {
				if (item.getId() != 0) {
					final ItemRecord row = TaskDatabase.findItemById(db, item.getId());
					if (row != null) TaskDatabase.deleteItem(db, row, now, dateFormat);
				}
				continue;
			}
			final ContentValues cv = new ContentValues();
			cv.put("y", item.getType());
			cv.put("s", item.getStartDay());
			// A single date (type 5) ends on its own day, as the rule screen's setType says, whatever
			// finish the screen kept from before its day was picked.
			cv.put("f", item.getType() == 5 ? Integer.valueOf(item.getStartDay()) : item.getFinishDay());
			cv.put("e", item.getTime());
			cv.put("p", item.isLocked() ? 1 : 0);
			cv.put("n", item.isNotify() ? 1 : 0);
			cv.put("nd", item.getDelays());
			cv.put("w", item.getWeekDays());
			cv.put("o", item.getMonthDays());
			cv.put("m", item.getMonths());
			cv.put("k", item.getPeriod());
			// q counts only the kept items, so deleted ones leave no gaps: three items with the
			// second deleted get 0 and 1.
			cv.put("q", position++);
			if (item.getId() == 0) {
				cv.put("t", taskId);
				cv.put("d", format(now));
				final long id = db.insert("i", null, cv);
				if (id < 1) throw new StorageException();
				// Only JsonRecord items learn their new id; other ItemView types keep id 0.
				if (item instanceof JsonRecord) ((JsonRecord) item).setId(id);
				addSyncState(db, 7, id);
			} else if (item.isModified()) {
				db.update("i", cv, "i=? AND t=?", args(item.getId(), taskId));
				RecordStore.orMessageFlags(db, -1, item.getId(), 7);
			}
		}
	}

	/**
	 * Deletes the task with its subtasks; their progress, efforts, iterations, results, links and
	 * reminders go with them through the foreign keys.
	 */
	public boolean deleteTask(long id) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final boolean ret;
		db.beginTransaction();
		try {
			final DetailRecord detail = TaskDatabase.findTaskById(db, id);
			// A missing task gives false; the transaction still commits and the section version
			// still moves.
			ret = detail != null && TaskDatabase.deleteTaskTree(db, detail, new Date(), dateFormat, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		// The section's task total drops with the task.
		sectionsChanged();
		return ret;
	}

	// Efforts (table e)

	public DatedRecord findEffort(long id) throws StorageException {
		final Cursor cursor = checked(getDatabase().query("e", new String[] { "i", "t", "s", "f", "d", "e" }, "i=?",
				args(id), null, null, null, "1"));
		try {
			if (!cursor.moveToNext()) return null;
			// Both dates go through parse, so an open effort has a null finish and a NULL d gives
			// a null duration.
			return new DatedRecord(cursor.getLong(0), cursor.getLong(1), parse(cursor.getString(2)),
					parse(cursor.getString(3)), cursor.isNull(4) ? null : cursor.getLong(4), cursor.getString(5));
		} finally {
			cursor.close();
		}
	}

	public ArrayList<DatedRecord> listEfforts(long taskId) throws StorageException {
		final ArrayList<DatedRecord> ret = new ArrayList<>();
		// One findEffort query per id, in start order.
		for (long id : queryIds(getDatabase(), "SELECT i FROM e WHERE t=? ORDER BY s", taskId)) ret.add(findEffort(id));
		return ret;
	}

	public long insertEffort(long taskId, Date start, Date finish, Long duration, String description)
			throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final long id;
		db.beginTransaction();
		try {
			final ContentValues cv = new ContentValues();
			cv.put("t", taskId);
			cv.put("m", format(new Date()));
			// start is always formatted, so it must not be null, while finish and duration may be.
			cv.put("s", format(start));
			if (finish != null) cv.put("f", format(finish));
			if (duration != null) cv.put("d", duration);
			cv.put("e", description);
			id = db.insert("e", null, cv);
			if (id < 1) throw new StorageException();
			addSyncState(db, 6, id);
			// A running effort makes its task run.
			if (finish == null && TaskDatabase.queryIntOrDefault(db, "t", "a", "i=?", args(taskId), 0) == 0) TaskDatabase.setFlagSet(db, taskId);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		tasksChanged();
		return id;
	}

	public boolean updateEffort(long id, Date start, Date finish, Long duration, String description)
			throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final boolean ret;
		db.beginTransaction();
		try {
			final ContentValues cv = new ContentValues();
			cv.put("m", format(new Date()));
			cv.put("s", format(start));
			// Unlike insertEffort, a null finish or duration is written as NULL, which reopens a
			// finished effort.
			cv.put("f", finish != null ? format(finish) : null);
			cv.put("d", duration);
			cv.put("e", description);
			ret = db.update("e", cv, "i=?", args(id)) == 1;
			if (ret) RecordStore.orMessageFlags(db, -1, id, 6);
			// An effort left open makes its task run; the running task whose last open effort this ended
			// stops running.
			if (ret) {
				// The owning task is looked up after the update, only when a row was actually
				// changed.
				final long taskId = TaskDatabase.queryLongOrZero(db, "e", "t", "i=?", args(id));
				final boolean running = TaskDatabase.queryIntOrDefault(db, "t", "a", "i=?", args(taskId), 0) != 0;
				if (finish == null && !running) TaskDatabase.setFlagSet(db, taskId);
				if (finish != null && running && !TaskDatabase.existsRow(db, "e", "t=? AND f IS NULL", args(taskId))) TaskDatabase.clearFlagSet(db, taskId);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		tasksChanged();
		return ret;
	}

	public boolean deleteEffort(long id) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final boolean ret;
		db.beginTransaction();
		try {
			// The task and whether the effort was open are read first, because the row is gone
			// after the delete.
			final long taskId = TaskDatabase.queryLongOrZero(db, "e", "t", "i=?", args(id));
			final boolean open = TaskDatabase.existsRow(db, "e", "i=? AND f IS NULL", args(id));
			// deleteOwned runs as a nested transaction and moves taskVersion, so this method does
			// not call tasksChanged itself.
			ret = deleteOwned("e", id, 6);
			// The running task whose last open effort this deleted stops running, as ending it does.
			if (ret && open && TaskDatabase.queryIntOrDefault(db, "t", "a", "i=?", args(taskId), 0) != 0
					&& !TaskDatabase.existsRow(db, "e", "t=? AND f IS NULL", args(taskId))) TaskDatabase.clearFlagSet(db, taskId);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return ret;
	}

	/**
	 * Deletes one row of an owned table (p, e or i: kinds 5 to 7), leaving a tombstone when it was
	 * synced.
	 */
	boolean deleteOwned(String table, long id, int kind) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final boolean ret;
		db.beginTransaction();
		try {
			// u is the sync key; only a row that was synced needs a tombstone.
			final String key = TaskDatabase.queryStringOrNull(db, table, "u", "i=?", args(id));
			final long owner = TaskDatabase.queryLongOrZero(db, table, "t", "i=?", args(id));
			ret = db.delete(table, "i=?", args(id)) == 1;
			// The tombstone keeps the owning task (t) as its owner.
			if (ret && key != null) RecordStore.upsertCount(db, key, owner, new Date(), dateFormat, kind);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		tasksChanged();
		return ret;
	}

	public Date getMaxFinishTime() throws StorageException {
		// MAX over no finished efforts is NULL, which parse returns as null.
		return parse(TaskDatabase.queryStringOrNull(getDatabase(), "e", "MAX(f)", null, null));
	}

	// Progress history (table p)

	// Iteration results (table r)

	public app.data.model.Iteration findResult(long id) throws StorageException {
		final ArrayList<app.data.model.Iteration> ret = queryResults("r.i=?", args(id));
		return ret.isEmpty() ? null : ret.get(0);
	}

	public ArrayList<app.data.model.Iteration> listResults(long taskId, Date from, Date to) throws StorageException {
		final StringBuilder where = new StringBuilder("r.t=?");
		final ArrayList<String> values = new ArrayList<>();
		values.add(String.valueOf(taskId));
		// Both bounds are inclusive and compared as UTC text; a null bound leaves that side open.
		if (from != null) {
			where.append(" AND r.w>=?");
			values.add(format(from));
		}
		if (to != null) {
			where.append(" AND r.w<=?");
			values.add(format(to));
		}
		return queryResults(where.toString(), values.toArray(new String[0]));
	}

	ArrayList<app.data.model.Iteration> queryResults(String where, String[] values) throws StorageException {
		// The LEFT JOIN keeps results whose iteration row is gone; their time i.e then reads null.
		final Cursor cursor = checked(getDatabase().rawQuery(
				"SELECT r.i, r.t, r.e, r.w, r.d, i.e, r.y, r.s, r.q FROM r LEFT JOIN i ON i.i=r.e WHERE " + where
						+ " ORDER BY r.w", values));
		final ArrayList<app.data.model.Iteration> ret = new ArrayList<>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				ret.add(new app.data.model.Iteration(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2),
						parse(cursor.getString(3)), cursor.getInt(4), cursor.isNull(5) ? null : cursor.getInt(5),
						cursor.getInt(6), cursor.getString(7), cursor.getString(8)));
			}
		} finally {
			cursor.close();
		}
		return ret;
	}

	public boolean hasResult(long taskId, long iterationId, int dayCode) throws StorageException {
		// Matches task, iteration and day code d; callers in loops pay one query per day.
		return TaskDatabase.existsRow(getDatabase(), "r", "t=? AND e=? AND d=?", args(taskId, iterationId, dayCode));
	}

	/**
	 * Records the result of one occurrence of an iteration: the day it was planned for, when it
	 * was marked, the entered value and note, and its status (0 done, 1 rescheduled, 2 cancelled).
	 */
	public long insertResult(long taskId, long iterationId, int dayCode, Date when, String value, String note,
							 int status) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final long id;
		db.beginTransaction();
		try {
			final ContentValues cv = new ContentValues();
			cv.put("t", taskId);
			cv.put("e", iterationId);
			cv.put("m", format(new Date()));
			cv.put("d", dayCode);
			cv.put("w", format(when));
			cv.put("s", value);
			cv.put("q", note);
			cv.put("y", status);
			id = db.insert("r", null, cv);
			if (id < 1) throw new StorageException();
			addSyncState(db, 9, id);
			// Only status 0 (done) adds an achievement, dated at when rather than now.
			if (status == 0) addAchievement(db, taskId, 1, when);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		tasksChanged();
		return id;
	}

	public boolean deleteResult(long id) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final boolean ret;
		db.beginTransaction();
		try {
			final Cursor cursor = checked(db.query("r", new String[] { "u", "t", "e", "w", "y" }, "i=?", args(id), null, null,
					null, "1"));
			String key = null;
			long taskId = 0;
			long iterationId = 0;
			String when = null;
			// status stays -1 when the row is missing, so no achievement is removed for it.
			int status = -1;
			try {
				if (cursor.moveToNext()) {
					key = cursor.getString(0);
					taskId = cursor.getLong(1);
					iterationId = cursor.getLong(2);
					when = cursor.getString(3);
					status = cursor.getInt(4);
				}
			} finally {
				cursor.close();
			}
			ret = db.delete("r", "i=?", args(id)) == 1;
			if (ret && status == 0) {
				// Removes the newest type-1 achievement with the task's name dated exactly at the
				// result's stored when text.
				removeAchievement(db, 1, TaskDatabase.queryStringOrNull(db, "t", "n", "i=?", args(taskId)), when);
			}
			if (ret && key != null) {
				final ContentValues cv = new ContentValues();
				cv.put("u", key);
				cv.put("p", taskId);
				cv.put("s", iterationId);
				cv.put("d", format(new Date()));
				// A synced result leaves a tombstone in dr with its task and iteration.
				db.insertWithOnConflict("dr", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		tasksChanged();
		return ret;
	}

	// Media (table m)

	/**
	 * The media row for the file, created when missing (with create); null when absent.
	 */
	public app.data.model.Tag findMedia(String file, boolean rotated, boolean create) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final Cursor cursor = checked(db.query("m", new String[] { "i", "u", "f" }, "f=?", new String[] { file }, null,
				null, null, "1"));
		try {
			// A match returns before any write, so a file already known never gets a second row.
			if (cursor.moveToNext()) return new app.data.model.Tag(cursor.getLong(0), cursor.getString(1),
					cursor.getString(2));
		} finally {
			cursor.close();
		}
		// Without create, a missing file gives null and nothing is written.
		if (!create) return null;
		final long id;
		db.beginTransaction();
		try {
			final String now = format(new Date());
			final ContentValues cv = new ContentValues();
			cv.put("m", now);
			cv.put("t", rotated ? 1 : 0);
			cv.put("f", file);
			cv.put("w", now);
			id = db.insert("m", null, cv);
			if (id < 1) throw new StorageException();
			addSyncState(db, 4, id);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		tasksChanged();
		// A new row has no sync key yet; exportJson gives it one before export.
		return new app.data.model.Tag(id, null, file);
	}

	public ArrayList<app.data.model.Tag> listMedia(long[] ids) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final ArrayList<app.data.model.Tag> ret = new ArrayList<>(ids.length);
		for (long id : ids) {
			final Cursor cursor = checked(db.query("m", new String[] { "i", "u", "f" }, "i=?", args(id), null, null,
					null, "1"));
			try {
				if (cursor.moveToNext()) ret.add(new app.data.model.Tag(cursor.getLong(0), cursor.getString(1),
						cursor.getString(2)));
			} finally {
				cursor.close();
			}
		}
		return ret;
	}

	// Counts

	public int countRows(String table) throws StorageException {
		return TaskDatabase.queryCount(getDatabase(), table, null, null);
	}

	public int countTasks(long sectionId) throws StorageException {
		// Section 0 counts every task; otherwise only those with j equal to the section.
		return TaskDatabase.queryCount(getDatabase(), "t", sectionId != 0 ? "j=?" : null,
				sectionId != 0 ? args(sectionId) : null);
	}

	// Backup and restore

	static final String BACKUP_ENTRY = "Organizer";

	/**
	 * Writes the whole database as the entry "Organizer" of a zip stream, then the tasks' pictures
	 * as "Files/<name>", and closes out.
	 * The database is closed first so that the file holds every committed change; it reopens on
	 * the next use.
	 */
	public synchronized boolean writeBackup(java.io.OutputStream out) {
		// synchronized, so no getDatabase call can reopen the file while it is being copied.
		final java.io.File file = context.getDatabasePath(BACKUP_ENTRY);
		try {
			// getDatabase makes sure the file exists and is up to date; close then releases the
			// connection before the copy.
			getDatabase();
			close();
			final java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out);
			try {
				putEntry(zip, BACKUP_ENTRY, file);
				// Only plain files in the Files folder are added; subfolders are skipped.
				final java.io.File[] pictures = app.util2.FileUtils.getInternalFile(context, "Files", false).listFiles();
				if (pictures != null) for (java.io.File picture : pictures) {
					if (picture.isFile()) putEntry(zip, app.thumbnail.ThumbnailCache.toFilesPath(picture.getName()), picture);
				}
			} finally {
				// ZipOutputStream.close also closes out.
				zip.close();
			}
			return true;
		} catch (java.io.IOException | StorageException e) {
			// Any failure returns false; the database reopens on its next use either way.
			return false;
		}
	}

	static void putEntry(java.util.zip.ZipOutputStream zip, String name, java.io.File file) throws java.io.IOException {
		// The zip entry is opened before the file is read and closed after, so each file becomes
		// one entry.
		zip.putNextEntry(new java.util.zip.ZipEntry(name));
		final java.io.FileInputStream in = new java.io.FileInputStream(file);
		try {
			copy(in, zip);
		} finally {
			in.close();
		}
		zip.closeEntry();
	}

	/**
	 * Replaces the whole database with the one in the zip document written by writeBackup. The
	 * backup is checked first (a database with the version table, not newer than this app's
	 * schema); an older one is upgraded when it opens. False leaves the current data in place.
	 * The pictures that follow a valid database entry are written back to the pictures folder.
	 */
	public boolean restoreDocument(app.document.DocumentSource source) {
		// The backup's database is first copied here and checked, so the live file is replaced
		// only by a database that opened and passed.
		final java.io.File temp = new java.io.File(context.getCacheDir(), "restore.db");
		try {
			final java.io.InputStream in = context.getContentResolver().openInputStream(source.getUri());
			if (in == null) return false;
			boolean found = false;
			try {
				final java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(in);
				java.util.zip.ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					// Only an entry named exactly Organizer counts as the database; other entries
					// are either pictures or ignored.
					if (!entry.isDirectory() && entry.getName().equals(BACKUP_ENTRY)) {
						final java.io.FileOutputStream out = new java.io.FileOutputStream(temp);
						try {
							copy(zip, out);
						} finally {
							out.close();
						}
						// An invalid database stops the scan; found stays false, and nothing is
						// replaced.
						found = isValidBackup(temp);
						if (!found) break;
					} else if (found && !entry.isDirectory()) {
						// Pictures are taken only after a valid database entry, and earlier ones
						// are skipped. The name is the part after the first slash, so Files/a.jpg
						// gives a.jpg.
						final String name = entry.getName().substring(entry.getName().indexOf('/') + 1);
						// Only names that toFilesPath maps back to the entry's own name, with no
						// folder part and no leading dot, are written; all others are skipped.
						if (!entry.getName().equals(app.thumbnail.ThumbnailCache.toFilesPath(name))
								|| !name.equals(new java.io.File(name).getName()) || name.startsWith(".")) continue;
						final java.io.FileOutputStream out = new java.io.FileOutputStream(
								app.thumbnail.ThumbnailCache.getCachedFile(context, name));
						try {
							copy(zip, out);
						} finally {
							out.close();
						}
					}
				}
			} finally {
				in.close();
			}
			if (!found) return false;
			// The swap runs under the lock, so getDatabase callers wait instead of opening a
			// half-copied file.
			synchronized (this) {
				close();
				final java.io.File file = context.getDatabasePath(BACKUP_ENTRY);
				// Any journal, WAL or shared-memory file left by the old database is removed, so
				// none of them is applied to the copied file.
				for (String suffix : new String[] { "-journal", "-wal", "-shm" }) {
					new java.io.File(file.getPath() + suffix).delete();
				}
				final java.io.FileInputStream copyIn = new java.io.FileInputStream(temp);
				try {
					final java.io.FileOutputStream copyOut = new java.io.FileOutputStream(file);
					try {
						copy(copyIn, copyOut);
					} finally {
						copyOut.close();
					}
				} finally {
					copyIn.close();
				}
				// Reopening through the helper upgrades an older backup to the current schema.
				getDatabase();
			}
			sectionsChanged();
			categoriesChanged();
			return true;
		} catch (java.io.IOException | StorageException | SecurityException e) {
			return false;
		} finally {
			// The temporary copy is removed whether the restore worked or not.
			temp.delete();
		}
	}

	static boolean isValidBackup(java.io.File file) {
		try {
			final SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			try {
				// A version above 22 is newer than this schema and is refused; the file must also
				// have a table named a.
				return db.getVersion() >= 1 && db.getVersion() <= 22
						&& TaskDatabase.existsRow(db, "sqlite_master", "type='table' AND name=?", new String[] { "a" });
			} finally {
				db.close();
			}
		} catch (SQLiteException | StorageException e) {
			return false;
		}
	}

	static void copy(java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException {
		// read returns -1 at the end, so the loop copies everything and ends there.
		final byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
	}

	// Achievements (table h): kept when their task goes, so no foreign keys

	static final String[] ACHIEVEMENT_COLUMNS = { "i", "t", "s", "d", "m", "p", "o", "f", "w", "c", "n", "e" };

	app.data.model.Achievement readAchievement(Cursor cursor) throws StorageException {
		// Indexes follow ACHIEVEMENT_COLUMNS, and the two dates f and w go through parse.
		return new app.data.model.Achievement(cursor.getLong(0), cursor.getInt(1), cursor.getString(2),
				cursor.getString(3), cursor.getInt(5), cursor.getInt(4), cursor.isNull(6) ? null : cursor.getInt(6),
				parse(cursor.getString(7)), parse(cursor.getString(8)), cursor.getString(9), cursor.getString(10),
				cursor.getInt(11));
	}

	/**
	 * The achievements dated from..to (both included: callers pass the period's last second) whose
	 * level reaches minLevel, newest first.
	 * A null bound (the all-time tab) leaves that side open.
	 */
	public ArrayList<app.data.model.Achievement> listAchievements(Date from, Date to, int minLevel)
			throws StorageException {
		// The dates compare as UTC text with both ends inclusive; the level m must be at least
		// minLevel. Ties on date are ordered by id, newest first.
		final Cursor cursor = checked(getDatabase().query("h", ACHIEVEMENT_COLUMNS, "f>=? AND f<=? AND m>=?",
				args(from != null ? format(from) : "", to != null ? format(to) : "\uffff", minLevel), null, null, "f DESC, i DESC"));
		final ArrayList<app.data.model.Achievement> ret = new ArrayList<>(cursor.getCount());
		try {
			while (cursor.moveToNext()) ret.add(readAchievement(cursor));
		} finally {
			cursor.close();
		}
		return ret;
	}

	public app.data.model.DataItem openAchievement(long id) throws StorageException {
		final Cursor cursor = checked(getDatabase().query("h", new String[] { "i", "s", "f", "d", "m", "o" }, "i=?",
				args(id), null, null, null, "1"));
		try {
			return cursor.moveToNext() ? new app.data.model.DataItem(cursor.getLong(0), cursor.getString(1),
					parse(cursor.getString(2)), cursor.getString(3), cursor.getInt(4),
					cursor.isNull(5) ? null : cursor.getInt(5)) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Writes the editor's name, date, description, level and colour; an editor with id 0 is a new
	 * achievement, inserted (with its sync state rows) and given its new id.
	 */
	public boolean saveAchievement(app.data.model.DataItem editor) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final long id = editor.getId();
		final boolean ret;
		db.beginTransaction();
		try {
			final ContentValues cv = new ContentValues();
			cv.put("s", editor.getName());
			cv.put("f", format(editor.getDate()));
			cv.put("d", editor.getDescription());
			cv.put("m", editor.getLevel());
			cv.put("o", editor.getColor());
			cv.put("w", format(new Date()));
			// Id 0 means the achievement is new: it is inserted and gets sync state, and the
			// editor takes the new id.
			if (id == 0) {
				final long newId = db.insert("h", null, cv);
				ret = newId > 0;
				if (ret) {
					addSyncState(db, 3, newId);
					editor.setId(newId);
				}
			} else {
				ret = db.update("h", cv, "i=?", args(id)) == 1;
				if (ret) RecordStore.orMessageFlags(db, -1, id, 3);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		tasksChanged();
		return ret;
	}

	public boolean deleteAchievement(long id) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final boolean ret;
		db.beginTransaction();
		try {
			final String key = TaskDatabase.queryStringOrNull(db, "h", "u", "i=?", args(id));
			ret = db.delete("h", "i=?", args(id)) == 1;
			if (ret && key != null) RecordStore.upsertChannel(db, key, new Date(), dateFormat, 3);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		tasksChanged();
		return ret;
	}

	/**
	 * Records a task (type 0) or an iteration result (type 1) as done at when: an achievement of
	 * the day level with the task's name, description and colour, its section's name and its
	 * categories, one "name;color" line each.
	 */
	void addAchievement(SQLiteDatabase db, long taskId, int type, Date when) throws StorageException {
		final ContentValues cv = new ContentValues();
		final Cursor cursor = checked(db.rawQuery("SELECT t.n, t.d, t.l, s.n FROM t LEFT JOIN s ON s.i=t.j WHERE t.i=?",
				args(taskId)));
		try {
			// A missing task records nothing; return still closes the cursor through finally.
			if (!cursor.moveToNext()) return;
			cv.put("s", cursor.getString(0));
			cv.put("d", cursor.getString(1));
			if (!cursor.isNull(2)) cv.put("o", cursor.getInt(2));
			cv.put("c", cursor.getString(3));
		} finally {
			cursor.close();
		}
		final StringBuilder categories = new StringBuilder();
		final Cursor links = checked(db.rawQuery("SELECT c.n, c.l FROM ct JOIN c ON c.i=ct.c WHERE ct.t=? AND ct.d=0"
				+ " ORDER BY c.n", args(taskId)));
		try {
			while (links.moveToNext()) {
				// One line per category: name, then ;, then the color or nothing. A category named
				// Home with no color gives "Home;" and a newline.
				categories.append(links.getString(0)).append(';').append(links.isNull(1) ? "" : links.getString(1)).append('\n');
			}
		} finally {
			links.close();
		}
		if (categories.length() > 0) cv.put("n", categories.toString());
		cv.put("t", type);
		// e is 1 for a result and 0 for a task.
		cv.put("e", type == 1 ? 1 : 0);
		// Level 0 is the day level; listAchievements with minLevel 0 includes these.
		cv.put("m", 0);
		cv.put("f", format(when));
		cv.put("w", format(new Date()));
		final long id = db.insert("h", null, cv);
		if (id < 1) throw new StorageException();
		addSyncState(db, 3, id);
	}

	/**
	 * Takes back what addAchievement recorded: the newest achievement of the type with the task's
	 * name (dated at when, formatted, unless null).
	 */
	void removeAchievement(SQLiteDatabase db, int type, String name, String when) throws StorageException {
		// Matches on type and name only, so when two tasks share a name, the newest achievement of
		// either one is removed.
		final ArrayList<Long> ids = when == null
				? queryIds(db, "SELECT i FROM h WHERE t=? AND s=? ORDER BY f DESC, i DESC LIMIT 1", type, name)
				: queryIds(db, "SELECT i FROM h WHERE t=? AND s=? AND f=? ORDER BY i DESC LIMIT 1", type, name, when);
		// deleteAchievement runs nested in the caller's transaction and leaves a tombstone when
		// the achievement was synced.
		if (!ids.isEmpty()) deleteAchievement(ids.get(0));
	}

	// Task rows as lists show them (AlarmItem)

	static final String ALARM_QUERY = "SELECT t.i, t.p, t.j, s.n, t.q, t.c, t.s, t.n, t.im, t.r, t.d, t.x, t.cd, t.ct, t.qu,"
			+ " t.h, t.v, t.w, t.z, t.md, t.l, t.b, t.o, t.f, t.a, t.k, t.u, t.g, t.mc, t.e,"
			+ " (SELECT i.i FROM i WHERE i.t=t.i ORDER BY i.q, i.i LIMIT 1) AS ii FROM t LEFT JOIN s ON s.i=t.j";

	/**
	 * One task with its section's name and its first iteration (its id, notify and pinned flags,
	 * time and type), a rule's row dated on the day.
	 */
	app.data.model.AlarmItem readAlarm(SQLiteDatabase db, Cursor c, int day) throws StorageException {
		app.data.model.ItemFilter location = null;
		Date deadline = null;
		int iterationType = 0;
		// Indexes follow ALARM_QUERY: 25 is t.k and 30 is the first iteration's id, ii.
		boolean done = c.getInt(25) != 0;
		// A null ii means the task has no iterations, so there is no rule data and deadline stays
		// null.
		if (!c.isNull(30)) {
			final Cursor it = checked(db.rawQuery("SELECT i.i, i.n, i.p, i.e, " + RULE_COLUMNS + " FROM i WHERE i.i=?",
					args(c.getLong(30))));
			try {
				if (it.moveToNext()) {
					location = new app.data.model.ItemFilter(it.getLong(0), it.getInt(1) != 0, it.getInt(2) != 0,
							it.isNull(3) ? null : it.getInt(3));
					// A task with repeat rules: its row stands for the rule's first day from the day on
					// (the day itself when the rule falls on it; the day when none follows within four
					// years), at the rule's time.
					iterationType = 2;
					final Calendar limit = Calendar.getInstance();
					limit.setTime(dayStart(day));
					limit.add(Calendar.YEAR, 4);
					// Looks at most four years ahead and keeps only the first match.
					final ArrayList<Integer> next = ruleDays(it, 4, day, dayCode(limit.getTime()), 1);
					final int on = next.isEmpty() ? day : next.get(0);
					// A rule without a time is due at the start of its day.
					deadline = it.isNull(3) ? dayStart(on) : app.util2.DateUtils.toDateTime(on, it.getInt(3));
					// An occurrence with its result shows done on its row, as a completed task does.
					done |= hasResult(c.getLong(0), it.getLong(0), on);
				}
			} finally {
				it.close();
			}
		}
		final app.data.model.AlarmItem ret = new app.data.model.AlarmItem(c.getLong(0), c.isNull(1) ? 0 : c.getLong(1), c.getLong(2), c.getString(3),
				c.getInt(4), c.getInt(5), c.getInt(6), c.getString(7), c.getInt(8), c.getInt(9), c.getString(10),
				c.getInt(11), c.isNull(12) ? null : c.getInt(12), c.isNull(13) ? null : c.getInt(13), c.getString(14),
				c.isNull(15) ? null : c.getInt(15), parse(c.getString(16)), parse(c.getString(17)), c.getInt(18),
				c.getInt(19), c.isNull(20) ? null : c.getInt(20), c.isNull(21) ? null : c.getInt(21),
				c.isNull(22) ? null : c.getInt(22), c.getInt(23), c.getInt(24) != 0, done, c.getInt(26),
				c.getInt(27), c.getInt(28), c.getInt(29), iterationType, deadline, location);
		// The task's section, which the row menus keep when they set a date, and the start of its
		// running effort, which its timer counts from.
		final Cursor group = checked(db.rawQuery("SELECT i, p, NULL, n, d, l, f, a, e, u FROM s WHERE i=?",
				args(ret.sectionId)));
		try {
			// The section's row is read into an ItemRow in that class's column order; the NULL
			// fills the third slot.
			if (group.moveToNext()) ret.group = new ItemRow(group);
		} finally {
			group.close();
		}
		// The newest start among open efforts; null when none is running.
		ret.updated = parse(TaskDatabase.queryStringOrNull(db, "e", "MAX(s)", "t=? AND f IS NULL", args(ret.id)));
		// The categories its row shows as chips (their ids the row menu's chooser starts from), and the
		// first image its row shows.
		ret.timeStamps = toArray(queryIds(db, "SELECT c FROM ct WHERE t=? AND d=0 ORDER BY c", ret.id));
		// The chips keep the order of the ids, which are sorted by category id.
		ret.items = listCategoryNodes(ret.timeStamps).toArray(new app.data.model.CategoryNode[0]);
		final ArrayList<app.data.model.Tag> media = listMedia(toArray(queryIds(db, "SELECT m FROM mt WHERE t=? ORDER BY e LIMIT 1", ret.id)));
		ret.parent = media.isEmpty() ? null : media.get(0);
		return ret;
	}

	public app.data.model.AlarmItem getNote(long taskId) throws StorageException {
		final ArrayList<app.data.model.AlarmItem> ret = queryAlarms("t.i=?", args(taskId));
		return ret.isEmpty() ? null : ret.get(0);
	}

	/**
	 * The tasks whose effort is running (column a), except exceptId.
	 */
	public ArrayList<app.data.model.AlarmItem> listRunningTasks(long exceptId) throws StorageException {
		return queryAlarms("t.a!=0 AND t.i!=?", args(exceptId));
	}

	ArrayList<app.data.model.AlarmItem> queryAlarms(String where, String[] values) throws StorageException {
		return queryAlarms(where, values, "t.e");
	}

	ArrayList<app.data.model.AlarmItem> queryAlarms(String where, String[] values, String order) throws StorageException {
		return queryAlarms(where, values, order, null);
	}

	/**
	 * day: the day a row of a task with rules stands for, null for today.
	 */
	ArrayList<app.data.model.AlarmItem> queryAlarms(String where, String[] values, String order, Integer day) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final Cursor cursor = checked(db.rawQuery(ALARM_QUERY + " WHERE " + where + " ORDER BY " + order, values));
		final ArrayList<app.data.model.AlarmItem> ret = new ArrayList<>(cursor.getCount());
		// rowDay is today's code, taken anew on each call.
		final int rowDay = day != null ? day : dayCode(new Date());
		try {
			while (cursor.moveToNext()) ret.add(readAlarm(db, cursor, rowDay));
		} finally {
			cursor.close();
		}
		return ret;
	}

	/**
	 * What is still to do for the day: the open tasks due then (of the section, 0 for all) and the
	 * iterations of open tasks whose rule falls on it that have no result for it yet.
	 */
	public int countOpenOnDay(long sectionId, int dayCode) throws StorageException {
		final Calendar next = Calendar.getInstance();
		next.setTime(dayStart(dayCode));
		next.add(Calendar.DAY_OF_MONTH, 1);
		final SQLiteDatabase db = getDatabase();
		final String section = sectionId != 0 ? " AND j=?" : "";
		final String[] taskArgs = sectionId != 0 ? args(format(dayStart(dayCode)), format(next.getTime()), sectionId) :
				args(format(dayStart(dayCode)), format(next.getTime()));
		int rules = 0;
		// Iterations of open tasks with no result for the day. ruleDays over that single day gives
		// 0 or 1 for each.
		final Cursor cursor = checked(db.rawQuery("SELECT " + RULE_COLUMNS + " FROM i WHERE t IN (SELECT i FROM t WHERE k=0"
				+ section + ") AND NOT EXISTS (SELECT 1 FROM r WHERE r.e=i.i AND r.d=?)",
				sectionId != 0 ? args(sectionId, dayCode) : args(dayCode)));
		try {
			while (cursor.moveToNext()) rules += ruleDays(cursor, 0, dayCode, dayCode, 1).size();
		} finally {
			cursor.close();
		}
		// Dated tasks are counted by time range, and a task that is both dated and has a rule
		// counts in both parts: 3 dated tasks and 2 rules falling on the day give 5.
		return TaskDatabase.queryCount(db, "t", "k=0 AND v>=? AND v<?" + section, taskArgs) + rules;
	}

	/**
	 * A rule's columns as ruleDays reads them: type, week days, month days, months, period, first
	 * and last day.
	 */
	static final String RULE_COLUMNS = "i.y, i.w, i.o, i.m, i.k, i.s, i.f";

	/**
	 * The days from first to last (day codes), at most most of them, that the rule read at column at
	 * of the cursor (RULE_COLUMNS) falls on: the days from its first day to its last (if any) that
	 * RecurrenceUtil.matchesRule takes.
	 */
	static ArrayList<Integer> ruleDays(Cursor c, int at, int first, int last, int most) {
		final ArrayList<Integer> ret = new ArrayList<>();
		final Date start = dayStart(c.getInt(at + 5));
		// With no last day, the range end alone bounds the walk.
		final int end = c.isNull(at + 6) ? last : Math.min(last, c.getInt(at + 6));
		final Calendar day = Calendar.getInstance();
		// The walk starts at the later of the range start and the rule's first day, so days before
		// the rule began are never tested.
		day.setTime(dayStart(Math.max(first, c.getInt(at + 5))));
		final Calendar scratch = Calendar.getInstance();
		// Calendar.add carries over month and year ends, and the code is recomputed each step. The
		// walk stops past end or after most matches.
		for (int code = dayCode(day.getTime()); code <= end && ret.size() < most; day.add(Calendar.DAY_OF_MONTH, 1), code = dayCode(day.getTime())) {
			// scratch is one Calendar passed to matchesRule for every day, instead of a new one
			// per call.
			if (app.util.RecurrenceUtil.matchesRule(c.getInt(at), c.getInt(at + 1), c.getInt(at + 2), c.getInt(at + 3),
					c.getInt(at + 4), start, day.getTime(), scratch)) ret.add(code);
		}
		return ret;
	}

	/**
	 * The tasks with a rule that falls on the day (a calendar day's list), without those whose
	 * occurrence has its result unless done ones are shown.
	 */
	ArrayList<Long> listTasksWithRuleOn(int day, boolean done) throws StorageException {
		final ArrayList<Long> ret = new ArrayList<>();
		final Cursor cursor = checked(getDatabase().rawQuery("SELECT i.t, " + RULE_COLUMNS + " FROM i WHERE i.s<=?"
				+ " AND (i.f IS NULL OR i.f>=?)" + (done ? "" : " AND NOT EXISTS (SELECT 1 FROM r WHERE r.e=i.i AND r.d=?)"),
				done ? args(day, day) : args(day, day, day)));
		try {
			while (cursor.moveToNext()) {
				// A task with several iterations falling on the day is listed once.
				if (!ruleDays(cursor, 1, day, day, 1).isEmpty() && !ret.contains(cursor.getLong(0))) ret.add(cursor.getLong(0));
			}
		} finally {
			cursor.close();
		}
		return ret;
	}

	// Counts of the task lists (drawer)

	static String inSection(long sectionId) {
		return sectionId != 0 ? " AND j=?" : "";
	}

	static String[] sectionArgs(long sectionId, Object... values) {
		// The section id is bound last, to match the AND j=? that inSection appends after where:
		// sectionArgs(5, 1, 2) gives "1", "2", "5".
		if (sectionId == 0) return values.length > 0 ? args(values) : null;
		final Object[] all = java.util.Arrays.copyOf(values, values.length + 1);
		all[values.length] = sectionId;
		return args(all);
	}

	public int countTasksWhere(String where, long sectionId, Object... values) throws StorageException {
		return TaskDatabase.queryCount(getDatabase(), "t", where + inSection(sectionId), sectionArgs(sectionId, values));
	}

	/**
	 * How many tasks match, and the highest priority among them (0 when none).
	 */
	public int[] countTasksWithPriority(String where, long sectionId, Object... values) throws StorageException {
		final Cursor cursor = checked(getDatabase().query("t", new String[] { "COUNT(*)", "MAX(r)" },
				where + inSection(sectionId), sectionArgs(sectionId, values), null, null, null));
		try {
			// MAX(r) is NULL when no row matches, and reads as 0.
			return cursor.moveToNext() ? new int[] { cursor.getInt(0), cursor.isNull(1) ? 0 : cursor.getInt(1) } :
					new int[] { 0, 0 };
		} finally {
			cursor.close();
		}
	}

	public int countAchievementsOnDay(int dayCode) throws StorageException {
		final Calendar next = Calendar.getInstance();
		next.setTime(dayStart(dayCode));
		next.add(Calendar.DAY_OF_MONTH, 1);
		// Counts achievements dated from local midnight of the day up to the next day's midnight.
		return TaskDatabase.queryCount(getDatabase(), "h", "f>=? AND f<?", args(format(dayStart(dayCode)),
				format(next.getTime())));
	}

	/**
	 * The sections above the section, nearest first.
	 */
	public ArrayList<Long> listSectionAncestors(long sectionId) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		final ArrayList<Long> ret = new ArrayList<>();
		long current = TaskDatabase.queryLongOrZero(db, "s", "p", "i=?", args(sectionId));
		// Stops at the top or at an id already seen, so a loop in p ends.
		while (current != 0 && !ret.contains(current)) {
			ret.add(current);
			current = TaskDatabase.queryLongOrZero(db, "s", "p", "i=?", args(current));
		}
		return ret;
	}

	// Reminder checks (NotificationScheduler)

	/**
	 * Whether the task has an effort that was started and not yet finished.
	 */
	public boolean hasPendingActions(long taskId) throws StorageException {
		return TaskDatabase.existsRow(getDatabase(), "e", "t=? AND f IS NULL", args(taskId));
	}

	/**
	 * Whether the task's reminder still stands at date: the task exists, is open and is dated (a
	 * reminder may come before its time, by its delays), or runs (its max-duration reminder).
	 */
	public boolean isNewerThan(long taskId, Date date) throws StorageException {
		return TaskDatabase.existsRow(getDatabase(), "t", "i=? AND k=0 AND (v IS NOT NULL OR a!=0)", args(taskId));
	}

	/**
	 * Whether the iteration wants a reminder at date: its notification is on, its rule falls on the
	 * day of date or on a day its delays remind of by then, and it was not marked reminded after
	 * date (the scheduler marks the due reminders, updateRemindersUntil, before it checks them).
	 */
	public boolean isIterationDue(long iterationId, Date date) throws StorageException {
		final Cursor cursor = checked(getDatabase().rawQuery("SELECT i.nd, " + RULE_COLUMNS
				+ " FROM i WHERE i.i=? AND i.n!=0 AND (i.a IS NULL OR i.a<=?)", args(iterationId, format(date))));
		try {
			if (!cursor.moveToNext()) return false;
			// A delay is minutes after the rule's time, before it when negative.
			int first = 0, last = 0;
			// first and last start at 0, so first is never above 0 and last never below.
			for (int delay : delays(cursor.getString(0))) { first = Math.min(first, delay); last = Math.max(last, delay); }
			// Delays {-30, 15} give days from date minus 15 minutes to date plus 30 minutes, so a
			// reminder 30 minutes before a rule time just after midnight is checked on the next
			// day.
			return !ruleDays(cursor, 1, dayCode(new Date(date.getTime() - last * 60000L)),
					dayCode(new Date(date.getTime() - first * 60000L)), 1).isEmpty();
		} finally {
			cursor.close();
		}
	}

	/**
	 * Marks the reminders up to date as shown, so getReminders starts after it, and the iterations
	 * with notifications as reminded, so that isIterationDue no longer holds for the days before
	 * it.
	 */
	public void updateRemindersUntil(Date date) throws StorageException {
		// apply writes in the background, but getRemindedUntil in this process sees the new value
		// at once.
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putLong("reminded", date.getTime()).apply();
		final SQLiteDatabase db = getDatabase();
		final ContentValues cv = new ContentValues(1);
		cv.put("a", format(date));
		// Only iterations marked before date move forward; later marks stay as they are.
		db.update("i", cv, "n!=0 AND (a IS NULL OR a<?)", args(format(date)));
	}

	/**
	 * The reminders due from the last reminded time (updateRemindersUntil) up to until: each
	 * notification delay (minutes, "nd", negative before) from an open task's due time when its
	 * notifications are on (flag 32), and each day the rule of an iteration with notifications on
	 * falls on (at its time, plus its delays), and the max-duration reminder of each running task
	 * (addMaxDurationReminders). sorted puts the earliest first.
	 */
	public ArrayList<app.data.model.Category> getReminders(Date until, boolean sorted) throws StorageException {
		final SQLiteDatabase db = getDatabase();
		// Reminders at or before this mark were already handled and are left out.
		final long from = getRemindedUntil();
		final ArrayList<app.data.model.Category> ret = new ArrayList<>();
		// A task without a time of day (flag 8) is due, for its reminders, at the whole-day notify time.
		final int wholeDayAt = soltalio.organizer.application.Organizer.getSettings(context).getWholeDayNotifyTime();
		Cursor cursor = checked(db.rawQuery("SELECT t.i, t.c, t.n, t.x, t.cd, t.ct, t.d, t.v, t.nd, s.n, t.s FROM t"
				+ " LEFT JOIN s ON s.i=t.j WHERE t.k=0 AND t.v IS NOT NULL AND (t.s & 32)!=0", null));
		try {
			while (cursor.moveToNext()) {
				final Date due = parse(cursor.getString(7));
				final Date at = (cursor.getInt(10) & 8) != 0 ? due
						: app.util2.DateUtils.toDateTime(app.util2.DateUtils.toDateCode(due), wholeDayAt);
				for (int delay : delays(cursor.getString(8))) {
					// A delay is in minutes: -15 puts the alarm 15 minutes before at.
					final Date alarm = new Date(at.getTime() + delay * 60000L);
					// The window is (from, until]: strictly after the mark and up to until
					// inclusive.
					if (alarm.getTime() <= from || alarm.after(until)) continue;
					ret.add(new app.data.model.Category((int) cursor.getLong(0), cursor.getLong(0), 0, cursor.getInt(1),
							cursor.getString(2), 0, cursor.getString(9), Task.highByte(cursor.getInt(3)),
							cursor.isNull(4) ? null : cursor.getInt(4), cursor.isNull(5) ? null : cursor.getInt(5),
							cursor.getString(6), due, alarm, dataVersion));
				}
			}
		} finally {
			cursor.close();
		}
		cursor = checked(db.rawQuery("SELECT i.i, i.t, t.c, t.n, t.x, t.cd, t.ct, t.d, i.d, i.e, i.nd, s.n, " + RULE_COLUMNS
				+ " FROM i JOIN t ON t.i=i.t LEFT JOIN s ON s.i=t.j WHERE t.k=0 AND i.n!=0", null));
		try {
			while (cursor.moveToNext()) {
				// Each day the rule falls on whose reminders, by its delays, come after the mark and after
				// the rule was saved, up to until.
				final long after = Math.max(from, parse(cursor.getString(8)).getTime());
				final int[] delays = delays(cursor.getString(10));
				int first = 0, last = 0;
				for (int delay : delays) { first = Math.min(first, delay); last = Math.max(last, delay); }
				// The days are widened by the delays, since a reminder before its day can fall in
				// the window while the day itself is past until, and the reverse.
				for (int on : ruleDays(cursor, 12, dayCode(new Date(after - last * 60000L)),
						dayCode(new Date(until.getTime() - first * 60000L)), Integer.MAX_VALUE)) {
					// An occurrence that already has its result is done: no reminder.
					if (hasResult(cursor.getLong(1), cursor.getLong(0), on)) continue;
					// Its time (i.e) is a time-of-day code, as for tasks; none means the whole day.
					final Date due = cursor.isNull(9) ? dayStart(on) : app.util2.DateUtils.toDateTime(on, cursor.getInt(9));
					// A rule without a time reminds at the whole-day notify time, while due stays
					// the start of its day.
					final Date at = cursor.isNull(9) ? app.util2.DateUtils.toDateTime(on, wholeDayAt) : due;
					for (int delay : delays) {
						final Date alarm = new Date(at.getTime() + delay * 60000L);
						if (alarm.getTime() <= after || alarm.after(until)) continue;
						ret.add(new app.data.model.Category((int) cursor.getLong(0), cursor.getLong(1), cursor.getLong(0),
								cursor.getInt(2), cursor.getString(3), 2, cursor.getString(11), Task.highByte(cursor.getInt(4)),
								cursor.isNull(5) ? null : cursor.getInt(5), cursor.isNull(6) ? null : cursor.getInt(6),
								cursor.getString(7), due, alarm, dataVersion));
					}
				}
			}
		} finally {
			cursor.close();
		}
		addMaxDurationReminders(db, from, until, ret);
		if (sorted) {
			// Sorts by alarm time only, so the order of equal times is left as the list built it.
			java.util.Collections.sort(ret, new java.util.Comparator<app.data.model.Category>() {
				@Override
				public int compare(app.data.model.Category a, app.data.model.Category b) {
					return a.alarmDate.compareTo(b.alarmDate);
				}
			});
		}
		return ret;
	}

	/**
	 * Adds a max-duration reminder (type 1) of each running task with a max duration (component
	 * 1024; md is minutes * 8 + mode, as the editor stores it) while efforts are on, at the moment
	 * its effort time reaches the max (maxDurationReached).
	 */
	void addMaxDurationReminders(SQLiteDatabase db, long from, Date until, ArrayList<app.data.model.Category> ret)
			throws StorageException {
		if (!soltalio.organizer.application.Organizer.getSettings(context).isAlertsOn()) return;
		// md>=8 means at least one minute, since md is minutes * 8 + mode. The subquery takes the
		// newest start among open efforts.
		final Cursor cursor = checked(db.rawQuery("SELECT t.i, t.c, t.n, t.x, t.cd, t.ct, t.d, t.md, s.n,"
				+ " (SELECT MAX(e.s) FROM e WHERE e.t=t.i AND e.f IS NULL) FROM t LEFT JOIN s ON s.i=t.j"
				+ " WHERE t.k=0 AND t.a!=0 AND (t.c & 1024)!=0 AND t.md>=8", null));
		try {
			while (cursor.moveToNext()) {
				// A task marked running without an open effort has no running time yet.
				if (cursor.isNull(9)) continue;
				// The alarm is computed from the newest open effort's start.
				final Date alarm = maxDurationReached(db, cursor.getLong(0), Task.gridRow(cursor.getInt(7)),
						Task.gridColumn(cursor.getInt(7)), parse(cursor.getString(9)));
				// The same (from, until] window as the other reminders.
				if (alarm.getTime() <= from || alarm.after(until)) continue;
				ret.add(new app.data.model.Category((int) cursor.getLong(0), cursor.getLong(0), 0, cursor.getInt(1),
						cursor.getString(2), 1, cursor.getString(8), Task.highByte(cursor.getInt(3)),
						cursor.isNull(4) ? null : cursor.getInt(4), cursor.isNull(5) ? null : cursor.getInt(5),
						cursor.getString(6), alarm, alarm, dataVersion));
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * When the task's effort time reaches max minutes in mode (0 total, 1 per effort, 2 per day, 3
	 * per week, 4 per month, 5 per year, the editor's order): its running effort from start, plus,
	 * but per effort, the lengths (d, seconds) of its efforts finished in the period of start (all
	 * of them for total); never before start.
	 */
	Date maxDurationReached(SQLiteDatabase db, long taskId, int max, int mode, Date start) throws StorageException {
		long done = 0;
		if (mode == 0) {
			// Mode 0 counts the seconds of every finished effort.
			done = TaskDatabase.queryLongOrZero(db, "e", "SUM(d)", "t=? AND f IS NOT NULL", args(taskId));
		} else if (mode != 1) {
			// The day, week, month or year holding start (modes 2 to 5 are PeriodRange's kinds 3 to 0).
			final Calendar calendar = Calendar.getInstance();
			final Date period = app.period.PeriodRange.createForPeriod(5 - mode, start, calendar, dateFormat,
					firstDayOfWeek > 0 ? firstDayOfWeek : calendar.getFirstDayOfWeek()).start;
			// Counts only the efforts that finished since the period's start.
			done = TaskDatabase.queryLongOrZero(db, "e", "SUM(d)", "t=? AND f>=?", args(taskId, format(period)));
		}
		// With max 90 and done 1800, the alarm is start + 5400 - 1800 = start + 3600 seconds. When
		// done already exceeds max, the alarm is start itself.
		return new Date(start.getTime() + Math.max(0L, max * 60L - done) * 1000L);
	}

	static int[] delays(String text) {
		final int[] parsed = app.util2.StringUtils.parseIntArray(text);
		// No delays stored means one reminder at the due time, with delay 0.
		return parsed != null && parsed.length > 0 ? parsed : new int[] { 0 };
	}

	static final String PREFERENCES = "store";

	long getRemindedUntil() {
		// 0 before any mark, so on the first run every past reminder falls in the window.
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getLong("reminded", 0L);
	}

	/**
	 * The task's progress history (table p), newest first: (date, value 0..1000000, or null).
	 */
	public ArrayList<app.util2.Pair<Date, Integer>> listProgress(long taskId) throws StorageException {
		// Newest first, with the id ordering entries of the same date; a NULL value reads as null.
		final Cursor cursor = checked(getDatabase().query("p", new String[] { "d", "v" }, "t=?", args(taskId), null,
				null, "d DESC, i DESC"));
		final ArrayList<app.util2.Pair<Date, Integer>> ret = new ArrayList<>(cursor.getCount());
		try {
			while (cursor.moveToNext()) {
				ret.add(new app.util2.Pair<>(parse(cursor.getString(0)), cursor.isNull(1) ? null : cursor.getInt(1)));
			}
		} finally {
			cursor.close();
		}
		return ret;
	}

	/**
	 * Ids of every media row, newest first.
	 */
	public long[] listMediaIds() throws StorageException {
		// Ordered by w, the time findMedia writes on creation, with the id breaking ties.
		return toArray(queryIds(getDatabase(), "SELECT i FROM m ORDER BY w DESC, i DESC"));
	}
}
