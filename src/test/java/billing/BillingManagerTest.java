/*
 * Drives the app through Robolectric to check BillingManager's rules. With no license the free
 * caps refuse new items and the screens lead to the subscriptions screen; a purchase reported
 * through BillingClient's testing hooks lifts the caps; the trial counts used days; and a promo
 * code sent to a local server is refused. freshStart resets the app's singletons and the billing
 * client's test state, then fetches the manager, which the trial test fetches again after
 * replacing the clock. Callback results are posted to the main looper, so each step that waits on
 * them idles the looper before asserting.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.android.billingclient.api.BillingClient;

import app.base.BaseActivity;
import app.server.NetworkTask;
import app.settings.SettingsManager;
import app.time.Clock;
import app.store.Database;
import soltalio.organizer.R;
import soltalio.organizer.activity.billing.BillingActivity;
import soltalio.organizer.activity.main.MainActivity;
import soltalio.organizer.activity.sections.SectionsActivity;
import soltalio.organizer.application.Organizer;

/** Run checks: usage caps when unpaid, a purchase on the stand-in store, the trial, a promo code. */
@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    private Organizer app;
    private Database db;
    private BillingManager billing;

    @Before
    public void freshStart() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        BillingClient.resetForTesting();
        app = (Organizer) RuntimeEnvironment.getApplication();
        db = Organizer.getDatabase(app);
        new SettingsManager(app).setLicenseAccepted(true);
        billing = Organizer.getBillingManager(app);
    }

    private void fiveSections() throws Exception {
        // Tops up to five sections, the count at which canCreate(1, ...) starts refusing; sections
        // already there are kept.
        while (db.getSectionCount() < 5) {
            db.insertSection(0, "S" + db.getSectionCount(), null, null, 1);
        }
    }

    /** The sections screen asks for one more section the way its add button does. */
    private boolean sixthSection(SectionsActivity activity) throws Exception {
        // The last fragment whose simple class name is SectionsFragment is used; its private
        // canEditSections is called by reflection, and on refusal it also starts the subscriptions
        // screen, as the test checks.
        Object fragment = null;
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f.getClass().getSimpleName().equals("SectionsFragment")) fragment = f;
        }
        assertNotNull(fragment);
        Method check = fragment.getClass().getDeclaredMethod("canEditSections");
        check.setAccessible(true);
        return (Boolean) check.invoke(fragment);
    }

    private ActivityController<BillingActivity> billingScreen(Intent intent) {
        ActivityController<BillingActivity> controller = Robolectric.buildActivity(BillingActivity.class, intent).setup();
        // setup runs the create, start and resume steps; idling the main looper then runs what the
        // screen posted meanwhile, before the test reads its views.
        ShadowLooper.idleMainLooper();
        return controller;
    }

    private static String text(android.app.Activity activity, int id) {
        return String.valueOf(((TextView) activity.findViewById(id)).getText());
    }

    @Test
    public void unpaidCapsRefuseAndLeadToTheProducts() throws Exception {
        fiveSections();
        assertFalse(billing.hasAnyLicense());
        // canCreate takes one count per kind of item to add; all zeros asks for nothing and is
        // allowed.
        assertFalse(billing.canCreate(1, 0, 0, 0, 0, 0, 0));
        assertTrue(billing.canCreate(0, 0, 0, 0, 0, 0, 0));

        // The sections screen refuses the sixth and opens the subscriptions screen.
        SectionsActivity sections = Robolectric.buildActivity(SectionsActivity.class).setup().get();
        assertFalse(sixthSection(sections));
        Intent next = Shadows.shadowOf(sections).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), next.getComponent().getClassName());

        // A cap reached on the main screen (categories, counted when that feature is on) shows the upgrade dialog.
        Organizer.getSettings(app).setDarkMode(true);
        for (int i = 0; i < 10; i++) db.addCategory(0, 0, "C" + i, null, null, 1);
        assertFalse(billing.canCreate(0, 1, 0, 0, 0, 0, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starts recorded while building the main screen are cleared, so the next start read below
        // comes from the dialog row.
        Shadows.shadowOf(main).clearNextStartedActivities();
        main.checkAchievementsLimit();
        main.checkEffortsLimit();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView rows = dialog.findViewById(R.id.lsu_list_view);
        // Tapping the first of the two rows opens the subscriptions screen.
        assertEquals(2, rows.getAdapter().getCount());
        Shadows.shadowOf(rows).performItemClick(0);
        Intent billingIntent = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(BillingActivity.class.getName(), billingIntent.getComponent().getClassName());

        // The subscriptions screen lists the products; pressing "month" buys nothing on the stand-in.
        BillingActivity screen = billingScreen(billingIntent).get();
        assertEquals(app.getString(R.string.text_subscription_available_for), text(screen, R.id.ab_buttons_title_text_view));
        screen.findViewById(R.id.ab_month_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(billing.isSubscribed());
        assertFalse(billing.canCreate(1, 0, 0, 0, 0, 0, 0));
    }

    @Test
    public void aMonthlyPurchaseLiftsTheLimitsAndIsRestored() throws Exception {
        fiveSections();
        ActivityController<BillingActivity> controller = billingScreen(BillingActivity.createIntent(app));
        BillingActivity screen = controller.get();
        screen.findViewById(R.id.ab_month_button).performClick();
        ShadowLooper.idleMainLooper();

        // The purchase is reported with the current time; the update reaches the manager only once
        // the looper is idled.
        BillingClient.reportPurchaseForTesting(BillingClient.ProductType.SUBS,
                "organizer.5_effective_features_for_a_month", System.currentTimeMillis());
        ShadowLooper.idleMainLooper();
        assertTrue(billing.isSubscribed());
        assertTrue(billing.canCreate(1, 0, 0, 0, 0, 0, 0));

        // Back on the screen (the purchase flow returns to it) it thanks.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        Dialog thanks = ShadowDialog.getLatestDialog();
        assertTrue(thanks.isShowing());
        assertTrue(String.valueOf(((TextView) thanks.findViewById(android.R.id.message)).getText()).contains(app.getString(R.string.text_thanks)));

        // Restoring asks the store again and finds the monthly subscription.
        final java.util.List<com.android.billingclient.api.Purchase> found = new java.util.ArrayList<>();
        // queryPurchases answers through a callback delivered on the idled looper;
        // applySubscriptions then sets the state from the found list.
        billing.queryPurchases(purchases -> found.addAll(purchases));
        ShadowLooper.idleMainLooper();
        assertEquals(1, found.size());
        assertEquals("organizer.5_effective_features_for_a_month", found.get(0).getProducts().get(0));
        billing.applySubscriptions(found);
        assertTrue(billing.isSubscribed());
    }

    /** The app's clock, moved on by whole days as the calendar does. */
    static class DaysClock extends Clock {
        int days;

        DaysClock(Organizer app) {
            super(app, Organizer.getSettings(app));
        }

        @Override
        public int today() {
            // super.today() moved on by days through the Clock's own date arithmetic.
            return addToDate(super.today(), 0, 0, days);
        }
    }

    @Test
    public void theTrialLiftsTheLimitsForItsDaysOnly() throws Exception {
        DaysClock clock = new DaysClock(app);
        // Organizer's static preferenceHelper field is set to the shifted clock and
        // reminderScheduler is cleared before the manager is fetched again.
        for (String name : new String[] {"preferenceHelper", "reminderScheduler"}) {
            Field field = Organizer.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("preferenceHelper") ? clock : null);
        }
        billing = Organizer.getBillingManager(app);
        fiveSections();
        assertFalse(billing.canCreate(1, 0, 0, 0, 0, 0, 0));
        assertTrue(billing.isTrialPeriodAvailable());

        assertTrue(billing.startTrialPeriod());
        assertTrue(billing.isTrialPeriodActive());
        assertTrue(billing.canCreate(1, 0, 0, 0, 0, 0, 0));

        // Each day the app is used counts; the same day twice counts once.
        int usedDays = 1;
        // Each pass refreshes on the current day, moves one day on and refreshes again, so the two
        // refreshes on one day count it once; the bound of 30 stops the loop if the trial never
        // ends.
        while (billing.isTrialPeriodActive() && usedDays < 30) {
            billing.refreshState();
            clock.days++;
            billing.refreshState();
            if (billing.isTrialPeriodActive()) usedDays++;
        }
        // After fifteen used days the trial is over: no license, the cap is back, and the trial
        // can be neither offered nor started again.
        assertEquals(15, usedDays);
        assertFalse(billing.hasAnyLicense());
        assertFalse(billing.canCreate(1, 0, 0, 0, 0, 0, 0));
        assertFalse(billing.isTrialPeriodAvailable());
        assertFalse(billing.startTrialPeriod());
    }

    @Test
    public void aPromoCodeIsRefusedByTheServer() throws Exception {
        int port;
        // A free port is found by binding to port 0 and closing the socket, then handed to the
        // server process.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The server is one Java source file run directly by the java launcher of the JVM running
        // the tests, with the port as its argument; stderr joins stdout so one reader sees both.
        Process server = new ProcessBuilder(javaBin, "stubs/server/OrganizerServer.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        try {
            BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
            String line = out.readLine();
            // The first line must say the server is listening before the app is pointed at it; the
            // line itself is the failure message.
            assertTrue(line, line != null && line.contains("listening"));
            // The rest of the output is read and thrown away so the server never blocks on a full
            // pipe; as a daemon, this thread does not keep the JVM alive.
            Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception ignored) { } });
            drain.setDaemon(true);
            drain.start();
            System.setProperty(NetworkTask.SERVER_URL_PROPERTY, "http://127.0.0.1:" + port + "/api.php");

            fiveSections();
            soltalio.organizer.activity.settings.SettingsActivity screen =
                    Robolectric.buildActivity(soltalio.organizer.activity.settings.SettingsActivity.class).setup().get();
            // The wizard's answer "promo code" (result 7 for request 100) opens the promo code dialog.
            Method result = BaseActivity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            result.setAccessible(true);
            // onActivityResult is called by reflection on BaseActivity, where it is declared; the
            // result code -1 is Activity.RESULT_OK.
            result.invoke(screen, 100, -1, new Intent().putExtra("a", 7));
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            ((android.widget.EditText) dialog.findViewById(R.id.dpc_edit_text)).setText("SPRING-2026");
            // Ticking the box enables the positive button, -1 being
            // DialogInterface.BUTTON_POSITIVE.
            dialog.findViewById(R.id.dpc_licence_check_box).performClick();
            android.widget.Button apply = ((androidx.appcompat.app.AlertDialog) dialog).getButton(-1);
            assertTrue(apply.isEnabled());
            assertFalse(billing.canCreate(1, 0, 0, 0, 0, 0, 0));
            apply.performClick();

            // The stand-in server refuses every code (error 210); the app shows that error's own text.
            String refused = app.getString(R.string.text_promo_code_incorrect);
            boolean shown = false;
            // The answer comes over the network, so the test polls up to 100 times at 100 ms, ten
            // seconds in all, idling the looper each time so the posted result is shown.
            for (int i = 0; i < 100 && !shown; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
                shown = find(screen.getWindow().getDecorView(), refused);
            }
            assertTrue("the server's refusal shows", shown);
            assertFalse(billing.hasAnyLicense());
            assertFalse(billing.isLicensed());
            assertFalse(billing.canCreate(1, 0, 0, 0, 0, 0, 0));
        } finally {
            // The property is cleared and the server stopped even when an assertion fails, with up
            // to ten seconds for the process to exit.
            System.clearProperty(NetworkTask.SERVER_URL_PROPERTY);
            server.destroy();
            server.waitFor(10, java.util.concurrent.TimeUnit.SECONDS);
        }
    }

    private static boolean find(android.view.View view, String text) {
        // Depth-first search of the view tree for a TextView whose text equals the given string
        // exactly.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) return true;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) if (find(group.getChildAt(i), text)) return true;
        }
        return false;
    }
}
