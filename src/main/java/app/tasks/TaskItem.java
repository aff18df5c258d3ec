/*
 * A task row of view type 2, holding a string resource name and a priority level that is compared
 * with the adapter's values.
 */
package app.tasks;

public class TaskItem extends ListItem {

    public final int name;

    public final int priority;

    public TaskItem(int name, int priority) {
        super(2);
        this.name = name;
        this.priority = priority;
    }
}
