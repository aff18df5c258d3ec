/*
 * Builds a fresh database for each test and adds dated open tasks. It then drives
 * AwardItem.checkTodayAward directly, or through a full main-screen launch, and checks the
 * recorded progress day and the per-month award bits.
 */
package app.awards;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.data.model.ItemState;
import app.store.Database;
import app.data.model.BitFlags;
import app.util2.DateUtils;
import soltalio.organizer.application.Organizer;

/**
 * The award bookkeeping reads Database.getSnapshot as what is still to do on a day: a day with
 * open tasks is recorded, and it earns its bit once nothing is left open for it.
 */
@RunWith(RobolectricTestRunner.class)
public class AwardDayTest {

    private Application app;
    private Database db;

    @Before
    public void freshStart() throws Exception {
        // Resets the app singletons, so each test gets a new database and award state rather than
        // what the previous test left.
        soltalio.organizer.FreshStart.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        db = Organizer.getDatabase(app);
    }

    /**
     * Places the task in a newly inserted section and stores it, asserting that the store
     * succeeded.
     */
    private ItemState dueTask(int day) throws Exception {
        ItemState task = db.createTask();
        task.setSectionId(db.insertSection(0, "S", null, null, 1).getId());
        task.setName("due");
        task.setDate(day);
        assertTrue(db.storeRecord(task));
        return task;
    }

    @Test
    public void dayWithOpenTasksIsRecordedAndEarnsItsBitWhenDone() throws Exception {
        AwardItem award = Organizer.getAwardItem(app);
        int today = award.dayClock.today();
        dueTask(today);
        award.checkTodayAward();
        assertTrue(award.getProgressDay() == today && award.isProgressDayAwarded());

        // Yesterday's task stays open, so after the check yesterday's bit in its month's set is
        // absent. The set itself may also be null.
        int yesterday = award.dayClock.addToDate(today, 0, 0, -1);
        ItemState open = dueTask(yesterday);
        assertTrue(award.setProgressDay(yesterday, true));
        award.checkTodayAward();
        BitFlags bits = award.getAwardSet(DateUtils.monthKey(yesterday));
        assertFalse(bits != null && bits.matches(DateUtils.getDay(yesterday)));

        // Once the task is completed and stored, and yesterday is set as the progress day again,
        // the same check sets the bit for that day of the month.
        open.setCompleted(true);
        assertTrue(db.storeRecord(open));
        assertTrue(award.setProgressDay(yesterday, true));
        award.checkTodayAward();
        assertTrue(award.getAwardSet(DateUtils.monthKey(yesterday)).matches(DateUtils.getDay(yesterday)));
    }

    @Test
    public void mainScreenRecordsTodayWithAwardsSwitchedOnInAnEarlierRun() throws Exception {
        // The settings are stored before the activity is built. setup runs its create, start and
        // resume, after which today must be the awarded progress day.
        assertTrue(Organizer.getSettings(app).setCompactView(true));
        Organizer.getSettings(app).setLicenseAccepted(true);
        dueTask(Organizer.getClock(app).today());
        org.robolectric.Robolectric.buildActivity(soltalio.organizer.activity.main.MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        AwardItem award = Organizer.getAwardItem(app);
        assertTrue(award.getProgressDay() == award.dayClock.today() && award.isProgressDayAwarded());
    }
}
