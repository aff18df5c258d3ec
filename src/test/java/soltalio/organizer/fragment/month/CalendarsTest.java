/*
 * Drives the main screen's week strip and month grid against tasks written straight into the
 * database. Each test seeds tasks, launches MainActivity, accepts the terms screen and lands on
 * the calendar filter. It then checks each pager page's day numbers and count badges, swipes, taps
 * and returns. All of this rests on settle(), which queues a marker load behind the store's
 * pending loads and pumps the main looper until that marker reports back. Helpers reach the
 * fragments through their container ids and read the pages' package-visible arrays.
 */
package soltalio.organizer.fragment.month;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import app.data.model.ItemState;
import app.data.model.ItemView;
import app.net.task.AwardsLoader;
import app.store.Database;
import app.time.Clock;
import app.util.RecurrenceUtil;
import app.util2.DateUtils;
import soltalio.organizer.R;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.application.Organizer;
import soltalio.organizer.fragment.tasks.TasksFragment;
import soltalio.organizer.fragment.week.WeekFragment;

/**
 * Run checks: the week and month calendars of the main screen, with tasks stored as the
 * task editor stores them.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarsTest {

    /**
     * Each of these fields is set by freshStart() before every test; activity stays null until
     * startOnCalendar() runs.
     */
    private Application app;
    private Clock clock;
    private int today;
    private MainActivity activity;

    @Before
    public void freshStart() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        clock = Organizer.getClock(app);
        // today is captured once from the program's own clock, so every expected date is computed
        // from the same day the screen uses.
        today = clock.today();
    }

    /**
     * Each call inserts a new "Home" section, so calling it twice adds a second section instead of
     * reusing the first; every task lands on the given date and must be stored successfully.
     */
    private void addTasks(int... days) throws Exception {
        Database db = Organizer.getDatabase(app);
        long sectionId = db.insertSection(0, "Home", null, null, 1).getId();
        for (int day : days) {
            ItemState task = db.createTask();
            task.setSectionId(sectionId);
            task.setName("Task " + day);
            task.setDate(day);
            assertTrue(db.storeRecord(task));
        }
    }

    /** The main screen past the terms, on the calendar entry of the tasks drawer. */
    private void startOnCalendar() throws Exception {
        // The launcher intent starts MainActivity the same way the app is started; the activity it
        // opens first is read back from the shadow as the terms screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent terms = Shadows.shadowOf(activity).getNextStartedActivity();
        // Answering that started activity with result code 2 and an empty intent lets the main
        // screen continue past it.
        Shadows.shadowOf(activity).receiveResult(terms, 2, new Intent());
        activity.onFilterChanged(0, 2, 0);
        settle();
    }

    /** Waits for the background day counts: the store runs its loads one after another. */
    private void settle() throws Exception {
        // A one-element array lets the lambda set the flag; local variables it captures must be
        // effectively final.
        final boolean[] done = new boolean[1];
        AwardsLoader marker = new AwardsLoader(0, today, today, -1);
        marker.secondaryCallback = task -> done[0] = true;
        // The marker is queued after any load already registered, so its callback firing means the
        // earlier day counts have been delivered.
        Organizer.getDataStore(app).registerTask(marker);
        // At most 200 rounds of a 10 ms sleep plus a main-looper drain, roughly two seconds, then
        // the assert fails if the marker never reported.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done[0]);
    }

    private void menu(int id) throws Exception {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        settle();
    }

    private static ViewPager pager(Fragment calendar, int id) {
        return calendar.getView().findViewById(id);
    }

    private static Fragment page(ViewPager pager) {
        // instantiateItem returns the fragment already created for the current position, so it
        // yields the page being shown and does not build a new one.
        return (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
    }

    private void swipe(ViewPager pager, int by) throws Exception {
        // The jump is made without smooth scrolling so the page changes at once, and settle() then
        // waits for the new page's counts.
        pager.setCurrentItem(pager.getCurrentItem() + by, false);
        settle();
    }

    private MonthFragment month() {
        return (MonthFragment) activity.getSupportFragmentManager().findFragmentById(R.id.am_month_fragment);
    }

    private WeekFragment week() {
        return (WeekFragment) activity.getSupportFragmentManager().findFragmentById(R.id.am_week_fragment);
    }

    /** The month page's badges: "1" on each task day, none on the other cells. */
    private static void assertMonthBadges(MonthPageFragment page, int... taskDays) {
        // The grid has 42 cells, six rows of seven; page.days and eventCountViews are indexed by
        // the same cell number.
        for (int i = 0; i < 42; i++) {
            TextView badge = page.eventCountViews[i];
            boolean shown = badge != null && badge.getVisibility() == View.VISIBLE;
            // binarySearch needs taskDays sorted ascending, which every caller passes; a cell with
            // no badge view counts as not shown.
            boolean expected = Arrays.binarySearch(taskDays, page.days[i]) >= 0;
            assertEquals("day " + page.days[i], expected, shown);
            if (expected)
                assertEquals("1", badge.getText().toString());
        }
    }

    private String monthLabel(Fragment page) {
        return ((TextView) page.getView().findViewById(R.id.fmms_month_text_view)).getText().toString();
    }

    /** The week page's day numbers and badges: "1" on each task day, none elsewhere. */
    private void assertWeek(Fragment slide, int[] week, int... taskDays) {
        for (int i = 0; i < 7; i++) {
            TextView number = slide.getView().findViewById(id("fwws_day" + i + "_text_view"));
            TextView badge = slide.getView().findViewById(id("fwws_day" + i + "_label_text_view"));
            // Slot i of the strip must show the day-of-month of week[i], so the slots and the
            // array share one order.
            assertEquals(Integer.toString(DateUtils.getDay(week[i])), number.getText().toString());
            boolean expected = Arrays.binarySearch(taskDays, week[i]) >= 0;
            assertEquals("day " + week[i], expected, badge.getVisibility() == View.VISIBLE);
            if (expected) {
                assertEquals("1", badge.getText().toString());
                // The badge and the day's number show inside the strip.
                assertTrue(badge.getWidth() > 0 && bottom(number) <= bottom(week().getView()));
            }
        }
    }

    /**
     * The view's bottom edge in window coordinates is its top y plus its height.
     */
    private static int bottom(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return at[1] + view.getHeight();
    }

    /**
     * Searches depth-first and returns the first TextView whose text matches exactly, or null when
     * no view in the tree matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Resolves a view id from its resource name at run time; this lets assertWeek build the seven
     * per-day ids from the slot index.
     */
    private int id(String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** The calendar lies above the task list, not over it. */
    private void assertListBelow(Fragment calendar) {
        // The list's top must not be above the calendar's bottom edge, so the two views may touch
        // but not overlap.
        View list = activity.getSupportFragmentManager().findFragmentById(R.id.am_tasks_fragment).getView();
        int[] listAt = new int[2];
        int[] calendarAt = new int[2];
        list.getLocationInWindow(listAt);
        calendar.getView().getLocationInWindow(calendarAt);
        assertTrue(listAt[1] >= calendarAt[1] + calendar.getView().getHeight());
    }

    /**
     * The date the task list is filtered on; null when the list shows no single day.
     */
    private Integer listDate() {
        return ((TasksFragment) activity.getSupportFragmentManager().findFragmentById(R.id.am_tasks_fragment)).getDate();
    }

    @Test
    public void monthShowsTaskDaysAndSwipesBetweenMonths() throws Exception {
        // m and y come from today, so the three task days are the 15th, 18th and 21st of the
        // current month.
        int y = DateUtils.getYear(today), m = DateUtils.getMonth(today);
        // Days 15 to 21 never fall on the grids of the neighbouring months.
        int[] days = { DateUtils.toDate(y, m, 15), DateUtils.toDate(y, m, 18), DateUtils.toDate(y, m, 21) };
        addTasks(days);
        startOnCalendar();
        menu(R.id.mam_item_month);
        assertEquals(View.VISIBLE, month().getView().getVisibility());
        assertEquals(View.GONE, week().getView().getVisibility());
        assertListBelow(month());

        ViewPager pager = pager(month(), R.id.fm_months_view_pager);
        MonthPageFragment current = (MonthPageFragment) page(pager);
        String label = monthLabel(current);
        // The test takes cell 14, the first cell of the third row, as a day of the page's own
        // month.
        assertEquals(m, DateUtils.getMonth(current.days[14]));
        assertMonthBadges(current, days);

        // A task saved in the editor: the screen reloads its counts when the editor returns.
        addTasks(days[1]);
        // Calling the editor-result hook with -1 makes the screen reload, so the second task on
        // days[1] shows up without a swipe.
        activity.onTaskActivityResult(-1);
        settle();
        // current.days must be sorted for this lookup; the cell of days[1] now holds two tasks,
        // one from each addTasks call.
        assertEquals("2", current.eventCountViews[Arrays.binarySearch(current.days, days[1])].getText().toString());

        swipe(pager, 1);
        MonthPageFragment next = (MonthPageFragment) page(pager);
        // The month fragment's offset counts pages from the current month: one swipe forward gives
        // 1.
        assertEquals(1, month().getOffset());
        assertEquals(DateUtils.getMonth(clock.addToDate(today, 0, 1, 0)), DateUtils.getMonth(next.days[14]));
        assertTrue(!label.equals(monthLabel(next)));
        assertMonthBadges(next);

        // From offset 1, going back two pages lands on the month before today's, offset -1.
        swipe(pager, -2);
        MonthPageFragment previous = (MonthPageFragment) page(pager);
        assertEquals(-1, month().getOffset());
        assertEquals(DateUtils.getMonth(clock.addToDate(today, 0, -1, 0)), DateUtils.getMonth(previous.days[14]));
        assertMonthBadges(previous);

        // A day opened from the month: back returns to the month.
        activity.onMonthDayOpened(today);
        // Opening a day hides the month grid, and back must bring it back, which the two
        // visibility checks show.
        settle();
        assertEquals(View.GONE, month().getView().getVisibility());
        activity.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, month().getView().getVisibility());
    }

    @Test
    public void weekShowsTaskDaysSelectsADayAndReturnsToToday() throws Exception {
        // Offset 0 is the week holding today; tasks go on the strip's second, fourth and sixth
        // days, in ascending order as assertWeek needs.
        int[] week = clock.getWeek(today, 0);
        int[] days = { week[1], week[3], week[5] };
        addTasks(days);
        startOnCalendar();
        assertEquals(View.VISIBLE, week().getView().getVisibility());
        assertEquals(View.GONE, month().getView().getVisibility());
        assertListBelow(week());

        ViewPager pager = pager(week(), R.id.fw_week_view_pager);
        Fragment slide = page(pager);
        assertWeek(slide, week, days);

        // Tapping slot 3 selects week[3] in the strip and also filters the task list to that day.
        slide.getView().findViewById(R.id.fwws_day3_container).performClick();
        settle();
        assertEquals(Integer.valueOf(week[3]), week().getSelectedDate());
        assertEquals(Integer.valueOf(week[3]), listDate());

        // A task added from the list's add panel, then one completed from the list: the strip follows.
        ((EditText) activity.findViewById(R.id.ft_add_task_edit_text)).setText("Added");
        // The new task is added for the selected day week[3], so that day's badge goes from 1 to
        // 2.
        activity.findViewById(R.id.ft_add_task_send_button).performClick();
        settle();
        assertEquals("2", ((TextView) slide.getView().findViewById(R.id.fwws_day3_label_text_view)).getText().toString());
        // Climbs from the title text to the first ancestor holding the action button, which is the
        // task's row.
        View row = find(activity.findViewById(R.id.am_tasks_fragment), "Task " + week[3]);
        while (row.findViewById(R.id.litt_task_action_button) == null)
            row = (View) row.getParent();
        row.findViewById(R.id.litt_task_action_button).performClick();
        settle();
        // After completing the seeded task on week[3], the badge is back to 1, so the original
        // three days match again.
        assertWeek(slide, week, days);
        // The added task, selected, moves to the day long-pressed in the strip.
        row = find(activity.findViewById(R.id.am_tasks_fragment), "Added");
        while (!(row.getParent() instanceof RecyclerView))
            row = (View) row.getParent();
        // A long press on the row, climbed up to the RecyclerView's direct child, selects the
        // task; the long press on slot 4 then moves it to week[4].
        row.performLongClick();
        slide.getView().findViewById(R.id.fwws_day4_container).performLongClick();
        settle();
        // week[3] is left with one open task, which the test now counts as no badge, and week[4]
        // gains its first.
        days = new int[] { week[1], week[4], week[5] };
        assertWeek(slide, week, days);

        swipe(pager, 1);
        assertEquals(1, week().getOffset());
        // Week pages step by seven days: offset 1 shows clock.getWeek(today, 7), and -2 pages from
        // there shows the week before today's.
        assertWeek(page(pager), clock.getWeek(today, 7));
        swipe(pager, -2);
        assertWeek(page(pager), clock.getWeek(today, -7));

        // The Today item resets the offset to 0 and reselects today both in the strip and in the
        // list.
        menu(R.id.mam_item_today);
        assertEquals(0, week().getOffset());
        assertEquals(Integer.valueOf(today), week().getSelectedDate());
        assertEquals(Integer.valueOf(today), listDate());
        assertWeek(page(pager), week, days);
    }

    /** A weekly rule started last week shows on the days it falls on, in the strip and the day's list. */
    @Test
    public void weekShowsARuleOnTheDaysItFallsOn() throws Exception {
        // The rule is attached to a stored task, which is read back so the iteration links to its
        // saved id.
        int[] week = clock.getWeek(today, 0);
        Database db = Organizer.getDatabase(app);
        ItemState task = db.createTask();
        task.setSectionId(db.insertSection(0, "Home", null, null, 1).getId());
        task.setName("Gym");
        assertTrue(db.storeRecord(task));
        task = db.getTask(task.getId(), true, false);
        // The rule starts seven days before week[1], so its first week is the one before the week
        // shown.
        ItemView rule = db.createIteration(task.getId(), clock.addToDate(week[1], 0, 0, -7), null);
        rule.setType(1);
        // The weekday bits for week[2] and week[4] are ORed together, so the rule falls on both
        // days.
        rule.setWeekDays(RecurrenceUtil.weekdayBit(weekday(week[2]))
                | RecurrenceUtil.weekdayBit(weekday(week[4])));
        task.addIteration(rule);
        task.addComponent(64);
        assertTrue(db.storeRecord(task));
        startOnCalendar();
        Fragment slide = page(pager(week(), R.id.fw_week_view_pager));
        // Only those two slots carry a badge, each with a count of 1.
        assertWeek(slide, week, week[2], week[4]);
        // The day list is checked on week[4], a rule day, then on week[3], a day the rule skips.
        slide.getView().findViewById(R.id.fwws_day4_container).performClick();
        settle();
        assertNotNull(find(activity.findViewById(R.id.am_tasks_fragment), "Gym"));
        slide.getView().findViewById(R.id.fwws_day3_container).performClick();
        settle();
        assertNull(find(activity.findViewById(R.id.am_tasks_fragment), "Gym"));
        // Its occurrence done (as a reminder's Done records it): the day lists it no more, as a completed task.
        db.insertTrace(task.getId(), rule.getId(), "Gym", 0, 0, week[4], new java.util.Date(), null, null, 0);
        // A trace for week[4] marks that single occurrence done, so the day's list drops it while
        // completed tasks are hidden.
        slide.getView().findViewById(R.id.fwws_day4_container).performClick();
        settle();
        assertNull(find(activity.findViewById(R.id.am_tasks_fragment), "Gym"));
        // With completed tasks shown, it is listed struck through; its menu's Reopen takes back that
        // occurrence, not the whole rule.
        menu(R.id.mam_item_plus_completed);
        // Showing completed tasks brings it back, drawn with the strike-through paint flag.
        TextView done = (TextView) find(activity.findViewById(R.id.am_tasks_fragment), "Gym");
        assertTrue((done.getPaintFlags() & android.graphics.Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        View row = done;
        while (row.findViewById(R.id.litt_task_action_button) == null)
            row = (View) row.getParent();
        // A long press on the action button opens a dialog whose Reopen button takes the
        // occurrence back.
        row.findViewById(R.id.litt_task_action_button).performLongClick();
        settle();
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.lifcmt_complete_reopen_button).performClick();
        // Moving the clock one second forward runs work that was posted with a delay.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        settle();
        // clearFlag returns false for week[4] after Reopen, and the task as a whole never counts
        // as completed.
        assertFalse(db.clearFlag(task.getId(), rule.getId(), week[4]));
        assertFalse(db.getTask(task.getId(), true, false).isCompleted());
    }

    /**
     * Converts a day to Calendar's DAY_OF_WEEK (SUNDAY 1 to SATURDAY 7) at midnight in the default
     * time zone, the form weekdayBit is given.
     */
    private static int weekday(int day) {
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.toDateTime(day, 0));
        return c.get(Calendar.DAY_OF_WEEK);
    }

    @Test
    public void switchingWeekAndMonthKeepsTheSelectedDay() throws Exception {
        // No tasks are seeded here; only the selected day is carried across the views.
        startOnCalendar();
        int[] week = clock.getWeek(today, 0);
        ViewPager weekPager = pager(week(), R.id.fw_week_view_pager);
        // Today starts selected, and tapping the selected day clears it: another day is picked.
        boolean todayIsDay2 = week[2] == today;
        // If today is week[2], tapping it would clear the selection, so slot 3 is tapped instead;
        // otherwise slot 2.
        page(weekPager).getView().findViewById(todayIsDay2 ? R.id.fwws_day3_container : R.id.fwws_day2_container).performClick();
        settle();
        // picked is the day of the slot just tapped.
        int picked = week[todayIsDay2 ? 3 : 2];

        menu(R.id.mam_item_month);
        assertEquals(View.VISIBLE, month().getView().getVisibility());
        assertEquals(Integer.valueOf(picked), month().getSelectedDay());
        MonthPageFragment page = (MonthPageFragment) page(pager(month(), R.id.fm_months_view_pager));
        assertEquals(Integer.valueOf(picked), page.selectedDay);
        // selectedView's tag holds the cell index, so days at that index must equal the picked
        // day.
        assertEquals(picked, page.days[(Integer) page.selectedView.getTag()]);

        // Another day of the month page, then opened as a week from the list's day header.
        int other = page.days[20];
        // Cell 20 is the last cell of the grid's third row; tapping it filters the list to that
        // day.
        page.dayContainers[20].performClick();
        settle();
        assertEquals(Integer.valueOf(other), listDate());
        // Opening the day as a week shows the strip for the week holding other, with other
        // selected.
        activity.onMonthDayOpened(other);
        settle();
        assertEquals(View.VISIBLE, week().getView().getVisibility());
        assertEquals(View.GONE, month().getView().getVisibility());
        assertEquals(Integer.valueOf(other), week().getSelectedDate());
        assertWeek(page(weekPager), clock.getWeek(other, 0));

        // Going back to the month keeps other as the selected day, and the Week item then shows
        // other's week again.
        activity.onBackToMonth();
        settle();
        assertEquals(View.VISIBLE, month().getView().getVisibility());
        assertEquals(Integer.valueOf(other), month().getSelectedDay());

        menu(R.id.mam_item_week);
        assertEquals(View.VISIBLE, week().getView().getVisibility());
        assertEquals(Integer.valueOf(other), week().getSelectedDate());
        assertWeek(page(weekPager), clock.getWeek(other, 0));
    }
}
