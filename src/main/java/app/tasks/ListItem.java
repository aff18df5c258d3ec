/*
 * The base list entry; its fixed view type (0, 1 or 2 in the subclasses) picks the row layout.
 */
package app.tasks;

public abstract class ListItem {
    public final int viewType;
    public ListItem(int viewType) {
        this.viewType = viewType;
    }
}
