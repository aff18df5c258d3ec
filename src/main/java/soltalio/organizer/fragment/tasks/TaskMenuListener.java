/*
 * Routes the clicks of the row menu built by TasksFragment.showTaskMenu back to the fragment. Each
 * handler first dismisses the dialog, then calls the fragment method for the chosen value. Action
 * bits not matched by a case are read as a contact action and go to runAction.
 */
package soltalio.organizer.fragment.tasks;

import androidx.appcompat.app.AlertDialog;

import app.menu.adapter.MenuAdapter;
import app.timeline.model.TaskItem;

/**
 * Menu listener for a task row's own menu: its action bar and its icon bar. The date and
 * categories entries do not appear in it.
 */
class TaskMenuListener implements MenuAdapter.MenuListener {

    final TasksFragment f;
    final TaskItem item;
    final AlertDialog d;

    TaskMenuListener(TasksFragment f, TaskItem item, AlertDialog d) {
        this.f = f;
        this.item = item;
        this.d = d;
    }

    @Override
    public void onTaskActionClick(int action) {
        // Dismissed first, so the menu is gone before the handler opens another dialog or
        // refreshes the list.
        d.dismiss();
        switch (action) {
            case 0x0001: // play
            case 0x0002: // pause
                // One case serves both bits: play starts the task and pause stops it.
                f.setRunning(item, action == 0x0001);
                break;
            case 0x0004: // efforts
                // Without a listener, the efforts choice only closes the menu.
                if (f.listener != null) {
                    f.listener.onShowEfforts(item);
                }
                break;
            case 0x0008: // day
                f.showDateMenu(item);
                break;
            case 0x0010: // time
                f.showTimeDialog(item);
                break;
            case 0x0020: // complete
            case 0x0040: // reopen
                f.toggleCompleted(item);
                break;
            // Example: showTaskMenu adds 0x0040 << 3 = 0x0200 for contact action 3; its nine
            // trailing zeros give 9 - 6 = 3 here.
            default:
                // call 0x0080 is action 1, then phone, SMS, web, e-mail, up to quantity 0x1000 (6)
                f.runAction(item, Integer.numberOfTrailingZeros(action) - 6);
                break;
        }
    }

    @Override
    public void onColorClick(int action) {
        // Any value not matched below closes the menu and does nothing else.
        d.dismiss();
        switch (action) {
            case 1:
                f.showColorDialog(item);
                break;
            case 2: // bookmark
            case 4: // unbookmark
                f.setBookmarked(item, action == 2);
                break;
            case 8: // nonstop: after the highest star order
                f.setOrder(item, true);
                break;
            case 16:
                f.resetOrder(item);
                break;
            case 32: // delete
            case 64: // delete now
                f.delete(item, action == 32);
                break;
        }
    }

    /**
     * The menu built for this listener holds no date, categories or extended entries, so these
     * callbacks do nothing.
     */
    @Override
    public void onCategoriesClick(int position) {
    }

    @Override
    public void onDateClick() {
    }

    @Override
    public void onTodayClick() {
    }

    @Override
    public void onTomorrowClick() {
    }

    @Override
    public void onExtendedClick(int position) {
    }
}
