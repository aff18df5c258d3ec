/*
 * Checks that stored choices reach the lists and the alarms: the show-completed menu items in two
 * main-screen modes, and the notify time of whole-day tasks. Each test resets the singletons and
 * makes a Home section, and the task helper stores tasks with a priority, an optional date and a
 * completed flag. start stores the mode before building MainActivity, and shownTasks reads the
 * names the tasks fragment's adapter holds. The reminder test reads the next alarm from the
 * AlarmManager shadow and the list the data store builds.
 */
package soltalio.organizer.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.data.model.ItemState;
import app.data.model.ItemView;
import app.settings.list.IconNameValueItem;
import app.store.Database;
import app.timeline.model.TaskItem;
import app.util2.DateUtils;
import soltalio.organizer.R;
import soltalio.organizer.activity.settings.detailed.DetailedSettingsActivity;
import soltalio.organizer.application.Organizer;
import soltalio.organizer.fragment.tasks.TasksAdapter;
import soltalio.organizer.fragment.tasks.TasksFragment;

/**
 * Choices the screens store that the lists and the reminders must follow: the main screen's
 * show-completed items of the priorities and calendar views, and the whole-day notify time.
 */
@RunWith(RobolectricTestRunner.class)
public class StoredChoicesTest {

    private Application app;
    private Database db;
    private long sectionId;
    private int today;

    @Before
    public void freshStart() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        db = Organizer.getDatabase(app);
        sectionId = db.insertSection(0, "Home", null, null, 1).getId();
        // Today's date code, used as the date of the mode 2 tasks.
        today = DateUtils.toDateCode(new java.util.Date());
    }

    private ItemState task(String name, int priority, Integer day, boolean completed) throws Exception {
        ItemState task = db.createTask();
        task.setSectionId(sectionId);
        task.setName(name);
        task.setPriority(priority);
        // A null day leaves the task without a date.
        if (day != null) task.setDate(day);
        task.setCompleted(completed);
        assertTrue(db.storeRecord(task));
        return task;
    }

    /** Job 1: plus and minus completed show and hide the completed tasks of both views. */
    @Test
    public void plusAndMinusCompletedApplyToPrioritiesAndCalendar() throws Exception {
        task("urgent", 1, null, false);
        task("urgent done", 1, null, true);
        task("today", 0, today, false);
        task("today done", 0, today, true);

        // In mode 1 only the open priority-1 task shows. After plus completed, the completed one
        // joins it, and the priority-0 dated tasks never appear.
        MainActivity main = start(1);
        assertEquals(Arrays.asList("urgent"), shownTasks(main));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mam_item_plus_completed));
        assertEquals(Arrays.asList("urgent", "urgent done"), shownTasks(main));

        // Mode 2 shows today's tasks, and minus completed hides the completed one again.
        main = start(2);
        assertEquals(Arrays.asList("today"), shownTasks(main));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mam_item_plus_completed));
        assertEquals(Arrays.asList("today", "today done"), shownTasks(main));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mam_item_minus_completed));
        assertEquals(Arrays.asList("today"), shownTasks(main));
    }

    /** Job 2: a whole-day task's reminder comes at the notify time chosen in the detailed settings. */
    @Test
    public void wholeDayReminderAtTheChosenNotifyTime() throws Exception {
        // Lets the shadow AlarmManager accept exact alarms, so the reminder can be scheduled.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        assertTrue(Organizer.getSettings(app).setSaveOnExit(true)); // notifications on
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow's date code, so the reminder time lies ahead whatever time of day the test
        // runs.
        int tomorrow = DateUtils.toDateCode(next.getTime());
        ItemState task = task("pay rent", 0, tomorrow, false);
        task.setNotificationEnabled(true);
        assertTrue(db.storeRecord(task));

        DetailedSettingsActivity settings = Robolectric.buildActivity(DetailedSettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.aos_list_view);
        // Clicks, through the list's listener, every row whose extraRes is 13; the test then
        // expects the newest dialog to be a TimePickerDialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof IconNameValueItem && ((IconNameValueItem) item).extraRes == 13) {
                list.getOnItemClickListener().onItemClick(list, null, i, i);
            }
        }
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 30);
        // Confirming 08:30 must reschedule the pending reminder, as the alarm check shows.
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ShadowAlarmManager.ScheduledAlarm alarm = Shadows.shadowOf(
                (AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertNotNull(alarm);
        long expected = DateUtils.toDateTime(tomorrow, DateUtils.toTime(8, 30, 0)).getTime();
        // The alarm may differ from tomorrow at 08:30 by less than two seconds.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - expected) < 2000);

        // A single-date repeat is reminded at its own time of day, or at the notify time without one.
        next.add(Calendar.DAY_OF_MONTH, 1);
        // later and last are the two days after tomorrow.
        int later = DateUtils.toDateCode(next.getTime());
        next.add(Calendar.DAY_OF_MONTH, 1);
        int last = DateUtils.toDateCode(next.getTime());
        task = db.getTask(task.getId(), true, false);
        // Two single-date rules of type 5 with notify on: the one without a time falls on later,
        // the one at 18:30 on last.
        for (Integer at : Arrays.asList(null, DateUtils.toTime(18, 30, 0))) {
            ItemView rule = db.createIteration(task.getId(), at == null ? later : last, at);
            rule.setNotify(true);
            rule.setType(5);
            task.addIteration(rule);
        }
        task.addComponent(64);
        assertTrue(db.storeRecord(task));
        List<Long> times = new ArrayList<>();
        // Asks the data store for reminders up to five days past the first alarm, which covers all
        // three. They must come in time order: tomorrow 08:30, later 08:30 from the notify time,
        // then last 18:30.
        for (app.data.model.Category reminder : Organizer.getDataStore(app).getReminders(new java.util.Date(expected + 5 * 86400000L), true)) {
            times.add(reminder.alarmDate.getTime());
        }
        assertEquals(Arrays.asList(expected, DateUtils.toDateTime(later, DateUtils.toTime(8, 30, 0)).getTime(),
                DateUtils.toDateTime(last, DateUtils.toTime(18, 30, 0)).getTime()), times);
    }

    /** Starts the main screen on the view it stored last, past the terms on a first start. */
    private MainActivity start(int viewMode) {
        // The mode is saved before the activity exists, so setup reads it.
        Organizer.getMainSettings(app).saveSelection(0, viewMode, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent terms = Shadows.shadowOf(main).getNextStartedActivity();
        // A first start may open another screen; answering it with code 2 and an empty intent lets
        // the main screen go on.
        if (terms != null) Shadows.shadowOf(main).receiveResult(terms, 2, new Intent());
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** The names of the tasks the list holds, sorted. */
    public static List<String> shownTasks(MainActivity main) {
        TasksFragment tasks = (TasksFragment) main.getSupportFragmentManager().findFragmentById(R.id.am_tasks_fragment);
        List<String> shown = new ArrayList<>();
        for (Object item : ((TasksAdapter) ((RecyclerView) tasks.getView().findViewById(R.id.ft_recycler_view)).getAdapter()).getItems()) {
            // Names come from each TaskItem's alarm.tag, and items of other classes are skipped.
            if (item instanceof TaskItem) shown.add(((TaskItem) item).alarm.tag);
        }
        // Sorting makes the comparison independent of the list's order.
        Collections.sort(shown);
        return shown;
    }
}
