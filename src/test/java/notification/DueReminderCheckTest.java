/*
 * Robolectric tests that store tasks and repeats with reminders in the app database, let the
 * notification controller set its alarm, and then act as the system. They wait until the alarm's
 * time, hand its saved intent to NotificationAlarmReceiver, and read what the shadow
 * NotificationManager holds. Every test starts from reset singletons, so the database, settings
 * and controller come fresh from Organizer. The day and time helpers encode a Calendar the way
 * tasks store them.
 */
package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import app.data.model.Category;
import app.data.model.ItemState;
import app.data.model.ItemView;
import app.store.Database;
import app.util.RecurrenceUtil;
import soltalio.organizer.application.Organizer;
import soltalio.organizer.manager.notification.NotificationAlarmReceiver;

/**
 * The scheduler's checks of a due reminder against the store (isNewerThan, isIterationDue after
 * updateRemindersUntil): a reminder set ahead of its task's time, a repeat's, and a running task's
 * max duration are posted when their alarm fires.
 */
@RunWith(RobolectricTestRunner.class)
public class DueReminderCheckTest {

    private Application app;
    private Database db;
    /**
     * Shadow of the system AlarmManager. It shows the alarm the controller set without waiting for
     * a real one.
     */
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void freshStart() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        // EffortTracker keeps a static instance; clearing it stops a running effort from an
        // earlier test from leaking in.
        EffortTracker.instance = null;
        app = RuntimeEnvironment.getApplication();
        db = Organizer.getDatabase(app);
        alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Exact alarms are allowed, so the scheduler can use them and the alarm time checked below
        // is precise.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Organizer.getSettings(app).setSaveOnExit(true); // notifications on
    }

    /**
     * Each call inserts a new "Home" section. The task is only created in memory, so the caller
     * must set more fields and store it.
     */
    private ItemState task(String name) throws Exception {
        ItemState task = db.createTask();
        task.setSectionId(db.insertSection(0, "Home", null, null, 1).getId());
        task.setName(name);
        return task;
    }

    private static int day(Calendar when) {
        // Encodes the date as yyyymmdd. The month gets 1 added because Calendar months start at 0,
        // so January becomes 01.
        return when.get(Calendar.YEAR) * 10000 + (when.get(Calendar.MONTH) + 1) * 100 + when.get(Calendar.DAY_OF_MONTH);
    }

    private static int time(Calendar when) {
        // Encodes the time as hhmmss on a 24-hour clock, e.g. 14:05:09 becomes 140509.
        return when.get(Calendar.HOUR_OF_DAY) * 10000 + when.get(Calendar.MINUTE) * 100 + when.get(Calendar.SECOND);
    }

    /** Sets the reminders, fires the one alarm at its time and returns what was posted. */
    private List<Notification> fireFirstAlarm() throws Exception {
        // Passing true makes the controller check reminders now and set the alarm for the earliest
        // one.
        Organizer.getNotificationController(app).checkReminders(true);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // Every test sets its first reminder a few seconds ahead. This check keeps the sleep below
        // short and catches an alarm set for the wrong reminder.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() < 5000);
        // Sleeping 50 ms past the trigger makes the reminder already due when the receiver runs.
        // Math.max keeps the sleep from going negative if the time has passed.
        Thread.sleep(Math.max(0, alarm.getTriggerAtMs() - System.currentTimeMillis()) + 50);
        // Delivers the alarm's own saved intent to the receiver, as the system would when the
        // alarm goes off.
        new NotificationAlarmReceiver().onReceive(app, Shadows.shadowOf(alarm.operation).getSavedIntent());
        return notifications.getAllNotifications();
    }

    /** A reminder an hour ahead of its task's time (-60) is posted when its alarm fires; +10 comes after it. */
    @Test
    public void reminderAheadOfTheTaskIsPosted() throws Exception {
        Calendar due = Calendar.getInstance();
        // Due one hour and two seconds from now, so the -60 minute reminder falls two seconds from
        // now.
        due.add(Calendar.SECOND, 3602);
        ItemState task = task("Leave for the station");
        task.setDate(day(due));
        task.setTime(time(due));
        task.setNotificationEnabled(true);
        // Delays are in minutes: -60 becomes -3600000 ms before the due time and 10 becomes 600000
        // ms after it.
        task.setNotificationDelays("-60,10");
        assertTrue(db.storeRecord(task));
        // The window ends a day after the due time, so both reminders fall inside it and come back
        // ordered by alarm time.
        List<Category> reminders = Organizer.getDataStore(app).getReminders(new java.util.Date(due.getTimeInMillis() + 86400000L), true);
        assertEquals(2, reminders.size());
        assertEquals(-3600000L, reminders.get(0).alarmDate.getTime() - reminders.get(0).dueDate.getTime());
        assertEquals(600000L, reminders.get(1).alarmDate.getTime() - reminders.get(1).dueDate.getTime());

        List<Notification> posted = fireFirstAlarm();
        // Only the reminder ahead of the task is due now; the +10 one is an hour and ten minutes
        // away.
        assertEquals(1, posted.size());
        assertEquals("Leave for the station", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /** A repeat with its notification on is posted on its start day at its time, or ahead by its delay. */
    @Test
    public void repeatReminderIsPosted() throws Exception {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.SECOND, 2);
        ItemState task = task("Stretch");
        // The task is stored first so it has an id, then read back with its iterations before
        // repeats are added.
        assertTrue(db.storeRecord(task));
        task = db.getTask(task.getId(), true, false);
        ItemView repeat = db.createIteration(task.getId(), day(at), time(at));
        repeat.setNotify(true);
        // A single date keeps the finish its rule screen set before its day was picked.
        repeat.setType(5);
        // The finish lies a week before the repeat's own day, yet the test expects the repeat to
        // remind on that day.
        repeat.setFinishDay(day(at) - 7);
        task.addIteration(repeat);
        // One starting tomorrow, reminded a day ahead: its alarm comes today.
        Calendar tomorrow = (Calendar) at.clone();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ItemView ahead = db.createIteration(task.getId(), day(tomorrow), time(tomorrow));
        ahead.setNotify(true);
        // -1440 minutes is one day, so tomorrow's repeat reminds at the same moment as the first
        // one.
        ahead.setDelays("-1440");
        task.addIteration(ahead);
        task.addComponent(64);
        assertTrue(db.storeRecord(task));

        List<Notification> posted = fireFirstAlarm();
        // Both repeats come due at the same alarm, so one firing posts two notifications.
        assertEquals(2, posted.size());
        assertEquals("Stretch", posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    /**
     * A weekly rule saved today with a start two weeks back reminds on each day it falls on, from
     * today to its finish: not on its start day, nor on the days between, nor on one already done.
     */
    @Test
    public void weeklyRuleRemindsOnTheDaysItFallsOn() throws Exception {
        Calendar at = Calendar.getInstance();
        at.add(Calendar.SECOND, 2);
        ItemState task = task("Gym");
        assertTrue(db.storeRecord(task));
        task = db.getTask(task.getId(), true, false);
        Calendar start = (Calendar) at.clone();
        // The rule starts two weeks back, so its start day and the days since are already past
        // when it is saved.
        start.add(Calendar.DAY_OF_MONTH, -14);
        ItemView rule = db.createIteration(task.getId(), day(start), time(at));
        rule.setType(1);
        Calendar later = (Calendar) at.clone();
        later.add(Calendar.DAY_OF_MONTH, 2);
        // The rule falls on today's weekday and on the weekday two days on. Up to the finish that
        // makes today, today + 2 and today + 7.
        rule.setWeekDays(RecurrenceUtil.weekdayBit(at.get(Calendar.DAY_OF_WEEK))
                | RecurrenceUtil.weekdayBit(later.get(Calendar.DAY_OF_WEEK)));
        Calendar finish = (Calendar) at.clone();
        finish.add(Calendar.DAY_OF_MONTH, 7);
        // A finish one week on keeps today + 7 (today's weekday again) inside the rule and leaves
        // today + 9 out.
        rule.setFinishDay(day(finish));
        rule.setNotify(true);
        task.addIteration(rule);
        task.addComponent(64);
        assertTrue(db.storeRecord(task));

        List<Notification> posted = fireFirstAlarm();
        assertEquals(1, posted.size());
        // Only today's occurrence is posted, with its own time. Comparing whole seconds ignores
        // the milliseconds of the stored time.
        assertEquals(at.getTimeInMillis() / 1000, posted.get(0).when / 1000);
        // Its occurrence two days on marked done (as a reminder's Done does): only the next reminds.
        db.insertTrace(task.getId(), rule.getId(), "Gym", 0, 0, day(later), new java.util.Date(), null, null, 0);
        java.util.ArrayList<Integer> days = new java.util.ArrayList<>();
        // The window reaches two weeks ahead, but the finish ends the rule first. With today
        // posted and today + 2 done, only the finish day remains.
        for (Category reminder : Organizer.getDataStore(app).getReminders(new java.util.Date(at.getTimeInMillis() + 14 * 86400000L), true))
            days.add(day(toCalendar(reminder.dueDate)));
        assertEquals(java.util.Arrays.asList(day(finish)), days);
        Calendar between = (Calendar) at.clone();
        between.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow's weekday is not in the rule, so the rule is not due on that day.
        assertTrue(!Organizer.getDataStore(app).isIterationDue(rule.getId(), between.getTime()));
    }

    private static Calendar toCalendar(java.util.Date date) {
        Calendar ret = Calendar.getInstance();
        ret.setTime(date);
        return ret;
    }

    /**
     * A running task's max-duration reminder comes when its efforts reach the max: in total, a
     * finished effort counts; per effort, only the running one.
     */
    @Test
    public void maxDurationReminderIsPosted() throws Exception {
        Organizer.getSettings(app).setAlertsOn(true); // efforts
        long[] ids = new long[2];
        for (int mode = 0; mode < 2; mode++) {
            ItemState task = task(mode == 0 ? "Read book" : "Walk");
            // Component 1024 is set on both tasks, the running one and the per-effort one alike.
            task.addComponent(1024);
            task.setMaxDuration(1); // a minute, total then per effort
            // Mode 0 counts all efforts toward the max and mode 1 counts each effort alone,
            // following the comment above.
            task.setMaxDurationMode(mode);
            task.setRunning(true);
            assertTrue(db.storeRecord(task));
            ids[mode] = task.getId();
            long now = System.currentTimeMillis();
            // A finished effort of 58 s (120000 - 62000 ms) that ended 62 s ago.
            db.addEffort(ids[mode], new java.util.Date(now - 120000), new java.util.Date(now - 62000), null);
            // An open effort starting now. In total mode 58 s plus this one reaches the 60 s max
            // about 2 s from now, which is the alarm fireFirstAlarm expects.
            db.addEffort(ids[mode], new java.util.Date(now), null, null);
        }

        fireFirstAlarm();
        Notification posted = notifications.getNotification("md", (int) ids[0]);
        assertNotNull(posted);
        assertEquals(NotificationScheduler.NOTIFICATION_CHANNEL_MAX_DURATION, posted.getChannelId());
        // Per effort, only the running effort counts, and it is still far from a minute, so this
        // task has no max-duration notification yet.
        assertNull(notifications.getNotification("md", (int) ids[1]));
    }
}
