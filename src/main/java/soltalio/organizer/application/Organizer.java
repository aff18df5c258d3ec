/*
 * Holds the app's process-wide services as lazily created static singletons and offers helpers
 * that launch system screens and other apps. Each getter builds its object on first call, pulling
 * in its dependencies through the other getters, so one call may create several services:
 * getDatabase, for example, first creates the settings, the data store and the notification
 * scheduler. getSettings also registers a listener that copies every settings change into the data
 * store's filter. onCreate installs a crash handler, starts error logging and registers an
 * ActivityTracker, which counts activity lifecycle events and refreshes the widgets once events
 * stop for two seconds. The launch helpers catch failures, log them with a numeric code, try
 * fallback intents where there are any, and report success as a boolean.
 */
package soltalio.organizer.application;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import soltalio.organizer.R;
import soltalio.organizer.activity.main.MainSettings;

import app.settings.SettingsManager;
import app.log.ErrorLogger;
import app.store.Database;
import app.store.SyncManager;
import app.store2.OrganizerService;
import app.util2.ContextUtils;
import app.util2.FileUtils;
import app.util2.LocaleUtils;
import app.util2.StringFormat;
import app.thumbnail.ThumbnailCache;
import app.format.DateFormatter;
import app.dispatch.TaskDispatcher;
import app.awards.AwardItem;
import notification.NotificationScheduler;
import app.remoteconfig.ConfigStore;
import app.base.BaseActivity;
import billing.BillingManager;
import theme.Colors;
import widget.WidgetSettings;
import app.time.Clock;
import dialog.DialogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Organizer extends Application {

    /**
     * Registered in onCreate and unregistered in onTerminate, so the same instance must be used
     * for both calls.
     */
    final ActivityTracker activityTracker = new ActivityTracker();
    /**
     * The no-argument Handler binds to the looper of the thread that builds the Application, which
     * is the main thread, so the delayed widget check runs there.
     */
    final Handler mainHandler = new Handler();
    /**
     * Public and not final, so any class can replace these targets; openPlayStore tries this
     * market URI first and the web address only if it fails.
     */
    public static String playStoreUrl = "market://details?id=com.example.organizer";
    public static String webStoreUrl = "https://play.google.com/store/apps/details?id=com.example.organizer";
    public static String supportEmail = "support@mail.example";
    /**
     * Its three %s placeholders are filled in order with the keyword, the app version and the
     * current language by openHelpPage.
     */
    public static String helpPageUrl = "https://www.organizer.example/help?s=a&k=%s&v=%s&l=%s";
    /**
     * These fields hold one instance per process; each is set by its getter on first use and is
     * never cleared here, so the context passed on that first call is the one the object keeps.
     */
    static SettingsManager settings;
    /**
     * Kept in a static field next to the settings it is registered with; it is created only once,
     * together with the settings.
     */
    static SettingsManager.SettingsListener settingsListener;
    static OrganizerService dataStore;
    static SyncManager syncManager;
    static Colors backupManager;
    static BillingManager reminderScheduler;
    static Clock preferenceHelper;
    static DateFormatter imageLoader;
    static TaskDispatcher exportManager;
    static AwardItem importManager;
    static NotificationScheduler syncService;
    static MainSettings mainScreenHelper;
    static ConfigStore notificationHelper;
    static WidgetSettings reviewPrompt;
    static AppWidgetManager widgetManager;
    static ThumbnailCache shortcutHelper;

    /**
     * Registered for every activity, it uses activityCount as a change counter: each start,
     * resume, pause and stop bumps it, so an unchanged value means nothing happened in the
     * meantime.
     */
    public class ActivityTracker implements ActivityLifecycleCallbacks {
        /**
         * Only increases and is never reset; only its equality with an earlier snapshot matters.
         */
        int activityCount;

        void scheduleReviewCheck()
        {
            // The snapshot is taken when the check is scheduled. For example, a stop leaves the
            // count at 7 and 7 is captured; if another activity starts within two seconds the
            // count becomes 8 and the refresh is skipped, and that activity's own later stop
            // schedules a new check.
            int count = activityCount;
            // Runs only if no activity lifecycle event happened in the meantime
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The comparison and the increments both run on the main thread, because
                    // lifecycle callbacks arrive there and mainHandler posts there, so no lock is
                    // needed.
                    if (count == activityCount) {
                        WidgetSettings helper = getWidgetSettings(Organizer.this);
                        helper.refresh();
                    }
                }
            }, TimeUnit.SECONDS.toMillis(2));
        }

        /**
         * Called on each activity stop, it schedules a widget refresh only when widgets are
         * enabled and the item count or the settings revision differs from the values
         * WidgetSettings last recorded.
         */
        void checkReviewPrompt(Context context)
        {
            if (!WidgetSettings.isEnabled(context)) {
                return;
            }

            // Both values are read through the application context, so the first call creates the
            // database and settings with it rather than with the activity.
            int itemCount = getDatabase(context.getApplicationContext()).count();
            int revision = getSettings(context.getApplicationContext()).getRevision();

            WidgetSettings helper = getWidgetSettings(context);
            // Either difference is enough. A matching count with a new revision still schedules,
            // so a settings-only change also reaches the widgets.
            if ((itemCount != helper.getLastItemCount()) || (revision != helper.getLastRevision())) {
                scheduleReviewCheck();
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        /**
         * Every start checks the billing state, but the state is refreshed only when hasAnyLicense
         * reports a license.
         */
        @Override
        public void onActivityStarted(Activity activity) {
            activityCount++;

            BillingManager reminderScheduler = getBillingManager(activity.getApplicationContext());
            if (reminderScheduler.hasAnyLicense()) {
                reminderScheduler.refreshState();
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            activityCount++;
        }

        @Override
        public void onActivityPaused(Activity activity) {
            activityCount++;
        }

        /**
         * The counter is bumped before the check, so the snapshot taken in scheduleReviewCheck
         * already includes this stop.
         */
        @Override
        public void onActivityStopped(Activity activity) {
            activityCount++;

            checkReviewPrompt(activity);
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * The recognizer is started for a result under the caller's request code; any exception, for
     * example when no speech service can take the intent, is logged and not rethrown, so the
     * caller never receives a result.
     */
    public static void startVoiceInput(AppCompatActivity activity, int requestCode)
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // Asks the recognizer for only its best match.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            ErrorLogger.logError(e, 553);
        }
    }

    /**
     * Opens a chooser for any app that returns images and sends the result back under requestCode.
     * Unlike startVoiceInput, nothing here catches a launch failure.
     */
    public static void pickImages(AppCompatActivity activity, int requestCode)
    {
        Intent intent = new Intent();
        intent.setType("image/*");
        // Lets the picker return several images in one result.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.action_select_image)), requestCode);
    }

    /**
     * Gives a 40 ms buzz as click feedback, but only while the settings report the app as
     * unlocked.
     */
    public static void vibrate(Context context)
    {
        // Make a single click vibration - if the app is not in locked state
        SettingsManager settings = getSettings(context.getApplicationContext());
        if (!settings.isLocked()) {
            ContextUtils.vibrate(context, 40L);
        }
    }

    /**
     * Synchronized on the class, so two threads making the first call at the same time still get
     * one instance.
     */
    public static synchronized AppWidgetManager getAppWidgetManager(Context context)
    {
        if (widgetManager == null) {
            widgetManager = AppWidgetManager.getInstance(context);
        }

        return widgetManager;
    }

    /**
     * Needs settings, the database, the clock and the export manager, each created through its own
     * getter if it does not exist yet.
     */
    public static AwardItem getAwardItem(Context context)
    {
        if (importManager == null) {
            importManager = new AwardItem(context, getSettings(context), getDatabase(context), getClock(context), getExportManager(context));
        }

        return importManager;
    }

    /**
     * Shares the same settings, export manager, database and clock instances with the other
     * services; ActivityTracker calls it on every activity start.
     */
    public static BillingManager getBillingManager(Context context)
    {
        if (reminderScheduler == null) {
            reminderScheduler = new BillingManager(context, getSettings(context), getExportManager(context), getDatabase(context), getClock(context));
        }

        return reminderScheduler;
    }

    /**
     * Synchronized like getAppWidgetManager; the clock is built on the settings, which getSettings
     * creates if needed.
     */
    public static synchronized Clock getClock(Context context)
    {
       if (preferenceHelper == null) {
           preferenceHelper = new Clock(context, getSettings(context));
       }

       return preferenceHelper;
    }

    /**
     * On creation the current settings are copied into the data store's filter in one call. Later
     * changes arrive through the listener that getSettings registers, and that listener skips its
     * work while dataStore is still null, so this first copy is what covers settings changed
     * before the store existed.
     */
    public static OrganizerService getDataStore(Context context)
    {
        if (dataStore == null) {
            dataStore = new OrganizerService(context);

            SettingsManager settings = getSettings(context);
            // The argument order must match the listener's call in getSettings exactly, because
            // both pass the same twelve values to updateFilter positionally.
            dataStore.updateFilter(settings.isLoggingEnabled(), settings.isImportanceEnabled(), settings.isWifiOnly(),
                    settings.isSoundOn(), settings.isProgressEnabled(), settings.isDarkMode(), settings.isAlertsOn(),
                    settings.isPrefetchEnabled(), settings.isVibrateOn(),
                    settings.getWholeDayStart(), settings.getWholeDayEnd(),
                    settings.getFirstDayOfWeek());
        }

        return dataStore;
    }

    public static DateFormatter getDateFormatter(Context context)
    {
        if (imageLoader == null) {
            imageLoader = new DateFormatter(context, getClock(context));
        }

        return imageLoader;
    }

    public static MainSettings getMainSettings(Context context)
    {
        if (mainScreenHelper == null) {
            mainScreenHelper = MainSettings.create(context);
        }

        return mainScreenHelper;
    }

    public static synchronized ThumbnailCache getThumbnailCache(Context context)
    {
        if (shortcutHelper == null) {
            shortcutHelper = new ThumbnailCache(context, getDatabase(context));
        }

        return shortcutHelper;
    }

    public static ConfigStore getConfigStore(Context context)
    {
        if (notificationHelper == null) {
            notificationHelper = new ConfigStore(context, getExportManager(context));
        }

        return notificationHelper;
    }

    public static NotificationScheduler getNotificationController(Context context)
    {
        if (syncService == null) {
            syncService = new NotificationScheduler(context, getSettings(context), getDataStore(context));
        }

        return syncService;
    }

    /**
     * Creating the settings also registers the listener that keeps the data store filter in step;
     * no other code path adds this listener, so it is added exactly once per process.
     */
    public static SettingsManager getSettings(Context context)
    {
        if (settings == null) {
            settings = new SettingsManager(context);

            // mask1 and mask2 are ignored: any change pushes the full set of filter values again.
            settingsListener = new SettingsManager.SettingsListener() {

                @Override
                public void onSettingsChanged(SettingsManager settingsManager, int mask1, int mask2) {
                    // Update dataStore
                    if (dataStore != null) {
                        dataStore.updateFilter(settingsManager.isLoggingEnabled(), settingsManager.isImportanceEnabled(), settingsManager.isWifiOnly(),
                                settingsManager.isSoundOn(), settingsManager.isProgressEnabled(), settingsManager.isDarkMode(), settingsManager.isAlertsOn(),
                                settingsManager.isPrefetchEnabled(), settingsManager.isVibrateOn(),
                                settingsManager.getWholeDayStart(), settingsManager.getWholeDayEnd(),
                                settingsManager.getFirstDayOfWeek());
                    }
                }
            };
            // Registration happens only inside the null check, so repeated getSettings calls do
            // not stack listeners.
            settings.addListener(settingsListener);
        }

        return settings;
    }

    /**
     * Returns the SyncManager typed as a Database. Building it pulls in the data store, the
     * settings and the notification scheduler, which itself depends on the settings and the data
     * store, so those must be creatable without a database.
     */
    public static Database getDatabase(Context context)
    {
        if (syncManager == null) {
            // getDataStore is called before getNotificationController, so the data store exists,
            // with its filter set, by the time the scheduler is built on it.
            syncManager = new SyncManager(context, getDataStore(context), getSettings(context), getNotificationController(context));
        }

        return syncManager;
    }

    public static Colors getColors(Context context)
    {
        if (backupManager == null) {
            backupManager = new Colors(context, getSettings(context));
        }

        return backupManager;
    }

    /**
     * Depends on the database, so the first call here can create the whole chain of data store,
     * settings, scheduler and sync manager.
     */
    public static TaskDispatcher getExportManager(Context context)
    {
        if (exportManager == null) {
            exportManager = new TaskDispatcher(context, getSettings(context), getDatabase(context));
        }

        return exportManager;
    }

    /**
     * Synchronized and built with whatever context comes first; ActivityTracker and refreshWidgets
     * both reach it, the latter with the application context.
     */
    public static synchronized WidgetSettings getWidgetSettings(Context context)
    {
        if (reviewPrompt == null) {
            reviewPrompt = new WidgetSettings(context);
        }

        return reviewPrompt;
    }

    /**
     * Asks the package manager for activities that take a plain-text ACTION_SEND addressed to the
     * support address. A null or empty list counts as no app.
     */
    public static boolean isEmailAppAvailable(Context context)
    {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{supportEmail});
        emailIntent.setType("text/plain");

        List<ResolveInfo> resolvedActivitiesm = context.getPackageManager().queryIntentActivities(emailIntent, 0);
        // True as soon as one activity resolves; which app it is does not matter.
        return ((resolvedActivitiesm != null) && (resolvedActivitiesm.size() > 0));
    }

    /**
     * Whether some app can take a mail to an address (the reminder's Email action). The same
     * package-visibility limits as for isEmailAppAvailable apply.
     */
    public static boolean isMessengerAvailable(Context context)
    {
        Intent messageIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        List<ResolveInfo> resolvedActivities = context.getPackageManager().queryIntentActivities(messageIntent, 0);
        return ((resolvedActivities != null) && (resolvedActivities.size() > 0));
    }

    /**
     * Opens a mail to the address in the mail app. Like sendEmail, an empty or null subject or
     * content leaves that extra unset. Callers may pass a receiver's context, so a new task is
     * started. Returns false and logs when no app takes it.
     */
    public static boolean startConversation(Context context, String number, String subject, String content)
    {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + number));
        if ((subject != null) && (!subject.isEmpty())) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if ((content != null) && (!content.isEmpty())) {
            intent.putExtra(Intent.EXTRA_TEXT, content);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            ErrorLogger.logError(e, 702);
            return false;
        }
    }

    /**
     * Brings the home-screen widgets up to date with the data, as the activity tracker does after
     * two quiet seconds.
     */
    public static void refreshWidgets(Context context)
    {
        getWidgetSettings(context.getApplicationContext()).refresh();
    }

    /**
     * Tries the store app first and, only if that launch throws, the web address in a browser.
     * Returns false only when both fail, with each failure logged under its own code.
     */
    public static boolean openPlayStore(AppCompatActivity activity)
    {
        boolean success = true;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(playStoreUrl)));
        } catch (Exception e) {
            ErrorLogger.logError(e, 85);
            success = false;
        }

        // success is false here only when the first launch threw, so the browser is never opened
        // as well.
        if (!success) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webStoreUrl)));
                success = true;
            } catch (Exception e) {
                ErrorLogger.logError(e, 86);
            }
        }

        return success;
    }

    /**
     * Starts false and becomes true only after the launch returns, so a failure while formatting
     * the URL or reading the version is caught and reported the same way as a failed launch.
     */
    public static boolean openHelpPage(AppCompatActivity activity, String keyword)
    {
        boolean success = false;
        try {
            String version = ContextUtils.getAppVersionOrEmpty(activity);
            // With keyword "backup" the query gets k=backup, then the version string, then the
            // language code, in the order of the placeholders in helpPageUrl.
            String url = StringFormat.format(helpPageUrl, keyword, version, LocaleUtils.currentLanguage());

            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            success = true;
        } catch (Exception e) {
            ErrorLogger.logError(e, 87);
        }

        return success;
    }

    /**
     * Unlike startConversation, an empty subject or content is still attached; only null leaves
     * the extra unset. The first launch goes straight to the resolved app; if it throws, the same
     * intent is retried through a chooser, and only when that also fails is an error dialog shown
     * and false returned.
     */
    public static boolean sendEmail(Context context, String to, String subject, String content)
    {
        boolean success = true;

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});

        // A null subject is left out rather than passed as a null extra.
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }

        if (content != null) {
            intent.putExtra(Intent.EXTRA_TEXT, content);
        }
        intent.setType("text/plain");

        try {
            context.startActivity(intent);
        } catch (Exception e) {
            ErrorLogger.logError(e, 83);
            // The retry reuses the intent already built, so the address, subject, text and type
            // are the same.
            try {
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.action_send_email)));
            } catch (Exception e2) {
                ErrorLogger.logError(e, 84);
                DialogHelper.showErrorCode("2-58", context);
                success = false;
            }
        }

        return success;
    }

    /**
     * Builds the feedback subject from the stored frequency and the app version and opens a mail
     * to the support address with no body.
     */
    public static void sendFeedback(Context context)
    {
        String version = ContextUtils.getAppVersionOrEmpty(context);
        String stars = "";

        int rating = getSettings(context.getApplicationContext()).getFrequency();
        // 1 gives "★, ", 2 gives "★★, ", 3 to 5 give the digit and one star, such as "4★, ", and
        // any other value leaves stars empty, so the subject carries no rating.
        switch (rating)
        {
            case 1:
                stars = "★, ";
                break;
            case 2:
                stars = "★★, ";
                break;
            case 3:
            case 4:
            case 5:
                stars = StringFormat.format("%d★, ", rating);
                break;
        }

        String subject = StringFormat.format(context.getString(R.string.feedback_email_subject), stars, version);
        sendEmail(context, supportEmail, subject, null);
    }

    public static void sendEmailMessage(Context context, String subject, String message)
    {
        sendEmail(context, supportEmail, subject, message);
    }

    /**
     * Writes the bitmap as a PNG into the file_provider cache directory and offers it through a
     * share chooser. Returns false when the directory is missing, the write throws an IOException,
     * or no content URI is produced.
     */
    public static boolean shareImage(Context context, Bitmap bitmap, String name)
    {
        boolean success = true;

        // The directory must be one the FileProvider declares, or getUriForFile below throws
        // instead of returning.
        File file = FileUtils.getCacheFile(context, "file_provider", true);
        if (file != null) {
            File logFile = new File(file, name + ".png");
            // Removes an earlier file of the same name so the write starts from an empty file; an
            // older share of that name is overwritten.
            logFile.delete();

            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 100 has no effect on the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                FileOutputStream fOut = new FileOutputStream(logFile);
                fOut.write(out.toByteArray());
                fOut.close();
            } catch (IOException e) {
                ErrorLogger.logError(e, 456);
                return false;
            }

            // The authority must equal the one the provider is declared with in the manifest, or
            // no URI can be built.
            Uri fileUri = FileProvider.getUriForFile(context, "soltalio.organizer.file_provider", logFile);
            if (fileUri != null) {
                Intent sendLog = new Intent(Intent.ACTION_SEND);
                // The receiving app gets temporary read access to the content URI through this
                // flag; without it, it could not open the file.
                sendLog.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sendLog.setType("image/png");
                sendLog.putExtra(Intent.EXTRA_STREAM, fileUri);

                context.startActivity(Intent.createChooser(sendLog, context.getString(R.string.action_share_image)));
            } else {
                success = false;
            }
        } else {
            success = false;
        }

        return success;
    }

    /**
     * Opens a share chooser for plain text. The title goes in as the subject only when it is not
     * null, while the text is always attached, even as null.
     */
    public static void shareText(Context context, String title, String text)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");

        if (title != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        // Launched without a try block, so a failure here reaches the caller.
        intent.putExtra(Intent.EXTRA_TEXT, text);

        context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.action_share_text)));
    }

    /**
     * Opens the exact-alarm permission screen aimed at this package and, if that throws, the same
     * screen without a package URI. True when either launch works.
     */
    public static boolean requestExactAlarmPermission(BaseActivity activity)
    {
        boolean success = true;
        try {
            activity.startActivityWithTransition(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + activity.getPackageName())));
        } catch (Exception e) {
            ErrorLogger.logError(e, 698);
            success = false;
        }

        // Reached only after the package-specific launch threw, so the settings screen is opened
        // at most once.
        if (!success) {
            try {
                activity.startActivityWithTransition(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM));
                success = true;
            } catch (Exception e) {
                ErrorLogger.logError(e, 699);
            }
        }

        return success;
    }

    /**
     * Tries up to three intents for this app's details page and stops at the first that launches:
     * a package URI, then on Android O and later the package as an extra, then the bare action.
     * Each failure is logged under its own code.
     */
    public static boolean openAppSettings(BaseActivity activity)
    {
        boolean success = true;
        try {
            activity.startActivityWithTransition(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse(StringFormat.format("package:%s", activity.getPackageName()))));
        } catch (Exception e) {
            ErrorLogger.logError(e, 82);
            success = false;
        }

        // The package-extra form is tried only on Android O or later and only after the package
        // URI failed.
        if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) && (!success)) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());

                activity.startActivityWithTransition(intent);
                success = true;
            } catch (Exception e) {
                ErrorLogger.logError(e, 700);
            }
        }

        // A last try with no package data at all; it runs whenever both earlier attempts failed,
        // or when the second was skipped below Android O.
        if (!success) {
            try {
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

                activity.startActivityWithTransition(intent);
                success = true;
            } catch (Exception ex) {
                ErrorLogger.logError(ex, 701);
            }
        }

        return success;
    }

    /**
     * On Android O and later it opens this app's notification settings. Below O, or if that launch
     * fails, it falls back to openAppSettings, but the return value reports only the notification
     * screen, so it is false whenever the fallback was used.
     */
    public static boolean openNotificationSettings(BaseActivity activity)
    {
        boolean success = false;

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                final Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                intent.addCategory(Intent.CATEGORY_DEFAULT);

                activity.startActivityWithTransition(intent);
                success = true;
            } catch (Exception ex) {
                ErrorLogger.logError(ex, 486);
            }
        }

        // The fallback's own result is ignored here.
        if (!success) {
            Organizer.openAppSettings(activity);
        }

        return success;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Any uncaught throwable on any thread is logged and then the process is killed, so no
        // thread keeps running after such a crash.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                ErrorLogger.logError(ex, 445);

                // Terminate the current process
                Process.killProcess(Process.myPid());
            }
        });

        ErrorLogger.init(this);

        SettingsManager settings = getSettings(getApplicationContext());
        // When the stored sort mode is 2, the display configuration is set again on every app
        // start, using today's date from the clock.
        if (settings.getSortMode() == 2) {
            settings.setDisplayConfig(4, 1, getClock(this).today());
        }

        // Registered last, so the settings service already exists when the first activity callback
        // arrives.
        registerActivityLifecycleCallbacks(activityTracker);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        // Removes the same tracker instance added in onCreate before the base class tears down.
        unregisterActivityLifecycleCallbacks(activityTracker);
        super.onTerminate();
    }
}
