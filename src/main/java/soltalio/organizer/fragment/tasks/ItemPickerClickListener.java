/*
 * Handles a tap on a task's picker list and routes it by row index. One fixed row updates the
 * alarm with no entry and no date, a row in the positions range applies the matching ItemRow
 * entry, one row opens a date picker, and one row resets or sets the order. Most branches clear
 * the caller's BooleanHolder h, and every tap, matched or not, ends by dismissing dialog d.
 */
package soltalio.organizer.fragment.tasks;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import app.data.model.ItemRow;
import app.log.ErrorLogger;
import app.timeline.model.TaskItem;
import app.util2.DateUtils;
import app.util2.BooleanHolder;
import app.util2.DatePickers;

import java.util.ArrayList;

class ItemPickerClickListener implements AdapterView.OnItemClickListener {

    final TasksFragment f;
    /**
     * Tested before the other rows, so it wins if it equals a range row or datePosition; the
     * onItemClick parameter of the same name shadows it.
     */
    final int position;
    final TaskItem item;
    final BooleanHolder h;
    /**
     * Expected ascending and index-aligned with entries, so positions[i] selects entries.get(i).
     */
    final int[] positions;
    final ArrayList<ItemRow> entries;
    final int datePosition;
    final int orderPosition;
    final AlertDialog d;

    ItemPickerClickListener(TasksFragment f, int position, TaskItem item, BooleanHolder h, int[] positions, ArrayList<ItemRow> entries, int datePosition, int orderPosition, AlertDialog d) {
        this.f = f;
        this.position = position;
        this.item = item;
        this.h = h;
        this.positions = positions;
        this.entries = entries;
        this.datePosition = datePosition;
        this.orderPosition = orderPosition;
        this.d = d;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == this.position) {
            ErrorLogger.logEvent(113);

            if (f.updateAlarm(item.alarm, item.alarm.group.id, 0, null)) {
                f.refreshList(false);
            } else {
                f.showUpdateError();
            }

            h.v = Boolean.FALSE;

        } else if (positions != null && positions.length > 0 && position >= positions[0] && position <= positions[positions.length - 1]) {
            ErrorLogger.logEvent(160);
            ItemRow entry = null;
            // The range test only bounds the tap and the loop finds its slot: with positions {3,
            // 4, 5}, a tap on 4 picks entries.get(1). A tap inside the range that matches no slot
            // leaves entry null, so nothing is updated and h keeps its value.
            for (int i = 0; i < positions.length; i++) {
                if (position == positions[i]) {
                    entry = entries.get(i);
                    break;
                }
            }

            if (entry != null) {
                if (f.updateAlarm(item.alarm, item.alarm.group.id, entry.id, null)) {
                    h.v = Boolean.FALSE;
                    f.refreshList(false);
                }
            }

        } else if (position == datePosition) {
            ErrorLogger.logEvent(158);
            // stays TRUE until a date is set in the picker
            final BooleanHolder bh = new BooleanHolder(Boolean.TRUE);

            // The picker starts at the alarm's begin day only when it has flag 16 and group 4;
            // otherwise it starts at today from the fragment's time helper.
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

                            if (f.updateAlarm(item.alarm, item.alarm.group.id, 0, day)) {
                                f.refreshList(false);
                            } else {
                                f.showUpdateError();
                            }
                        }
                    }, DateUtils.getYear(today), DateUtils.getMonth(today), DateUtils.getDay(today));

            DatePickers.setFirstDayOfWeek(datePickerDialog, f.settings.firstDayOfWeek());

            // When a date is chosen, onDateSet runs before this and bh is already FALSE; on cancel
            // or an outside touch bh is still TRUE, so the update error is shown.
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

            // Cleared as soon as the picker opens, before any date is chosen; the picker's own
            // outcome is tracked through bh.
            h.v = Boolean.FALSE;

        } else if (position == orderPosition) {
            ErrorLogger.logEvent(114);
            h.v = Boolean.FALSE;
            if (f.settings.isSimpleSort()) {
                f.resetOrder(item);
            } else {
                f.setOrder(item, true);
            }
        }

        d.dismiss();
    }

}
