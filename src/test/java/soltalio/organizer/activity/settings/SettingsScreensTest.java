/*
 * Drives the settings screens under Robolectric and checks that each user action lands in stored
 * settings or in the screen that gets started. It covers the terms screen's result codes, a
 * feature switch, the colour theme, first day of week and whole-day time, the setup wizard with
 * the trial, and backup and restore through a chosen document folder. Rows are found by their
 * flags or extraRes and clicked through the list's own listener; dialogs are read back with
 * ShadowDialog. Stored values are checked through a new SettingsManager, so the check reads what
 * was written and not a copy held earlier.
 */
package soltalio.organizer.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.File;
import java.lang.reflect.Method;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.settings.SettingsManager;
import app.store.Database;
import billing.BillingManager;
import app.util2.DateUtils;
import app.settings.list.IconNameInfoItem;
import app.settings.list.IconNameValueItem;
import app.settings.list.SettingsItem;
import app.settings.list.SwitchItem;
import soltalio.organizer.R;
import soltalio.organizer.activity.license.LicenseActivity;
import soltalio.organizer.activity.settings.backupRestore.BackupRestoreSettingsActivity;
import soltalio.organizer.activity.settings.detailed.DetailedSettingsActivity;
import soltalio.organizer.activity.wizard.WizardActivity;
import soltalio.organizer.application.Organizer;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Both are set in freshStart before each test; settings is used to read values as they were
     * before an action.
     */
    Application app;
    SettingsManager settings;

    @Before
    public void freshStart() throws Exception {
        soltalio.organizer.FreshStart.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // The section count is thrown away; the call only opens the database before any screen
        // does.
        Organizer.getDatabase(app).getSectionCount();
        settings = new SettingsManager(app);
    }

    /** Job 6: the terms screen's agree returns 2, quit returns 1. */
    @Test
    public void licenseAgreeAndQuit() {
        // With "sal" set to true the agree and disagree buttons are shown, as the visibility check
        // below confirms.
        Intent intent = new Intent(app, LicenseActivity.class).putExtra("sal", true);
        LicenseActivity agree = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        assertEquals(View.VISIBLE, agree.findViewById(R.id.al_button_container).getVisibility());
        agree.findViewById(R.id.al_agree_button).performClick();
        assertTrue(agree.isFinishing());
        assertEquals(2, Shadows.shadowOf(agree).getResultCode());

        // A second activity is built from the same intent because the first one has already
        // finished.
        LicenseActivity quit = Robolectric.buildActivity(LicenseActivity.class, intent).setup().get();
        quit.findViewById(R.id.al_disagree_button).performClick();
        assertTrue(quit.isFinishing());
        assertEquals(1, Shadows.shadowOf(quit).getResultCode());
    }

    /** The terms opened from Settings offer Close only. */
    @Test
    public void termsFromSettingsOfferCloseOnly() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The row with flags 42 is the one that opens the terms screen, as the started intent then
        // shows.
        clickInfoRow(activity.listView, 42);
        Intent open = Shadows.shadowOf(activity).getNextStartedActivity();
        // The terms screen is built from the intent Settings itself sent, so it opens with
        // Settings' extras rather than the "sal" intent used above.
        LicenseActivity terms = Robolectric.buildActivity(LicenseActivity.class, open).setup().get();
        assertTrue(terms.findViewById(R.id.al_close_button).isShown());
        assertFalse(terms.findViewById(R.id.al_agree_button).isShown());
        assertFalse(terms.findViewById(R.id.al_disagree_button).isShown());
    }

    /** Job 1: a feature switched off and on is stored and the settings list shows it. */
    @Test
    public void featureSwitchOffAndOn() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        boolean before = settings.isDarkMode();
        // categoriesItem toggles the dark mode setting, as the assertions show; the position is
        // looked up again after each click in case the list was rebuilt.
        int pos = activity.items.indexOf(activity.categoriesItem);
        assertTrue(pos >= 0);
        activity.onItemClick(activity.listView, null, pos, pos);
        // A new SettingsManager reads the stored value, not the one the activity or the settings
        // field may hold.
        assertEquals(!before, new SettingsManager(app).isDarkMode());
        assertEquals(!before, activity.categoriesItem.checked);
        pos = activity.items.indexOf(activity.categoriesItem);
        activity.onItemClick(activity.listView, null, pos, pos);
        assertEquals(before, new SettingsManager(app).isDarkMode());
        assertEquals(before, activity.categoriesItem.checked);
    }

    /** Job 2: a colour theme chosen in the dialog is stored and the screen restarts in it. */
    @Test
    public void colourThemeIsStoredAndScreenRestarts() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        int pos = activity.items.indexOf(activity.themeItem);
        activity.onItemClick(activity.listView, null, pos, pos);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Theme buttons carry their variant number as a tag; findThemeButton searches the dialog's
        // view tree for the one tagged 3.
        ImageButton target = findThemeButton(dialog.getWindow().getDecorView(), 3);
        assertNotNull(target);
        target.performClick();
        // Advances fake time by a second so delayed work after the click, including the restart
        // checked below, runs.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(3, Organizer.getColors(app).getCurrentVariant());
        assertTrue(activity.isFinishing());
        Intent restart = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        // A new screen built from the restart intent proves the stored theme is picked up at
        // start, not only held by the old object.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals(3, again.themeItem.themeKey);
    }

    /** Job 3: first day of week and whole-day times are stored. */
    @Test
    public void detailedSettingsAreStored() {
        DetailedSettingsActivity activity = Robolectric.buildActivity(DetailedSettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.aos_list_view);
        // The value row with extraRes 1 opens the first-day-of-week choice as a list dialog.
        clickValueRow(list, 1);
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks whichever of 1 and 2 is not current, so the store is a real change; the list
        // position is day minus 1, e.g. day 2 is row 1.
        int newDay = settings.getFirstDayOfWeek() == 2 ? 1 : 2;
        days.getListView().performItemClick(null, newDay - 1, newDay - 1);
        assertEquals(newDay, new SettingsManager(app).getFirstDayOfWeek());

        // extraRes 11 opens the whole-day start time picker.
        clickValueRow(list, 11);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The time is stored in DateUtils' time form of 7:30:00.
        assertEquals(DateUtils.toTime(7, 30, 0), new SettingsManager(app).getWholeDayStart());
    }

    /** Job 5: the wizard sets the chosen number of features, then starts the trial. */
    @Test
    public void wizardSetsFeaturesAndTrial() throws Exception {
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        // Usage level 2 gives two active features, checked after the action button.
        chooseLevel(wizard, 2);
        wizard.findViewById(R.id.aw_action_button).performClick();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(wizard).getResultCode());
        assertEquals(2, new SettingsManager(app).getActiveFeatureCount());

        BillingManager billing = Organizer.getBillingManager(app);
        // Trial availability is read first because the later checks depend on it: with a trial
        // left, level 6 starts it and the licence state becomes 1; otherwise both stay as they
        // were.
        boolean trialAvailable = billing.isTrialPeriodAvailable();
        wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        chooseLevel(wizard, 6);
        wizard.findViewById(R.id.aw_action_button).performClick();
        assertEquals(trialAvailable, billing.isTrialPeriodActive());
        assertEquals(trialAvailable ? 1 : 0, billing.getLicenseState());
    }

    /**
     * Moves the seek bar as a drag would: the private setProgressInternal is called with fromUser
     * true, so the bar's listener is told the change came from the user, which setProgress does
     * not do.
     */
    private static void chooseLevel(WizardActivity wizard, int level) throws Exception {
        SeekBar bar = wizard.findViewById(R.id.aw_usage_plan_seek_bar);
        Method set = android.widget.ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
        set.setAccessible(true);
        set.invoke(bar, level, true, false);
        assertEquals(level, bar.getProgress());
    }

    /** Job 7: restoring from a chosen folder that is not there shows the code's own message. */
    @Test
    public void restoreFromMissingFolderShowsTheMessage() {
        BackupRestoreSettingsActivity activity = Robolectric.buildActivity(BackupRestoreSettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.abrs_list_view);
        // The row with flags 1 asks for a folder with ACTION_OPEN_DOCUMENT_TREE.
        clickInfoRow(list, 1);
        Intent pick = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        // A tree URI for a folder that does not exist; the screen stores it as given, read back
        // here through getServerUrl.
        Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AMissing");
        Shadows.shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(tree.toString(), new SettingsManager(app).getServerUrl());

        // The row with flags 3 starts a restore.
        clickInfoRow(list, 3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A first dialog with Continue can come before the restore goes on; it is accepted when
        // present, so the folder message is reached either way.
        if (app.getString(R.string.action_continue).contentEquals(dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        }
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.alert_message_folder_to_backup_does_not_exist),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** Job 4: back up into the chosen folder, change the data, restore that file: the data is back. */
    @Test
    public void backUpToChosenFolderThenRestore() throws Exception {
        // The folder lives under the app's own files directory and is served to the screens by
        // FolderDocumentsProvider.
        File folder = new File(app.getFilesDir(), "backups");
        assertTrue(folder.mkdirs());
        Uri tree = FolderDocumentsProvider.register(folder);
        Database db = Organizer.getDatabase(app);
        db.insertSection(0, "Kept", null, null, 1);
        // The section count with Kept included is the state the restore must bring back.
        int sections = db.getSectionCount();

        BackupRestoreSettingsActivity activity = Robolectric.buildActivity(BackupRestoreSettingsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.abrs_list_view);
        clickInfoRow(list, 1);
        Shadows.shadowOf(activity).receiveResult(Shadows.shadowOf(activity).getNextStartedActivity(),
                Activity.RESULT_OK, new Intent().setData(tree));
        // The row with flags 2 makes a backup and asks for a new file with ACTION_CREATE_DOCUMENT.
        clickInfoRow(list, 2);
        Intent create = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        File backup = new File(folder, "backup.zip");
        // The test creates the empty file itself and returns its document URI; the length check
        // after the toast shows that the backup was written through openFile.
        assertTrue(backup.createNewFile());
        Shadows.shadowOf(activity).receiveResult(create, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.documentUri(tree, backup.getName())));
        assertEquals(app.getString(R.string.toast_backup_created, backup.getName()), ShadowToast.getTextOfLatestToast());
        assertTrue(backup.length() > 0);

        // This section is added after the backup, so the restore must remove it to bring the count
        // back to sections.
        db.insertSection(0, "Added later", null, null, 2);
        assertEquals(sections + 1, db.getSectionCount());
        // Restoring asks for mounted storage, and a licence or no trial left to lose: Continue gives the trial up.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Creates the external storage directory so the mounted state has a real folder behind it.
        android.os.Environment.getExternalStorageDirectory().mkdirs();
        clickInfoRow(list, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(Organizer.getBillingManager(app).isTrialPeriodAvailable());
        AlertDialog files = (AlertDialog) ShadowDialog.getLatestDialog();
        // Exactly one backup file is offered, the one written above; picking it and confirming
        // runs the restore.
        assertEquals(1, files.getListView().getCount());
        files.getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.toast_data_restored), ShadowToast.getTextOfLatestToast());
        assertEquals(sections, Organizer.getDatabase(app).getSectionCount());
    }

    /**
     * Finds the first IconNameInfoItem whose flags match and clicks it through the list's listener
     * with a null view, so no row view has to be laid out; with no match the test fails, naming
     * the flags.
     */
    private static void clickInfoRow(ListView list, int flags) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof IconNameInfoItem && ((IconNameInfoItem) item).flags == flags) {
                list.getOnItemClickListener().onItemClick(list, null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + flags);
    }

    /**
     * Same search over IconNameValueItem rows, keyed by extraRes.
     */
    private static void clickValueRow(ListView list, int extraRes) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof IconNameValueItem && ((IconNameValueItem) item).extraRes == extraRes) {
                list.getOnItemClickListener().onItemClick(list, null, i, i);
                return;
            }
        }
        throw new AssertionError("no row " + extraRes);
    }

    /**
     * Depth-first search that returns the first ImageButton tagged with the Integer index;
     * comparing with Integer.valueOf(index).equals keeps a null or non-Integer tag from matching.
     */
    private static ImageButton findThemeButton(View view, int index) {
        if (view instanceof ImageButton && Integer.valueOf(index).equals(view.getTag())) {
            return (ImageButton) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ImageButton found = findThemeButton(((ViewGroup) view).getChildAt(i), index);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
