/*
 * When its dialog button is clicked, it passes the owning BackupRestoreSettingsActivity to
 * Organizer.openAppSettings; showReadPermissionInfo attaches it to the message shown after a read
 * permission request.
 */
package soltalio.organizer.activity.settings.backupRestore;

import android.content.DialogInterface;

import soltalio.organizer.application.Organizer;

class ReadPermissionClickListener implements DialogInterface.OnClickListener
{
    final BackupRestoreSettingsActivity activity;

    ReadPermissionClickListener(BackupRestoreSettingsActivity activity)
    {
        this.activity = activity;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        Organizer.openAppSettings(activity);
    }
}
