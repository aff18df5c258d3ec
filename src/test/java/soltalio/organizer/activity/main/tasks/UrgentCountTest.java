/*
 * Checks the tasks drawer's urgent item against stored tasks. It covers the label and count, how
 * the count drops as today's tasks are completed, when the day's award is earned, and an iteration
 * that stops counting once today's result exists. Each test resets the singletons itself and fills
 * the database, and only then starts MainActivity through startDrawer, which gets past the terms
 * screen and returns the drawer fragment. Database changes made after that reach the drawer only
 * through refresh(true, true).
 */
package soltalio.organizer.activity.main.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import app.data.model.ItemState;
import app.store.Database;
import app.util2.DateUtils;
import soltalio.organizer.R;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.application.Organizer;

/** The tasks drawer's urgent item counts the open dated tasks, the list it opens. */
@RunWith(RobolectricTestRunner.class)
public class UrgentCountTest {

    @Test
    public void urgentLabelCountsTheOpenDatedTasks() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        Database db = Organizer.getDatabase(app);
        long sectionId = db.insertSection(0, "Home", null, null, 1).getId();
        for (String name : new String[] {"Call", "Pay", "Read"}) {
            ItemState task = db.createTask();
            task.setSectionId(sectionId);
            task.setName(name);
            // Read stays undated, so only Call and Pay count and the label reads "2".
            if (!name.equals("Read")) task.setDate(DateUtils.toDate(2030, 1, 10));
            assertTrue(db.storeRecord(task));
        }
        TasksDrawerFragment drawer = startDrawer();
        assertEquals("2", drawer.urgentItem.label);
    }

    /**
     * The urgent count is today's open tasks, as the calendars count the day, so the drawer awards
     * the day only once none is left (a task of an earlier day does not hold it).
     */
    @Test
    public void todaysAwardWaitsForTodaysOpenTasks() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Organizer.getSettings(app).setCompactView(true)); // the awards flag
        Database db = Organizer.getDatabase(app);
        long sectionId = db.insertSection(0, "Home", null, null, 1).getId();
        int today = Organizer.getClock(app).today();
        ItemState[] tasks = new ItemState[3];
        for (int i = 0; i < 3; i++) {
            tasks[i] = db.createTask();
            tasks[i].setSectionId(sectionId);
            tasks[i].setName("Task " + i);
            // Tasks 0 and 1 fall today and task 2 two days earlier, so today's open count starts
            // at 2, while task 2 stays open without ever adding to it.
            tasks[i].setDate(i == 2 ? Organizer.getClock(app).addToDate(today, 0, 0, -2) : today);
            tasks[i].setPriority(i == 1 ? 2 : 0);
            assertTrue(db.storeRecord(tasks[i]));
        }
        // The award is checked before the drawer exists, while today's two tasks are still open,
        // so none is earned yet.
        Organizer.getAwardItem(app).checkTodayAward();
        TasksDrawerFragment drawer = startDrawer();
        // Trace: done 0 completes nothing, so the count is 2 with no award; done 1 completes task
        // 0, giving 1 and still no award; done 2 completes task 1, giving 0 and one award,
        // although task 2 is still open.
        for (int done = 0; done <= 2; done++) {
            if (done > 0) {
                tasks[done - 1].setCompleted(true);
                assertTrue(db.storeRecord(tasks[done - 1]));
                // No other award call runs between this refresh and the award check, so at done 2
                // it is the refresh that earns the day.
                drawer.refresh(true, true);
            }
            assertEquals(2 - done, drawer.urgentItem.count);
            assertEquals(done == 2 ? 1 : 0, Organizer.getAwardItem(app).countEarnedAwards());
        }
    }

    /** A repeating task's iteration of the day is open until its result for the day is entered. */
    @Test
    public void iterationWithTodaysResultIsNotUrgent() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Organizer.getSettings(app).setWifiOnly(true)); // the iterations flag
        Database db = Organizer.getDatabase(app);
        ItemState task = db.createTask();
        task.setSectionId(db.insertSection(0, "Home", null, null, 1).getId());
        task.setName("Gym");
        assertTrue(db.storeRecord(task));
        int today = Organizer.getClock(app).today();
        task.addIteration(db.createIteration(task.getId(), today, null));
        task.addComponent(64);
        // A second store writes the iteration and component; the first store was needed so that
        // createIteration had the task's id.
        assertTrue(db.storeRecord(task));
        TasksDrawerFragment drawer = startDrawer();
        // The one open iteration of today counts as one urgent item.
        assertEquals(1, drawer.urgentItem.count);
        long rule = ((app.data.model.ItemView) db.getTask(task.getId(), true, false).getIterations().get(0)).getId();
        // The result for today on the iteration's rule id; after the refresh below the count falls
        // from 1 to 0.
        db.insertTrace(task.getId(), rule, "Gym", 0, 0, today, new java.util.Date(), "1", null, 0);
        drawer.refresh(true, true);
        assertEquals(0, drawer.urgentItem.count);
    }

    /** The tasks drawer of the main screen, started from the launcher with the terms accepted. */
    private static TasksDrawerFragment startDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity first starts the terms screen; answering with result code 2, the code the
        // terms screen returns on agree, lets the main screen go on.
        Intent terms = Shadows.shadowOf(main).getNextStartedActivity();
        Shadows.shadowOf(main).receiveResult(terms, 2, new Intent());
        // Runs the work posted by that result, so the drawer fragment is attached and filled
        // before it is looked up.
        ShadowLooper.idleMainLooper();
        return (TasksDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.at_tasks_drawer_fragment);
    }
}
