/*
 * Drives the main screen end to end under Robolectric against the app's own database. Each test
 * stores sections and tasks through Database, starts MainActivity, opens a drawer entry, then acts
 * through menus, dialogs and row buttons. It checks either the task list adapter's items or the
 * records read back from the database. freshStart gives every test the same three Home tasks. Each
 * UI step is followed by idle() so posted and delayed work has run before the next assertion.
 * row() forces a layout so view holders exist, while stored() rereads a task by its shown name so
 * checks see persisted state.
 */
package soltalio.organizer.fragment.tasks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.data.model.DatedRecord;
import app.data.model.ItemState;
import app.data.model.ItemView;
import app.data.model.Iteration;
import app.store.Database;
import app.thumbnail.ThumbnailCache;
import app.timeline.model.TaskItem;
import soltalio.organizer.R;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.application.Organizer;

/**
 * The main screen's filter and sort options of a section: stored with the section and applied to
 * its task list.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterSortTest {

    /**
     * Stored in this order, which is also the order the unsorted Home list shows, as the first
     * assertion of the A to Z test expects; only cherry is stored completed.
     */
    private static final List<String> NAMES = Arrays.asList("banana", "Apple", "cherry");

    private Application app;
    /**
     * Set by freshStart before every test; helpers such as task() and stored() read and write
     * through it directly, bypassing the UI.
     */
    private Database db;
    /**
     * Id of the Home section, which every test opens from the drawer by its name.
     */
    private long homeId;

    @Before
    public void freshStart() throws Exception {
        // Called before the Organizer getters below, so the database and settings they return are
        // those this test starts with.
        soltalio.organizer.FreshStart.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        db = Organizer.getDatabase(app);
        homeId = db.insertSection(0, "Home", null, null, 1).getId();
        for (String name : NAMES) {
            // Parent 0 makes a top-level task: the subtask cases pass a task id here instead.
            task(homeId, 0, name, name.equals("cherry"));
        }
        // The setter's result is asserted true; the A to Z test and the completed-view test later
        // switch this same setting off.
        assertTrue(Organizer.getSettings(app).setSoundOn(true));
    }

    /**
     * Creates, fills and stores a task and returns its new id; asserting the store result stops a
     * test at the failed write rather than at some later, less clear check.
     */
    private long task(long sectionId, long parentId, String name, boolean completed) throws Exception {
        ItemState task = db.createTask();
        task.setSectionId(sectionId);
        task.setParentId(parentId);
        task.setName(name);
        task.setCompleted(completed);
        assertTrue(db.storeRecord(task));
        return task.getId();
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume, during which it starts one
        // other activity before the main screen is usable.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent terms = Shadows.shadowOf(main).getNextStartedActivity();
        // Answers that first started activity with result code 2 and an empty intent, then idles
        // so the main screen finishes loading before the test touches it.
        Shadows.shadowOf(main).receiveResult(terms, 2, new Intent());
        idle();
        return main;
    }

    /** Runs the main looper, with the short delays of the menus' clicks. */
    private static void idle() {
        // Advances the main looper's clock by one second, running everything due within it; a
        // plain idle would leave the delayed menu clicks pending.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
    }

    /** A click on a drawer's row. */
    private static void open(MainActivity main, String text) {
        // The sections drawer is searched first, so a text present in both drawers opens the
        // section row; a text in neither leaves row null and the climb below throws.
        View row = find(main.findViewById(R.id.at_sections_drawer_fragment), text);
        if (row == null) {
            row = find(main.findViewById(R.id.at_tasks_drawer_fragment), text);
        }
        // Climbs from the matching TextView to the ListView's direct child, because
        // performItemClick and getPositionForView both need that child, not a nested view.
        while (!(row.getParent() instanceof ListView)) {
            row = (View) row.getParent();
        }
        ListView drawer = (ListView) row.getParent();
        drawer.performItemClick(row, drawer.getPositionForView(row), 0L);
        idle();
    }

    @Test
    public void sortAToZAndHideCompletedApplyToTheSectionsList() throws Exception {
        MainActivity main = start();
        open(main, "Home");
        // Before any option is set, all three tasks show in insertion order, completed cherry
        // included.
        assertEquals(NAMES, shownTasks(main));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.mam_item_filter));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // check() ticks options in the multi-choice list; nothing applies until the positive
        // button is pressed.
        check(dialog, R.string.action_sort_by_a_z);
        check(dialog, R.string.action_hide_completed);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Sorting puts Apple before banana, and hiding completed drops cherry from the list.
        assertEquals(Arrays.asList("Apple", "banana"), shownTasks(main));
        // Filter and sort switched off in Settings: back on the main screen, its menu offers them no more.
        assertTrue(Organizer.getSettings(app).setSoundOn(false));
        // Resuming makes the activity read the changed setting and rebuild its menu; the items are
        // then checked on the toolbar's own menu rather than on a new RoboMenu.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        idle();
        android.view.Menu menu = ((androidx.appcompat.widget.Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertTrue(!menu.findItem(R.id.mam_item_filter).isVisible() && !menu.findItem(R.id.mam_item_sort).isVisible());
    }

    /** A task added from the panel or deleted moves its section's count in the action bar. */
    @Test
    public void sectionCountFollowsAddedAndDeletedTasks() throws Exception {
        MainActivity main = start();
        open(main, "Home");
        View bar = main.findViewById(androidx.appcompat.R.id.action_bar);
        // Home holds three tasks, so the action bar shows 3 even though cherry is completed.
        assertTrue(find(bar, "3") != null);
        ((android.widget.EditText) main.findViewById(R.id.ft_add_task_edit_text)).setText("date");
        main.findViewById(R.id.ft_add_task_send_button).performClick();
        idle();
        assertTrue(find(bar, "4") != null);
        // Delete asks for confirmation, so the positive button below is what actually removes the
        // task.
        menu(main, "date", R.id.lifcmi_delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(find(bar, "3") != null);
    }

    /** The sort menu's priority option, descending, puts the highest priority first. */
    @Test
    public void sortMenuOrdersByPriority() throws Exception {
        MainActivity main = start();
        open(main, "Home");
        // Banana gets 1, Apple 3 and cherry 2, so a descending sort by priority gives Apple,
        // cherry, banana.
        int[] priorities = { 1, 3, 2 };
        for (int i = 0; i < NAMES.size(); i++) {
            ItemState task = stored(main, NAMES.get(i));
            task.setPriority(priorities[i]);
            // Written straight to the database while the list shows; opening the sort option makes
            // the list reload in the new order.
            assertTrue(db.storeRecord(task));
        }
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mam_item_sort));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The sort dialog's options live in a ListView that is the first child of the dialog's
        // custom frame, not in AlertDialog's own list.
        ListView options = (ListView) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        View row = options.getAdapter().getView(2, null, options);
        // Guards the position-2 lookup: if the options are reordered, this fails before the wrong
        // button is pressed.
        assertEquals(app.getString(R.string.action_sort_by_priority), ((TextView) row.findViewById(R.id.list_name_text_view)).getText().toString());
        // The row's up button picks the descending direction, as the expected order shows.
        row.findViewById(R.id.list_up_button).performClick();
        idle();
        assertEquals(Arrays.asList("Apple", "cherry", "banana"), shownTasks(main));
    }

    /** The main menu's efforts list of a drawer view holds the efforts of that view's tasks. */
    @Test
    public void effortsOfTheBookmarksView() throws Exception {
        assertTrue(Organizer.getSettings(app).setAlertsOn(true)); // efforts
        long markedId = task(homeId, 0, "marked", false);
        // Both tasks get the same finished one-second effort, from Date(0) to Date(1000), so only
        // the bookmark decides which effort is listed.
        db.addEffort(markedId, new java.util.Date(0), new java.util.Date(1000), null);
        db.addEffort(task(homeId, 0, "plain", false), new java.util.Date(0), new java.util.Date(1000), null);
        ItemState marked = db.getTask(markedId, true, true);
        // Only marked carries a bookmark, so the bookmarks view holds marked alone.
        marked.setBookmark(1);
        assertTrue(db.storeRecord(marked));
        MainActivity main = start();
        open(main, app.getString(R.string.title_bookmarks));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mam_item_efforts));
        // EffortsActivity is built from the intent that main started, so it receives whatever
        // extras the efforts menu item put there.
        android.app.Activity efforts = Robolectric.buildActivity(soltalio.organizer.activity.efforts.EffortsActivity.class,
                Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ListView rows = efforts.findViewById(R.id.aefs_list_view);
        // The plain task's effort is left out even though it is in the same section: the list
        // follows the open view, not the section.
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString().startsWith("marked"));
    }

    /** A task's row shows its first photo; a tap on it adds the photos picked in the gallery. */
    @Test
    public void rowPhotoAddsPickedImages() throws Exception {
        assertTrue(Organizer.getSettings(app).setVibrateOn(true)); // the gallery
        long[] images = new long[2];
        for (int i = 0; i < 2; i++) {
            // A real PNG image is encoded so that the thumbnail loader can decode it into a
            // bitmap.
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
            java.nio.file.Files.write(ThumbnailCache.getCachedFile(app, i + ".jpg").toPath(), png.toByteArray());
            // findOrCreate returns the image record for the cached file name; its id is what a
            // task's image ids hold.
            images[i] = db.findOrCreate(i + ".jpg", false, true).id;
        }
        ItemState task = db.getTask(task(homeId, 0, "photo", false), true, true);
        task.addComponent(256);
        // The task starts with the first image only; the second arrives through the picker result.
        task.setImageIds(new long[] {images[0]});
        assertTrue(db.storeRecord(task));
        MainActivity main = start();
        open(main, "Home");
        // The thumbnail loads asynchronously, so this loop triggers pre-draw, sleeps 20 ms and
        // idles up to 100 times until a BitmapDrawable appears; the assertion after it fails if
        // none did.
        for (int i = 0; i < 100 && !(row(main, "photo").mediaImage.getDrawable() instanceof android.graphics.drawable.BitmapDrawable); i++) {
            tasks(main).recyclerView.getViewTreeObserver().dispatchOnPreDraw();
            Thread.sleep(20);
            idle();
        }
        assertTrue(row(main, "photo").mediaImage.getDrawable() instanceof android.graphics.drawable.BitmapDrawable);
        row(main, "photo").mediaContainer.performClick();
        Intent pick = Shadows.shadowOf(main).getNextStartedActivity();
        // The picker answers RESULT_OK with the chosen ids under extra "a"; only the second image
        // is returned.
        Shadows.shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().putExtra("a", new long[] {images[1]}));
        // The picked id is added after the existing one, giving both ids in order.
        assertArrayEquals(images, stored(main, "photo").getImageIds());
    }

    /** The row menus of the plan and prioritize lists, on tasks of two sections. */
    @Test
    public void rowMenusSetTodayAndOpenTheCategoriesChooser() throws Exception {
        // A second section, so that the prioritize list and the category views have tasks apart
        // from Home.
        long workId = db.insertSection(0, "Work", null, null, 2).getId();
        task(workId, 0, "memo", false);
        task(workId, 0, "report", false);
        long callsId = db.addCategory(workId, 0, "Calls", null, null, 1).getId();
        long draftsId = db.addCategory(workId, 0, "Drafts", null, null, 2).getId();
        assertTrue(Organizer.getSettings(app).setDarkMode(true)); // categories
        // Captured before the screen starts, because the row buttons set dates relative to this
        // same clock.
        int today = Organizer.getClock(app).today();
        MainActivity main = start();
        open(main, "Home");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mam_item_plan));
        for (String name : Arrays.asList("banana", "Apple")) {
            // The same button is pressed twice for each task: the first press sets today, the
            // second sets tomorrow, because the stored date changes what the button offers.
            for (int day : new int[] { today, Organizer.getClock(app).tomorrow() }) {
                // A task due today is offered Tomorrow.
                row(main, name).actionButton.performClick();
                idle();
                ShadowDialog.getLatestDialog().findViewById(R.id.lifcmmd_date_action_button).performClick();
                idle();
                assertEquals(Integer.valueOf(day), stored(main, name).getDate());
            }
        }
        open(main, "Work");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mam_item_prioritize));
        for (String name : Arrays.asList("memo", "report")) {
            row(main, name).actionButton.performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.lifcmmd_date_action_button).performClick();
            idle();
            // In the prioritize list the date button sets today and leaves the section unchanged.
            assertEquals(Integer.valueOf(today), stored(main, name).getDate());
            assertEquals(workId, stored(main, name).getSectionId());
            row(main, name).actionButton.performClick();
            idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.lifcmmc_categories_button).performClick();
            idle();
            // Memo is filed under Calls and report under Drafts, and each row then shows its
            // category's name.
            choose(main, name.equals("memo") ? "Calls" : "Drafts");
            assertArrayEquals(new long[] {name.equals("memo") ? callsId : draftsId}, stored(main, name).getCategoryIds());
            assertTrue(find(row(main, name).itemView, name.equals("memo") ? "Calls" : "Drafts") != null);
        }
        // The chooser opens with memo's category ticked: ticking another keeps both.
        row(main, "memo").actionButton.performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.lifcmmc_categories_button).performClick();
        idle();
        choose(main, "Drafts");
        // Ids come back in chooser order, Calls then Drafts.
        assertArrayEquals(new long[] {callsId, draftsId}, stored(main, "memo").getCategoryIds());
        // The chooser cancelled: no error follows.
        row(main, "memo").actionButton.performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.lifcmmc_categories_button).performClick();
        idle();
        // The categories chooser is a DialogFragment under tag "a"; its dialog is reached through
        // the fragment because it is not built through ShadowDialog's path.
        AlertDialog chooser = (AlertDialog) ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("a")).getDialog();
        chooser.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // The latest dialog is still the cancelled chooser, so no other dialog was shown after the
        // cancel.
        assertTrue(ShadowDialog.getLatestDialog() == chooser);
        // Categories switched off while their view shows: back on the main screen, all its tasks.
        open(main, "Calls");
        assertEquals(Arrays.asList("memo"), shownTasks(main));
        // A task added from the panel in the category's view takes that category.
        ((TextView) main.findViewById(R.id.ft_add_task_edit_text)).setText("call bank");
        main.findViewById(R.id.ft_add_task_send_button).performClick();
        idle();
        assertEquals(Arrays.asList("memo", "call bank"), shownTasks(main));
        // Categories are switched off while the Calls view is open; onStart makes the screen fall
        // back to all of Work's tasks.
        assertTrue(Organizer.getSettings(app).setDarkMode(false));
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        // call bank is listed with Work's tasks, so a task added in a category view is stored in
        // that category's section.
        assertEquals(Arrays.asList("memo", "report", "call bank"), shownTasks(main));
        // A subtask set for today in the prioritize list stays under its parent.
        open(main, "Work");
        // step is stored under memo directly, so reload(true) is needed before its row exists.
        task(workId, stored(main, "memo").getId(), "step", false);
        tasks(main).reload(true);
        // The expand control shows memo's subtasks, so step gets a row that row() can find.
        row(main, "memo").itemView.findViewById(R.id.litt_expand_collapse_container).performClick();
        idle();
        row(main, "step").actionButton.performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.lifcmmd_date_action_button).performClick();
        idle();
        assertEquals(stored(main, "memo").getId(), stored(main, "step").getParentId());
    }

    /**
     * Running tasks' timers count from their efforts and pausing ends them; an empty
     * rename keeps the name; tasks with repeat rules record a result for today from the row
     * button (not for the rule's start, a week ago) or open their results; a rule's row
     * stands for its next day when it does not fall on today.
     */
    @Test
    public void timersEmptyRenamesAndRepeatResults() throws Exception {
        assertTrue(Organizer.getSettings(app).setAlertsOn(true)); // efforts shown
        ArrayList<Long> ids = new ArrayList<>();
        int today = Organizer.getClock(app).today();
        for (String name : Arrays.asList("gym", "swim")) {
            long id = task(homeId, 0, name, false);
            ItemState task = db.getTask(id, true, false);
            // The rule starts seven days of milliseconds ago; dateOf turns that time into the
            // clock's date code.
            ItemView rule = db.createIteration(id, Organizer.getClock(app).dateOf(
                    new java.util.Date(System.currentTimeMillis() - 7 * 86400000L)), null);
            if (name.equals("swim")) {
                rule.setType(4); // every other day from a week ago: not today
                rule.setPeriod(2);
            }
            task.addIteration(rule);
            // Both tasks get this component; gym's counter component and total of 5 are added
            // below.
            task.addComponent(64);
            if (name.equals("gym")) {
                task.addComponent(128); // a counter: the row button adds a result
                task.setCounterTotal(5);
            }
            assertTrue(db.storeRecord(task));
            ids.add(id);
        }
        MainActivity main = start();
        open(main, "Home");
        // Banana and Apple each get a step subtask and an open effort started one and two hours
        // ago, with no finish time, and are stored as running.
        for (int i = 0; i < 2; i++) {
            ItemState task = stored(main, NAMES.get(i));
            task(homeId, task.getId(), "step", false);
            db.addEffort(task.getId(), new java.util.Date(System.currentTimeMillis() - 3600000L * (i + 1)), null, null);
            task.setRunning(true);
            assertTrue(db.storeRecord(task));
        }
        ((TasksFragment) main.getSupportFragmentManager().findFragmentById(R.id.am_tasks_fragment)).reload(true);
        for (int i = 0; i < 2; i++) {
            String name = NAMES.get(i);
            // With the hours given by i + 1, the pattern allows up to nine seconds of elapsed
            // time, for example 1:00:03 for banana.
            assertTrue(row(main, name).activeEffortText.getText().toString().matches((i + 1) + ":00:0\\d"));
            // The first press pauses the running task; the check after it needs no pending actions
            // left for that task.
            row(main, name).actionButton.performClick();
            idle();
            assertTrue(!Organizer.getDataStore(app).hasPendingActions(stored(main, name).getId()));
            // After the pause the same button opens a text dialog; entering a single space leaves
            // the stored name as it was.
            row(main, name).actionButton.performClick();
            idle();
            enter(" ");
            assertEquals(name, stored(main, name).getName());
        }
        // Gym's counter button opens the entry dialog; entering 5 records one result.
        row(main, "gym").actionButton.performClick();
        idle();
        enter("5");
        ArrayList<?> results = db.loadIterations(ids.get(0), null, null);
        // The result is dated today, not the rule's start a week earlier.
        assertEquals(today, ((Iteration) results.get(0)).dateCode);
        // A rule that does not fall on today: its row stands for its next day.
        assertEquals(Organizer.getClock(app).addToDate(today, 0, 0, 1),
                Organizer.getClock(app).dateOf(row(main, "swim").entry.alarm.deadline));
        row(main, "swim").actionButton.performClick();
        // Swim has no counter, so its button starts an activity with the task id under extra "a".
        assertEquals(ids.get(1).longValue(), Shadows.shadowOf(main).getNextStartedActivity().getLongExtra("a", 0));
    }

    /**
     * The row's own menu, from a long press on the action button: nonstop, timers (a
     * started task stops the other nonstop one, completing one ends its effort), the nonstop view,
     * bookmark, the contact action, delete; unpaid past the efforts limit, play is refused with the
     * upgrade dialog.
     */
    @Test
    public void rowMenuTimersNonstopBookmarkActionAndDelete() throws Exception {
        assertTrue(Organizer.getSettings(app).setAlertsOn(true)); // efforts
        MainActivity main = start();
        open(main, "Home");
        ItemState apple = stored(main, "Apple");
        // The phone number is put in the name, and the action below uses the text from the name.
        apple.setName("Apple 555-123-4567");
        apple.setActionType(2); // phone
        apple.addComponent(32);
        assertTrue(db.storeRecord(apple));
        // Reload so the rows show the renamed Apple and its action.
        tasks(main).reload(true);
        // Banana is made nonstop and started first; starting Apple then stops banana, as the next
        // assertion checks.
        menu(main, "banana", R.id.lifcmi_nonstop_button);
        menu(main, "banana", R.id.lifcmt_play_pause_button);
        menu(main, "Apple 555-123-4567", R.id.lifcmt_play_pause_button);
        assertTrue(!stored(main, "banana").isRunning() && stored(main, "Apple 555-123-4567").isRunning());
        menu(main, "Apple 555-123-4567", R.id.lifcmt_play_pause_button);
        // Each task ends with exactly one effort, and that effort is finished.
        for (String name : Arrays.asList("banana", "Apple 555-123-4567")) {
            List<DatedRecord> efforts = Organizer.getDataStore(app).listEfforts(stored(main, name).getId());
            assertTrue(efforts.size() == 1 && efforts.get(0).getFinishTime() != null);
        }
        // Completing a running task ends its effort, as a pause does.
        menu(main, "banana", R.id.lifcmt_play_pause_button);
        menu(main, "banana", R.id.lifcmt_complete_reopen_button);
        // Completing the running banana ends its effort and leaves no pending actions for it.
        assertTrue(!Organizer.getDataStore(app).hasPendingActions(stored(main, "banana").getId()));
        // Pressing complete again reopens banana, so it stays in the nonstop view.
        menu(main, "banana", R.id.lifcmt_complete_reopen_button);
        open(main, app.getString(R.string.title_nonstop));
        assertEquals(Arrays.asList("banana"), shownTasks(main));
        // Turning nonstop off removes banana from the nonstop view at once.
        menu(main, "banana", R.id.lifcmi_nonstop_button);
        assertEquals(Arrays.asList(), shownTasks(main));
        open(main, "Home");
        menu(main, "banana", R.id.lifcmi_bookmark_button);
        assertTrue(stored(main, "banana").getBookmark() != null);
        menu(main, "banana", R.id.lifcmi_color_button);
        // The color choices are found by tag; the Integer 2 tag picks one of them.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(2).performClick();
        assertTrue(stored(main, "banana").getColor() != null);
        menu(main, "Apple 555-123-4567", R.id.lifcmt_action_button);
        // The dial intent is started through the application context, so it is read from the
        // application's shadow; the action also completes Apple.
        assertEquals("tel:555-123-4567", Shadows.shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(stored(main, "Apple 555-123-4567").isCompleted());
        menu(main, "Apple 555-123-4567", R.id.lifcmi_delete_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList("banana", "cherry"), shownTasks(main));
        // Two hundred finished efforts put banana past the efforts limit, so the next play is
        // refused.
        for (int i = 0; i < 200; i++) {
            db.addEffort(stored(main, "banana").getId(), new java.util.Date(0), new java.util.Date(1000), null);
        }
        menu(main, "banana", R.id.lifcmt_play_pause_button);
        assertTrue(!stored(main, "banana").isRunning() && ShadowDialog.getLatestDialog().findViewById(R.id.lsu_list_view) != null);
    }

    /** The nonstop view's drag list stores the dropped order as the star order that view lists by. */
    @Test
    public void dragInTheNonstopView() throws Exception {
        assertTrue(Organizer.getSettings(app).setAlertsOn(true)); // nonstop
        MainActivity main = start();
        open(main, "Home");
        menu(main, "banana", R.id.lifcmi_nonstop_button);
        menu(main, "Apple", R.id.lifcmi_nonstop_button);
        open(main, app.getString(R.string.title_nonstop));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mam_item_drag));
        // What a drag of Apple's handle above banana does, then its drop.
        tasks(main).adapter.moveItem(1, 0);
        // saveOrder stores the new order, and the reloaded list shows Apple first.
        tasks(main).saveOrder(0);
        assertEquals(Arrays.asList("Apple", "banana"), shownTasks(main));
    }

    /** A button of the row menu that a long press on the task's action button opens. */
    private static void menu(MainActivity main, String name, int button) {
        // The long press opens the row's own menu as the latest dialog; the button is looked up
        // inside it.
        row(main, name).actionButton.performLongClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    /**
     * The completed view of a section, opened from the drawer row's icon, which
     * keeps the section, deletes that section's completed tasks; the row itself, for all sections,
     * offers no delete.
     */
    @Test
    public void deleteCompletedInTheCompletedView() throws Exception {
        assertTrue(Organizer.getSettings(app).setCrashReporting(true)); // the drawer's completed entry
        assertTrue(Organizer.getSettings(app).setSoundOn(false)); // the completed view needs progress only
        // Work's completed task must not show in Home's completed view.
        long workId = db.insertSection(0, "Work", null, null, 2).getId();
        task(workId, 0, "sent", true);
        MainActivity main = start();
        open(main, "Home");
        View completed = find(main.findViewById(R.id.at_tasks_drawer_fragment), app.getString(R.string.title_tasks_completed));
        ((ViewGroup) completed.getParent()).getChildAt(0).performClick();
        idle();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnStart(main);
        // Only Home's completed task, cherry, is listed.
        assertEquals(Arrays.asList("cherry"), shownTasks(main));
        assertTrue(deleteCompletedShown(main));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mam_item_delete_completed));
        assertEquals(Arrays.asList(), shownTasks(main));
        // The drawer row itself lists completed tasks of all sections, and its menu hides delete
        // completed.
        open(main, app.getString(R.string.title_tasks_completed));
        assertEquals(Arrays.asList("sent"), shownTasks(main));
        assertTrue(!deleteCompletedShown(main));
    }

    private static boolean deleteCompletedShown(MainActivity main) {
        // A new RoboMenu filled by onCreateOptionsMenu reflects the screen's current state without
        // touching the toolbar menu.
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.mam_item_delete_completed).isVisible();
    }

    /** The row of the task, laid out. */
    private static TasksAdapter.TaskHolder row(MainActivity main, String name) {
        // The list is measured and laid out at 1080 by 1920, so holders exist only for rows that
        // fit on that screen; a task further down throws "no row" even though it is in the
        // adapter.
        RecyclerView list = tasks(main).recyclerView;
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // Rows match on the entry's alarm tag, which holds the shown name; an exact match is
            // needed, so the renamed Apple must be given in full.
            if (holder instanceof TasksAdapter.TaskHolder && name.equals(((TasksAdapter.TaskHolder) holder).entry.alarm.tag)) {
                return (TasksAdapter.TaskHolder) holder;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private ItemState stored(MainActivity main, String name) throws Exception {
        // Searches the adapter's items, not the views, so off-screen tasks are found too; the task
        // is then reread from the database.
        for (Object item : tasks(main).adapter.getItems()) {
            if (item instanceof TaskItem && name.equals(((TaskItem) item).alarm.tag)) {
                return db.getTask(((TaskItem) item).id, true, true);
            }
        }
        throw new AssertionError("no task " + name);
    }

    /** Ticks the category in the shown categories chooser and applies it. */
    private static void choose(MainActivity main, String category) {
        AlertDialog chooser = (AlertDialog) ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("a")).getDialog();
        ListView list = chooser.findViewById(R.id.fcc_list_view);
        // Every enabled row containing the exact category text is clicked, so a category appearing
        // twice would be toggled twice.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (list.getAdapter().isEnabled(i) && find(row, category) != null) {
                list.performItemClick(row, i, i);
            }
        }
        // The positive button applies the ticks; idling lets the categories be stored before the
        // caller's checks.
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types the text into the shown dialog's field and presses OK. */
    private static void enter(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.dd_edit_text)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static TasksFragment tasks(MainActivity main) {
        // The tasks fragment sits in the main layout's container, so it is reached by that id.
        return (TasksFragment) main.getSupportFragmentManager().findFragmentById(R.id.am_tasks_fragment);
    }

    private void check(AlertDialog dialog, int label) {
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Labels are compared with the adapter's item text; only the first match is clicked.
            if (app.getString(label).contentEquals((CharSequence) list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // An option that is missing fails with its label, not with a wrong click.
        throw new AssertionError("no option " + app.getString(label));
    }

    /** The names of the tasks the list holds, in its order. */
    private static List<String> shownTasks(MainActivity main) {
        List<String> shown = new ArrayList<>();
        for (Object item : tasks(main).adapter.getItems()) {
            // Items of other types in the adapter are skipped; the names come from each TaskItem's
            // alarm tag.
            if (item instanceof TaskItem) {
                shown.add(((TaskItem) item).alarm.tag);
            }
        }
        return shown;
    }

    private static View find(View view, String text) {
        // The whole text must match, so "3" does not match a view showing "13".
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // Depth-first and in child order, returning the first match or null when no view matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
