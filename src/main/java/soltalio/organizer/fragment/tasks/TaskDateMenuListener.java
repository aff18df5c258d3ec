/*
 * Menu callbacks that change a task's date. Today and Tomorrow call the fragment's updateDate and
 * refresh on success, and Date opens a date picker that applies the chosen day the same way. Each
 * of these closes the menu dialog d, while the category, color, action and extended entries do
 * nothing. The caller's BooleanHolder h is cleared after a successful quick update, or as soon as
 * the picker opens.
 */
package soltalio.organizer.fragment.tasks;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import app.log.ErrorLogger;
import app.menu.adapter.MenuAdapter;
import app.timeline.model.TaskItem;
import app.util2.DateUtils;
import app.util2.BooleanHolder;
import app.util2.DatePickers;

class TaskDateMenuListener implements MenuAdapter.MenuListener {

    final TasksFragment f;
    final TaskItem item;
    final BooleanHolder h;
    final AlertDialog d;

    TaskDateMenuListener(TasksFragment f, TaskItem item, BooleanHolder h, AlertDialog d) {
        this.f = f;
        this.item = item;
        this.h = h;
        this.d = d;
    }

    @Override
    public void onTodayClick() {
        ErrorLogger.logEvent(162);

        // On failure no error is shown here and h keeps its value, but the menu still closes.
        if (f.updateDate(item.alarm, null, f.timeHelper.today())) {
            h.v = Boolean.FALSE;
            f.refreshList(false);
        }

        d.dismiss();
    }

    @Override
    public void onTomorrowClick() {
        ErrorLogger.logEvent(163);

        if (f.updateDate(item.alarm, null, f.timeHelper.tomorrow())) {
            h.v = Boolean.FALSE;
            f.refreshList(false);
        }

        d.dismiss();
    }

    @Override
    public void onDateClick() {
        ErrorLogger.logEvent(161);
        // stays TRUE until a date is set in the picker
        final BooleanHolder bh = new BooleanHolder(Boolean.TRUE);

        // The picker starts at the alarm's begin day only when it has flag 16 and group 4;
        // otherwise it starts at today.
        int today;
        if (item.alarm.matchesFlag(16) && item.alarm.matchesGroup(4)) {
            today = item.alarm.getBeginDay();
        } else {
            today = f.timeHelper.today();
        }

        final DatePickerDialog datePickerDialog = new DatePickerDialog(
                f.getContext(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        bh.v = Boolean.FALSE;

                        int day = DateUtils.toDate(year, monthOfYear, dayOfMonth);

                        if (f.updateDate(item.alarm, null, day)) {
                            f.refreshList(false);
                        } else {
                            f.showUpdateError();
                        }
                    }
                }, DateUtils.getYear(today), DateUtils.getMonth(today), DateUtils.getDay(today));

        DatePickers.setFirstDayOfWeek(datePickerDialog, f.settings.firstDayOfWeek());

        // When a date is picked, onDateSet runs before this dismiss and sets bh to FALSE;
        // cancelling or touching outside leaves it TRUE, so the update error is shown.
        datePickerDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if ((Boolean) bh.v) {
                    f.showUpdateError();
                }
            }
        });
        datePickerDialog.setCanceledOnTouchOutside(true);
        datePickerDialog.setCancelable(true);
        datePickerDialog.show();

        // Cleared before the user picks, because the picker's result is tracked through bh; the
        // menu closes while the picker stays up.
        h.v = Boolean.FALSE;

        d.dismiss();
    }

    @Override
    public void onCategoriesClick(int index) {
    }

    @Override
    public void onColorClick(int color) {
    }

    @Override
    public void onTaskActionClick(int action) {
    }

    @Override
    public void onExtendedClick(int costumeId) {
    }
}
