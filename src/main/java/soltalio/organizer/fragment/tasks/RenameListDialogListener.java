/*
 * After the dialog shows, focuses its dd_edit_text field with the keyboard and makes the positive
 * button dismiss the dialog and hand the text to the fragment's renameEntry for the list entry.
 */
package soltalio.organizer.fragment.tasks;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.timeline.model.ListEntry;
import app.util2.EditTexts;

import soltalio.organizer.R;

class RenameListDialogListener implements DialogInterface.OnShowListener {

    final TasksFragment f;
    final AlertDialog dialog;
    final ListEntry item;

    RenameListDialogListener(TasksFragment f, AlertDialog dialog, ListEntry item) {
        this.f = f;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        final EditText text = (EditText) dialog.findViewById(R.id.dd_edit_text);
        EditTexts.focusWithKeyboardOptionalEnd(text, true);

        // This replaces the button's automatic dismiss, so onClick dismisses explicitly before
        // renaming.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                String value = text.getText().toString();

                f.renameEntry(item, value);
            }
        });
    }
}
