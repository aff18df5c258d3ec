/*
 * Robolectric tests that store tasks with reminders, have the notification controller set its
 * alarm, and then act as the system. They sleep until the trigger time and hand saved intents
 * straight to the app's alarm, action and boot receivers. The shadow AlarmManager and
 * NotificationManager show what was scheduled and posted. freshStart resets the singletons and
 * EffortTracker, so calling it again inside a test stands in for a process restart.
 */
package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.shadows.ShadowPendingIntent;

import app.data.model.ItemState;
import app.store.Database;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.application.Organizer;
import soltalio.organizer.manager.notification.NotificationActionReceiver;
import soltalio.organizer.manager.notification.NotificationAlarmBootCompletedReceiver;
import soltalio.organizer.manager.notification.NotificationAlarmReceiver;

/**
 * Run checks: reminders through the scheduler Organizer hands out, under Robolectric's
 * AlarmManager and NotificationManager, fired through the app's own receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {

    private Application app;
    private Database db;
    /**
     * Shadow of the system AlarmManager, used to read and take the alarms the controller set.
     */
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager notifications;

    @Before
    public void freshStart() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        EffortTracker.instance = null;
        app = RuntimeEnvironment.getApplication();
        db = Organizer.getDatabase(app);
        db.getSectionCount();
        alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        notifications = Shadows.shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowAlarmManager.setCanScheduleExactAlarms(true); // the user granted exact alarms
        Organizer.getSettings(app).setSaveOnExit(true); // bit 2: notifications on
        // Confirms that the setting above really turns notifications on; every test relies on it.
        assertTrue(Organizer.getSettings(app).isNotificationsEnabled());
    }

    /** A task due at (and reminded at) when, with notifications on; counter when counted. */
    private long reminderTask(String name, Calendar when, boolean counted) throws Exception {
        // Each task gets its own new section.
        long sectionId = db.insertSection(0, "Home", null, null, 1).getId();
        ItemState task = db.createTask();
        task.setSectionId(sectionId);
        task.setName(name);
        // Stores the date as yyyymmdd, adding 1 because Calendar months start at 0.
        task.setDate(when.get(Calendar.YEAR) * 10000 + (when.get(Calendar.MONTH) + 1) * 100 + when.get(Calendar.DAY_OF_MONTH));
        // Stores the time as hhmmss, so the reminder falls on the same second as when.
        task.setTime(when.get(Calendar.HOUR_OF_DAY) * 10000 + when.get(Calendar.MINUTE) * 100 + when.get(Calendar.SECOND));
        task.setNotificationEnabled(true);
        if (counted) {
            // Sets component 128, which the comment above ties to the counter, and keeps the other
            // component bits.
            task.setComponents(task.getComponents() | 128);
        }
        assertTrue(db.storeRecord(task));
        return task.getId();
    }

    private static Calendar inSeconds(int seconds) {
        Calendar when = Calendar.getInstance();
        when.add(Calendar.SECOND, seconds);
        // Drops the milliseconds so when matches the whole-second time the task stores.
        when.set(Calendar.MILLISECOND, 0);
        return when;
    }

    /** Fires the scheduled alarm as the system would once its time came: waits, then broadcasts. */
    private void fireAlarm() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        long wait = alarm.getTriggerAtMs() - System.currentTimeMillis();
        // Waits only if the trigger is still ahead, plus a 50 ms margin so the reminder is due
        // when the receiver runs.
        if (wait > 0) Thread.sleep(wait + 50);
        Intent intent = Shadows.shadowOf(alarm.operation).getSavedIntent();
        // The alarm must target NotificationAlarmReceiver, or handing its intent to that receiver
        // would test the wrong path.
        assertEquals(NotificationAlarmReceiver.class.getName(), intent.getComponent().getClassName());
        new NotificationAlarmReceiver().onReceive(app, intent);
    }

    private static String[] actionTitles(Notification notification) {
        // A notification with no actions gives an empty array.
        String[] titles = new String[notification.actions == null ? 0 : notification.actions.length];
        // Titles are trimmed so padding around a title does not affect the checks.
        for (int i = 0; i < titles.length; i++) titles[i] = String.valueOf(notification.actions[i].title).trim();
        return titles;
    }

    /** Job 1: one exact alarm at the reminder's time; firing it posts the task with its actions. */
    @Test
    public void reminderSetsOneExactAlarmAndFiringPostsTheTask() throws Exception {
        Calendar when = inSeconds(2);
        long taskId = reminderTask("Call the plumber", when, true);
        Organizer.getNotificationController(app).checkReminders(true);

        // One reminder sets exactly one alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The tolerance of 1.5 s allows for the time the scheduler takes; the task's time has
        // whole seconds only.
        assertTrue(Math.abs(alarm.getTriggerAtMs() - when.getTimeInMillis()) < 1500);
        // Nothing is posted before the alarm fires.
        assertTrue(notifications.getAllNotifications().isEmpty());

        fireAlarm();
        List<Notification> posted = notifications.getAllNotifications();
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Call the plumber", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String[] actions = actionTitles(notification);
        // The task is counted, so besides Complete it gets a "+ 1" action.
        assertEquals(2, actions.length);
        assertEquals(app.getString(soltalio.organizer.R.string.action_complete), actions[0]);
        assertEquals("+ 1", actions[1]);
        assertNotNull(notification.contentIntent);
        Intent open = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        // Tapping opens the main screen on the task's day, naming the task's notification.
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("a", open.getStringExtra("a"));
        assertEquals("t", open.getStringExtra("d"));
        assertEquals((int) taskId, open.getIntExtra("e", -1));
        // The next alarm is set again after the reminder was posted, and the reminder is not posted twice.
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    /** Runs the notification's action as the system would: its broadcast to the app's receiver. */
    private void tap(Notification notification, int action) {
        // Takes the intent saved in the action's PendingIntent, which is what the system would
        // broadcast on a tap.
        Intent intent = Shadows.shadowOf(notification.actions[action].actionIntent).getSavedIntent();
        assertEquals(NotificationActionReceiver.class.getName(), intent.getComponent().getClassName());
        new NotificationActionReceiver().onReceive(app, intent);
    }

    private Notification posted(long taskId) throws Exception {
        for (Notification notification : notifications.getAllNotifications()) {
            // Matches on the title against the task's stored name. With two tasks of the same
            // name, the first notification found wins.
            if (notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString()
                    .equals(db.getTask(taskId, false, false).getName())) return notification;
        }
        // Returns null when no posted notification has the task's name.
        return null;
    }

    /** Job 2: Complete marks the task done, +1 raises the counter; the notification goes; the next alarm follows. */
    @Test
    public void completeAndPlusOneActOnTheTask() throws Exception {
        Calendar soon = inSeconds(2);
        long doneId = reminderTask("Pay the rent", soon, false);
        // Both tasks are due at the same second, so one alarm posts both notifications.
        long countedId = reminderTask("Drink water", soon, true);
        Calendar later = inSeconds(3600);
        // This reminder is an hour away and should become the next alarm once both soon reminders
        // are handled.
        reminderTask("Evening walk", later, false);
        Organizer.getNotificationController(app).checkReminders(true);
        fireAlarm();
        assertEquals(2, notifications.getAllNotifications().size());

        // Action 1 on a counted task is "+ 1". It raises the counter without completing the task
        // and removes that notification.
        tap(posted(countedId), 1);
        assertEquals(Integer.valueOf(1), db.getTask(countedId, false, false).getCounterDone());
        assertFalse(db.getTask(countedId, false, false).isCompleted());
        assertEquals(1, notifications.getAllNotifications().size());

        // Action 0 is Complete.
        tap(posted(doneId), 0);
        assertTrue(db.getTask(doneId, false, false).isCompleted());
        assertTrue(notifications.getAllNotifications().isEmpty());
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        assertEquals(1, alarms.getScheduledAlarms().size());
        // Only the evening walk's reminder is left, so the single alarm is set for its time.
        assertTrue(Math.abs(next.getTriggerAtMs() - later.getTimeInMillis()) < 1500);
    }

    /** A reminder's Phone action, run from the receiver, opens the dialer on the number. */
    @Test
    public void phoneActionOpensTheDialer() throws Exception {
        // Action type 2 is Phone, as its comment says. The number comes from the task's title.
        Intent dial = tapAction("Ring 555 123 4567", 2); // Phone
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:555 123 4567", dial.getDataString());
    }

    /** A reminder's Email action opens a mail to the address its title names. */
    @Test
    public void emailActionOpensAMail() throws Exception {
        android.content.pm.ResolveInfo mailApp = new android.content.pm.ResolveInfo();
        mailApp.activityInfo = new android.content.pm.ActivityInfo();
        mailApp.activityInfo.packageName = "mail.app";
        mailApp.activityInfo.name = "mail.app.Compose";
        // Gives Robolectric's package manager an activity that handles SENDTO mailto: intents, so
        // the mail intent resolves.
        Shadows.shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:")), mailApp);
        // Action type 5 is Email; the address comes from the title.
        Intent mail = tapAction("Mail bob@example.com", 5); // Email
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:bob@example.com", mail.getDataString());
    }

    /** Fires the reminder of a task with the title and action type and taps its action; what it started. */
    private Intent tapAction(String title, int actionType) throws Exception {
        // An uncounted task due in 2 s, stored once and then again after its action type is set.
        long taskId = reminderTask(title, inSeconds(2), false);
        ItemState task = db.getTask(taskId, false, false);
        task.setActionType(actionType);
        assertTrue(db.storeRecord(task));
        Organizer.getNotificationController(app).checkReminders(true);
        fireAlarm();
        // Action 1 is the second button, which the two tests above use to run the task's action
        // type.
        tap(posted(taskId), 1);
        // The shadow application records the activity the receiver started, so the intent can be
        // checked without launching it.
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    /** Job 3: after a boot broadcast the alarm is set again. */
    @Test
    public void bootBroadcastSetsTheAlarmAgain() throws Exception {
        Calendar when = inSeconds(3600);
        reminderTask("Water the plants", when, false);
        Organizer.getNotificationController(app).checkReminders(true);
        // getNextScheduledAlarm takes the alarm off the shadow's list, so none is left before the
        // restart.
        alarms.getNextScheduledAlarm(); // the restart drops the alarm
        assertNull(alarms.peekNextScheduledAlarm());

        // A restart: the process starts over and the system sends BOOT_COMPLETED.
        freshStart();
        // The boot receiver runs on fresh singletons and must rebuild the alarm from the stored
        // task alone.
        new NotificationAlarmBootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        assertTrue(Math.abs(alarm.getTriggerAtMs() - when.getTimeInMillis()) < 1500);
    }

    /** Job 4: a running effort shows its notification; its Stop button ends the effort. */
    @Test
    public void runningEffortShowsItsNotificationWithStop() throws Exception {
        Organizer.getSettings(app).setAlertsOn(true); // effort notifications on
        long sectionId = db.insertSection(0, "Work", null, null, 1).getId();
        ItemState task = db.createTask();
        task.setSectionId(sectionId);
        task.setName("Write the report");
        // A task stored as running has an open effort, and checkReminders shows a notification for
        // it.
        task.setRunning(true);
        assertTrue(db.storeRecord(task));
        Organizer.getNotificationController(app).checkReminders(true);

        // Effort notifications use the tag "e" and the task id cut to an int.
        Notification notification = notifications.getNotification("e", (int) task.getId());
        assertNotNull(notification);
        android.widget.FrameLayout parent = new android.widget.FrameLayout(app);
        // Inflates the notification's RemoteViews into a parent so its buttons exist as real views
        // that can be clicked.
        android.view.View shown = notification.contentView.apply(app, parent);
        android.view.View stop = shown.findViewById(soltalio.organizer.R.id.nes_stop_button);
        assertNotNull(stop);
        // performClick returns true only if a click handler ran.
        assertTrue(stop.performClick());
        // Runs the work the click queued on the main thread before the checks.
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();

        // Stopping ended the effort, so the stored task is no longer running.
        assertFalse(db.getTask(task.getId(), false, false).isRunning());
        assertNull(notifications.getNotification("e", (int) task.getId()));
    }

    /** Job 5: with notifications off in the settings, nothing is posted. */
    @Test
    public void notificationsOffPostNothing() throws Exception {
        // Due in 3 s, so a slow machine cannot make it due (and posted) while notifications are
        // still on.
        reminderTask("Silent task", inSeconds(3), false);
        // Notifications go off only after the task is stored. The check below must therefore skip
        // a reminder that already exists.
        Organizer.getSettings(app).setSaveOnExit(false);
        Organizer.getNotificationController(app).checkReminders(true);
        // Sleeps past the due time (3 s) so the reminder would be due if it were ever checked.
        Thread.sleep(3200);
        // A plain intent to the receiver, with no alarm behind it, as a stray firing would send.
        new NotificationAlarmReceiver().onReceive(app, new Intent(app, NotificationAlarmReceiver.class));
        new NotificationAlarmBootCompletedReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(notifications.getAllNotifications().isEmpty());
        // Neither the alarm receiver nor the boot receiver set a new alarm while notifications are
        // off.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
