/*
 * Runs the reminder check, with argument true, each time its alarm broadcast arrives; the intent's
 * extras are never read.
 */
package soltalio.organizer.manager.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import soltalio.organizer.application.Organizer;

public class NotificationAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Organizer.getNotificationController(context).checkReminders(true);
    }
}
