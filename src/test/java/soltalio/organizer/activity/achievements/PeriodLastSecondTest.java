/*
 * Checks that an item stamped at 23:59:59 today is counted on today's page of the achievements
 * list and on a task's results screen. freshStart resets the app singletons, opens the database
 * and fixes lastSecond before each test. Each test then stores one item at that instant, builds
 * the screen with Robolectric and reads what the screen lists.
 */
package soltalio.organizer.activity.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.model.DataItem;
import app.data.model.ItemState;
import app.store.Database;
import app.util2.DateUtils;
import soltalio.organizer.R;
import soltalio.organizer.activity.iteration.results.IterationResultsActivity;
import soltalio.organizer.application.Organizer;

/**
 * The period pages pass their last second as the end of the range (AchievementsSlideFragment's
 * getPeriodRange, IterationResultsActivity's tabs): what happened in that second belongs to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PeriodLastSecondTest {

    private Application app;
    private Database db;
    private Date lastSecond;

    @Before
    public void freshStart() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        db = Organizer.getDatabase(app);
        // Today's date at 23:59:59.000. Zeroing the milliseconds puts the item exactly on the last
        // second, rather than some milliseconds into it.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 23);
        day.set(Calendar.MINUTE, 59);
        day.set(Calendar.SECOND, 59);
        day.set(Calendar.MILLISECOND, 0);
        lastSecond = day.getTime();
    }

    @Test
    public void achievementOfTheDaysLastSecondIsOnTheDayPage() throws Exception {
        DataItem editor = new DataItem(lastSecond);
        editor.setName("Late run");
        // saveAchievement must report success, or the page check below would fail for the wrong
        // reason.
        assertTrue(db.saveAchievement(editor));
        AchievementsActivity list = Robolectric.buildActivity(AchievementsActivity.class,
                new Intent(app, AchievementsActivity.class)).setup().get();
        // Page 0 must hold the total, the day heading with today's date code and the item itself,
        // as read through AchievementsTest's page and rows helpers.
        assertEquals(List.of("total 1", "day " + DateUtils.toDateCode(lastSecond), "Late run"),
                AchievementsTest.rows(AchievementsTest.page(list, 0)));
    }

    @Test
    public void resultOfTheDaysLastSecondIsOnTheDayTab() throws Exception {
        long sectionId = db.insertSection(0, "Home", null, null, 1).getId();
        ItemState task = db.createTask();
        task.setSectionId(sectionId);
        task.setName("Gym");
        assertTrue(db.storeRecord(task));
        task = db.getTask(task.getId(), true, false);
        // The rule is added to the task as read back with its repeats, then stored again, so it
        // gets an id that the trace below can point at.
        task.addIteration(db.createIteration(task.getId(), DateUtils.toDateCode(lastSecond), null));
        assertTrue(db.storeRecord(task));
        long ruleId = ((app.data.model.ItemView) db.getTask(task.getId(), true, false).getIterations().get(0)).getId();
        // The trace's hour and minute (23 and 59), its date code and its stamp all match
        // lastSecond.
        db.insertTrace(task.getId(), ruleId, "Gym", 23, 59, DateUtils.toDateCode(lastSecond), lastSecond, "1", null, 0);
        IterationResultsActivity results = Robolectric.buildActivity(IterationResultsActivity.class,
                IterationResultsActivity.createIntent(app, task.getId())).setup().get();
        RecyclerView view = results.findViewById(R.id.air_recycler_view);
        int rows = 0;
        // Counts the rows of view type 2, the type IterationsEffortsTest also searches for before
        // long-clicking a result. No tab is selected here, and exactly one such row means the
        // trace was listed.
        for (int i = 0; i < view.getAdapter().getItemCount(); i++) {
            if (view.getAdapter().getItemViewType(i) == 2) rows++;
        }
        assertEquals(1, rows);
    }
}
