/*
 * Holds one task row of the drawer's category tree, with its depth and a colour key it takes from
 * its own task or from the nearest parent row.
 */
package soltalio.organizer.activity.main.tasks;

import app.data.model.ItemRow;
import app.list.entry.Entry;
import app.util.DisplayUtils;

public class TaskItem extends Entry {

    public boolean expanded;
    public final long taskId;
    public final int depth;
    public final ItemRow task;
    final Integer sortKey;


    TaskItem(ItemRow task, TaskItem parentItem) {
        // Entry type 5 is what TasksDrawerFragment.onItemSelected treats as a task row and casts
        // to TaskItem.
        super(5);
        this.task = task;
        this.taskId = task.id;
        // A root row has depth 0 and each child is one deeper. Fading repeats at every level, so a
        // grandchild without a colour fades its parent's already-faded key.
        this.depth = parentItem != null ? parentItem.depth + 1 : 0;
        // Without an own color, the parent's color is used in a faded form
        this.sortKey = task.color  == null ? (parentItem != null && parentItem.sortKey != null ?
                DisplayUtils.fadeColor(
                        parentItem.sortKey, 1) : null) :
                task.color;
    }
}
