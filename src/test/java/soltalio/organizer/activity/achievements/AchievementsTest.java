/*
 * Exercises the achievements list, its editor and the awards screen under Robolectric, against the
 * stub server that LocalServer runs for the whole class. Each test resets Organizer's statics and
 * enters data through the screens or the Database. It then reads results back through the pages'
 * item lists, the bound RecyclerView rows, the drawer and the awards chart. The server URL
 * property is cleared after start-up and set again only by the awards test. Helpers idle the main
 * looper after clicks so that posted work lands before the next assertion.
 */
package soltalio.organizer.activity.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.achievements.AchievementItem;
import app.achievements.DateHeaderRow;
import app.achievements.TotalItem;
import app.awards.AwardItem;
import app.data.model.ItemState;
import app.server.AddAwardsTask;
import app.server.NetworkTask;
import app.store.Database;
import app.tasks.ListItem;
import app.util2.DateUtils;
import chart.data.ChartData;
import chart.data.Entry;
import soltalio.organizer.R;
import soltalio.organizer.activity.achievement.AchievementActivity;
import soltalio.organizer.activity.awards.AwardsActivity;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.application.Organizer;
import soltalio.organizer.components.charting.charts.LineChart;
import soltalio.organizer.LocalServer;

/**
 * Run checks: achievements added through their editor and listed per period; the
 * awards screen's count and chart, refreshed from the local server in stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {

    /**
     * Holds the URL of the class's server, since the property itself is cleared right after start.
     */
    static String serverUrl;
    private Application app;

    @BeforeClass
    public static void startServer() throws Exception {
        LocalServer.start();
        serverUrl = LocalServer.url();
        // Cleared so that tests which do not set it again see no server URL.
        System.clearProperty(NetworkTask.SERVER_URL_PROPERTY);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        LocalServer.stop();
    }

    @Before
    public void freshStart() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // A query right away opens the database for the fresh Application before the test body
        // starts.
        Organizer.getDatabase(app).getSectionCount();
    }

    static void idle() {
        // Runs every task already due on the main looper.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds one achievement from the list's add item, through the editor the list opens. */
    static void add(AchievementsActivity list, String name, int level, Date pageStart) {
        // The editor is only recorded as the next started activity, so it is built by hand from
        // that intent.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.maa_item_add));
        Intent intent = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(AchievementActivity.class.getName(), intent.getComponent().getClassName());
        // When adding, extra "a" must be 0, "b" carries the list's current tab, and "c" a time on
        // the page's first day. Comparing date codes ignores the time of day.
        assertEquals(0L, intent.getLongExtra("a", -1));
        assertEquals(list.currentTab, intent.getIntExtra("b", -1));
        assertEquals(DateUtils.toDateCode(pageStart), DateUtils.toDateCode(new Date(intent.getLongExtra("c", 0))));
        AchievementActivity editor = Robolectric.buildActivity(AchievementActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.aae_name_edit_text)).setText(name);
        ((Spinner) editor.findViewById(R.id.aae_level_spinner)).setSelection(level);
        editor.findViewById(R.id.aae_save_button).performClick();
        // Saving must close the editor.
        assertTrue(editor.isFinishing());
    }

    static AchievementsSlideFragment page(AchievementsActivity list, int tab) {
        // Selecting the tab and idling lets the pager create the page's fragment; refresh then
        // brings its items up to date before they are read.
        list.tabLayout.getTabAt(tab).select();
        idle();
        AchievementsSlideFragment page = (AchievementsSlideFragment) list.pagerAdapter.getFragment(tab);
        page.refresh();
        return page;
    }

    /** The page's rows: "total n", a day header's date code, or an achievement's name. */
    static List<String> rows(AchievementsSlideFragment page) {
        List<String> rows = new ArrayList<>();
        for (ListItem item : page.items) {
            // Header rows of kind 3 are the day headers. Rows of any other class or kind are left
            // out, so the list's indexes match adapter positions only when no such rows are
            // present.
            if (item instanceof TotalItem) rows.add("total " + ((TotalItem) item).count);
            else if (item instanceof DateHeaderRow && ((DateHeaderRow) item).kind == 3) rows.add("day " + DateUtils.toDateCode(((DateHeaderRow) item).startDate));
            else if (item instanceof AchievementItem) rows.add(((AchievementItem) item).achievement.title);
        }
        return rows;
    }

    static View row(AchievementsSlideFragment page, int position) {
        RecyclerView view = page.recyclerView;
        // A fixed 480x2000 layout makes the RecyclerView bind its holders. A position lying below
        // the 2000 px is not bound, and findViewHolderForAdapterPosition then returns null.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void addListLikeAndDeleteAchievements() throws Exception {
        ActivityController<AchievementsActivity> controller = Robolectric.buildActivity(AchievementsActivity.class,
                new Intent(app, AchievementsActivity.class)).setup();
        AchievementsActivity list = controller.get();
        // Date codes for today and yesterday are computed once; the expected rows name their days
        // by these codes.
        Calendar day = Calendar.getInstance();
        int today = DateUtils.toDateCode(day.getTime());
        day.add(Calendar.DAY_OF_MONTH, -1);
        int yesterday = DateUtils.toDateCode(day.getTime());

        // The back arrow moves the page to the previous day. The first achievement is therefore
        // added on yesterday's page, which add checks through the intent's date.
        list.findViewById(R.id.aa_prev_item_image_button).performClick();
        add(list, "Read a book", 5, day.getTime());
        // Forward again, back to today, for the second achievement.
        list.findViewById(R.id.aa_next_item_image_button).performClick();
        add(list, "Ran 5k", 5, new Date());
        controller.pause().resume();
        idle();

        // Tab 0 covers today only; tab 5 spans both days, newest day first.
        assertEquals(List.of("total 1", "day " + today, "Ran 5k"), rows(page(list, 0)));
        AchievementsSlideFragment fiveYears = page(list, 5);
        assertEquals(List.of("total 2", "day " + today, "Ran 5k", "day " + yesterday, "Read a book"), rows(fiveYears));
        // The total row's count text matches the two achievements.
        assertEquals("2", ((TextView) row(fiveYears, 0).findViewById(R.id.lihtt_count_text_view)).getText().toString());

        // Liking raises the level one step: it now shows on the all-time tab too, and its button offers unlike.
        int ran = rows(fiveYears).indexOf("Ran 5k");
        row(fiveYears, ran).findViewById(R.id.iaa_like_button).performClick();
        idle();
        // Tab 6 holds only the liked achievement; the unliked level-5 one does not appear there.
        assertEquals(List.of("total 1", "day " + today, "Ran 5k"), rows(page(list, 6)));
        fiveYears = page(list, 5);
        // The like button's image now comes from ic_action_unlike.
        assertEquals(R.drawable.ic_action_unlike, Shadows.shadowOf(((ImageView) row(fiveYears, ran).findViewById(R.id.iaa_like_button)).getDrawable()).getCreatedFromResId());

        // Recreated (as on a rotation): the arrows move the restored page, whose rows still answer.
        controller.recreate();
        // recreate makes a new activity instance, so the reference must be fetched again.
        list = controller.get();
        // Selecting tab 0 first makes the arrows act on the day page.
        page(list, 0);
        list.findViewById(R.id.aa_prev_item_image_button).performClick();
        assertEquals(List.of("total 1", "day " + yesterday, "Read a book"), rows(page(list, 0)));
        // With iterations on, the tasks button hides tasks, and they stay hidden after a recreation.
        Organizer.getSettings(app).setWifiOnly(true);
        // The activity is recreated after the setting changes, so the new instance starts with it.
        controller.recreate();
        list = controller.get();
        // The button is pressed once, then the activity is recreated again, so the hidden state
        // must survive a recreation.
        list.findViewById(R.id.aa_tasks_button).performClick();
        controller.recreate();
        list = controller.get();
        // The day header stays even with its only achievement hidden.
        assertEquals(List.of("total 1", "day " + yesterday), rows(page(list, 0)));
        // Pressed again to show tasks, so the deletion below finds its row.
        list.findViewById(R.id.aa_tasks_button).performClick();

        // Deleting from the long-press menu, confirmed.
        fiveYears = page(list, 5);
        // A long press on the row opens the menu dialog.
        row(fiveYears, rows(fiveYears).indexOf("Read a book")).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.findViewById(R.id.fcm_list_view);
        // Clicks the menu's first item, using a view built by the adapter as the clicked view.
        items.performItemClick(items.getAdapter().getView(0, null, items), 0, 0);
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The confirmation's positive button carries out the deletion.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Only Ran 5k remains on the five-year tab.
        assertEquals(List.of("total 1", "day " + today, "Ran 5k"), rows(page(list, 5)));
    }

    /**
     * Searches depth-first for the first TextView whose whole text equals the given string;
     * contentEquals also matches styled text. Returns null when no view matches.
     */
    static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The texts of the drawer's achievements row: its title and today's count. */
    static List<String> drawerRow(MainActivity main) {
        // Each row is built fresh from the drawer's adapter, and only its direct TextView children
        // are collected. The first row containing the achievements title is returned.
        ListView drawer = main.findViewById(R.id.ftd_list_view);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            View view = drawer.getAdapter().getView(i, null, drawer);
            if (!(view instanceof ViewGroup)) continue;
            ViewGroup row = (ViewGroup) view;
            List<String> texts = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof TextView) texts.add(((TextView) row.getChildAt(j)).getText().toString());
            }
            if (texts.contains(main.getString(R.string.title_achievements))) return texts;
        }
        throw new AssertionError("no achievements row");
    }

    /** Clicks the complete button of the task's row in the main screen's list. */
    static void complete(MainActivity main, String task) {
        View row = find(main.findViewById(R.id.am_tasks_fragment), task);
        while (row.findViewById(R.id.litt_task_action_button) == null) row = (View) row.getParent();
        row.findViewById(R.id.litt_task_action_button).performClick();
        idle();
    }

    @Test
    public void completedTasksAreTodaysAchievementsUntilUndone() throws Exception {
        Database db = Organizer.getDatabase(app);
        // The setter must report success.
        assertTrue(Organizer.getSettings(app).setPrefetchEnabled(true));
        long section = db.insertSection(0, "Home", null, null, 1).getId();
        for (String name : new String[] {"Call", "Pay"}) {
            ItemState task = db.createTask();
            task.setSectionId(section);
            task.setName(name);
            assertTrue(db.storeRecord(task));
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        MainActivity main = controller.get();
        // Accepts the terms screen that the launch opens, with the same result code 2 as
        // StartTest.
        Shadows.shadowOf(main).receiveResult(Shadows.shadowOf(main).getNextStartedActivity(), 2, new Intent());
        idle();
        View home = find(main.findViewById(R.id.at_sections_drawer_fragment), "Home");
        while (!(home.getParent() instanceof ListView)) home = (View) home.getParent();
        ListView sections = (ListView) home.getParent();
        sections.performItemClick(home, sections.getPositionForView(home), 0L);
        idle();

        complete(main, "Call");
        complete(main, "Pay");
        controller.pause().resume();
        idle();
        // The drawer's achievements row shows today's two completions.
        assertEquals(List.of(app.getString(R.string.title_achievements), "2"), drawerRow(main));
        ActivityController<AchievementsActivity> achievements = Robolectric.buildActivity(AchievementsActivity.class,
                new Intent(app, AchievementsActivity.class)).setup();
        int today = DateUtils.toDateCode(new Date());
        // Pay, completed later, is listed above Call.
        assertEquals(List.of("total 2", "day " + today, "Pay", "Call"), rows(page(achievements.get(), 0)));

        // Completing Call again undoes it: its achievement goes.
        complete(main, "Call");
        controller.pause().resume();
        idle();
        // Both the drawer count and the page drop by one.
        assertEquals(List.of(app.getString(R.string.title_achievements), "1"), drawerRow(main));
        assertEquals(List.of("total 1", "day " + today, "Pay"), rows(page(achievements.get(), 0)));
    }

    static void await(String what, java.util.function.BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 15 seconds, idling the main looper each round so that
        // results posted from background work are delivered. On timeout it fails, naming what it
        // waited for.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** The chart's first data set: participants (y) per award count (x). */
    static float[] points(AwardsActivity activity) {
        // The array is sized by the entry count and indexed by each entry's x index. An x index at
        // or beyond the entry count throws, and an x with no entry reads as 0.
        ChartData<?> data = ((LineChart) activity.findViewById(R.id.aa_line_chart)).getData();
        List<Entry> entries = data.getDataSetByIndex(0).getValues();
        float[] points = new float[entries.size()];
        for (Entry e : entries) points[e.getXIndex()] = e.getValue();
        return points;
    }

    @Test
    public void awardsCountChartAndRefresh() throws Exception {
        // Only this test points the app at the server.
        System.setProperty(NetworkTask.SERVER_URL_PROPERTY, serverUrl);
        // Three award days last month, as AwardItem records them ("awp" + month key: one bit a day).
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        int monthKey = DateUtils.monthKey(DateUtils.toDateCode(month.getTime()));
        // Three set bits mark three days in that month. They are written to preferences "am" in
        // mode 0, and the awards screen then counts them.
        app.getSharedPreferences("am", 0).edit().putInt("awp" + monthKey, 0b111).commit();

        ActivityController<AwardsActivity> controller = Robolectric.buildActivity(AwardsActivity.class,
                new Intent(app, AwardsActivity.class)).setup();
        AwardsActivity activity = controller.get();
        assertEquals(app.getString(R.string.title_awards), activity.getTitle().toString());
        AwardItem awards = Organizer.getAwardItem(app);
        // The awards must be loaded, with no dispatch pending, before the count and chart are
        // read.
        await("awards", () -> awards.getAwards() != null && !awards.hasPendingDispatch());
        assertEquals("x 3", ((TextView) activity.findViewById(R.id.aa_awards_count_text_view)).getText().toString());
        float[] points = points(activity);
        // This installation, with 3 awards, is the one participant at x 3; no participant has 2.
        assertEquals(1f, points[3], 0f);
        assertEquals(0f, points[2], 0f);

        // Left and come back to; another installation reports 5 awards; refreshing brings its point into the chart.
        controller.pause().stop().restart().start().resume();
        // The id is built from today's value on Organizer's clock.
        new AddAwardsTask("0b5e-other-" + Organizer.getClock(app).today() + "-0001", 5, "1").pause();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.maa_refresh));
        // The refresh counts as done when no dispatch is pending and the chart has a point of 1 at
        // x 5.
        await("refresh", () -> !awards.hasPendingDispatch() && points(activity).length > 5 && points(activity)[5] == 1f);
        // The earlier point at x 3 is still there after the refresh.
        assertEquals(1f, points(activity)[3], 0f);

        // With the server unreachable, the code's own message.
        try (ServerSocket closed = new ServerSocket(0)) {
            // The socket is closed when the block ends, so its port has no listener when the
            // refresh runs.
            System.setProperty(NetworkTask.SERVER_URL_PROPERTY, "http://127.0.0.1:" + closed.getLocalPort() + "/api.php");
        }
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.maa_refresh));
        await("failure", () -> !awards.hasPendingDispatch());
        // The toast must show the app's no-connection string.
        assertEquals(app.getString(R.string.text_error_no_connection), ShadowToast.getTextOfLatestToast());
    }
}
