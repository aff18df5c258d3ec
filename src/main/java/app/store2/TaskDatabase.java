/*
 * Static helpers over an Android SQLiteDatabase cover single-value and list queries, lookups of
 * task, collection, item and unit rows, and the tree deletions and counter upkeep that go with
 * them. Each query opens a cursor, throws StorageException when the cursor is null, copies what it
 * needs and closes the cursor before returning. The delete methods gather a whole subtree
 * breadth-first and report its keys through RecordStore. They then remove the root row and repair
 * sibling positions, rank columns, totals and parent aggregates through the adjust, increment and
 * decrement helpers. refreshSummaryValue and updateProgress recompute a task's derived value from
 * its children and then call themselves on the parent, so a change can travel upward. The class
 * holds only two constant projections; every method works through the database handle passed in.
 */
package app.store2;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.sync.RecordStore;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import app.data.model.Task;

import app.util.DisplayUtils;

import app.util2.TimedText;
import app.util2.StringFormat;
import app.util2.StringUtils;

public abstract class TaskDatabase {
  /**
   * Projection of the constant 1, so existsRow reads no column data and only tests whether any row
   * matches.
   */
  static final String[] oneProjection = new String[] { "1" };
  /**
   * Single aggregate column; queryCount reads it at index 0.
   */
  public static final String[] countProjection = new String[] { "COUNT(*)" };

  public static boolean existsRow(final SQLiteDatabase db, final String table,
                                  final String whereClause, final String[] whereArgs)
    throws StorageException {
    // Limit "1" stops at the first match, since the caller only needs to know whether one exists.
    final Cursor cursor = db.query(table, oneProjection, whereClause, whereArgs, null, null, null, "1");
    if (cursor == null) throw new StorageException();
    // moveToNext returns false on an empty result, so the answer is taken before the cursor is
    // closed.
    final boolean ret = cursor.moveToNext();
    cursor.close();
    return ret;
  }

  public static int queryCount(final SQLiteDatabase db, final String table, final String whereClause,
                               final String[] whereArgs)
    throws StorageException {
    final int ret;
    // No limit is passed since COUNT(*) yields one row; the moveToNext and isNull checks still
    // fall back to 0 if no row or a NULL comes back.
    final Cursor cursor = db.query(table, countProjection, whereClause, whereArgs, null, null, null);
    if (cursor == null) throw new StorageException();
    if (cursor.moveToNext() && !cursor.isNull(0)) {
      ret = cursor.getInt(0);
    } else {
      ret = 0;
    }
    cursor.close();
    return ret;
  }

  public static long queryLongOrZero(final SQLiteDatabase db, final String table, final String column,
                                     final String whereClause, final String[] whereArgs)
    throws StorageException {
    final long ret;
    // Reads the first matching row only; with several matches no orderBy is given, so which row
    // wins depends on SQLite's row order.
    final Cursor cursor = db.query(table, new String[] { column }, whereClause, whereArgs, null, null, null, "1");
    if (cursor == null) throw new StorageException();
    // Both "no row" and "NULL value" collapse to 0, so callers cannot tell them apart from a
    // stored 0.
    if (cursor.moveToNext() && !cursor.isNull(0)) {
      ret = cursor.getLong(0);
    } else {
      ret = 0L;
    }
    cursor.close();
    return ret;
  }

  public static int queryIntOrDefault(final SQLiteDatabase db, final String table, final String column,
                                      final String whereClause, final String[] whereArgs,
                                      final int defaultValue)
    throws StorageException {
    final int ret;
    final Cursor cursor = db.query(table, new String[] { column }, whereClause, whereArgs, null, null, null, "1");
    if (cursor == null) throw new StorageException();
    // Same fallback rule as queryLongOrZero, but the caller picks the value returned for a missing
    // row or NULL, e.g. -1 to tell it apart from a stored 0.
    if (cursor.moveToNext() && !cursor.isNull(0)) {
      ret = cursor.getInt(0);
    } else {
      ret = defaultValue;
    }
    cursor.close();
    return ret;
  }

  public static String queryStringOrNull(final SQLiteDatabase db, final String table, final String column,
                                         final String whereClause, final String[] whereArgs)
    throws StorageException {
    final String ret;
    final Cursor cursor = db.query(table, new String[] { column }, whereClause, whereArgs, null, null, null, "1");
    if (cursor == null) throw new StorageException();
    // Unlike the numeric helpers there is no isNull check: getString gives null for a NULL column,
    // so null means either no row or a NULL value.
    if (cursor.moveToNext()) {
      ret = cursor.getString(0);
    } else {
      ret = null;
    }
    cursor.close();
    return ret;
  }

  public static ArrayList<String> queryStringList(final SQLiteDatabase db, final String table, final String column,
                                                  final String whereClause, final String[] whereArgs)
    throws StorageException {
    final Cursor cursor = db.query(table, new String[] { column }, whereClause, whereArgs, null, null, null, null);
    if (cursor == null) throw new StorageException();
    final ArrayList<String> ret;
    // An empty result gives null rather than an empty list, so callers must null-check before
    // iterating; a non-empty list is presized to the row count.
    if (cursor.getCount() > 0) {
      ret = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        ret.add(cursor.getString(0));
      }
    } else {
      ret = null;
    }
    cursor.close();
    return ret;
  }

  public static ArrayList<TimedText> queryPairList(final SQLiteDatabase db, final String table,
                                                   final String column1, final String column2,
                                                   final String whereClause, final String[] whereArgs)
    throws StorageException {
    final Cursor cursor = db.query(table, new String[] { column1, column2 }, whereClause, whereArgs,
        null, null, null, null);
    if (cursor == null) throw new StorageException();
    final ArrayList<TimedText> ret;
    if (cursor.getCount() > 0) {
      ret = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        // The first column is read as a long and the second as a string, so column1 must hold
        // integer values for the TimedText to carry them.
        ret.add(new TimedText(cursor.getLong(0), cursor.getString(1)));
      }
    } else {
      ret = null;
    }
    cursor.close();
    return ret;
  }

  // Task queries

  public static DetailRecord findTaskById(final SQLiteDatabase db, final long rowId)
    throws StorageException {
    // The id is written into the where clause with %d, so only a number reaches the SQL and no
    // whereArgs are needed; no matching row gives null.
    final Cursor cursor = db.query("t", DetailRecord.getColumnNames(),
        StringFormat.format("%s=%d", "i", rowId), null, null, null, null, "1");
    if (cursor == null) throw new StorageException();
    final DetailRecord ret = cursor.moveToNext() ? new DetailRecord(cursor) : null;
    cursor.close();
    return ret;
  }

  static ArrayList<DetailRecord> listTasksByParent(final SQLiteDatabase db, final long entityId)
    throws StorageException {
    // Matches on column "j" of table "t", not "p"; returns null rather than an empty list when
    // nothing matches.
    final Cursor cursor = db.query("t", DetailRecord.getColumnNames(),
        StringFormat.format("%s=%d", "j", entityId), null, null, null, null);
    if (cursor == null) throw new StorageException();
    final ArrayList<DetailRecord> ret;
    if (cursor.getCount() > 0) {
      ret = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        ret.add(new DetailRecord(cursor));
      }
    } else {
      ret = null;
    }
    cursor.close();
    return ret;
  }

  /**
   * Selects by column "p" through OrganizerOpenHelper.equalsClause. Returns null when nothing matches.
   */
  static ArrayList<UnitRow> listUnitsByParent(final SQLiteDatabase db, final long parentId)
    throws StorageException {
    final Cursor cursor = db.query("s", UnitRow.getColumnNames(),
        OrganizerOpenHelper.equalsClause("p", parentId), null, null, null, null);
    if (cursor == null) throw new StorageException();
    final ArrayList<UnitRow> ret;
    if (cursor.getCount() > 0) {
      ret = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        ret.add(new UnitRow(cursor));
      }
    } else {
      ret = null;
    }
    cursor.close();
    return ret;
  }

  // Collection queries

  static OrganizerRow findCollectionById(final SQLiteDatabase db, final long rowId)
    throws StorageException {
    // Same single-row lookup as findTaskById, on table "c"; null when the id is absent.
    final Cursor cursor = db.query("c", OrganizerRow.getColumnNames(),
        StringFormat.format("%s=%d", "i", rowId), null, null, null, null, "1");
    if (cursor == null) throw new StorageException();
    final OrganizerRow ret = cursor.moveToNext() ? new OrganizerRow(cursor) : null;
    cursor.close();
    return ret;
  }

  static ArrayList<OrganizerRow> listCollectionsByParent(final SQLiteDatabase db, final long parentId)
    throws StorageException {
    // Children are matched on column "j" here, while deleteCollectionTree walks the same table
    // through column "p".
    final Cursor cursor = db.query("c", OrganizerRow.getColumnNames(),
        StringFormat.format("%s=%d", "j", parentId), null, null, null, null);
    if (cursor == null) throw new StorageException();
    final ArrayList<OrganizerRow> ret;
    if (cursor.getCount() > 0) {
      ret = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        ret.add(new OrganizerRow(cursor));
      }
    } else {
      ret = null;
    }
    cursor.close();
    return ret;
  }

  // Item queries

  static ItemRecord findItemById(final SQLiteDatabase db, final long rowId)
    throws StorageException {
    final Cursor cursor = db.query("i", ItemRecord.getColumnNames(),
        StringFormat.format("%s=%d", "i", rowId), null, null, null, null, "1");
    if (cursor == null) throw new StorageException();
    final ItemRecord ret = cursor.moveToNext() ? new ItemRecord(cursor) : null;
    cursor.close();
    return ret;
  }

  static ArrayList<ItemRecord> listItemsByParent(final SQLiteDatabase db, final long entityId)
    throws StorageException {
    // Items are matched on column "t" of table "i"; deleteTaskTree relies on this to collect the
    // item ids under each removed task.
    final Cursor cursor = db.query("i", ItemRecord.getColumnNames(),
        StringFormat.format("%s=%d", "t", entityId), null, null, null, null);
    if (cursor == null) throw new StorageException();
    final ArrayList<ItemRecord> ret;
    if (cursor.getCount() > 0) {
      ret = new ArrayList<>(cursor.getCount());
      while (cursor.moveToNext()) {
        ret.add(new ItemRecord(cursor));
      }
    } else {
      ret = null;
    }
    cursor.close();
    return ret;
  }

  // Unit queries

  static UnitRow findUnitById(final SQLiteDatabase db, final long rowId)
    throws StorageException {
    // Single-row lookup on table "s" keyed by "i"; null when absent.
    final Cursor cursor = db.query("s", UnitRow.getColumnNames(),
        StringFormat.format("%s=%d", "i", rowId), null, null, null, null, "1");
    if (cursor == null) throw new StorageException();
    final UnitRow ret = cursor.moveToNext() ? new UnitRow(cursor) : null;
    cursor.close();
    return ret;
  }

  /**
   * Recomputes "qt" of one task as its own quantity plus the "qt" of every child, writes it only
   * when the text changed, and then repeats for the parent. Example: own "qu" of "1.5" with flag
   * 0x200 set and children holding "2" and "0.25" give a sum of 3.75, formatted with the largest
   * countDecimals result of the three strings. now and dateFormat are only passed on to the
   * recursive call.
   */
  public static void refreshSummaryValue(final SQLiteDatabase db, final long entityId, final Date now,
                                         final SimpleDateFormat dateFormat)
    throws StorageException {
    boolean isFilled = false;
    long parentId = 0L;
    String quantityPrefix = null;
    String summaryValue = null;
    int children = 0;

    final Cursor cursor = db.query("t", new String[] { "p", "c", "qu", "qt", "u" },
        StringFormat.format("%s=%d", "i", entityId), null, null, null, null, null);
    if (cursor == null) {
      throw new StorageException();
    }
    // A missing task leaves isFilled false and the method returns without writing anything.
    if (cursor.moveToNext()) {
      isFilled = true;
      parentId = cursor.isNull(0) ? 0L : cursor.getLong(0);
      // the own quantity only counts when flag 0x200 is set
      quantityPrefix = (cursor.getInt(1) & 0x200) != 0 ? cursor.getString(2) : null;
      summaryValue = cursor.getString(3);
      // Column "u" decides whether the child query runs at all; when it is 0 only the task's own
      // quantity counts.
      children = cursor.getInt(4);
    }
    cursor.close();

    if (!isFilled) {
      return;
    }

    // With no own quantity and no child values the result is null, which clears "qt" if it was
    // set.
    boolean hasValue = quantityPrefix != null;
    int decimals = quantityPrefix != null ? DisplayUtils.countDecimals(quantityPrefix) : 0;
    double sum = 0.0;
    if (quantityPrefix != null) {
      // A quantity that does not parse leaves sum at 0 but still counts as a value and still feeds
      // the decimals count.
      try {
        sum = Double.parseDouble(quantityPrefix);
      } catch (NumberFormatException ignored) {
      }
    }
    if (children > 0) {
      // Only children with a non-null "qt" are read, so a child without a summary is skipped
      // rather than counted as 0.
      final Cursor cursor2 = db.query("t", new String[] { "qt" },
          StringFormat.format("%s=%d AND %s IS NOT NULL", "p", entityId, "qt"),
          null, null, null, null, null);
      if (cursor2 == null) {
        throw new StorageException();
      }
      if (cursor2.getCount() > 0) {
        while (cursor2.moveToNext()) {
          final String childValue = cursor2.getString(0);
          if (childValue != null) {
            try {
              sum += Double.parseDouble(childValue);
            } catch (NumberFormatException ignored) {
            }
            decimals = Math.max(decimals, DisplayUtils.countDecimals(childValue));
          }
        }
        // Any returned child row marks a value even if none parsed, so the result is then a
        // formatted 0 rather than null.
        hasValue = true;
      }
      cursor2.close();
    }
    final String newValue = !hasValue ? null : Task.numberFormat(decimals).format(sum);
    // Comparing the formatted strings avoids a write, and the climb to the parent, when nothing
    // changed.
    if (!StringUtils.equalStrings(newValue, summaryValue)) {
      final ContentValues cv = new ContentValues(1);
      cv.put("qt", newValue);
      // The flags and the recursion happen only when the update touched a row, so the upward walk
      // stops at the first unchanged level.
      if (db.update("t", cv, StringFormat.format("%s=%d", "i", entityId),
                         null) != 0) {
        // Records the change in the task's message flags through RecordStore with mask 8192.
        RecordStore.orMessageFlags(db, 8192, entityId, 2);
        if (parentId > 0L) {
          refreshSummaryValue(db, parentId, now, dateFormat);
        }
      }
    }
  }

  /**
   * Sets "w" only while it is still NULL, so a second call keeps the first stamp. The date goes in
   * as a quoted literal, so dateFormat must produce text without single quotes.
   */
  public static void touchUpdatedDate(final SQLiteDatabase db, final long entityId, final Date now,
                                      final SimpleDateFormat dateFormat) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s='%s' WHERE %s=%d AND %s IS NULL", "t",
        "w", dateFormat.format(now), "i", entityId, "w"));
  }

  /**
   * Succeeds only on a 0 to 1 transition. A task that is missing or already set throws.
   * Then marks the task to be sent (all of its columns, as storing a task does).
   */
  static void setFlagSet(final SQLiteDatabase db, final long entityId) throws StorageException {
    final ContentValues cv = new ContentValues(1);
    cv.put("a", 1);
    if (db.update("t", cv,
        StringFormat.format("%s=%d AND %s=%d", "i", entityId, "a", 0),
        null) != 1) {
      throw new StorageException();
    }
    RecordStore.orMessageFlags(db, -1, entityId, 2);
  }

  /**
   * Succeeds only when "a" was nonzero. A task that is missing or already 0 throws.
   * Then marks the task to be sent (all of its columns, as storing a task does).
   */
  static void clearFlagSet(final SQLiteDatabase db, final long entityId) throws StorageException {
    final ContentValues cv = new ContentValues(1);
    cv.put("a", 0);
    if (db.update("t", cv,
        StringFormat.format("%s=%d AND %s!=%d", "i", entityId, "a", 0),
        null) != 1) {
      throw new StorageException();
    }
    RecordStore.orMessageFlags(db, -1, entityId, 2);
  }

  /**
   * No affected-row check here: a missing task changes nothing in "t", yet the message flags are
   * still ORed with 262144.
   */
  static void incrementCs(final SQLiteDatabase db, final long entityId) throws StorageException {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s+1 WHERE %s=%d",
        "t", "cs", "cs", "i", entityId));
    RecordStore.orMessageFlags(db, 262144, entityId, 2);
  }

  /**
   * Recomputes the progress value "h" of a task from its children and, when it changed, appends
   * the new value through insertRecord. Each child adds a share out of 1000000 and the average is
   * scaled by 99/100, so even a fully complete set tops out at 990000. With shouldUpdateParents
   * the same runs on each ancestor.
   */
  public static void updateProgress(final SQLiteDatabase db, final long entityId, final Date now,
                                    final SimpleDateFormat dateFormat,
                                    final boolean shouldUpdateParents)
    throws StorageException {
    long parentId = 0L;
    int flags = 0;
    // These defaults make a missing task fail the check below, since flags 0 lacks bit 8, so the
    // method returns.
    int stage = 2;
    int count = 0;

    final Cursor cursor = db.query("t", new String[] { "p", "c", "s", "cs" },
        StringFormat.format("%s=%d", "i", entityId), null, null, null, null, "1");
    if (cursor == null) {
      throw new StorageException();
    }
    if (cursor.moveToNext()) {
      parentId = cursor.isNull(0) ? 0L : cursor.getLong(0);
      flags = cursor.getInt(1);
      stage = cursor.getInt(2);
      count = cursor.getInt(3);
    }
    cursor.close();

    // Only tasks with bit 8 set in "c", bit 2 clear in "s" and bit 0x80 clear in "c" are
    // recomputed; all others keep their stored "h".
    if (((flags & 8) == 0) ||
        ((stage & 2) != 0) ||
        ((flags & 0x80) != 0)) {
      return;
    }

    final Cursor cursor2 = db.query("t", new String[] { "c", "cd", "ct", "h", "k" },
        OrganizerOpenHelper.equalsClause("p", entityId), null, null, null, null, null);
    if (cursor2 == null) {
      throw new StorageException();
    }
    int value = 1000000;
    // each counted entry adds a full share of 1000000
    long totalValue = 1000000 * count;
    // Every child raises count. A child with nonzero "k" adds a full share; with bit 8 it adds its
    // own "h", or nothing when NULL; with bit 0x80, valid "cd" and "ct" and cd below ct it adds
    // the fraction, and at or above ct a full share; any other child adds nothing.
    while (cursor2.moveToNext()) {
      count++;
      if (cursor2.getInt(4) == 0) {
        final int flags2 = cursor2.getInt(0);
        if ((flags2 & 8) != 0) {
          if (cursor2.isNull(3)) continue;
          value = cursor2.getInt(3);
          totalValue += value;
          continue;
        }
        if ((flags2 & 0x80) == 0 || cursor2.isNull(1) || cursor2.isNull(2)) continue;
        final int extent = cursor2.getInt(1);
        final int score = cursor2.getInt(2);
        if (extent < 0 || score <= 0) continue;
        if (extent < score) {
          // Example: "cd" of 1 and "ct" of 4 give 1 * 1000000 / 4 = 250000.
          value = (int) (extent * 1000000 / score);
          value = Math.min(value, 1000000);
          value = Math.max(value, 0);
          totalValue += value;
          continue;
        }
      }
      totalValue += 1000000L;
    }
    cursor2.close();
    if (count > 0) {
      // Example: "cs" of 0 and two children, one full and one at 250000, give total 1250000 and
      // count 2, so 99 * 1250000 / 200 = 618750.
      value = (int) (99 * totalValue / (100 * count));
      value = Math.min(value, 1000000);
      value = Math.max(value, 0);
    } else {
      // No counted entries and no children give a progress of 0.
      value = 0;
    }
    final ContentValues cv = new ContentValues(1);
    cv.put("h", value);
    // The where clause skips a row whose "h" already equals value, so insertRecord runs only on a
    // real change.
    if (db.update("t", cv,
        StringFormat.format("%s=%d AND (%s IS NULL OR %s!=%d)",
            "i", entityId, "h", "h", value),
        null) > 0) {
      // The progress row gets the new value with no text, reference or sub-value, and now as both
      // its date and its modified date.
      insertRecord(db, entityId, value, null, null, null, now, now, dateFormat);
    }

    // Unlike refreshSummaryValue, the climb continues even when this level did not change.
    if (shouldUpdateParents && parentId != 0L) {
      updateProgress(db, parentId, now, dateFormat, true);
    }
  }

  /**
   * Appends one row to table "p" for a task: "t", "m" and "d" always, the other columns only when
   * their argument is non-null.
   */
  public static void insertRecord(final SQLiteDatabase db, final long entityId, final Integer value,
                                  final String detailText, final String reference,
                                  final String subValue,
                                  final Date date, final Date modifiedDate,
                                  final SimpleDateFormat dateFormat)
    throws StorageException {
    final ContentValues cv = new ContentValues(4);
    cv.put("t", entityId);
    cv.put("m", dateFormat.format(modifiedDate));
    if (detailText != null) cv.put("o", detailText);
    if (reference != null) cv.put("r", reference);
    if (subValue != null) cv.put("a", subValue);
    // value is clamped into 0..1000000, e.g. 1200000 is stored as 1000000 and -5 as 0.
    if (value != null) {
      final int clamped;
      if (value < 0) {
        clamped = 0;
      } else if (value > 1000000) {
        clamped = 1000000;
      } else clamped = value;
      cv.put("v", clamped);
    }
    cv.put("d", dateFormat.format(date));
    // SQLiteDatabase.insert returns -1 on failure, which is turned into StorageException.
    if (db.insert("p", null, cv) < 1) {
      throw new StorageException();
    }
  }

  // Follows the parent column upwards; false when a cycle is found before reaching a root
  public static boolean isRootReachable(final SQLiteDatabase db, final long entityId,
                                        final String table, final String idColumn, final String parentColumn)
    throws StorageException {
    Long current = entityId;
    final Set<Long> visited = new HashSet<>();
    final String[] columns = new String[] { parentColumn };
    while (true) {
      // The start id goes into visited too, so a chain that leads back to it is caught. Example: 5
      // points to 7 and 7 points to 5; the second lookup finds 5 already visited and returns
      // false.
      visited.add(current);
      final Cursor cursor = db.query(table, columns,
          StringFormat.format("%s=%d", idColumn, current), null, null, null, null, "1");
      if (cursor == null) {
        throw new StorageException();
      }

      final Long next;
      try {
        if (cursor.moveToNext()) {
          next = cursor.isNull(0) ? null : cursor.getLong(0);
        } else {
          // A missing row anywhere along the chain, the start included, throws instead of giving
          // an answer.
          throw new StorageException();
        }
      } finally {
        // finally closes the cursor on the normal path and on the throw alike.
        cursor.close();
      }

      if (next == null) {
        return true;
      }
      if (visited.contains(next)) {
        return false;
      }
      current = next;
    }
  }

  /**
   * Removes a task and updates what depends on it. Descendants are gathered breadth-first and
   * their ranks closed; their ids and item ids go into rowIds and viewRowIds when those are
   * non-null, and their keys are reported through RecordStore.upsertChannel. Then the root row is
   * deleted and the parent's counters, sibling positions, summary and progress are adjusted. It
   * returns true or throws.
   */
  public static boolean deleteTaskTree(final SQLiteDatabase db, final DetailRecord detail,
                                       final Date now,
                                       final SimpleDateFormat dateFormat,
                                       final ArrayList<Long> rowIds,
                                       final ArrayList<Long> viewRowIds)
    throws StorageException {
    final ArrayList<DetailRecord> taskList = new ArrayList<>();

    taskList.add(detail);
    if (detail.childCount > 0) {
      // taskList grows inside this loop and size() is reread on each pass, so every newly added
      // child is queried for its own children in turn.
      for (int i = 0; i < taskList.size(); i++) {
        final DetailRecord parent = taskList.get(i);
        final Cursor cursor = db.query("t", DetailRecord.getColumnNames(),
            OrganizerOpenHelper.equalsClause("p", parent.id), null, null, null, null);
        if (cursor == null) throw new StorageException();
        while (cursor.moveToNext()) {
          taskList.add(new DetailRecord(cursor));
        }
        cursor.close();
      }
    }

    ArrayList<DetailRecord> highBranchTasks = null;
    ArrayList<DetailRecord> lowBranchTasks = null;
    // Ranks are gathered before anything changes, so closeRanks can order them against the stored
    // values.
    for (final DetailRecord selected : taskList) {
      if (selected.primaryRank != null) {
        if (highBranchTasks == null) {
          highBranchTasks = new ArrayList<>();
        }
        highBranchTasks.add(selected);
      }
      if (selected.secondaryRank != null) {
        if (lowBranchTasks == null) {
          lowBranchTasks = new ArrayList<>();
        }
        lowBranchTasks.add(selected);
      }
    }

    closeRanks(db, highBranchTasks, lowBranchTasks);

    for (final DetailRecord selected : taskList) {
      if (rowIds != null) {
        rowIds.add(selected.id);
      }
      if (viewRowIds != null) {
        final ArrayList<ItemRecord> itemList =
          listItemsByParent(db, selected.id);
        if (itemList != null) {
          for (final ItemRecord item : itemList) {
            viewRowIds.add(item.id);
          }
        }
      }
      if (selected.key != null) {
        RecordStore.upsertChannel(db, selected.key, now, dateFormat, 2);
      }
    }

    // Only the row with detail.id is deleted here; the method throws if that row is already gone.
    final int count = db.delete("t", StringFormat.format("%s=%d",
        "i", detail.id), null);
    if (count <= 0) throw new StorageException();

    if (detail.parentId != 0) {
      adjustTaskUnits(db, detail.parentId, -1);
    }
    // The unit total drops by the whole subtree size, e.g. a task with two descendants subtracts
    // 3.
    decrementTotal(db, detail.unitId, taskList.size());
    // Sibling tasks above detail.position under the same parent move down by one to close the gap.
    incrementFlagTree(db, detail.id, detail.parentId, detail.unitId, detail.position, now, dateFormat);
    // The summary needs refreshing only when the removed task had a quantity, while the parent's
    // progress is refreshed whenever a parent exists.
    if (detail.parentId != 0 && detail.quantity != null) {
      refreshSummaryValue(db, detail.parentId, now, dateFormat);
    }
    if (detail.parentId != 0) {
      updateProgress(db, detail.parentId, now, dateFormat, true);
    }

    return count > 0;
  }

  /**
   * Exactly one row must be deleted; after that the item's key and amount are passed to
   * RecordStore.upsertCount with 7.
   */
  static void deleteItem(final SQLiteDatabase db, final ItemRecord detail,
                         final Date now, final SimpleDateFormat dateFormat)
    throws StorageException {
    if (db.delete("i", StringFormat.format("%s=%d",
        "i", detail.id), null) != 1) throw new StorageException();

    if (detail.key != null) {
      RecordStore.upsertCount(db, detail.key, detail.amount, now, dateFormat, 7);
    }
  }

  static boolean deleteCollectionTree(final SQLiteDatabase db, final OrganizerRow navigator,
                                      final Date now,
                                      final SimpleDateFormat dateFormat)
    throws StorageException {
    // state + 1 is only a capacity hint; the walk below adds as many rows as it finds.
    final ArrayList<OrganizerRow> navigatorList = new ArrayList<>(navigator.state + 1);
    navigatorList.add(navigator);
    // A state of 0 skips the descendant walk, so only the given collection is processed.
    if (navigator.state > 0) {
      for (int i = 0; i < navigatorList.size(); i++) {
        final OrganizerRow parent = navigatorList.get(i);
        final Cursor cursor = db.query("c", OrganizerRow.getColumnNames(),
            OrganizerOpenHelper.equalsClause("p", parent.id),
            null, null, null, null);
        if (cursor == null) throw new StorageException();
        while (cursor.moveToNext()) {
          navigatorList.add(new OrganizerRow(cursor));
        }
        cursor.close();
      }
    }
    for (final OrganizerRow selected : navigatorList) {
      // decrementChildCount runs for every collection in the subtree before any row is deleted.
      decrementChildCount(db, selected.id);
      if (selected.name != null) {
        RecordStore.upsertChannel(db, selected.name, now, dateFormat, 1);
      }
    }

    final int count = db.delete("c", OrganizerOpenHelper.equalsClause("i", navigator.id),
                                                                     null);
    if (count <= 0) throw new StorageException();

    // timeMillis serves as the parent id here and below; 0 means there is no parent counter to
    // adjust.
    if (navigator.timeMillis != 0L) {
      adjustCollectionUnits(db, navigator.timeMillis, -1);
    }
    // Closes the sibling gap at navigator.kind, with dueMillis limiting the selection when there
    // is no parent.
    decrementSubtreeCounts(db, navigator.id, navigator.timeMillis, navigator.dueMillis, navigator.kind, now, dateFormat);
    return count > 0;
  }

  /**
   * Deletes a unit and its sub-units. For every unit found, collection names and task keys are
   * reported and task ranks are closed. After the root row is deleted, each unit key other than
   * "!" is reported and sibling positions are closed.
   */
  static boolean deleteUnitTree(final SQLiteDatabase db, final UnitRow unit,
                                final Date now, final SimpleDateFormat dateFormat)
    throws StorageException {
    final ArrayList<UnitRow> pairList = new ArrayList<>();
    pairList.add(unit);
    if (unit.childCount > 0) {
      for (int i = 0; i < pairList.size(); i++) {
        final UnitRow parentPair = pairList.get(i);
        // listUnitsByParent returns null for a unit without children, hence the null check before
        // addAll.
        final ArrayList<UnitRow> subUnitList =
                listUnitsByParent(db, parentPair.id);
        if (subUnitList != null) {
          pairList.addAll(subUnitList);
        }
      }
    }
    // Unlike deleteTaskTree these lists are never null, and closeRanks accepts either form.
    final ArrayList<DetailRecord> highBranchTasks = new ArrayList<>();
    final ArrayList<DetailRecord> lowBranchTasks = new ArrayList<>();
    for (final UnitRow curPair : pairList) {
      final ArrayList<OrganizerRow> navigatorList =
                listCollectionsByParent(db, curPair.id);
      if (navigatorList != null) {
        for (final OrganizerRow navigator : navigatorList) {
          if (navigator.name != null) {
            RecordStore.upsertChannel(db, navigator.name, now, dateFormat, 1);
          }
        }
      }
      final ArrayList<DetailRecord> detailList =
                listTasksByParent(db, curPair.id);
      if (detailList != null) {
        for (final DetailRecord detail : detailList) {
          if (detail.key != null) {
            RecordStore.upsertChannel(db, detail.key, now, dateFormat, 2);
          }
          if (detail.primaryRank != null) {
            highBranchTasks.add(detail);
          }
          if (detail.secondaryRank != null) {
            lowBranchTasks.add(detail);
          }
        }
      }
    }

    closeRanks(db, highBranchTasks, lowBranchTasks);

    final int count = db.delete("s", OrganizerOpenHelper.equalsClause("i", unit.id), null);
    // Exactly one row must be deleted; zero throws.
    if (count != 1) throw new StorageException();
    for (final UnitRow curPair : pairList) {
      if (curPair.key != null && !curPair.key.equals("!")) {
        RecordStore.upsertChannel(db, curPair.key, now, dateFormat, 0);
      }
    }

    // The parent unit's "u" drops by one, matching the removed child.
    if (unit.parentId != 0L) {
      adjustUnitUnits(db, unit.parentId, -1);
    }
    decrementFlagTree(db, unit.id, unit.parentId, unit.position, now, dateFormat);
    return count > 0;
  }

  /**
   * Adds deltaValue to "g" of one task. A negative delta adds "AND g>=n", so a row whose "g" is
   * smaller than the decrement stays unchanged instead of going negative. Example: -3 on task 5
   * gives UPDATE t SET g=g-3 WHERE i=5 AND g>=3.
   */
  public static void adjustTaskField(final SQLiteDatabase db, final long entityId, final int deltaValue) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s%s%d WHERE %s=%d %s",
            "t", "g", "g",
            deltaValue >= 0 ? "+" : "-", Math.abs(deltaValue),
            "i", entityId, deltaValue >= 0 ? "" :
                    StringFormat.format("AND %s>=%d", "g", -deltaValue)));
  }

  /**
   * Same guarded pattern as adjustTaskField, on column "mc".
   */
  public static void adjustMountCount(final SQLiteDatabase db, final long entityId, final int deltaValue) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s%s%d WHERE %s=%d %s",
            "t", "mc", "mc",
            deltaValue >= 0 ? "+" : "-", Math.abs(deltaValue),
            "i", entityId, deltaValue >= 0 ? "" :
                    StringFormat.format("AND %s>=%d", "mc", -deltaValue)));
  }

  /**
   * Sign and magnitude are written separately, so -2 becomes "u=u-2" on the collection row with id
   * navigatorId.
   */
  public static void adjustCollectionUnits(final SQLiteDatabase db, final long navigatorId, final int units) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s%s%d WHERE %s=%d",
            "c", "u", "u",
            units >= 0 ? "+" : "-", Math.abs(units),
            "i", navigatorId, units >= 0 ? "" :
                    StringFormat.format("AND %s>=%d", "u", -units)));
  }

  /**
   * Same guarded pattern as adjustTaskField, on column "u" of table "t".
   */
  public static void adjustTaskUnits(final SQLiteDatabase db, final long entityId, final int units) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s%s%d WHERE %s=%d %s",
            "t", "u", "u",
            units >= 0 ? "+" : "-", Math.abs(units),
            "i", entityId, units >= 0 ? "" :
                    StringFormat.format("AND %s>=%d", "u", -units)));
  }

  /**
   * Sign is built as in adjustCollectionUnits, on column "u" of table "s".
   */
  public static void adjustUnitUnits(final SQLiteDatabase db, final long unitId, final int units) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s%s%d WHERE %s=%d",
            "s", "u", "u",
            units >= 0 ? "+" : "-", Math.abs(units),
            "i", unitId, units >= 0 ? "" :
                    StringFormat.format("AND %s>=%d", "u", -units)));
  }

  /**
   * Sign is built as in adjustCollectionUnits, on column "t" of table "s".
   */
  public static void adjustUnitTotal(final SQLiteDatabase db, final long unitId, final int units) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s%s%d WHERE %s=%d",
            "s", "t", "t",
            units >= 0 ? "+" : "-", Math.abs(units),
            "i", unitId, units >= 0 ? "" :
                    StringFormat.format("AND %s>=%d", "t", -units)));
  }

  /**
   * Lowers "g" by one, never below zero through "g>=1", on each task whose "i" appears in column
   * "t" of the rows of table "ct" that have "d" of 0 and "c" equal to navigatorId.
   */
  public static void decrementChildCount(final SQLiteDatabase db, final long navigatorId) {
    db.execSQL(StringFormat.format(
            "UPDATE %s SET %s=%s-1 WHERE %s>=1 AND %s IN (SELECT ct.%s FROM %s AS ct WHERE ct.%s=0 AND ct.%s=%d)",
            "t", "g", "g",
            "g", "i",
            "t", "ct", "d", "c", navigatorId));
  }

  /**
   * Same guard on "mc", for tasks whose "i" appears in column "t" of the "mt" rows whose "m"
   * equals mountId.
   */
  public static void decrementMountCountByMount(final SQLiteDatabase db, final long mountId) {
    db.execSQL(StringFormat.format(
            "UPDATE %s SET %s=%s-1 WHERE %s>=1 AND %s IN (SELECT mt.%s FROM %s AS mt WHERE mt.%s=%d)",
            "t", "mc", "mc", "mc",
            "i",
            "t", "mt", "m", mountId));
  }

  /**
   * As decrementMountCountByMount, but the "mt" rows are picked by their own "i".
   */
  public static void decrementMountCountById(final SQLiteDatabase db, final long rowId) {
    db.execSQL(StringFormat.format(
            "UPDATE %s SET %s=%s-1 WHERE %s>=1 AND %s IN (SELECT mt.%s FROM %s AS mt WHERE mt.%s=%d)",
            "t", "mc", "mc", "mc",
            "i",
            "t", "mt", "i", rowId));
  }

  /**
   * Closes a gap in the "e" positions of collections sharing a parent. Each sibling with "e" above
   * kind, other than navigatorId, is first selected for RecordStore.orFlagsBySelect with 128, then
   * loses one from "e" and gets "m" stamped. The flagging must come first, as after the decrement
   * the same "e>kind" test would select a different set. A parentId of 0 also limits the selection
   * by "j" and stateId.
   */
  static void decrementSubtreeCounts(final SQLiteDatabase db, final long navigatorId, final long parentId,
                                           final long stateId, final int kind,
                                           final Date now,
                                           final SimpleDateFormat dateFormat)
    throws StorageException {
    RecordStore.orFlagsBySelect(db, 128,
        StringFormat.format("%s %s AND %s>%d AND %s!=%d",
            parentId == 0L ?
                OrganizerOpenHelper.formatEqualsClause("j", stateId, "AND") :
                "",
            OrganizerOpenHelper.equalsClause("p", parentId),
                "e", kind, "i", navigatorId), 1);
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s-1, %s='%s' WHERE %s %s AND %s>%d AND %s!=%d",
            "c", "e", "e",
            "m", dateFormat.format(now),
            parentId == 0L ? OrganizerOpenHelper.formatEqualsClause("j", stateId, "AND") : "",
            OrganizerOpenHelper.equalsClause("p", parentId),
            "e", kind, "i", navigatorId));
  }

  /**
   * Opening counterpart of decrementSubtreeCounts: ">=" includes the sibling already at kind, so
   * with kind 2 the positions 2 and 3 become 3 and 4. Flags are set before the update for the same
   * reason.
   */
  static void incrementSubtreeCounts(final SQLiteDatabase db, final long navigatorId, final long parentId,
                                           final long stateId, final int kind,
                                           final Date now,
                                           final SimpleDateFormat dateFormat)
    throws StorageException {
    RecordStore.orFlagsBySelect(db, 128,
      StringFormat.format("%s %s AND %s>=%d AND %s!=%d",
        parentId == 0L ?
          OrganizerOpenHelper.formatEqualsClause("j", stateId, "AND") :
          "",
        OrganizerOpenHelper.equalsClause("p", parentId),
        "e", kind, "i", navigatorId), 1);
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s+1, %s='%s' WHERE %s %s AND %s>=%d AND %s!=%d",
            "c", "e", "e",
            "m", dateFormat.format(now),
            parentId == 0L ? OrganizerOpenHelper.formatEqualsClause("j", stateId, "AND") : "",
            OrganizerOpenHelper.equalsClause("p", parentId),
                "e", kind, "i", navigatorId));
  }

  /**
   * For units, siblings under parentId with "e" above version, other than rowId, get 32 ORed into
   * "m" of their "us" rows, matched by "o", and then lose one from "e" and get "m" stamped. The
   * "us" update runs first so its subquery still sees the old positions.
   */
  static void decrementFlagTree(final SQLiteDatabase db, final long rowId, final long parentId,
                                      final int version,
                                      final Date now,
                                      final SimpleDateFormat dateFormat) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s|%d WHERE %s IN (SELECT s.%s FROM %s AS s WHERE %s AND s.%s>%d AND s.%s!=%d)",
            "us", "m", "m", 32,
            "o",
            "i", "s",
            OrganizerOpenHelper.prefixedEqualsClause("s.", "p", parentId),
            "e", version, "i", rowId));
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s-1, %s='%s' WHERE %s AND %s>%d AND %s!=%d",
            "s", "e", "e",
            "m", dateFormat.format(now),
            OrganizerOpenHelper.equalsClause("p", parentId),
            "e", version, "i", rowId));
  }

  /**
   * Opening counterpart of decrementFlagTree: ">=" moves each sibling at or above version up by
   * one, after the same "us" flagging.
   */
  static void incrementUnitPositions(final SQLiteDatabase db, final long rowId, final long parentId,
                                     final int version,
                                     final Date now,
                                     final SimpleDateFormat dateFormat) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s|%d WHERE %s IN (SELECT s.%s FROM %s AS s WHERE %s AND s.%s>=%d AND s.%s!=%d)",
            "us", "m", "m", 32,
            "o",
            "i", "s",
            OrganizerOpenHelper.prefixedEqualsClause("s.", "p", parentId),
            "e", version, "i", rowId));
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s+1, %s='%s' WHERE %s AND %s>=%d AND %s!=%d",
            "s", "e", "e",
            "m", dateFormat.format(now),
            OrganizerOpenHelper.equalsClause("p", parentId),
            "e", version, "i", rowId));
  }

  /**
   * Lowers "e" by one for sibling tasks above version, after ORing 268435456 into "m" of their
   * "ut" rows, and stamps "mo"; deleteTaskTree uses it to close the gap a removed task leaves. A
   * parentId of 0 adds "j=stateId", so root tasks are limited to one "j".
   */
  static void incrementFlagTree(final SQLiteDatabase db, final long rowId, final long parentId,
                                      final long stateId, final int version,
                                      final Date now,
                                      final SimpleDateFormat dateFormat) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s|%d WHERE %s IN (SELECT t.%s FROM %s AS t WHERE %s %s AND t.%s>%d AND t.%s!=%d)",
            "ut", "m", "m", 268435456,
            "o", "i", "t",
            parentId == 0L ?
                    StringFormat.format("t.%s=%d AND",
                            "j", stateId) :
                    "",
            OrganizerOpenHelper.equalsClause("p", parentId),
            "e", version, "i", rowId));
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s-1, %s='%s' WHERE %s %s AND %s>%d AND %s!=%d",
            "t", "e", "e",
            "mo", dateFormat.format(now),
            parentId == 0L ? StringFormat.format("%s=%d AND",
                    "j", stateId) : "",
            OrganizerOpenHelper.equalsClause("p", parentId),
            "e", version, "i", rowId));
  }

  /**
   * Opening counterpart: siblings at or above version move up by one and get the same "ut" flag
   * first.
   */
  static void incrementTaskPositions(final SQLiteDatabase db, final long rowId, final long parentId,
                                     final long stateId, final int version,
                                     final Date now,
                                     final SimpleDateFormat dateFormat) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s|%d WHERE %s IN (SELECT t.%s FROM %s AS t WHERE %s %s AND t.%s>=%d AND t.%s!=%d)",
            "ut", "m", "m", 268435456,
            "o", "i", "t",
            parentId == 0L ?
                    StringFormat.format("t.%s=%d AND",
                            "j", stateId) :
                    "",
            OrganizerOpenHelper.equalsClause("p", parentId),
            "e", version, "i", rowId));
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s+1, %s='%s' WHERE %s %s AND %s>=%d AND %s!=%d",
            "t", "e", "e",
            "mo", dateFormat.format(now),
            parentId == 0L ? OrganizerOpenHelper.formatEqualsClause("j", stateId, "AND") : "",
            OrganizerOpenHelper.equalsClause("p", parentId),
            "e", version, "i", rowId));
  }

  /**
   * No lower bound here, unlike the guarded adjust helpers; removed is subtracted as given.
   */
  static void decrementTotal(final SQLiteDatabase db, final long stateId, final long removed) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s-%d WHERE %s=%d",
        "s", "t", "t", removed, "i", stateId));
  }

  /**
   * Adds added to "t" of the unit row, with no bound.
   */
  static void incrementTotal(final SQLiteDatabase db, final long stateId, final long added) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s+%d WHERE %s=%d",
            "s", "t", "t", added, "i", stateId));
  }

  /**
   * Shifts every non-null "b" above upper down by one across the whole "t" table, not one parent
   * only, skipping row stateId. Example: removing rank 3 turns ranks 4 and 5 into 3 and 4.
   */
  static void decrementB(final SQLiteDatabase db, final long stateId, final int upper) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s-1 WHERE %s IS NOT NULL AND %s>%d AND %s!=%d",
            "t",
            "b", "b",
            "b", "b", upper,
            "i", stateId));
  }

  /**
   * ">=" makes room at upper: with upper 3 the ranks 3 and 4 become 4 and 5.
   */
  static void incrementB(final SQLiteDatabase db, final long stateId, final int upper) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s+1 WHERE %s IS NOT NULL AND %s>=%d AND %s!=%d",
            "t",
            "b", "b",
            "b", "b", upper,
            "i", stateId));
  }

  /**
   * Same as decrementB, on column "o".
   */
  static void decrementO(final SQLiteDatabase db, final long stateId, final int lower) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s-1 WHERE %s IS NOT NULL AND %s>%d AND %s!=%d",
            "t",
            "o", "o",
            "o", "o", lower,
            "i", stateId));
  }

  /**
   * Same as incrementB, on column "o".
   */
  static void incrementO(final SQLiteDatabase db, final long stateId, final int lower) {
    db.execSQL(StringFormat.format("UPDATE %s SET %s=%s+1 WHERE %s IS NOT NULL AND %s>=%d AND %s!=%d",
            "t",
            "o", "o",
            "o", "o", lower,
            "i", stateId));
  }

  /**
   * Closes the b and o ranks of the tasks being removed, from the highest down. Each decrement
   * shifts only the ranks above the one being removed, so the lower in-memory ranks still match
   * the database when their turn comes. Either list may be null.
   */
  static void closeRanks(final SQLiteDatabase db, final ArrayList<DetailRecord> highBranchTasks,
      final ArrayList<DetailRecord> lowBranchTasks) {
    if (highBranchTasks != null) {
      Collections.sort(highBranchTasks,
          (task, other) -> comparePrimaryRankDescending(task, other));
      for (final DetailRecord selected : highBranchTasks) {
        decrementB(db, selected.id, selected.primaryRank);
      }
    }

    if (lowBranchTasks != null) {
      Collections.sort(lowBranchTasks,
          (task, other) -> compareSecondaryRankDescending(task, other));
      for (final DetailRecord selected : lowBranchTasks) {
        decrementO(db, selected.id, selected.secondaryRank);
      }
    }
  }

  /**
   * Swapped arguments give descending order; both ranks must be non-null, which holds since only
   * tasks with a non-null primaryRank enter that list.
   */
  private static int comparePrimaryRankDescending(final DetailRecord task, final DetailRecord other) {
    return other.primaryRank.compareTo(task.primaryRank);
  }

  /**
   * Descending on secondaryRank, with the same non-null rule for the second list.
   */
  private static int compareSecondaryRankDescending(final DetailRecord task, final DetailRecord other) {
    return other.secondaryRank.compareTo(task.secondaryRank);
  }
}
