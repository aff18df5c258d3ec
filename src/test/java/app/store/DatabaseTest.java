/*
 * Runs the program's Database against a real SQLite file under Robolectric. It checks what the
 * data layer keeps consistent: positions among siblings, child and task counters, category links,
 * rows owned by a task, and the backup and restore round trip. Each test starts from reset
 * singletons and builds its data through Database methods, using the returned ids as keys. Results
 * are checked through those methods and, for counters with no read method, with direct SQL through
 * sql.
 */
package app.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.model.EditableItem;
import app.data.model.ItemModel;
import app.data.model.ItemRecord;
import app.data.model.ItemRow;
import app.data.model.ItemState;
import app.data.model.ItemSummary;
import app.data.model.ItemView;
import app.data.model.Iteration;
import app.data.model.SyncedRecord;
import app.data.model.Tag;
import app.document.DocumentSource;
import app.thumbnail.ThumbnailCache;
import soltalio.organizer.application.Organizer;

/**
 * Checks through the Database the program creates on Robolectric's SQLite.
 * Counters the interface gives no read for are read with SQL on the same database file.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private Application app;
    private Database db;

    /** Each test gets a fresh Application; the program's singletons start over with it. */
    @Before
    public void freshStart() throws Exception {
        // Resetting the singletons first makes getDatabase build a new Database for this test's
        // Application instead of reusing one from an earlier test.
        soltalio.organizer.FreshStart.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        db = Organizer.getDatabase(app);
        // A first query goes through the Database before any test opens the same file with sql.
        db.getSectionCount();
    }

    /**
     * Every argument is bound as its String form, which is what rawQuery takes.
     */
    private long sql(String query, Object... args) {
        String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) strings[i] = String.valueOf(args[i]);
        // A separate read-only connection is opened per call and closed in finally, so it is never
        // left open between the program's own writes.
        SQLiteDatabase file = SQLiteDatabase.openDatabase(app.getDatabasePath("Organizer").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = file.rawQuery(query, strings)) {
            // Returns column 0 of the first row, or -1 when there is no row or the value is NULL,
            // so a missing row shows up as -1 in a failed assertion.
            return cursor.moveToNext() && !cursor.isNull(0) ? cursor.getLong(0) : -1;
        } finally {
            file.close();
        }
    }

    /**
     * Stores a new task through the normal path and fails the test at once if storeRecord returns
     * false. The id is read after storing.
     */
    private long task(long sectionId, long parentId, String name, long... categoryIds) throws Exception {
        ItemState task = db.createTask();
        task.setSectionId(sectionId);
        task.setParentId(parentId);
        task.setName(name);
        task.setCategoryIds(categoryIds);
        assertTrue(db.storeRecord(task));
        return task.getId();
    }

    @Test
    public void firstStartCreatesVersion22() {
        // Table a and the SQLite user_version both hold 22 after the first open.
        assertEquals(22, sql("SELECT v FROM a"));
        assertEquals(22, sql("PRAGMA user_version"));
    }

    @Test
    public void sectionsCategoriesAndTasksKeepTheirCounters() throws Exception {
        // Sections: two on top, one child; positions and the parent's child count.
        long workId = db.insertSection(0, "Work", null, 0xff0000, 1).getId();
        // Home is inserted at position 1 after Work, so Home gets e 1 and Work is pushed to 2.
        long homeId = db.insertSection(0, "Home", "d", null, 1).getId();
        assertEquals(1, sql("SELECT e FROM s WHERE i=?", homeId));
        assertEquals(2, sql("SELECT e FROM s WHERE i=?", workId));
        long kitchenId = db.insertSection(homeId, "Kitchen", null, null, 1).getId();
        // Adding Kitchen under Home raises Home's u from 0 to 1.
        assertEquals(1, sql("SELECT u FROM s WHERE i=?", homeId));
        assertEquals(2, db.getChildSections(0).size());
        assertEquals("Kitchen", db.getSection(kitchenId).title);
        assertEquals(0xff0000, (int) db.getGroupColor(workId, 0).color);

        // Change and move the child section under Work.
        EditableItem kitchen = (EditableItem) db.openEditor(kitchenId);
        kitchen.setName("Office");
        kitchen.setParentId(workId);
        kitchen.setPosition(1);
        // One save applies name, parent and position together: Home's u drops to 0 and Work's
        // rises to 1.
        assertTrue(db.save(kitchen));
        assertEquals("Office", db.getSection(kitchenId).title);
        assertEquals(0, sql("SELECT u FROM s WHERE i=?", homeId));
        assertEquals(1, sql("SELECT u FROM s WHERE i=?", workId));
        assertEquals(workId, db.getSection(kitchenId).parentId);

        // Categories: one in Home with a child.
        long listsId = db.addCategory(homeId, 0, "Lists", null, null, 1).getId();
        ItemModel child = db.addCategory(homeId, listsId, "Shopping", null, null, 1);
        // Shopping under Lists gives Lists u 1, and Lists is the only category at the top of Home.
        assertEquals(1, sql("SELECT u FROM c WHERE i=?", listsId));
        assertEquals(1, db.listGap(homeId, 0).size());
        assertEquals("Shopping", ((ItemRow) db.listGap(homeId, listsId).get(0)).title);
        assertTrue(db.loadSectionCategoryIds(homeId).contains(child.getId()));
        SyncedRecord moved = (SyncedRecord) db.getCategory(child.getId());
        moved.setName("Groceries");
        moved.setParentId(0);
        // Moving Groceries to the top shifts Lists down. Afterwards Groceries has e 1, Lists has e
        // 2, Lists' u is back to 0, and two categories are at the top.
        assertTrue(db.updateCategory(moved));
        assertEquals(0, sql("SELECT u FROM c WHERE i=?", listsId));
        assertEquals("Groceries", db.getItemRow(child.getId()).title);
        assertEquals(2, db.listGap(homeId, 0).size());
        assertEquals(1, sql("SELECT e FROM c WHERE i=?", child.getId()));
        assertEquals(2, sql("SELECT e FROM c WHERE i=?", listsId));

        // Tasks: a parent with a subtask, linked to a category; task totals and child counts.
        long parentTask = task(homeId, 0, "Clean", listsId);
        long subTask = task(homeId, parentTask, "Windows");
        // Two tasks in Home give t 2. The subtask gives Clean u 1, Clean's g is 1, and ct holds
        // one row linking Clean to Lists.
        assertEquals(2, sql("SELECT t FROM s WHERE i=?", homeId));
        assertEquals(1, sql("SELECT u FROM t WHERE i=?", parentTask));
        assertEquals(1, sql("SELECT g FROM t WHERE i=?", parentTask));
        assertEquals(1, sql("SELECT COUNT(*) FROM ct WHERE c=? AND t=?", listsId, parentTask));
        ItemState loaded = db.getTask(parentTask, true, false);
        assertEquals("Clean", loaded.getName());
        assertArrayEquals(new long[] { listsId }, loaded.getCategoryIds());

        // Change the subtask and move it to Work on top; links change with it.
        ItemState sub = db.getTask(subTask, true, false);
        sub.setName("Doors");
        sub.setParentId(0);
        sub.setSectionId(workId);
        sub.setCategoryIds(new long[] { child.getId() });
        // One storeRecord updates both sections and the old parent: Home t 1, Work t 1, Clean u 0.
        // The moved task ends with g 1 and e 1.
        assertTrue(db.storeRecord(sub));
        assertEquals("Doors", db.getTask(subTask, false, false).getName());
        assertEquals(0, sql("SELECT u FROM t WHERE i=?", parentTask));
        assertEquals(1, sql("SELECT t FROM s WHERE i=?", homeId));
        assertEquals(1, sql("SELECT t FROM s WHERE i=?", workId));
        assertEquals(1, sql("SELECT g FROM t WHERE i=?", subTask));
        assertEquals(1, sql("SELECT e FROM t WHERE i=?", subTask));

        // Delete: the category's links go, the task's count follows; the section takes its tasks.
        assertTrue(db.deleteCategory(db.getItemRow(listsId)));
        assertNull(db.getItemRow(listsId));
        // After Lists is deleted, no ct row with d 0 is left for Clean.
        assertEquals(0, sql("SELECT COUNT(*) FROM ct WHERE t=? AND d=0", parentTask));
        assertTrue(db.deleteTask(db.getTask(subTask, false, false)));
        assertNull(db.getTask(subTask, false, false));
        // Deleting the subtask lowers Work's t to 0.
        assertEquals(0, sql("SELECT t FROM s WHERE i=?", workId));
        // Ranks 1 to 4 alternate between Home and Work; with Home gone, Work's close up to 1 and 2.
        long[] ranked = { task(homeId, 0, "Tiles"), task(workId, 0, "Invoice"), task(homeId, 0, "Paint"), task(workId, 0, "Call") };
        for (int i = 0; i < ranked.length; i++) {
            ItemState marked = db.getTask(ranked[i], true, false);
            // Bookmark and star order both get the same rank, i + 1, so the two columns are
            // checked alike below.
            marked.setBookmark(i + 1);
            marked.setStarOrder(i + 1);
            assertTrue(db.storeRecord(marked));
        }
        assertTrue(db.deleteSection(db.getSection(homeId)));
        for (String rank : new String[] { "b", "o" }) {
            assertEquals(1, sql("SELECT " + rank + " FROM t WHERE i=?", ranked[1]));
            assertEquals(2, sql("SELECT " + rank + " FROM t WHERE i=?", ranked[3]));
        }
        assertNull(db.getSection(homeId));
        // Deleting Home also deletes its tasks and its place among the top sections, so Work moves
        // up to e 1.
        assertNull(db.getTask(parentTask, false, false));
        assertEquals(1, db.getChildSections(0).size());
        assertEquals(1, sql("SELECT e FROM s WHERE i=?", workId));
    }

    @Test
    public void rowsOfATaskAreStoredAndGoWithIt() throws Exception {
        long sectionId = db.insertSection(0, "S", null, null, 1).getId();
        ItemState task = db.getTask(task(sectionId, 0, "Run"), true, false);
        long id = task.getId();

        // With a progress unit set, storeRecord writes one progress history row for the task.
        task.setProgressUnit(40);
        // The iteration is attached to the task and reaches the database through the storeRecord
        // below.
        ItemView iteration = db.createIteration(id, 100, 480);
        iteration.setNotify(true);
        iteration.setDelays("15");
        task.addIteration(iteration);
        // findOrCreate returns the image row whose id the task links to.
        Tag photo = db.findOrCreate("photo.jpg", false, true);
        task.setImageIds(new long[] { photo.id });
        assertTrue(db.storeRecord(task));

        assertEquals(1, db.loadProgressHistory(id).size());
        // addEffort stores the effort directly and returns the record whose id getEffort reads
        // back.
        ItemRecord effort = db.addEffort(id, new Date(1000000L), new Date(4600000L), "laps");
        assertEquals("laps", db.getEffort(effort.getId()).getDescription());
        ItemState loaded = db.getTask(id, true, true);
        assertEquals(1, loaded.getIterations().size());
        ItemView stored = (ItemView) loaded.getIterations().get(0);
        assertTrue(stored.isNotify());
        assertEquals("15", stored.getDelays());
        assertArrayEquals(new long[] { photo.id }, loaded.getImageIds());
        assertEquals("photo.jpg", ((Tag) db.loadImages(new long[] { photo.id }).get(0)).subtitle);
        assertEquals(1, sql("SELECT mc FROM t WHERE i=?", id));

        db.insertTrace(id, stored.getId(), "Run", 0, 0, 100, new Date(), "5", "ok", 0);
        // clearFlag acts on the trace written just above. That trace then comes back from
        // loadIterations with its note.
        assertTrue(db.clearFlag(id, stored.getId(), 100));
        // The window runs from the epoch to one day after now, so it holds the trace dated now.
        ArrayList results = db.loadIterations(id, new Date(0), new Date(System.currentTimeMillis() + 86400000L));
        assertEquals(1, results.size());
        assertEquals("ok", ((Iteration) results.get(0)).note);

        assertTrue(db.deleteTask(loaded));
        // Each table is checked through its t column, so deleteTask must leave none of these rows
        // for the id.
        for (String table : new String[] { "p", "e", "i", "r", "mt" }) {
            assertEquals(table, 0, sql("SELECT COUNT(*) FROM " + table + " WHERE t=?", id));
        }
        // The iteration row is gone as well.
        assertFalse(db.existsById(stored.getId()));
    }

    @Test
    public void completingASubtaskRecordsItsParentsProgress() throws Exception {
        long sectionId = db.insertSection(0, "S", null, null, 1).getId();
        ItemState parent = db.getTask(task(sectionId, 0, "Book"), true, false);
        parent.addComponent(8);
        assertTrue(db.storeRecord(parent));
        ItemState chapter = db.getTask(task(sectionId, parent.getId(), "Ch1"), true, false);
        task(sectionId, parent.getId(), "Ch2");
        chapter.setCompleted(true);
        assertTrue(db.storeRecord(chapter));
        // Completing one of two subtasks through the subtask's own storeRecord writes a history
        // row for the parent; the first entry's second value is 495000.
        assertEquals(495000, ((app.util2.Pair) db.loadProgressHistory(parent.getId()).get(0)).second);
    }

    @Test
    public void backupRestoresTheSameData() throws Exception {
        long sectionId = db.insertSection(0, "Home", null, null, 1).getId();
        long categoryId = db.addCategory(sectionId, 0, "Lists", null, null, 1).getId();
        long taskId = task(sectionId, 0, "Clean", categoryId);
        // The zip goes into the app's cache directory.
        File backup = new File(app.getCacheDir(), "backup.zip");
        try (FileOutputStream out = new FileOutputStream(backup)) {
            assertTrue(db.writeBackup(out));
        }

        // Deleting the section also removes its task, so the restore below has to bring back the
        // section, the category and the task.
        assertTrue(db.deleteSection(db.getSection(sectionId)));
        assertEquals(0, db.getChildSections(0).size());
        assertNull(db.getTask(taskId, false, false));

        // After the restore the same ids address the data again, including the category link and
        // the section's t.
        assertTrue(db.restoreDocument(DocumentSource.fromFile(backup)));
        ItemSummary section = db.getSection(sectionId);
        assertNotNull(section);
        assertEquals("Home", section.title);
        assertEquals("Lists", db.getItemRow(categoryId).title);
        ItemState task = db.getTask(taskId, true, false);
        assertEquals("Clean", task.getName());
        assertEquals(sectionId, task.getSectionId());
        assertArrayEquals(new long[] { categoryId }, task.getCategoryIds());
        assertEquals(1, sql("SELECT t FROM s WHERE i=?", sectionId));
    }

    @Test
    public void backupCarriesATasksPicture() throws Exception {
        long sectionId = db.insertSection(0, "Home", null, null, 1).getId();
        // The picture file is created where ThumbnailCache keeps it, before the image is linked to
        // the task.
        File picture = ThumbnailCache.getCachedFile(app, "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        ItemState task = db.createTask();
        task.setSectionId(sectionId);
        task.setName("Paint");
        task.setImageIds(new long[] { db.findOrCreate("photo.jpg", false, true).id });
        assertTrue(db.storeRecord(task));
        File backup = new File(app.getCacheDir(), "backup.zip");
        try (FileOutputStream out = new FileOutputStream(backup)) {
            assertTrue(db.writeBackup(out));
        }

        // The file is deleted after the backup, so the 3 bytes found afterwards can only come from
        // the zip.
        assertTrue(picture.delete());
        assertTrue(db.restoreDocument(DocumentSource.fromFile(backup)));
        assertEquals(1, db.getTask(task.getId(), true, true).getImageIds().length);
        assertEquals(3, picture.length());
    }
}
