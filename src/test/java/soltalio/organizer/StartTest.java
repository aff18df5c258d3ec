/*
 * Drives the app under Robolectric from a clean slate. Each test resets Organizer's statics,
 * builds MainActivity from an intent (the launcher intent or a share), and checks the effects
 * through the activity's views and the Database that Organizer hands out. The first-run test also
 * walks the decor view to print its texts and draws it into a bitmap. The share tests accept the
 * license first, so no terms screen is expected.
 */
package soltalio.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import app.data.model.ItemState;
import app.settings.SettingsManager;
import app.store.Database;
import soltalio.organizer.activity.license.LicenseActivity;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.application.Organizer;
import soltalio.organizer.fragment.tasks.TasksFragment;

/**
 * The start: the app comes up as Android starts it (the Application first, then the manifest's
 * launcher activity). Also the README's start command: it prints what the main screen shows and
 * saves a screenshot to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Before
    public void freshStart() throws Exception {
        // Runs before every test, so that no static service built for an earlier test's
        // Application is reused.
        FreshStart.resetSingletons();
    }

    @Test
    public void firstRunShowsTheTermsThenTheMainScreen() throws Exception {
        Organizer app = (Organizer) RuntimeEnvironment.getApplication();
        // The database is fetched through Organizer before any activity exists; the file check
        // below confirms it is on disk once the activity is set up.
        assertNotNull(Organizer.getDatabase(app));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() carries the activity through create, start, post-create, resume and visible, as
        // a real launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertTrue(app.getDatabasePath("Organizer").exists());

        // With the license not yet accepted, the first thing MainActivity starts is
        // LicenseActivity.
        Intent terms = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), terms.getComponent().getClassName());
        // Result code 2 is what this test returns from the terms screen; afterwards the activity
        // must stay open and the license must read as accepted.
        Shadows.shadowOf(activity).receiveResult(terms, 2, new Intent());
        assertFalse(activity.isFinishing());
        assertTrue(new SettingsManager(app).isLicenseAccepted());

        TasksFragment tasks = (TasksFragment) activity.getSupportFragmentManager().findFragmentById(R.id.am_tasks_fragment);
        assertNotNull(tasks.getView());
        // Any error-level log entry whose tag starts with "Organizer" fails the test, and the
        // failure message names that entry.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.toString(), item.type >= android.util.Log.ERROR && item.tag != null && item.tag.startsWith("Organizer"));
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("Main screen: " + activity.getTitle() + " | " + texts(root, new StringBuilder()));
        // createBitmap throws on a zero width or height, so each side is at least 1 even if the
        // decor view was never laid out.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        // Drawing yields real pixels because the class runs in NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        File png = new File("target/main-screen.png");
        // The path is relative to the working directory, and opening the stream fails unless
        // target/ already exists.
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /** A shared text waits in the task list's add panel; send stores it in the section picked, an empty send nothing. */
    @Test
    public void theAddPanelStoresASharedTextAsATask() throws Exception {
        Organizer app = (Organizer) RuntimeEnvironment.getApplication();
        // Accepting the license beforehand keeps the terms screen out of the way.
        new SettingsManager(app).setLicenseAccepted(true);
        Database db = Organizer.getDatabase(app);
        long home = db.insertSection(0, "Home", null, null, 1).getId();
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Buy milk");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, share).setup().get();
        EditText field = activity.findViewById(R.id.ft_add_task_edit_text);
        // The shared text is already in the add panel's field once setup finishes, and nothing is
        // stored yet.
        assertEquals("Buy milk", field.getText().toString());
        assertEquals(0, db.getTaskCount(0));
        activity.findViewById(R.id.ft_add_task_send_button).performClick();
        // The second click sends an empty field, which must store nothing, so the counts for home
        // and for 0 below both stay at 1.
        activity.findViewById(R.id.ft_add_task_send_button).performClick();
        assertEquals("", field.getText().toString());
        assertEquals(1, db.getTaskCount(home));
        assertEquals(1, db.getTaskCount(0));
    }

    /**
     * A shared picture goes with the add panel's task, whether it is ready before the screen shows
     * (onResume's new task takes it) or after (it joins the waiting task): the task shows its photos.
     */
    @Test
    public void theAddPanelStoresASharedPictureWithItsPhotosShown() throws Exception {
        Organizer app = (Organizer) RuntimeEnvironment.getApplication();
        new SettingsManager(app).setLicenseAccepted(true);
        Database db = Organizer.getDatabase(app);
        db.insertSection(0, "Home", null, null, 1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // An 8x6 bitmap compressed to JPEG gives the content that the shared URIs serve.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        for (String name : new String[] {"Before", "After"}) {
            Uri uri = Uri.parse("content://photos/" + name + ".jpg");
            // The supplier builds a new stream on each open, so the picture can be read more than
            // once.
            Shadows.shadowOf(app.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri));
            // The image count taken before this round tells the wait loop below when the picture
            // has been stored.
            int images = db.getImageCount();
            if (name.equals("Before")) {
                // "Before" only creates the activity, so the picture is stored while the screen is
                // not yet showing. "After" runs the whole setup, so the picture arrives after
                // resume.
                controller.create();
            } else {
                controller.setup();
            }
            // Polls every 20 ms, at most 300 times (about 6 s), until the image count changes. It
            // always runs at least 10 rounds, idling the main looper each time so that posted work
            // runs.
            for (int i = 0; i < 300 && (db.getImageCount() == images || i < 10); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            if (name.equals("Before")) {
                // For "Before", the remaining lifecycle steps run only now, after the picture is
                // stored.
                controller.start().postCreate(null).resume().visible();
            }
            ((EditText) controller.get().findViewById(R.id.ft_add_task_edit_text)).setText(name);
            controller.get().findViewById(R.id.ft_add_task_send_button).performClick();
        }
        // Two tasks in all, one for each round.
        assertEquals(2, db.getTaskCount(0));
        // Reads every id in table t straight from the data store's SQLite database, so that each
        // stored task is checked, not just the last one.
        try (android.database.Cursor ids = Organizer.getDataStore(app).getDatabase().rawQuery("SELECT i FROM t", null)) {
            while (ids.moveToNext()) {
                ItemState task = db.getTask(ids.getLong(0), false, true);
                // Each task must have images and report component 256; the assertion message is
                // the task's name.
                assertTrue(task.getName(), task.hasImages() && task.hasComponent(256));
            }
        }
    }

    /**
     * Collects, depth-first, the non-empty texts of visible views, each in brackets. An invisible
     * or gone view hides its whole subtree. EditText and Button are TextViews, so their texts are
     * included too. Returns the same builder it was given.
     */
    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append('[').append(((TextView) view).getText()).append("] ");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}
