/*
 * Robolectric tests that drive the account screens (registration, login, password change, deletion
 * from the settings menu) plus the main screen's version banner and awards against one local
 * server shared by every test in the class. Each helper builds a real activity, fills its fields,
 * ticks its boxes and clicks its button, then `await` idles the main looper until the stored token
 * or the snackbar shows the outcome. Because the server lives for the whole class, every test
 * registers a fresh address built from the shared counter. The last tests check disabled buttons,
 * an unreachable server and the vertical order of the form fields.
 */
package soltalio.organizer.activity.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import java.time.Duration;
import org.robolectric.android.controller.ActivityController;
import app.awards.AwardItem;
import app.remoteconfig.ConfigStore;
import soltalio.organizer.activity.main.MainActivity;
import android.content.DialogInterface;
import android.widget.ListView;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.shadows.ShadowDialog;
import java.lang.reflect.Method;
import soltalio.organizer.activity.settings.SettingsActivity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;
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

import app.server.NetworkTask;
import app.settings.SettingsManager;
import app.util.HashUtils;
import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;
import soltalio.organizer.LocalServer;

/**
 * Run checks: the account screens against the replacement server in stubs/server,
 * started on a free 127.0.0.1 port (with a newer version and its notes to offer); what the server
 * holds is read back through the app's own requests.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * Bumped before each e-mail so no two tests register the same address on the shared server; it
     * is static because JUnit makes a new instance for every test, so the numbers depend on run
     * order.
     */
    static int accounts;

    private Organizer app;
    private SettingsManager settings;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server offers version 1600 with two notes separated by a bar;
        // `versionBannerAndAwards` expects both pieces to appear in the banner.
        LocalServer.start("-Dlatest.version=1600", "-Dlatest.notes.en=Faster sync|New widgets");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        LocalServer.stop();
    }

    /** Each test gets a fresh Application; the program's singletons start over with it. */
    @Before
    public void freshStart() throws Exception {
        // Runs before the getters below so they build objects for this test's Application instead
        // of handing back ones from the previous test.
        soltalio.organizer.FreshStart.resetSingletons();
        app = (Organizer) RuntimeEnvironment.getApplication();
        // The count is discarded; the call only touches the database before any screen is built.
        Organizer.getDatabase(app).getSectionCount();
        settings = Organizer.getSettings(app);
    }

    /** Runs the main looper until the condition holds (the requests run on their own threads). */
    static void await(String what, BooleanSupplier condition) throws Exception {
        // Gives the background requests 15 seconds in total; each pass first delivers whatever
        // they posted to the main thread, then checks, so a condition met on the last pass still
        // succeeds.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // Fails only once the deadline has passed and the condition is still false; the 20 ms
            // sleep leaves the worker threads time to run.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static String snackbar(Activity activity) {
        // Looks up Material's snackbar text view through the decor view; null means no snackbar is
        // showing, which the callers treat as "no error answer yet".
        View text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void tick(Activity activity, int id) {
        CheckBox box = activity.findViewById(id);
        // Clearing the box first makes the click always end in the checked state, whatever the
        // screen started with.
        box.setChecked(false);
        // A click, not `setChecked(true)`, so the box's click handling runs as it would for a tap.
        box.performClick();
        assertTrue(box.isChecked());
    }

    /**
     * Fills the registration form without submitting, so tests can inspect the button state; with
     * `tick` false the boxes keep whatever the screen gave them.
     */
    WebRegistrationActivity register(String email, String password, String confirm, boolean tick) {
        WebRegistrationActivity activity = Robolectric.buildActivity(WebRegistrationActivity.class,
                WebRegistrationActivity.createIntent(app)).setup().get();
        type(activity, R.id.awr_login_edit_text, email);
        type(activity, R.id.awr_password_edit_text, password);
        type(activity, R.id.awr_confirm_password_edit_text, confirm);
        if (tick) {
            tick(activity, R.id.awr_licence_check_box);
            tick(activity, R.id.awr_privacy_check_box);
        }
        return activity;
    }

    /**
     * Success is judged by the screen finishing itself; a failed request leaves `await` to time
     * out.
     */
    WebRegistrationActivity registered(String email, String password) throws Exception {
        WebRegistrationActivity activity = register(email, password, password, true);
        Button create = activity.findViewById(R.id.awr_create_account_button);
        assertTrue(create.isEnabled());
        create.performClick();
        await("registration", activity::isFinishing);
        return activity;
    }

    /**
     * The login screen's check boxes carry the same `awr_` ids as the registration form. The wait
     * ends either when the screen finishes (accepted) or when a snackbar appears (rejected), so
     * callers tell the two apart afterwards.
     */
    WebLoginActivity login(String email, String password) throws Exception {
        WebLoginActivity activity = Robolectric.buildActivity(WebLoginActivity.class, new android.content.Intent(app, WebLoginActivity.class)).setup().get();
        type(activity, R.id.awl_email_edit_text, email);
        type(activity, R.id.awl_password_edit_text, password);
        tick(activity, R.id.awr_licence_check_box);
        tick(activity, R.id.awr_privacy_check_box);
        Button button = activity.findViewById(R.id.awl_login_button);
        assertTrue(button.isEnabled());
        button.performClick();
        await("login answer", () -> activity.isFinishing() || snackbar(activity) != null);
        return activity;
    }

    @Test
    public void registerSignsIn() throws Exception {
        String email = "ann" + (++accounts) + "@mail.example";
        assertFalse(settings.hasToken());
        registered(email, "secret1");
        assertTrue(settings.hasToken());
        // After sign-in the settings return the lowercase digest of the e-mail from `getLocale`.
        assertEquals(HashUtils.digestLowercase(email), settings.getLocale());
    }

    @Test
    public void signOutLogInAndWrongPassword() throws Exception {
        String email = "bob" + (++accounts) + "@mail.example";
        registered(email, "secret1");
        assertTrue(settings.hasToken());
        // Row 0 of the account menu signs out, which clears the token.
        accountMenuRow(0);
        assertFalse(settings.hasToken());

        WebLoginActivity wrong = login(email, "wrong-one");
        // A rejected login keeps the screen open and shows the error snackbar.
        assertFalse(wrong.isFinishing());
        assertEquals(wrong.getString(R.string.text_incorrect_user_login_or_password), snackbar(wrong));
        assertFalse(settings.hasToken());

        WebLoginActivity right = login(email, "secret1");
        assertTrue(right.isFinishing());
        assertTrue(settings.hasToken());
        assertEquals(HashUtils.digestLowercase(email), settings.getLocale());
    }

    /** Opens the settings screen's account menu (its web row) and taps the given row. */
    SettingsActivity accountMenuRow(int position) throws Exception {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, SettingsActivity.createIntent(app)).setup().get();
        // `getDeclaredMethod` finds the menu method even though it is not public; `setAccessible`
        // lets the call through.
        Method menu = SettingsActivity.class.getDeclaredMethod("showAccountMenu");
        menu.setAccessible(true);
        menu.invoke(activity);
        // The newest dialog is the menu just opened; its rows sit in `fcm_list_view`.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.findViewById(R.id.fcm_list_view);
        // The click passes a null view and id 0, so the row handler has to work from the position
        // alone.
        rows.performItemClick(null, position, 0);
        // Idles so work the row posted to the main thread has run before the caller asserts.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void changePassword() throws Exception {
        String email = "dan" + (++accounts) + "@mail.example";
        registered(email, "secret1");
        WebChangePasswordActivity activity = Robolectric.buildActivity(WebChangePasswordActivity.class,
                WebChangePasswordActivity.createIntent(app)).setup().get();
        type(activity, R.id.awcp_password_edit_text, "secret1");
        type(activity, R.id.awcp_new_password_edit_text, "secret2");
        type(activity, R.id.awcp_confirm_password_edit_text, "secret2");
        Button button = activity.findViewById(R.id.awcp_change_password_button);
        assertTrue(button.isEnabled());
        button.performClick();
        await("password change", activity::isFinishing);
        // A password change keeps the user signed in.
        assertTrue(settings.hasToken());

        accountMenuRow(0);
        assertFalse(settings.hasToken());
        // Once signed out, the old password must be rejected and only the new one accepted.
        WebLoginActivity old = login(email, "secret1");
        assertEquals(old.getString(R.string.text_incorrect_user_login_or_password), snackbar(old));
        assertFalse(settings.hasToken());
        assertTrue(login(email, "secret2").isFinishing());
        assertTrue(settings.hasToken());
    }

    @Test
    public void deleteAccountAfterConfirmation() throws Exception {
        String email = "eve" + (++accounts) + "@mail.example";
        registered(email, "secret1");
        // Row 2 does not delete at once; it opens a confirmation dialog, and the token stays until
        // the positive button is pressed.
        accountMenuRow(2);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(settings.hasToken());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The token being cleared marks the deletion as done.
        await("deletion", () -> !settings.hasToken());
        WebLoginActivity gone = login(email, "secret1");
        // A deleted account gets the same message as a wrong password.
        assertEquals(gone.getString(R.string.text_incorrect_user_login_or_password), snackbar(gone));
    }

    @Test
    public void versionBannerAndAwards() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = controller.get();
        // Starting the main screen first launches another activity; the test answers it with
        // result code 2 and an empty Intent so the main screen carries on.
        Intent terms = Shadows.shadowOf(main).getNextStartedActivity();
        Shadows.shadowOf(main).receiveResult(terms, 2, new Intent());
        // The delayed refresh after the start asks the server for a new version.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        ConfigStore versions = Organizer.getConfigStore(app);
        // True once the delayed request has brought back the server's newer version.
        await("version check", versions::hasNewVersion);
        // Pausing and resuming makes the screen show the banner for the version it now knows
        // about.
        controller.pause().resume();
        TextView banner = main.findViewById(R.id.amnv_features_text_view);
        assertNotNull(banner);
        assertTrue(banner.isShown());
        String text = banner.getText().toString();
        assertTrue(text, text.contains("Faster sync") && text.contains("New widgets"));

        AwardItem awards = Organizer.getAwardItem(app);
        // The call must report that it sent a dispatch; the wait then needs both an answer and
        // nothing still pending.
        assertTrue(awards.dispatchAwards());
        await("award answer", () -> awards.getAwards() != null && !awards.hasPendingDispatch());
        assertEquals(1, awards.getAwards().size());
        // The one award returned has `day` equal to the earned-award count and a count of 1.
        assertEquals(awards.countEarnedAwards(), awards.getAwards().get(0).day);
        assertEquals(1, awards.getAwards().get(0).count);
    }

    @Test
    public void harmlessMistakesShowTheCodesMessages() throws Exception {
        // The create button stays disabled when the confirmation differs, when the password is
        // three characters long, and when the boxes are left unticked.
        Button differ = register("cy@mail.example", "secret1", "secret2", true).findViewById(R.id.awr_create_account_button);
        assertFalse(differ.isEnabled());
        Button shortOne = register("cy@mail.example", "abc", "abc", true).findViewById(R.id.awr_create_account_button);
        assertFalse(shortOne.isEnabled());
        Button unticked = register("cy@mail.example", "secret1", "secret1", false).findViewById(R.id.awr_create_account_button);
        assertFalse(unticked.isEnabled());

        // The current server address is kept so the `finally` block can restore it for later
        // tests.
        String saved = System.getProperty(NetworkTask.SERVER_URL_PROPERTY);
        int closed;
        // Binding to port 0 picks a free port; closing the socket straight away leaves a port with
        // nothing listening, so the request fails to connect.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        System.setProperty(NetworkTask.SERVER_URL_PROPERTY, "http://127.0.0.1:" + closed + "/api.php");
        try {
            WebRegistrationActivity offline = register("cy@mail.example", "secret1", "secret1", true);
            Button create = offline.findViewById(R.id.awr_create_account_button);
            assertTrue(create.isEnabled());
            create.performClick();
            // The failure arrives as the no-connection snackbar; the screen stays open and no
            // token is stored.
            await("no connection", () -> snackbar(offline) != null);
            assertEquals(offline.getString(R.string.text_error_no_connection), snackbar(offline));
            assertFalse(offline.isFinishing());
            assertFalse(settings.hasToken());
        } finally {
            System.setProperty(NetworkTask.SERVER_URL_PROPERTY, saved);
        }
    }

    /** Each account form reads top to bottom: e-mail, password(s), check boxes, button. */
    @Test
    public void formsReadTopToBottom() {
        inOrder(Robolectric.buildActivity(WebLoginActivity.class).setup().get(), R.id.awl_email_edit_text,
                R.id.awl_password_edit_text, R.id.awr_licence_check_box, R.id.awr_privacy_check_box, R.id.awl_login_button);
        inOrder(Robolectric.buildActivity(WebRegistrationActivity.class).setup().get(), R.id.awr_login_edit_text,
                R.id.awr_password_edit_text, R.id.awr_confirm_password_edit_text, R.id.awr_licence_check_box,
                R.id.awr_privacy_check_box, R.id.awr_create_account_button);
        inOrder(Robolectric.buildActivity(WebChangePasswordActivity.class).setup().get(), R.id.awcp_password_edit_text,
                R.id.awcp_new_password_edit_text, R.id.awcp_confirm_password_edit_text, R.id.awcp_change_password_button);
    }

    /**
     * Compares the top edge of each view in window coordinates; each must be strictly lower than
     * the one before, so two views on the same row fail, named by their resource entry. `above`
     * starts at -1 so a first view at y 0 passes.
     */
    private static void inOrder(Activity activity, int... ids) {
        int[] at = new int[2];
        int above = -1;
        for (int id : ids) {
            activity.findViewById(id).getLocationInWindow(at);
            assertTrue(activity.getResources().getResourceEntryName(id), at[1] > above);
            above = at[1];
        }
    }
}
