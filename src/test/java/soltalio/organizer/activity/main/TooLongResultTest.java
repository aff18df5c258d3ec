/*
 * Checks, under Robolectric, that the main screen's text-too-long dialog, shown for a row of type
 * 9 with id 1, sends its positive button to IterationResultsActivity for the task that owns that
 * row. freshStart resets the program's singletons and takes the database. The test then stores a
 * section, three tasks and one trace on the last task's iteration. Finally it launches
 * MainActivity and drives the dialog through Robolectric's shadows.
 */
package soltalio.organizer.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import app.data.model.ItemState;
import app.data.model.ItemView;
import app.store.Database;
import soltalio.organizer.activity.iteration.results.IterationResultsActivity;
import soltalio.organizer.application.Organizer;

/**
 * The main screen's dialog for a sync text too long: for an iteration result (type 9) its edit
 * button opens the results of the result's task.
 */
@RunWith(RobolectricTestRunner.class)
public class TooLongResultTest {

    /**
     * Both fields are set anew in freshStart before each test, after the singletons are reset, so
     * one test's rows never reach another.
     */
    private Application app;
    private Database db;

    @Before
    public void freshStart() throws Exception {
        // Resetting comes first so that the Application and database fetched next belong to this
        // test's fresh state.
        soltalio.organizer.FreshStart.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        db = Organizer.getDatabase(app);
    }

    /**
     * Stores a named task in the given section and returns it read back from the database, so the
     * caller holds the stored row with its id; a failed store fails the test at once.
     */
    private ItemState task(long sectionId, String name) throws Exception {
        ItemState task = db.createTask();
        task.setSectionId(sectionId);
        task.setName(name);
        assertTrue(db.storeRecord(task));
        return db.getTask(task.getId(), true, false);
    }

    @Test
    public void editOfAResultOpensItsTasksResults() throws Exception {
        long sectionId = db.insertSection(0, "S", null, null, 1).getId();
        // Two earlier tasks keep Gym from being the first task stored, so the final check on the
        // "a" extra can tell Gym's id apart from the row id 1 given to the dialog.
        task(sectionId, "Other");
        task(sectionId, "Another");
        ItemState gym = task(sectionId, "Gym");
        // The iteration is only added to the task in memory; the second storeRecord is what writes
        // it.
        gym.addIteration(db.createIteration(gym.getId(), 20300107, 1110));
        assertTrue(db.storeRecord(gym));
        // Reads the task back to get the stored iteration's id, which the trace below refers to.
        long ruleId = ((ItemView) db.getTask(gym.getId(), true, false).getIterations().get(0)).getId();
        // The result row for Gym and its iteration; its note is the same text that is handed to
        // the dialog.
        db.insertTrace(gym.getId(), ruleId, "Gym", 18, 30, 20300107, new Date(), null, "long note", 0);

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Takes the activity start MainActivity made on launch off the queue, so the later read
        // returns only what the dialog's button starts.
        Shadows.shadowOf(main).getNextStartedActivity();
        MainActivity.showTextTooLongDialog(main, 9, 1L, "long note"); // the first result row
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The click can post work to the main looper; idling runs that work before the started
        // intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(IterationResultsActivity.class.getName(), open.getComponent().getClassName());
        // The task id travels as the long extra "a"; the default 0 makes a missing extra fail the
        // check.
        assertEquals(gym.getId(), open.getLongExtra("a", 0));
    }
}
