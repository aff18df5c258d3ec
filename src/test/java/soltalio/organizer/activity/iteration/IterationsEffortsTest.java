/*
 * Drives the task editor, IterationActivity, the results screen and the effort screens under
 * Robolectric against the app's database, then checks what was stored. freshStart resets the
 * singletons, makes a Home section and switches repeats on, so tasks made by newTask or
 * taskWithRule start from a known state. The editor starts its child screens for result. The test
 * builds each child from the intent the editor started, acts on it, and hands its result back by
 * hand through runIteration. The dialog helpers always act on the newest dialog and then idle the
 * main looper, so posted work runs before the next step.
 */
package soltalio.organizer.activity.iteration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.data.model.ItemState;
import app.data.model.ItemView;
import app.store.Database;
import app.util.RecurrenceUtil;
import app.util.TimeUtil;
import app.util2.DateUtils;
import soltalio.organizer.R;
import soltalio.organizer.activity.task.TaskActivity;
import soltalio.organizer.application.Organizer;

/**
 * Run checks: repeat rules edited in IterationActivity as the task editor starts it,
 * their results, and efforts.
 */
@RunWith(RobolectricTestRunner.class)
public class IterationsEffortsTest {

    private Application app;
    private Database db;
    /**
     * Id of the Home section that every task here is filed under; TaskActivity.createIntent is
     * given it too.
     */
    private long sectionId;

    @Before
    public void freshStart() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        db = Organizer.getDatabase(app);
        sectionId = db.insertSection(0, "Home", null, null, 1).getId();
        // Repeats are a feature switched on in the settings (its setter's name is the decompiler's).
        assertTrue(Organizer.getSettings(app).setWifiOnly(true));
    }

    /**
     * Stores a named task in the Home section and returns the id the task holds after storeRecord.
     * The assertion stops the test at once if the store reports failure.
     */
    private long newTask(String name) throws Exception {
        ItemState task = db.createTask();
        task.setSectionId(sectionId);
        task.setName(name);
        assertTrue(db.storeRecord(task));
        return task.getId();
    }

    /**
     * Builds and sets up the task editor for an existing task; the remaining createIntent
     * arguments are 0L, true and false in every test here.
     */
    private TaskActivity openTask(long taskId) {
        return Robolectric.buildActivity(TaskActivity.class,
                TaskActivity.createIntent(app, sectionId, taskId, 0L, true, false)).setup().get();
    }

    /**
     * Runs what the main looper has queued, such as dialog dismissals and result handling. Helpers
     * call it after each tap, so assertions see the settled screen.
     */
    private static void idle() {
        ShadowLooper.idleMainLooper();
    }

    private static void positive() {
        button(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Clicks a button of the newest dialog, which may be an AndroidX or a platform AlertDialog.
     * The instanceof check picks the matching cast, since a cast to the other class would throw
     * ClassCastException.
     */
    private static void button(int which) {
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }

    /**
     * Sets the newest dialog, which must be a DatePickerDialog, to the year, month and day taken
     * from the date int, then confirms it. DateUtils.getMonth goes straight into updateDate, which
     * takes a zero-based month.
     */
    private static void pickDate(int date) {
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(DateUtils.getYear(date), DateUtils.getMonth(date), DateUtils.getDay(date));
        positive();
    }

    /** Starts IterationActivity with the intent the task editor built, lets edit run, returns its result to the editor. */
    private void runIteration(TaskActivity task, Intent request, java.util.function.Consumer<IterationActivity> edit) {
        IterationActivity screen = Robolectric.buildActivity(IterationActivity.class, request).setup().get();
        edit.accept(screen);
        // Lets the dialogs and finish calls queued by edit complete before the screen's state is
        // read.
        idle();
        ShadowActivity shadow = Shadows.shadowOf(screen);
        // The screen must have finished itself inside edit; otherwise there is no result to
        // deliver.
        assertTrue(screen.isFinishing());
        // receiveResult finds the request code by matching request against the intents the editor
        // started, so request must be the intent taken from the editor. The child's result code
        // and data go back unchanged.
        Shadows.shadowOf(task).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /**
     * Reads the task back from the database and returns its first repeat rule, or null when it has
     * none. The list is raw, so the cast to ItemView is unchecked.
     */
    private ItemView storedIteration(long taskId) throws Exception {
        ArrayList iterations = db.getTask(taskId, true, false).getIterations();
        return iterations == null || iterations.isEmpty() ? null : (ItemView) iterations.get(0);
    }

    @Test
    public void weeklyRuleAddedFromTheTaskEditorIsSavedAndMatchesItsDays() throws Exception {
        long id = newTask("Gym");
        TaskActivity task = openTask(id);
        // Opens the repeats component of the editor first; the add button is tapped only after
        // idling, once the component is in place.
        task.findViewById(R.id.at_component_iteration_button).performClick();
        idle();
        task.findViewById(R.id.at_add_iteration_button).performClick();
        idle();
        // Adding a rule starts IterationActivity for result with request code 1, while openRule
        // expects code 2 for an existing rule.
        ShadowActivity.IntentForResult started = Shadows.shadowOf(task).getNextStartedActivityForResult();
        assertEquals(IterationActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(1, started.requestCode);
        // A window from Monday 7 to 31 January 2030, so the two-week scan below stays inside it.
        int start = DateUtils.toDate(2030, Calendar.JANUARY, 7);
        int finish = DateUtils.toDate(2030, Calendar.JANUARY, 31);
        runIteration(task, started.intent, screen -> {
            // Calls the spinner listener directly for position 1; the saved rule's type is later
            // expected to be 1.
            screen.onItemSelected(screen.typeSpinner, null, 1, 1);
            // The buttons follow the first day of the week; pick Monday and Thursday by label order.
            int first = Organizer.getSettings(app).getFirstDayOfWeek();
            // Maps a Calendar weekday to its button. With Sunday first (1), Monday (2) gives (2 -
            // 1 + 7) % 7 = 1; with Monday first (2), Thursday (5) gives 3. Adding 7 keeps the
            // result non-negative for days that come before the first day.
            screen.weekDayButtons[(Calendar.MONDAY - first + 7) % 7].performClick();
            screen.weekDayButtons[(Calendar.THURSDAY - first + 7) % 7].performClick();
            // A picked day shows its marked background, not tinted over by the theme's button colour.
            assertNull(screen.weekDayButtons[(Calendar.MONDAY - first + 7) % 7].getBackgroundTintList());
            // The months lie in their order: January to June, then July to December.
            for (int month = 0; month < 12; month++) {
                // Month m must be child m % 6 of the first container for 0 to 5 and of the second
                // for 6 to 11. So June is child 5 of the first container and July is child 0 of
                // the second.
                assertEquals(screen.monthButtons[month], (month < 6 ? screen.monthsButtonsContainer1 : screen.monthsButtonsContainer2).getChildAt(month % 6));
            }
            screen.timeButton.performClick();
            ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(18, 30);
            // Confirms 18:30, which the saved rule must hold as DateUtils.toTime(18, 30, 0).
            positive();
            screen.startDayButton.performClick();
            pickDate(start);
            screen.finishDayButton.performClick();
            pickDate(finish);
            // Save-on-back is on by default: leaving applies the rule.
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        });
        // Saving the task writes the rule that IterationActivity returned; until then it lives
        // only in the editor.
        task.onOptionsItemSelected(new RoboMenuItem(R.id.mat_item_save));
        idle();

        ItemView rule = storedIteration(id);
        assertNotNull(rule);
        // A nonzero id shows that the stored rule was given an id.
        assertTrue(rule.getId() != 0);
        assertEquals(1, rule.getType());
        // Weekdays are stored as an OR of per-day bits, so Monday and Thursday together must equal
        // both bits combined.
        int days = RecurrenceUtil.weekdayBit(Calendar.MONDAY) | RecurrenceUtil.weekdayBit(Calendar.THURSDAY);
        assertEquals(days, rule.getWeekDays());
        // getTime and getFinishDay return Integer, hence the boxed expected values, so
        // assertEquals compares equal objects.
        assertEquals(Integer.valueOf(DateUtils.toTime(18, 30, 0)), rule.getTime());
        assertEquals(start, rule.getStartDay());
        assertEquals(Integer.valueOf(finish), rule.getFinishDay());
        // The next due dates: the days from the start to the finish that the saved rule matches.
        ArrayList<Integer> due = new ArrayList<>();
        Calendar c = new GregorianCalendar();
        // Scans fourteen days from the start, each at 18:30 (the hour argument is day * 24 + 18,
        // so day 3 is 90 hours past the start's midnight). Each day is checked against the rule
        // anchored at its start day and time, and one Calendar is reused for every call.
        for (int day = 0; day < 14; day++) {
            java.util.Date date = DateUtils.atTime(start, day * 24 + 18, 30, 0);
            if (RecurrenceUtil.matchesRule(rule.getType(), rule.getWeekDays(), rule.getMonthDays(), rule.getMonths(),
                    rule.getPeriod(), DateUtils.toDateTime(rule.getStartDay(), rule.getTime()), date, c)) {
                due.add(DateUtils.toDateCode(date));
            }
        }
        // Mondays and Thursdays from 7 to 20 January 2030: the 7th, 10th, 14th and 17th.
        assertEquals(java.util.Arrays.asList(20300107, 20300110, 20300114, 20300117), due);
    }

    /** A task saved with one weekly rule (Mondays, 18:30), opened in the editor with its repeats shown. */
    private long taskWithRule() throws Exception {
        long id = newTask("Gym");
        ItemState task = db.getTask(id, true, false);
        // Built like the rule the first test saves through the screen: type 1 with weekday bits,
        // here Monday only, starting 7 January 2030 at 18:30.
        ItemView rule = db.createIteration(id, DateUtils.toDate(2030, Calendar.JANUARY, 7), DateUtils.toTime(18, 30, 0));
        rule.setType(1);
        rule.setWeekDays(RecurrenceUtil.weekdayBit(Calendar.MONDAY));
        task.addIteration(rule);
        task.addComponent(64);
        assertTrue(db.storeRecord(task));
        return id;
    }

    /** Taps the first rule in the editor's list; returns the request the editor made. */
    private Intent openRule(TaskActivity task) {
        android.widget.ListView list = task.findViewById(R.id.at_iteration_list_view);
        // performItemClick with a null view runs the list's click listener for position 0, the
        // only rule these tests store.
        list.performItemClick(null, 0, 0);
        idle();
        ShadowActivity.IntentForResult started = Shadows.shadowOf(task).getNextStartedActivityForResult();
        // Request code 2 marks an existing rule being edited; the add button used code 1.
        assertEquals(2, started.requestCode);
        return started.intent;
    }

    private void save(TaskActivity task) {
        task.onOptionsItemSelected(new RoboMenuItem(R.id.mat_item_save));
        idle();
    }

    @Test
    public void ruleIsEditedDiscardedAndDeleted() throws Exception {
        // Without save-on-back, leaving with changes asks (its setter's name is the decompiler's).
        assertTrue(Organizer.getSettings(app).setLessConfirmations(false));
        long id = taskWithRule();
        int monday = RecurrenceUtil.weekdayBit(Calendar.MONDAY);
        int friday = RecurrenceUtil.weekdayBit(Calendar.FRIDAY);
        int first = Organizer.getSettings(app).getFirstDayOfWeek();
        // A turn of the screen keeps the rules shown.
        org.robolectric.android.controller.ActivityController<TaskActivity> turned = Robolectric.buildActivity(TaskActivity.class,
                TaskActivity.createIntent(app, sectionId, id, 0L, true, false)).setup();
        ((android.widget.EditText) turned.get().findViewById(R.id.at_name_edit_text)).setText("Gym twice");
        // recreate destroys the activity and rebuilds it from saved state. After the unsaved name
        // edit, the list must still hold the one rule.
        turned.recreate();
        assertEquals(1, ((android.widget.ListView) turned.get().findViewById(R.id.at_iteration_list_view)).getAdapter().getCount());
        // A fresh editor is opened for the edits below, apart from the recreated one.
        TaskActivity task = openTask(id);
        runIteration(task, openRule(task), screen -> {
            // Adds Friday to the stored Monday.
            screen.weekDayButtons[(Calendar.FRIDAY - first + 7) % 7].performClick();
            screen.saveAndBackButton.performClick();
        });
        save(task);
        // After the editor saves, the stored bits are Monday | Friday.
        assertEquals(monday | friday, storedIteration(id).getWeekDays());

        // Discard: leaving with changes asks, and "no" returns nothing to apply.
        runIteration(task, openRule(task), screen -> {
            // Unticks Monday, a change that the discard must drop.
            screen.weekDayButtons[(Calendar.MONDAY - first + 7) % 7].performClick();
            // The period takes whole numbers Integer.parseInt can read: no point, at most nine digits.
            assertEquals("", String.valueOf(((android.text.InputFilter) screen.periodEditText.getKeyListener())
                    .filter(".", 0, 1, new android.text.SpannableStringBuilder("2"), 1, 1)));
            // Eleven digits are typed and the filter keeps the first nine, 123456789. That fits in
            // an int, while ten digits could exceed 2147483647.
            screen.periodEditText.setText("12345678901");
            // The state field follows the text at once, without any save.
            assertEquals(123456789, screen.iterationState.period);
            // Home with changes opens the leave dialog. Its neutral button discards, so after the
            // editor saves the weekdays are still Monday | Friday.
            screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            button(DialogInterface.BUTTON_NEUTRAL);
        });
        save(task);
        assertEquals(monday | friday, storedIteration(id).getWeekDays());

        runIteration(task, openRule(task), screen -> {
            // Delete asks first. Once confirmed and the editor saves, storedIteration finds no
            // rule.
            screen.onOptionsItemSelected(new RoboMenuItem(R.id.mai_item_delete));
            positive();
        });
        save(task);
        assertNull(storedIteration(id));
    }

    /**
     * Measures and lays out the view at a fixed 1080 by 5000 size, so the RecyclerView binds its
     * rows and findViewHolderForAdapterPosition can return them.
     */
    private static void layout(android.view.View view) {
        view.measure(1080, 5000);
        view.layout(0, 0, 1080, 5000);
    }

    /**
     * Returns the done text of the row at position 0, the totals row, after a layout pass.
     */
    private static String totalDone(androidx.recyclerview.widget.RecyclerView list) {
        layout(list);
        return ((android.widget.TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.iirt_done_text_view)).getText().toString();
    }

    @Test
    public void resultsAreListedPerPeriodWithTotalsAndDeleted() throws Exception {
        long id = taskWithRule();
        long ruleId = storedIteration(id).getId();
        java.util.Date now = new java.util.Date();
        // 400L keeps the product in long: 400 * 24 * 3600 * 1000 = 34,560,000,000 ms would
        // overflow an int. More than a year back, this trace falls outside the first four tabs and
        // counts only in the fifth.
        java.util.Date longAgo = new java.util.Date(now.getTime() - 400L * 24 * 3600 * 1000);
        int today = DateUtils.toDateCode(now);
        // Three traces today: done values 1.5 and 2, and one with no value and last argument 1.
        // The totals leave that one out, and the rescheduled count shows it.
        db.insertTrace(id, ruleId, "Gym", 18, 30, today, now, "1.5", "felt good", 0);
        db.insertTrace(id, ruleId, "Gym", 18, 30, today, now, "2", null, 0);
        db.insertTrace(id, ruleId, "Gym", 18, 30, today, now, null, null, 1);
        db.insertTrace(id, ruleId, "Gym", 18, 30, DateUtils.toDateCode(longAgo), longAgo, "4", null, 0);

        TaskActivity task = openTask(id);
        task.findViewById(R.id.at_iteration_results_button).performClick();
        idle();
        // The results screen is started without asking for a result, so getNextStartedActivity,
        // not the for-result queue, gives its intent.
        Intent request = Shadows.shadowOf(task).getNextStartedActivity();
        assertEquals(soltalio.organizer.activity.iteration.results.IterationResultsActivity.class.getName(),
                request.getComponent().getClassName());
        android.app.Activity results = Robolectric.buildActivity(
                soltalio.organizer.activity.iteration.results.IterationResultsActivity.class, request).setup().get();
        com.google.android.material.tabs.TabLayout tabs = results.findViewById(R.id.air_tab_layout);
        androidx.recyclerview.widget.RecyclerView list = results.findViewById(R.id.air_recycler_view);
        // Day, week, month and year hold today's results (two done, 1.5 + 2, one rescheduled).
        for (int tab = 0; tab < 4; tab++) {
            tabs.getTabAt(tab).select();
            idle();
            // The total text is the count, a newline and the sum: 2 and 1.5 + 2 = 3.5.
            assertEquals("tab " + tab, "2\n3.5", totalDone(list));
        }
        android.widget.TextView rescheduled = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iirt_rescheduled_text_view);
        assertEquals("1", rescheduled.getText().toString());
        tabs.getTabAt(4).select();
        idle();
        // The fifth tab adds the old trace: 3 done and 1.5 + 2 + 4 = 7.5.
        assertEquals("3\n7.5", totalDone(list));

        int row = 0;
        // Finds the first row of view type 2, the row that gets the long-click.
        while (list.getAdapter().getItemViewType(row) != 2) {
            row++;
        }
        list.findViewHolderForAdapterPosition(row).itemView.performLongClick();
        idle();
        positive();
        // With both bounds null, loadIterations returned all four traces before; after the
        // confirmed delete, three remain.
        assertEquals(3, db.loadIterations(id, null, null).size());

        results.onOptionsItemSelected(new RoboMenuItem(R.id.mair_item_delete_all));
        idle();
        positive();
        // Delete all, once confirmed, leaves none.
        assertEquals(0, db.loadIterations(id, null, null).size());
    }

    @Test
    public void effortIsLoggedListedEditedAndDeleted() throws Exception {
        long id = newTask("Study");
        TaskActivity task = openTask(id);
        // The efforts menu item starts the efforts list. Its intent is kept so the list can be
        // rebuilt later.
        task.onOptionsItemSelected(new RoboMenuItem(R.id.mat_item_efforts));
        idle();
        Intent listRequest = Shadows.shadowOf(task).getNextStartedActivity();
        android.app.Activity efforts = Robolectric.buildActivity(
                soltalio.organizer.activity.efforts.EffortsActivity.class, listRequest).setup().get();
        efforts.findViewById(R.id.aefs_add_button).performClick();
        // The add button only records the start of EffortActivity, so the screen is built here
        // from that intent.
        Intent newEffort = Shadows.shadowOf(efforts).getNextStartedActivity();
        soltalio.organizer.activity.effort.EffortActivity effort = Robolectric.buildActivity(
                soltalio.organizer.activity.effort.EffortActivity.class, newEffort).setup().get();

        // A new effort starts now and runs: its duration ticks every second.
        android.widget.Button duration = effort.findViewById(R.id.ae_duration_button);
        // The sleep lets the wall clock cross a second, so the recomputed text differs. Idling the
        // looper for one second runs the tick the screen posted.
        String before = duration.getText().toString();
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(before.equals(duration.getText().toString()));

        effort.findViewById(R.id.ae_start_day_button).performClick();
        pickDate(DateUtils.toDate(2030, Calendar.JANUARY, 7));
        effort.findViewById(R.id.ae_finish_day_button).performClick();
        pickDate(DateUtils.toDate(2030, Calendar.JANUARY, 9));
        // 7 to 9 January is two days, 172,800 seconds, shown through TimeUtil.formatDuration.
        assertEquals(TimeUtil.formatDuration(2 * 24 * 3600L), duration.getText().toString());
        ((android.widget.EditText) effort.findViewById(R.id.ae_description_edit_text)).setText("Chapter 1");
        // Home leaves the screen and the effort is stored, as the rebuilt list below shows.
        effort.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        assertTrue(effort.isFinishing());

        // The list is rebuilt from the same request, so it reads the database again.
        efforts = Robolectric.buildActivity(soltalio.organizer.activity.efforts.EffortsActivity.class, listRequest).setup().get();
        android.widget.ListView rows = efforts.findViewById(R.id.aefs_list_view);
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(String.valueOf(rows.getAdapter().getItem(0)).contains("Chapter 1"));
        rows.performItemClick(null, 0, 0);
        Intent open = Shadows.shadowOf(efforts).getNextStartedActivity();
        effort = Robolectric.buildActivity(soltalio.organizer.activity.effort.EffortActivity.class, open).setup().get();
        duration = effort.findViewById(R.id.ae_duration_button);
        // The reopened effort shows the stored two days.
        assertEquals(TimeUtil.formatDuration(2 * 24 * 3600L), duration.getText().toString());
        ((android.widget.EditText) effort.findViewById(R.id.ae_description_edit_text)).setText("Chapter 2");
        // A start a day earlier, its finish kept: the length shown is the one stored.
        effort.findViewById(R.id.ae_start_day_button).performClick();
        pickDate(DateUtils.toDate(2030, Calendar.JANUARY, 6));
        // Moving the start to 6 January with the finish kept on 9 January gives three days,
        // 259,200 seconds.
        assertEquals(TimeUtil.formatDuration(3 * 24 * 3600L), duration.getText().toString());
        effort.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        idle();
        // The effort id is read from the intent the list started, under the extra key "b".
        long effortId = open.getLongExtra("b", 0);
        assertEquals("Chapter 2", db.getEffort(effortId).getDescription());
        assertEquals(Long.valueOf(3 * 24 * 3600L), db.getEffort(effortId).getDuration());
        // Its end cleared, it runs again: stored without a finish, and its task runs.
        effort = Robolectric.buildActivity(soltalio.organizer.activity.effort.EffortActivity.class, open).setup().get();
        // The finish action clears the finish, so the effort runs again. Home stores it at once,
        // without idling, and the database shows no finish time.
        effort.findViewById(R.id.ae_finish_action_button).performClick();
        effort.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertNull(db.getEffort(effortId).getFinishTime());
        assertTrue(db.getTask(id, true, false).isRunning());
        // The effort stopped in the screen: the task stops too.
        effort = Robolectric.buildActivity(soltalio.organizer.activity.effort.EffortActivity.class, open).setup().get();
        // On the reopened screen the same button sets a finish, which stops the task as well.
        effort.findViewById(R.id.ae_finish_action_button).performClick();
        effort.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(db.getTask(id, true, false).isRunning());

        // Running again, its one open effort deleted: the task stops too.
        effort = Robolectric.buildActivity(soltalio.organizer.activity.effort.EffortActivity.class, open).setup().get();
        // Pressed once more, the effort and its task run again before the delete below.
        effort.findViewById(R.id.ae_finish_action_button).performClick();
        effort.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(db.getTask(id, true, false).isRunning());
        effort = Robolectric.buildActivity(soltalio.organizer.activity.effort.EffortActivity.class, open).setup().get();
        // Delete asks first. Once confirmed, the effort is gone, the screen finishes and the task
        // no longer runs.
        effort.onOptionsItemSelected(new RoboMenuItem(R.id.mae_item_delete));
        idle();
        positive();
        assertNull(db.getEffort(effortId));
        assertTrue(effort.isFinishing());
        assertFalse(db.getTask(id, true, false).isRunning());
    }

    @Test
    public void finishBeforeStartShowsRedAndAnOverlongDurationIsRefusedWithTheCode() throws Exception {
        long id = newTask("Read");
        // Opened directly with createIntent for this task, not through the efforts list.
        soltalio.organizer.activity.effort.EffortActivity effort = Robolectric.buildActivity(
                soltalio.organizer.activity.effort.EffortActivity.class,
                soltalio.organizer.activity.effort.EffortActivity.createIntent(app, id, 0L)).setup().get();
        effort.findViewById(R.id.ae_start_day_button).performClick();
        pickDate(DateUtils.toDate(2030, Calendar.JANUARY, 9));
        effort.findViewById(R.id.ae_finish_day_button).performClick();
        pickDate(DateUtils.toDate(2030, Calendar.JANUARY, 7));
        android.widget.Button finish = effort.findViewById(R.id.ae_finish_day_button);
        // A finish two days before the start turns the finish button's text red.
        assertEquals(androidx.core.content.ContextCompat.getColor(app, R.color.red), finish.getCurrentTextColor());

        // Started in 2000 and still running: more than 99999 hours, which the picker refuses.
        effort.findViewById(R.id.ae_finish_action_button).performClick();
        // With the finish cleared the effort runs up to now. From a 1 January 2000 start its
        // length exceeds 99999 hours, about 11.4 years.
        effort.findViewById(R.id.ae_start_day_button).performClick();
        pickDate(DateUtils.toDate(2000, Calendar.JANUARY, 1));
        effort.findViewById(R.id.ae_duration_button).performClick();
        idle();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The refusal message must contain 2-7. The message is also the assertion text, so a
        // failure shows it.
        assertTrue(message, message.contains("2-7"));
        // Nothing was stored, because the effort was never left through home or save.
        assertEquals(0, db.getEffortCount());
    }
}

