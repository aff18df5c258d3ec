/*
 * Runs the app's sync end to end under Robolectric against a LocalServer started once for the
 * whole class. Each test first registers a new account, fills the database through Database calls,
 * taps the main screen's cloud item and pumps the main looper until isSyncRunning turns false. A
 * second install is made by closing the data store, swapping or deleting the database file (and
 * the photo file when nothing is saved), then resetting singletons so the following calls build
 * from the new file. Results are read back as single-column SQL rows over the short-named tables
 * s, t, m, mt, c and ct, and as upload and download state for the account's hashed login.
 */
package app.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import androidx.appcompat.app.AlertDialog;

import app.data.model.ItemState;
import app.server.NetworkTask;
import app.thumbnail.ThumbnailCache;
import app.util.HashUtils;
import soltalio.organizer.FreshStart;
import soltalio.organizer.R;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.activity.main.StoredChoicesTest;
import soltalio.organizer.activity.section.SectionActivity;
import soltalio.organizer.activity.web.WebLoginActivity;
import util.OversizedField;
import soltalio.organizer.activity.web.WebRegistrationActivity;
import soltalio.organizer.application.Organizer;
import soltalio.organizer.LocalServer;

/**
 * Run checks: the main screen's cloud item syncs with the replacement server in
 * stubs/server (started on a free 127.0.0.1 port); a second install is the same app with its
 * database (and photo files) replaced.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * Grows by one for each registration in this JVM and is never reset, so every signedIn call
     * gets an address no earlier test used on the server, which stays up for the whole class.
     */
    static int accounts;
    /**
     * Content written to the photo file; secondInstallGetsTheSameData checks that the downloaded
     * file holds exactly these bytes.
     */
    static final byte[] PHOTO = { 1, 2, 3, 4, 5, 6, 7, 8 };

    Organizer app;
    String email;
    /**
     * The digest of email, the key that countUploads and hasDownloads take for this account.
     */
    String login;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves every test; tests keep apart only through their different accounts.
        LocalServer.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        LocalServer.stop();
    }

    /** A fresh start, registered (and so signed in) to a new account. */
    @Before
    public void signedIn() throws Exception {
        // Runs before the application and database are fetched, so this test builds them from
        // scratch.
        FreshStart.resetSingletons();
        app = (Organizer) RuntimeEnvironment.getApplication();
        // Pre-increment gives sync1, sync2 and so on; a test that calls signedIn again, as
        // dataMadeBeforeTheAccountWaitsToGoUp does, gets a second new account.
        email = "sync" + (++accounts) + "@mail.example";
        login = HashUtils.digestLowercase(email);
        WebRegistrationActivity activity = Robolectric.buildActivity(WebRegistrationActivity.class,
                WebRegistrationActivity.createIntent(app)).setup().get();
        ((EditText) activity.findViewById(R.id.awr_login_edit_text)).setText(email);
        ((EditText) activity.findViewById(R.id.awr_password_edit_text)).setText("secret1");
        ((EditText) activity.findViewById(R.id.awr_confirm_password_edit_text)).setText("secret1");
        // The licence and privacy boxes are ticked before the create button is clicked.
        activity.findViewById(R.id.awr_licence_check_box).performClick();
        activity.findViewById(R.id.awr_privacy_check_box).performClick();
        activity.findViewById(R.id.awr_create_account_button).performClick();
        // The screen finishing marks registration done; await keeps idling the looper until then.
        await("registration", activity::isFinishing);
        // Registering also signs in, so a token is already stored in the settings.
        assertTrue(Organizer.getSettings(app).hasToken());
    }

    /**
     * Polls for up to 20 seconds. Each round idles the main looper, then checks the condition,
     * then fails with the given label once the deadline has passed, and otherwise sleeps 20 ms.
     * The condition is therefore always checked after an idle, including the last round before the
     * timeout.
     */
    static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Robolectric's main looper runs posted work only when idled, so without this the
            // results of background work would never be delivered and the condition could not
            // change.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Signs in again on the login screen, as a new install does. */
    void logIn() throws Exception {
        // Clears the stored identity so the app is signed out, as on a new install, before the
        // login screen is built.
        Organizer.getSettings(app).setIdentity(null, null, null);
        WebLoginActivity activity = Robolectric.buildActivity(WebLoginActivity.class, new Intent(app, WebLoginActivity.class)).setup().get();
        ((EditText) activity.findViewById(R.id.awl_email_edit_text)).setText(email);
        ((EditText) activity.findViewById(R.id.awl_password_edit_text)).setText("secret1");
        // The login layout reuses the registration screen's awr_ ids for its two check boxes.
        activity.findViewById(R.id.awr_licence_check_box).performClick();
        activity.findViewById(R.id.awr_privacy_check_box).performClick();
        activity.findViewById(R.id.awl_login_button).performClick();
        await("login", activity::isFinishing);
    }

    /** The server holds nothing of the account: a new install syncs down no section or task. */
    void nothingHeld() throws Exception {
        // Checks what the server holds for this account: an empty install that syncs must get no
        // section rows and no tasks.
        install(null);
        sync();
        assertEquals("[]", rows("SELECT n FROM s").toString());
        assertEquals(0, db().getTaskCount(0));
    }

    Database db() {
        return Organizer.getDatabase(app);
    }

    /** Two sections, three tasks, the first with a photo and a category. */
    void createData() throws Exception {
        // Home is given 1 and Work 2 as the last argument; after a download the sections are
        // expected back in the order Home, Work.
        long home = db().insertSection(0, "Home", null, null, 1).getId();
        long work = db().insertSection(0, "Work", null, null, 2).getId();
        // The photo file must be in the thumbnail cache before findOrCreate registers its name;
        // install(null) later deletes this same file.
        Files.write(ThumbnailCache.getCachedFile(app, "photo.jpg").toPath(), PHOTO);
        long photo = db().findOrCreate("photo.jpg", false, true).id;
        long lists = db().addCategory(home, 0, "Lists", null, null, 1).getId();
        // Paint goes to Home with the photo and the Lists category, while Report and Call go to
        // Work, so tasks() reads Work:Call, Home:Paint, Work:Report in name order.
        for (String name : new String[] { "Paint", "Report", "Call" }) {
            ItemState task = db().createTask();
            task.setSectionId(name.equals("Paint") ? home : work);
            task.setName(name);
            if (name.equals("Paint")) task.setImageIds(new long[] { photo });
            if (name.equals("Paint")) task.setCategoryIds(new long[] { lists });
            // A false return fails here, at the store, instead of showing up later as missing
            // rows.
            assertTrue(db().storeRecord(task));
        }
    }

    /** The main screen, its terms agreed. */
    MainActivity main() throws Exception {
        // Builds MainActivity from the package's launch intent. If it starts another activity
        // first (the terms), that request is answered with result code 2 and an empty intent so
        // the main screen carries on.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Intent terms = Shadows.shadowOf(main).getNextStartedActivity();
        if (terms != null) Shadows.shadowOf(main).receiveResult(terms, 2, new Intent());
        // The main screen asks for the account's status first (getStatus).
        await("status", () -> Organizer.getExportManager(app).findTaskById(7) == null);
        return main;
    }

    /** Taps the cloud item of a new main screen and waits for the sync's end. */
    MainActivity sync() throws Exception {
        MainActivity main = main();
        // The item must be handled and the sync must already be running on return, before any
        // looper idle.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.mam_item_cloud)));
        assertTrue(db().isSyncRunning());
        // Ends when the sync stops, whether it succeeded or failed;
        // unreachableServerLeavesDataAndCancelStops relies on the failed case too.
        await("sync", () -> !db().isSyncRunning());
        return main;
    }

    /** Another install of the app: the database replaced by saved (none: a new one, and no photos). */
    void install(File saved) throws Exception {
        // Closes the store first so no open handle is left on the file that is replaced or
        // deleted.
        Organizer.getDataStore(app).close();
        File file = app.getDatabasePath("Organizer");
        // SQLite keeps journal, WAL and shared-memory side files next to the database; they are
        // removed so none is left over from the old file when the new one is opened.
        for (String suffix : new String[] { "-journal", "-wal", "-shm" }) new File(file.getPath() + suffix).delete();
        if (saved != null) {
            Files.copy(saved.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            // Both files must exist and are deleted, so the next open makes an empty database and
            // the photo can only come back from the server.
            assertTrue(file.delete());
            assertTrue(ThumbnailCache.getCachedFile(app, "photo.jpg").delete());
        }
        // Resetting here makes the next getDatabase or getDataStore build from the swapped file.
        FreshStart.resetSingletons();
    }

    File save() throws Exception {
        // Closing before the copy leaves the file on disk complete; the temp copy is later handed
        // to install(saved).
        Organizer.getDataStore(app).close();
        File copy = File.createTempFile("side", ".db");
        Files.copy(app.getDatabasePath("Organizer").toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return copy;
    }

    /**
     * Collects only column 0 of each row as a string, which is why queries join their values into
     * one text column with ||.
     */
    ArrayList<String> rows(String sql) throws Exception {
        ArrayList<String> ret = new ArrayList<>();
        try (Cursor cursor = Organizer.getDataStore(app).getDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) ret.add(cursor.getString(0));
        }
        return ret;
    }

    String tasks() throws Exception {
        // Each row reads section name, task name and column mc, ordered by task name; in
        // changeAndDeletionReachTheOtherSide Paint reads 1 after its effort and Report v2 reads 0.
        return rows("SELECT s.n || ':' || t.n || ':' || t.mc FROM t JOIN s ON s.i=t.j ORDER BY t.n").toString();
    }

    @Test
    public void syncSendsSectionsTasksAndPhoto() throws Exception {
        createData();
        // Data made while signed in already counts as waiting to go up for this login.
        assertTrue(db().countUploads(login, false) > 0);
        // The empty server's status (asked by the main screen) holds nothing to download: upload only.
        main();
        // The status that main() fetched found nothing on the server, so no download is pending
        // before the sync.
        assertFalse(db().hasDownloads(login));
        sync();
        // The cloud icon shows done: nothing to upload, no error.
        assertEquals(0, db().countUploads(login, false));
        assertFalse(db().hasDownloads(login));
        assertEquals(-1, db().getSyncProgress());
    }

    /** Data made before the account was: the new account shows it waiting to go up. */
    @Test
    public void dataMadeBeforeTheAccountWaitsToGoUp() throws Exception {
        createData();
        // Registers a second account; the data made under the first stays in the database and now
        // counts as uploads for the new login.
        signedIn();
        main();
        assertTrue(db().countUploads(login, false) > 0);
        assertFalse(db().hasDownloads(login));
    }

    @Test
    public void secondInstallGetsTheSameData() throws Exception {
        createData();
        sync();
        // Taken after the upload, so it is what the server should hand to the next install.
        String before = tasks();
        install(null);
        // The fresh database holds no task until the download.
        assertEquals(0, db().getTaskCount(0));
        // Signed in, the new install sees the server's data waiting (download state).
        logIn();
        assertTrue(db().hasDownloads(login));
        // All sections picked in the drawer: the main screen lists every task.
        main().onSectionSelected(null);
        // Syncs on a new main screen and keeps it, so its task list can be awaited.
        MainActivity main = sync();
        assertFalse(db().hasDownloads(login));
        assertEquals(before, tasks());
        // That list shows the synced tasks at once.
        await("the synced list", () -> StoredChoicesTest.shownTasks(main).toString().equals("[Call, Paint, Report]"));
        assertEquals("[Home, Work]", rows("SELECT n FROM s ORDER BY e").toString());
        // The photo link comes back through mt, joining m to t; the file's bytes are compared with
        // PHOTO below.
        assertEquals("[photo.jpg]", rows("SELECT m.f FROM mt JOIN m ON m.i=mt.m JOIN t ON t.i=mt.t WHERE t.n='Paint'").toString());
        assertEquals("[Paint:Lists]", rows("SELECT t.n || ':' || c.n FROM ct JOIN t ON t.i=ct.t JOIN c ON c.i=ct.c").toString());
        assertArrayEquals(PHOTO, Files.readAllBytes(ThumbnailCache.getCachedFile(app, "photo.jpg").toPath()));
        // Rows that arrived by download are not counted as waiting to go up.
        assertEquals(0, db().countUploads(login, false));
    }

    @Test
    public void changeAndDeletionReachTheOtherSide() throws Exception {
        createData();
        sync();
        // The first install's database after its upload, kept to play the other device later.
        File first = save();
        install(null);
        sync();
        // Ids are read back by name because in this install the rows were made by the download,
        // not by createData.
        ItemState report = db().getTask(Long.parseLong(rows("SELECT i FROM t WHERE n='Report'").get(0)), true, true);
        report.setName("Report v2");
        assertTrue(db().storeRecord(report));
        assertTrue(db().deleteTask(db().getTask(Long.parseLong(rows("SELECT i FROM t WHERE n='Call'").get(0)), true, true)));
        // A running effort added makes Paint run, and that goes up too.
        db().addEffort(Long.parseLong(rows("SELECT i FROM t WHERE n='Paint'").get(0)), new java.util.Date(), null, null);
        // Uploads the rename, the deletion of Call and Paint's new effort.
        sync();
        String second = tasks();
        // Back on the first install, whose copy still has Call and the old Report name, this sync
        // must apply the other side's changes.
        install(first);
        sync();
        assertEquals("[Home:Paint:1, Work:Report v2:0]", tasks());
        // Both installs end with the same rows.
        assertEquals(second, tasks());
        assertEquals("[Paint:1, Report v2:0]", rows("SELECT n || ':' || a FROM t ORDER BY n").toString());
    }

    @Test
    public void unreachableServerLeavesDataAndCancelStops() throws Exception {
        createData();
        String before = tasks();
        // Kept to show that the failed sync leaves every pending upload in place.
        int uploads = db().countUploads(login, false);
        String saved = System.getProperty(NetworkTask.SERVER_URL_PROPERTY);
        int closed;
        // Port 0 takes a free port; closing the socket at once leaves a port with nothing
        // listening, so connections to it fail.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        // Points the app at the closed port through the property that NetworkTask names.
        System.setProperty(NetworkTask.SERVER_URL_PROPERTY, "http://127.0.0.1:" + closed + "/api.php");
        try {
            // sync() still returns, because the failed sync stops running; the error then appears
            // as a snackbar.
            MainActivity main = sync();
            await("error message", () -> snackbar(main) != null);
            assertEquals(main.getString(R.string.text_error_no_connection), snackbar(main));
        } finally {
            // Restored in finally, so the rest of this test and later tests reach the local server
            // again.
            System.setProperty(NetworkTask.SERVER_URL_PROPERTY, saved);
        }
        // The failure changes no rows.
        assertEquals(before, tasks());
        assertEquals(uploads, db().countUploads(login, false));

        MainActivity main = main();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mam_item_cloud));
        assertTrue(db().isSyncRunning());
        // A second tap while the sync runs cancels it, and it stops at once.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.mam_item_cloud));
        assertFalse(db().isSyncRunning());
        // Waits 1.5 seconds and runs whatever was posted, to show the cancelled sync does not
        // start again or change data later.
        Thread.sleep(1500);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertFalse(db().isSyncRunning());
        assertEquals(before, tasks());
        // Neither sync got through, so the server holds nothing of this account.
        nothingHeld();
    }

    @Test
    public void aTextTooLongStopsTheSyncAndOffersItsEditor() throws Exception {
        createData();
        // One character over OversizedField.MAX_LENGTH makes the section name too long.
        char[] name = new char[OversizedField.MAX_LENGTH + 1];
        Arrays.fill(name, 'n');
        long id = db().insertSection(0, new String(name), null, null, 3).getId();
        MainActivity main = sync();
        // The sync stops on that section and shows a dialog whose positive button opens the
        // section's editor.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent edit = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SectionActivity.class.getName(), edit.getComponent().getClassName());
        // The editor is started with the section's id in the extra named a.
        assertEquals(id, edit.getLongExtra("a", 0));
        // Stopping on the long name uploaded nothing of the account.
        nothingHeld();
    }

    /**
     * Looks up the Material snackbar's text view in the decor view and returns null while no
     * snackbar is shown.
     */
    static String snackbar(MainActivity activity) {
        View text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }
}
