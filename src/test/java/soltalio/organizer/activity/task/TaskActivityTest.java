/*
 * Exercises the task editor under Robolectric. Each test stores a task the way the list adds one,
 * opens TaskActivity on it with the intent TaskActivity builds, and acts through buttons, dialogs,
 * spinners and menu items. It then saves with the save menu item and reads the task back from the
 * database. freshStart gives each test reset singletons and a Home section; newTask and open are
 * the shared entry points, and menu runs an item and then idles the main looper. find and pictures
 * walk the view tree to check what a screen shows. Features that are off by default are switched
 * on in the settings before the editor is opened.
 */
package soltalio.organizer.activity.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.data.model.ItemState;
import app.store.Database;
import app.thumbnail.ThumbnailCache;
import app.util2.ColorUtils;
import app.util2.DateUtils;
import soltalio.organizer.R;
import soltalio.organizer.activity.delays.DelaysActivity;
import soltalio.organizer.application.Organizer;

/**
 * Run checks: the task editor opened as the main list opens it, edits saved into the
 * program's database.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskActivityTest {

    private Application app;
    private Database db;
    /**
     * Home, the section every task here is created in and the one passed in the editor's intent.
     */
    private long sectionId;

    /** Each test gets a fresh Application; the program's singletons start over with it. */
    @Before
    public void freshStart() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        db = Organizer.getDatabase(app);
        // Every test starts with this one section, which the list check later looks up by name in
        // the drawer.
        sectionId = db.insertSection(0, "Home", null, null, 1).getId();
    }

    /** A new row as the list adds it (TasksFragment), before the editor opens it. */
    private long newTask(String name) throws Exception {
        ItemState task = db.createTask();
        task.setSectionId(sectionId);
        task.setName(name);
        assertTrue(db.storeRecord(task));
        return task.getId();
    }

    /**
     * Builds the editor on the stored task and takes it through create, start and resume.
     */
    private TaskActivity open(long taskId) {
        return Robolectric.buildActivity(TaskActivity.class,
                TaskActivity.createIntent(app, sectionId, taskId, 0L, true, false)).setup().get();
    }

    /**
     * Menu actions can post follow-up work such as dialogs; idling after each item keeps the next
     * step from seeing a stale screen.
     */
    private void menu(TaskActivity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void createTaskWithItsFields() throws Exception {
        // An empty name, so the name typed below is the one that gets stored.
        long id = newTask("");
        TaskActivity activity = open(id);
        ((EditText) activity.findViewById(R.id.at_name_edit_text)).setText("Buy milk");
        activity.descriptionButton.performClick();
        ShadowLooper.idleMainLooper();
        activity.descriptionEdit.setText("Two litres");
        activity.priorityButton.performClick();
        ShadowLooper.idleMainLooper();
        // Priority spinner position 1 is what is read back as stored priority 4.
        activity.onItemSelected(activity.prioritySpinner, null, 1, 1);
        assertFalse(activity.importanceButton2.isShown()); // importance is off in the settings
        // The handler is called directly although the button is hidden, and it sets importance 2,
        // checked after the save.
        activity.onImportanceButtonClick(activity.importanceButton2);
        activity.dateButton.performClick();
        ShadowLooper.idleMainLooper();
        android.app.DatePickerDialog date = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from 0; the check passes the same 2 to DateUtils.toDate,
        // so both use that count.
        date.updateDate(2027, 2, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.dateTimeButton.performClick();
        ShadowLooper.idleMainLooper();
        android.app.TimePickerDialog time = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.datePinButton.performClick();
        menu(activity, R.id.mat_item_color);
        // The colour dialog lays out its swatches in a table; the click below takes the second
        // swatch of the first row, which is stored as ColorUtils.palette()[1].
        android.widget.TableLayout palette = ShadowDialog.getLatestDialog().findViewById(R.id.dc_table_layout);
        ((android.widget.TableRow) palette.getChildAt(0)).getChildAt(1).performClick();
        activity.categoriesButton.performClick();
        ShadowLooper.idleMainLooper();
        // Typing a new name in the categories dialog and confirming gives the task exactly one
        // category.
        AlertDialog categories = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) categories.findViewById(R.id.fcc_category_edit_text)).setText("Shop");
        categories.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        menu(activity, R.id.mat_item_save);

        ItemState stored = db.getTask(id, true, true);
        assertEquals("Buy milk", stored.getName());
        assertEquals("Two litres", stored.getDescription());
        assertEquals(2, stored.getImportance());
        assertEquals(4, stored.getPriority());
        assertEquals(Integer.valueOf(DateUtils.toDate(2027, 2, 15)), stored.getDate());
        assertEquals(Integer.valueOf(DateUtils.toTime(9, 30, 0)), stored.getTime());
        assertTrue(stored.hasFlag(256)); // the pinned date
        assertEquals(Integer.valueOf(ColorUtils.palette()[1]), stored.getColor());
        assertEquals(1, stored.getCategoryIds().length);
        // The category display shows the name with one space on each side.
        assertNotNull(find(activity.categoriesDisplay, " Shop "));

        // The list: the main screen, past the terms, shows the task by its name once its section
        // is picked in the drawer.
        soltalio.organizer.activity.main.MainActivity main = Robolectric.buildActivity(
                soltalio.organizer.activity.main.MainActivity.class).setup().get();
        Intent terms = Shadows.shadowOf(main).getNextStartedActivity();
        // Result code 2 is the terms screen's agree, which lets MainActivity go on to its drawers.
        Shadows.shadowOf(main).receiveResult(terms, 2, new Intent());
        ShadowLooper.idleMainLooper();
        android.view.View row = find(main.findViewById(R.id.at_sections_drawer_fragment), "Home");
        // Climbs from the matching TextView to the row that is a direct child of the drawer's
        // ListView, so performItemClick gets that row view and its position.
        while (!(row.getParent() instanceof android.widget.ListView)) {
            row = (android.view.View) row.getParent();
        }
        android.widget.ListView drawer = (android.widget.ListView) row.getParent();
        // The row id passed is 0; the position from getPositionForView is what selects Home.
        drawer.performItemClick(row, drawer.getPositionForView(row), 0L);
        ShadowLooper.idleMainLooper();
        assertNotNull(find(main.getWindow().getDecorView(), "Buy milk"));
    }

    /**
     * Depth-first search for the first TextView whose text equals the given string exactly;
     * returns null when none matches.
     */
    private static android.view.View find(android.view.View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void componentsProgressMaxDurationAndActionTypeAreStored() throws Exception {
        long id = newTask("Push-ups");
        // Progress and durations are features switched on in the settings (the progress setter's
        // name is the decompiler's).
        assertTrue(Organizer.getSettings(app).setCrashReporting(true));
        assertTrue(Organizer.getSettings(app).setAlertsOn(true));
        TaskActivity activity = open(id);
        activity.componentProgressButton.performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.progressTotalEdit.isShown()); // automatic progress
        activity.counterButton.performClick();
        ShadowLooper.idleMainLooper();
        // A total of 4 and two done clicks give done 2, so the stored progress is 2 / 4 = 0.5 and
        // the history row ends in 50%.
        activity.counterTotalEdit.setText("4");
        activity.onCounterIncreaseDoneButtonClick(null);
        activity.onCounterIncreaseDoneButtonClick(null);
        activity.quantityButton.performClick();
        ShadowLooper.idleMainLooper();
        activity.quantityEdit.setText("3 kg");
        activity.componentMaxDurationButton.performClick();
        ShadowLooper.idleMainLooper();
        activity.maxDurationButton.performClick();
        ShadowLooper.idleMainLooper();
        android.widget.NumberPicker hours = ShadowDialog.getLatestDialog().findViewById(R.id.dmdp_hour_number_picker);
        // Sets the hour picker to 2 through its private setter with notify true, so the dialog's
        // listener sees the change; 2 hours is stored as a max duration of 120.
        org.robolectric.util.ReflectionHelpers.callInstanceMethod(hours, "setValueInternal",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(int.class, 2),
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, true));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        activity.actionButton.performClick();
        ShadowLooper.idleMainLooper();
        // Action type spinner position 2 is stored as action type 2.
        activity.onItemSelected(activity.actionTypeSpinner, null, 2, 2);
        activity.completeAfterActionCheckBox.performClick();
        menu(activity, R.id.mat_item_save);

        ItemState stored = db.getTask(id, false, false);
        assertEquals(Integer.valueOf(4), stored.getCounterTotal());
        assertEquals(Integer.valueOf(2), stored.getCounterDone());
        assertEquals(0.5f, stored.getProgress(), 0.001f);
        assertEquals("3 kg", stored.getQuantity());
        assertEquals(120, stored.getMaxDuration());
        assertEquals(2, stored.getActionType());
        assertTrue(stored.isCompleteAfterAction());

        // The progress menu opens ProgressHistoryActivity for this task, with the task id in the
        // "a" extra.
        menu(activity, R.id.mat_item_progress);
        Intent history = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(soltalio.organizer.activity.progress.ProgressHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(id, history.getLongExtra("a", 0L));
        android.widget.ListView rows = Robolectric.buildActivity(soltalio.organizer.activity.progress.ProgressHistoryActivity.class, history)
                .setup().get().findViewById(R.id.aphl_list_view);
        assertEquals(1, rows.getAdapter().getCount());
        assertTrue(rows.getAdapter().getItem(0).toString().endsWith("50%"));
    }

    /**
     * The counter's fields take whole numbers only: a typed decimal point, and digits past the ninth,
     * are refused instead of crashing the editor.
     */
    @Test
    public void counterFieldsRefuseADecimalPoint() throws Exception {
        long id = newTask("Laps");
        TaskActivity activity = open(id);
        activity.counterButton.performClick();
        ShadowLooper.idleMainLooper();
        // Keys are sent as the virtual keyboard would type them, so the fields' input filtering is
        // exercised, which setText would bypass.
        android.view.KeyCharacterMap keys = android.view.KeyCharacterMap.load(android.view.KeyCharacterMap.VIRTUAL_KEYBOARD);
        for (EditText field : new EditText[] {activity.counterTotalEdit, activity.counterDoneEdit}) {
            field.requestFocus();
            // Typing "1.2345678901": the dot is refused, the nine digits 1 to 9 are kept and the
            // trailing 0 and 1 are dropped, leaving 123456789 in each field.
            for (android.view.KeyEvent key : keys.getEvents("1.2345678901".toCharArray())) {
                field.dispatchKeyEvent(key);
            }
        }
        menu(activity, R.id.mat_item_save);
        ItemState stored = db.getTask(id, false, false);
        assertEquals(Integer.valueOf(123456789), stored.getCounterTotal());
        assertEquals(Integer.valueOf(123456789), stored.getCounterDone());
    }

    @Test
    public void reminderDelaysComeBackFromDelaysActivityAndAreSaved() throws Exception {
        ItemState task = db.createTask();
        task.setSectionId(sectionId);
        task.setName("Call mum");
        // The task starts with one stored delay, 15.
        task.setNotificationDelays("15");
        assertTrue(db.storeRecord(task));
        TaskActivity activity = open(task.getId());
        activity.dateButton.performClick();
        ShadowLooper.idleMainLooper();
        activity.notificationMoreButton.performClick();
        ShadowLooper.idleMainLooper();
        // Read as a started-for-result intent, so the same request can be answered with
        // receiveResult below.
        Intent request = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DelaysActivity.class.getName(), request.getComponent().getClassName());

        ActivityController<DelaysActivity> delays = Robolectric.buildActivity(DelaysActivity.class, request).setup();
        // Adding a delay and confirming the dialog as it opens adds 0, so the result's "a" extra
        // holds "0,15".
        delays.get().findViewById(R.id.adl_add_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent result = Shadows.shadowOf(delays.get()).getResultIntent();
        assertEquals("0,15", result.getStringExtra("a"));

        // -1 is Activity.RESULT_OK; the returned list becomes the task's delays and is written by
        // the save.
        Shadows.shadowOf(activity).receiveResult(request, -1, result);
        menu(activity, R.id.mat_item_save);
        assertEquals("0,15", db.getTask(task.getId(), false, false).getNotificationDelays());
    }

    @Test
    public void editUndoCompleteBookmarkDelete() throws Exception {
        long id = newTask("Walk");
        TaskActivity activity = open(id);
        EditText name = activity.findViewById(R.id.at_name_edit_text);
        assertEquals("Walk", name.getText().toString());
        name.setText("Run");
        // Undo puts the name back to the loaded Walk.
        menu(activity, R.id.mat_item_undo_changes);
        assertEquals("Walk", name.getText().toString());

        name.setText("Jog");
        menu(activity, R.id.mat_item_complete);
        // Completion, the bookmark and the new name are all written by the one save that follows.
        menu(activity, R.id.mat_item_add_bookmark);
        menu(activity, R.id.mat_item_save);
        ItemState stored = db.getTask(id, false, false);
        assertEquals("Jog", stored.getName());
        assertTrue(stored.isCompleted());
        assertNotNull(stored.getBookmark());

        menu(activity, R.id.mat_item_reopen);
        menu(activity, R.id.mat_item_remove_bookmark);
        menu(activity, R.id.mat_item_save);
        stored = db.getTask(id, false, false);
        assertFalse(stored.isCompleted());
        assertNull(stored.getBookmark());

        // Work is created after the editor opened; reloadIfStale(false) runs before the section
        // list is searched, and the loop below finds Work there.
        long workId = db.insertSection(0, "Work", null, null, 2).getId();
        activity.reloadIfStale(false);
        // Puts a Home category on the editor's task just before the move, so the save into Work
        // has one to drop.
        activity.task.setCategoryIds(new long[] {db.addCategory(sectionId, 0, "Shop", null, null, 1).getId()});
        for (int i = 0; i < activity.sectionItems.size(); i++) {
            // sectionItems holds ChainNode entries whose payload id is the section id; the
            // matching position is selected through the spinner handler.
            if (((nodes.ChainNode) activity.sectionItems.get(i)).payload.id == workId) {
                activity.onItemSelected(activity.sectionsSpinner, null, i, i);
            }
        }
        menu(activity, R.id.mat_item_save);
        assertEquals(workId, db.getTask(id, false, false).getSectionId());
        assertEquals(0, db.getTask(id, true, true).getCategoryIds().length); // Home's category is dropped

        // Delete asks first: the task still exists while the confirm dialog is open and is gone
        // only after its positive button.
        menu(activity, R.id.mat_item_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(db.getTask(id, false, false));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(db.getTask(id, false, false));
        assertTrue(activity.isFinishing());
    }

    /** Without auto-save, leaving with only the importance or the max duration's mode changed asks to save. */
    @Test
    public void backAsksToSaveAChangedImportanceOrMaxDurationMode() throws Exception {
        assertTrue(Organizer.getSettings(app).setLessConfirmations(false)); // no auto-save
        assertTrue(Organizer.getSettings(app).setAlertsOn(true)); // max duration
        long id = newTask("Read");
        TaskActivity activity = open(id);
        // The priority section is opened and saved first, so the importance is the only unsaved
        // change when back is pressed.
        activity.priorityButton.performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().dismiss();
        menu(activity, R.id.mat_item_save);
        activity.onImportanceButtonClick(activity.importanceButton3);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Accepting the save prompt on back writes importance 3.
        assertEquals(3, db.getTask(id, false, false).getImportance());
        // A new editor on the same task; the max duration section is opened and saved before the
        // mode changes, so only the mode differs.
        activity = open(id);
        activity.componentMaxDurationButton.performClick();
        ShadowLooper.idleMainLooper();
        menu(activity, R.id.mat_item_save);
        // Mode spinner position 2 is stored as mode 2.
        activity.onItemSelected(activity.maxDurationModeSpinner, null, 2, 2);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(2, db.getTask(id, false, false).getMaxDurationMode());
    }

    @Test
    public void savingAMissingTaskShowsTheCodeAndWritesNothing() throws Exception {
        long id = newTask("Gone");
        TaskActivity activity = open(id);
        // The row is deleted while the editor is still open, so the save targets a task that is
        // gone.
        assertTrue(db.deleteTask(db.getTask(id, false, false)));
        ((EditText) activity.findViewById(R.id.at_name_edit_text)).setText("Back");
        menu(activity, R.id.mat_item_save);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The assert prints the whole message when the code 2-8 is missing from it.
        assertTrue(message, message.contains("2-8"));
        // The failed save did not bring the row back.
        assertNull(db.getTask(id, false, false));
    }

    @Test
    public void photosFromTheGalleryPickerAreViewedAndDeleted() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // An 8 by 6 PNG is written under both file names in the thumbnail cache, so every picture
        // shown is decodable.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 6, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        for (String file : new String[] {"first.jpg", "second.jpg"}) {
            java.nio.file.Files.write(ThumbnailCache.getCachedFile(app, file).toPath(), png.toByteArray());
        }
        // findOrCreate makes one media row per file name; the task stores these ids.
        long first = db.findOrCreate("first.jpg", false, true).id;
        long second = db.findOrCreate("second.jpg", false, true).id;
        long id = newTask("Holiday");
        // The gallery is a feature switched on in the settings (its setter's name is the decompiler's).
        assertTrue(Organizer.getSettings(app).setVibrateOn(true));
        TaskActivity activity = open(id);
        activity.galleryButton.performClick();
        ShadowLooper.idleMainLooper();
        // Opens the gallery menu; its last entry starts GalleryActivity for a result.
        activity.showGalleryMenu(false, false);
        android.widget.ListView menuList = ShadowDialog.getLatestDialog().findViewById(R.id.fcm_list_view);
        int last = menuList.getAdapter().getCount() - 1;
        menuList.performItemClick(null, last, last);
        ShadowLooper.idleMainLooper();
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(soltalio.organizer.activity.gallery.GalleryActivity.class.getName(), pick.getComponent().getClassName());
        // The gallery and the viewer show the photos' pictures.
        assertEquals(2, pictures(Robolectric.buildActivity(soltalio.organizer.activity.gallery.GalleryActivity.class, pick).setup().get(), 2));
        // The gallery answers with the id array in the "a" extra, and the task keeps that order.
        Shadows.shadowOf(activity).receiveResult(pick, -1, new Intent().putExtra("a", new long[] {first, second}));
        menu(activity, R.id.mat_item_save);
        org.junit.Assert.assertArrayEquals(new long[] {first, second}, db.getTask(id, false, true).getImageIds());

        // Measures and lays out the strip at 1080 by 1920 so RecyclerView binds its view holders,
        // which the position lookup below needs.
        activity.galleryRecycler.measure(1080, 1920);
        activity.galleryRecycler.layout(0, 0, 1080, 1920);
        // The editor's own strip shows them too.
        assertEquals(2, pictures(activity, 2));
        MediaGridAdapter.MediaViewHolder holder = (MediaGridAdapter.MediaViewHolder) activity.galleryRecycler.findViewHolderForAdapterPosition(1);
        // Clicking the second photo opens ViewerActivity, which shows one picture.
        activity.onItemClicked(holder);
        Intent viewer = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(soltalio.organizer.activity.gallery.ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(1, pictures(Robolectric.buildActivity(soltalio.organizer.activity.gallery.ViewerActivity.class, viewer).setup().get(), 1));

        // Entry 1 of the photo's item menu removes it, leaving only first.
        activity.showGalleryItemMenu(holder);
        menuList = ShadowDialog.getLatestDialog().findViewById(R.id.fcm_list_view);
        menuList.performItemClick(null, 1, 1);
        menu(activity, R.id.mat_item_save);
        org.junit.Assert.assertArrayEquals(new long[] {first}, db.getTask(id, false, true).getImageIds());

        // From storage: the picker's Uri is read through the ContentResolver into a new media row.
        android.net.Uri uri = android.net.Uri.parse("content://media/picked/beach.png");
        // The content resolver returns the PNG bytes whenever this URI is opened.
        Shadows.shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        activity.showGalleryMenu(false, false);
        menuList = ShadowDialog.getLatestDialog().findViewById(R.id.fcm_list_view);
        // Entry 0 of the gallery menu asks for a file through a chooser.
        menuList.performItemClick(null, 0, 0);
        Intent storage = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, storage.getAction());
        Shadows.shadowOf(activity).receiveResult(storage, -1, new Intent().setData(uri));
        // Polls up to 100 times, 20 ms apart, idling the looper each time, and stops early once
        // the task holds two image ids.
        for (int i = 0; i < 100 && activity.task.getImageIds().length < 2; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        menu(activity, R.id.mat_item_save);
        long[] ids = db.getTask(id, false, true).getImageIds();
        assertEquals(2, ids.length);
        // Three media rows now exist: first, second and the new one; second stays in the table
        // although the task dropped it.
        assertEquals(3, db.loadImageIds().length);
        // The kept photo stays first and the new one is appended after it.
        assertEquals(first, ids[0]);

        // The options menu's last entry, confirmed, leaves the task with no photos, as the final
        // check shows.
        activity.galleryOptionsButton.performClick();
        ShadowLooper.idleMainLooper();
        menuList = ShadowDialog.getLatestDialog().findViewById(R.id.fcm_list_view);
        last = menuList.getAdapter().getCount() - 1;
        menuList.performItemClick(null, last, last);
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        menu(activity, R.id.mat_item_save);
        assertEquals(0, db.getTask(id, false, true).getImageIds().length);
    }

    /** How many image views of the screen show a picture, once the thumbnails (decoded in the background) are in. */
    private static int pictures(android.app.Activity screen, int expected) throws Exception {
        int count = 0;
        for (int i = 0; i < 100 && count < expected; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            count = pictures(screen.getWindow().getDecorView());
        }
        return count;
    }

    private static int pictures(android.view.View view) {
        // A view counts only when its drawable is a BitmapDrawable, so drawables of any other type
        // are not counted.
        int count = view instanceof android.widget.ImageView && ((android.widget.ImageView) view).getDrawable() instanceof android.graphics.drawable.BitmapDrawable ? 1 : 0;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            count += pictures(((android.view.ViewGroup) view).getChildAt(i));
        }
        return count;
    }
}
