/*
 * Dialog button handler that, for any button pressed, casts the fragment's activity to
 * BaseActivity and passes it to Organizer.openAppSettings.
 */
package soltalio.organizer.fragment.tasks;

import android.content.DialogInterface;

import soltalio.organizer.application.Organizer;

import app.base.BaseActivity;

class ConfirmClickListener implements DialogInterface.OnClickListener {

    final TasksFragment f;

    ConfirmClickListener(TasksFragment f) {
        this.f = f;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Organizer.openAppSettings((BaseActivity) f.getActivity());
    }
}
