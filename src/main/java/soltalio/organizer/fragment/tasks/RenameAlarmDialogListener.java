/*
 * Once the rename dialog is shown, focuses its dq_edit_text field and makes the positive button
 * dismiss the dialog and pass the entered text to the fragment's renameAlarm for the given alarm.
 */
package soltalio.organizer.fragment.tasks;

import android.content.DialogInterface;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.data.model.AlarmItem;
import app.util2.EditTexts;

import soltalio.organizer.R;

class RenameAlarmDialogListener implements DialogInterface.OnShowListener {

    final TasksFragment f;
    final AlertDialog dialog;
    final AlarmItem alarm;

    RenameAlarmDialogListener(TasksFragment f, AlertDialog dialog, AlarmItem alarm) {
        this.f = f;
        this.dialog = dialog;
        this.alarm = alarm;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        final EditText text = (EditText) dialog.findViewById(R.id.dq_edit_text);
        EditTexts.focusWithKeyboardOptionalEnd(text, true);

        // Setting this listener after show keeps the dialog open on click, hence the explicit
        // dismiss below.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // If getText returns null, renameAlarm is called with a null name instead of
                // failing on toString.
                Editable en = text.getText();
                String value;
                if (en != null) {
                    value = en.toString();
                } else {
                    value = null;
                }
                f.renameAlarm(alarm, value);
            }
        });
    }
}
