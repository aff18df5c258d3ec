/*
 * Handles taps on notification action buttons. It reads an action code and item identifiers from
 * the intent extras and loads the item's state and alarm record from the database. The action is
 * applied only while the item exists and is not completed. Depending on the code, it marks the
 * item completed, records a trace via clearFlag/insertTrace, bumps a counter, stops the running
 * state, or launches an outside activity such as a call, dial, SMS, link or messenger. Any handled
 * action cancels the notification named by extras "e" and "f". Launching actions then also close
 * the versioned entry or the whole item. Each stored change is followed by sendUpdateBroadcast,
 * and often by rescheduleAlarm.
 */
package soltalio.organizer.manager.notification;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.ContextCompat;

import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

import app.log.ErrorLogger;

import app.store.Database;
import app.store.DatabaseException;

import java.util.Date;

import app.broadcast.LocalBroadcast;

import app.data.model.AlarmItem;
import app.data.model.ItemState;

import dialog.DialogHelper;

public class NotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or a missing action extra means there is nothing to do, so the method
        // returns before touching the database.
        if (intent == null) {
            return;
        }
        final String action = intent.getStringExtra("a");
        if (action == null) {
            return;
        }

        // Missing extras default to 0 for both ids and 19700102 for the date. A versionId of 0
        // sends launch actions to the completion path at the end instead of the trace path.
        final long scheduleId = intent.getLongExtra("b", 0);
        final long versionId = intent.getLongExtra("c", 0);
        final int targetDate = intent.getIntExtra("d", 19700102);
        // flagSetAction is set only by branches that start another activity. updateItem is set by
        // any branch that handled the action. Both are read after the dispatch.
        boolean flagSetAction = false;
        boolean updateItem = false;

        Database database = Organizer.getDatabase(context.getApplicationContext());
        try {
            // Both lookups run before the action is checked. A missing or already completed item
            // skips every branch, so neither flag is set and the notification stays.
            final ItemState itemState = database.getTask(scheduleId, false, false);
            final AlarmItem alarmItem = database.getRef(scheduleId);
            if (itemState != null && !itemState.isCompleted()) {
                if (action.equals("a")) {
                    ErrorLogger.logEvent(2);
                    itemState.setCompleted(true);
                    // The broadcast and reschedule depend on the store succeeding, but updateItem
                    // is set either way, so the notification is still cancelled.
                    if (database.storeRecord(itemState)) {
                        sendUpdateBroadcast(context);
                        rescheduleAlarm(context);
                    }
                    updateItem = true;
                } else if (action.equals("b") || action.equals("c")) {
                    ErrorLogger.logEvent(3, action.equals("b") ? 0 : 1);
                    // flagBit is 0 for "b" and 2 for "c". It is passed as the last insertTrace
                    // argument, and only the "b" case attaches the alarm note.
                    int flagBit = "b".equals(intent.getStringExtra("a")) ? 0 : 2;
                    // When versionId is not in the database, nothing is recorded and updateItem
                    // stays false, so the notification remains.
                    if (database.existsById(versionId)) {
                        // clearFlag is tried first. Only when it returns false is a trace row
                        // inserted, carrying the item name and, if component 1 is present, its
                        // importance and priority (otherwise 0).
                        if (!database.clearFlag(scheduleId, versionId, targetDate)) {
                            final String traceSummary = itemState.getName();
                            final int traceOrder = itemState.hasComponent(1) ? itemState.getImportance() : 0;
                            final int traceAngle = itemState.hasComponent(1) ? itemState.getPriority() : 0;
                            String traceNote = (flagBit == 0 && alarmItem.matchesFlag(512)) ? alarmItem.note : null;
                            database.insertTrace(scheduleId, versionId, traceSummary, traceOrder, traceAngle,
                                    targetDate,new Date(), null,traceNote,flagBit);
                            sendUpdateBroadcast(context);
                            rescheduleAlarm(context);
                        }
                        updateItem = true;
                    }
                } else if (action.equals(/*Call*/"d")) {
                    ErrorLogger.logEvent(4,0);
                    final String number = intent.getStringExtra("g");
                    // Below Android M the permission is granted at install time, so the runtime
                    // check is made only from M on. Without a number or the permission this branch
                    // does nothing and the notification stays.
                    if (number != null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                            || ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)) {
                        context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        flagSetAction = true;
                        updateItem = true;
                    }
                } else if (action.equals(/*Dial*/"e")) {
                    ErrorLogger.logEvent(4,1);
                    final String number = intent.getStringExtra("g");
                    if (number != null) {
                        context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        flagSetAction = true;
                        updateItem = true;
                    }
                } else if (action.equals(/*Message*/"f")) {
                    ErrorLogger.logEvent(4,2);
                    final String number = intent.getStringExtra("g");
                    if (number != null) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + number)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        flagSetAction = true;
                        updateItem = true;
                    }
                } else if (action.equals(/*link*/"g")) {
                    ErrorLogger.logEvent(4,3);
                    final String link = intent.getStringExtra("g");
                    if (link != null) {
                        // A direct ACTION_VIEW start is tried first. If it throws, the same URI is
                        // offered through a chooser titled with action_open_link.
                        try {
                            Intent urlOpenIntent = new Intent(Intent.ACTION_VIEW);
                            urlOpenIntent.setData(Uri.parse(link));
                            urlOpenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(urlOpenIntent);
                        } catch (Exception e) {
                            ErrorLogger.logError(e, 290);
                            try {
                                Intent openLinkIntent = new Intent(Intent.ACTION_VIEW);
                                openLinkIntent.setData(Uri.parse(link));
                                context.startActivity(Intent.createChooser(openLinkIntent, context.getString(R.string.action_open_link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            } catch (Exception ex) {
                                ErrorLogger.logError(e, 291);
                                // If the chooser also fails, an error code is shown and the method
                                // returns before any notification cancel or completion step.
                                DialogHelper.showErrorCode("2-65",context);
                                return;
                            }
                        }
                        flagSetAction = true;
                        updateItem = true;
                    }
                } else if (action.equals("h")) {
                    ErrorLogger.logEvent(4,4);
                    final String number = intent.getStringExtra("g");
                    // The flags are set only when the number is present, the messenger is
                    // available and startConversation reports success.
                    if (number != null && Organizer.isMessengerAvailable(context) && Organizer.startConversation(context,number,"","") ) {
                        flagSetAction = true;
                        updateItem = true;
                    }
                } else if (action.equals("i")) {
                    ErrorLogger.logEvent(5,action.equals("b") ? 0 : 1);
                    // Only items with component 128 carry a counter. A null counter starts at 1,
                    // otherwise it is incremented (4 becomes 5), and progress is recomputed from
                    // it before storing.
                    if (itemState.hasComponent(128)) {
                        itemState.setCounterDone(itemState.getCounterDone() != null ? itemState.getCounterDone() + 1 : 1);
                        itemState.updateProgressFromCounter();
                        if (database.storeRecord(itemState)) {
                            sendUpdateBroadcast(context);
                        }
                    }
                    updateItem = true;
                } else if (action.equals("j")) {
                    ErrorLogger.logEvent(6);
                    itemState.setRunning(false);
                    // Nothing is written or broadcast when setRunning(false) left the record
                    // unmodified.
                    if (itemState.isModified() && database.storeRecord(itemState)) {
                        sendUpdateBroadcast(context);
                    }
                    updateItem = true;
                }
            }

            if (updateItem) {
                // Extras "e" and "f" pick the notification to cancel, and "f" defaults to 0.
                String info = intent.getStringExtra("e");
                int cost = intent.getIntExtra("f", 0);
                Organizer.getNotificationController(context).cancelNotification(info, cost);
            }
            if(flagSetAction) {
                // For launch actions, a non-zero versionId records the occurrence for targetDate
                // with trace flag 0, the same way as the "b" branch. Otherwise the item as a whole
                // is marked completed.
                if (versionId != 0) {
                    if (!database.clearFlag(scheduleId, versionId, targetDate)) {
                        database.insertTrace(scheduleId, versionId, itemState.getName(), itemState.hasComponent(1) ? itemState.getImportance() : 0, itemState.hasComponent(1) ? itemState.getPriority() : 0,
                                targetDate, new Date(), null, alarmItem.matchesFlag(512) ? alarmItem.note : null, 0);
                    }
                    // Unlike the "b"/"c" branch, the broadcast and reschedule run here even when
                    // clearFlag succeeded.
                    sendUpdateBroadcast(context);
                    rescheduleAlarm(context);
                } else if(!itemState.isCompleted() ){
                    itemState.setCompleted(true);
                    if (database.storeRecord(itemState)) {
                        sendUpdateBroadcast(context);
                    }
                }
            }
        } catch (DatabaseException e) {
            // Database failures are logged and swallowed. Every step after the failing call is
            // skipped, including cancelling the notification.
            ErrorLogger.logError(e, 293);
        }
    }

    /**
     * Re-checks reminders only when notifications are enabled in settings. Being static, it can be
     * called without a receiver instance.
     */
    static void rescheduleAlarm(Context context) {
        if (Organizer.getSettings(context.getApplicationContext()).isNotificationsEnabled()) {
            Organizer.getNotificationController(context.getApplicationContext()).checkReminders(true);
        }
    }

    /**
     * Sends a local broadcast with a fixed action string so listening screens can reload. Widgets
     * are refreshed only when they are enabled in settings.
     */
    void sendUpdateBroadcast(Context context) {
        LocalBroadcast.getInstance(context).sendBroadcast(new Intent("2p3o4i5u932"));
        if (Organizer.getSettings(context.getApplicationContext()).isWidgetEnabled()) {
            Organizer.getWidgetSettings(context.getApplicationContext()).refresh();
        }
    }
}
