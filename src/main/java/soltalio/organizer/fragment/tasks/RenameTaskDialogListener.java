/*
 * When the dialog is shown, focuses dd_edit_text with the keyboard and makes the positive button
 * dismiss the dialog, clear the caller's handled[0] flag when clear is set, and send the typed
 * text to renameTask for the item.
 */
package soltalio.organizer.fragment.tasks;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.timeline.model.TaskItem;
import app.util2.EditTexts;

import soltalio.organizer.R;

class RenameTaskDialogListener implements DialogInterface.OnShowListener {

    final TasksFragment f;
    final AlertDialog dialog;
    final boolean clear;
    /**
     * Single-slot array shared with the creator of this listener, so a write to handled[0] is seen
     * by that caller; it is written only when clear is true, and only ever set to false.
     */
    final boolean[] handled;
    final TaskItem item;

    RenameTaskDialogListener(TasksFragment f, AlertDialog dialog, boolean clear, boolean[] handled, TaskItem item) {
        this.f = f;
        this.dialog = dialog;
        this.clear = clear;
        this.handled = handled;
        this.item = item;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        final EditText text = (EditText) dialog.findViewById(R.id.dd_edit_text);
        EditTexts.requestFocusAndShowKeyboard(text);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                if (clear) {
                    handled[0] = false;
                }

                String value = text.getText().toString();

                f.renameTask(item, value);
            }
        });
    }
}
