/*
 * Wires the positive button of a text-entry dialog once it is shown. The typed text is stored as a
 * new trace record for the item's alarm, and then the list is refreshed and the fragment's flag
 * state is set. When clear is true, a shared handled[0] slot is cleared for the caller.
 */
package soltalio.organizer.fragment.tasks;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.log.ErrorLogger;
import app.store.DatabaseException;
import app.timeline.model.TaskItem;
import dialog.DialogHelper;
import app.util2.EditTexts;

import soltalio.organizer.R;

import java.util.Date;

class NewItemDialogListener implements DialogInterface.OnShowListener {

    final TasksFragment f;
    final AlertDialog dialog;
    final boolean clear;
    final boolean[] handled;
    final TaskItem item;

    NewItemDialogListener(TasksFragment f, AlertDialog dialog, boolean clear, boolean[] handled, TaskItem item) {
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

        // Because this listener is set on the shown dialog's button, the dialog no longer closes
        // by itself, so onClick dismisses it first.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                if (clear) {
                    handled[0] = false;
                }

                String value = text.getText().toString();
                try {
                    // Index and subIndex are passed only when the alarm has flag 1, and 0
                    // otherwise; the note is passed only with flag 32, and null otherwise. The
                    // deadline goes through timeHelper.dateOf.
                    f.database.insertTrace(item.alarm.id, item.alarm.location.id, item.alarm.tag,
                            item.alarm.matchesFlag(1) ? item.alarm.index : 0,
                            item.alarm.matchesFlag(1) ? item.alarm.subIndex : 0,
                            f.timeHelper.dateOf(item.alarm.deadline),
                            new Date(), value,
                            item.alarm.matchesFlag(32) ? item.alarm.note : null,
                            0);

                    f.refreshList(false);

                    // An overdue (flagged) item maps to state 1, any other to 0.
                    f.setFlagState(item.flagged ? 1 : 0);

                } catch (DatabaseException e) {
                    // On a database failure the refresh and flag-state update are skipped; the
                    // error is logged and an error code dialog is shown.
                    ErrorLogger.logError(e, 133);
                    DialogHelper.showErrorCode("1-109", f.getContext());
                }
            }
        });
    }
}
