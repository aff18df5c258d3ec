/*
 * Menu callbacks for a task's group. Today and Tomorrow call updateAlarm with the alarm's current
 * group id, entry 0 and the day, while Categories opens a CategoriesChooserFragment seeded with
 * the alarm's timeStamps. The quick updates report a failure at once through showUpdateError; the
 * chooser reports a failed apply only when it is dismissed. Each of these three clears h and
 * closes the menu d, while the date and other entries do nothing.
 */
package soltalio.organizer.fragment.tasks;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import app.menu.adapter.MenuAdapter;
import app.timeline.model.TaskItem;
import app.ui.categories.CategoriesChooserFragment;
import app.util2.BooleanHolder;
import app.util2.LongArrays;

import java.util.ArrayList;

class TaskGroupMenuListener implements MenuAdapter.MenuListener {

    final TasksFragment f;
    final TaskItem item;
    final BooleanHolder h;
    final AlertDialog d;

    TaskGroupMenuListener(TasksFragment f, TaskItem item, BooleanHolder h, AlertDialog d) {
        this.f = f;
        this.item = item;
        this.h = h;
        this.d = d;
    }

    @Override
    public void onTodayClick() {

        if (f.updateAlarm(item.alarm, item.alarm.group.id, 0, f.timeHelper.today())) {
            f.refreshList(false);
        } else {
            f.showUpdateError();
        }

        h.v = Boolean.FALSE;

        d.dismiss();
    }

    @Override
    public void onTomorrowClick() {

        if (f.updateAlarm(item.alarm, item.alarm.group.id, 0, f.timeHelper.tomorrow())) {
            f.refreshList(false);
        } else {
            f.showUpdateError();
        }

        h.v = Boolean.FALSE;

        d.dismiss();
    }

    @Override
    public void onDateClick() {
    }

    @Override
    public void onCategoriesClick(int index) {
        // Set TRUE when applying the categories fails, so that dismissing reports the error.
        final BooleanHolder bh = new BooleanHolder(Boolean.FALSE);
        Bundle args = new Bundle(1);
        // The alarm's sectionId is passed under argument key "a", the same string used as the
        // fragment tag below.
        args.putLong("a", item.alarm.sectionId);

        CategoriesChooserFragment chooserFragment = new CategoriesChooserFragment();
        chooserFragment.setArguments(args);
        chooserFragment.setSelectedIds(LongArrays.toList(item.alarm.timeStamps));
        chooserFragment.setCallback(new CategoriesChooserFragment.CategoriesChooserCallback() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onNotAllowed() {
                // Copied to a local because f.listener may be unset; without a listener the
                // request is dropped.
                TasksFragment.Listener listener = f.listener;
                if (listener != null) {
                    listener.onPremiumRequested();
                }
            }

            @Override
            public void onApply(ArrayList selection) {

                // Example: with stored timeStamps {1, 2}, a selection of {1, 2} and flag 2 set,
                // the write is skipped; a selection of {1, 3}, or flag 2 missing, calls
                // updateGroups.
                long[] ids = LongArrays.toLongArray(selection);

                // The update is skipped when the selection is unchanged and flag 2 already
                // matches.
                if (!LongArrays.arraysEqual(item.alarm.timeStamps, ids) || !item.alarm.matchesFlag(2)) {
                    if (!f.updateGroups(item.alarm, ids)) {
                        bh.v = Boolean.TRUE;
                    }
                }
            }

            @Override
            public void onDismiss() {
                if ((Boolean) bh.v) {
                    f.showUpdateError();
                }
            }
        });
        // Requires the fragment to be attached, since getActivity is dereferenced. The chooser's
        // callbacks run later, after h is cleared and d is dismissed below.
        chooserFragment.show(f.getActivity().getSupportFragmentManager(), "a");

        h.v = Boolean.FALSE;

        d.dismiss();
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
