/*
 * A list entry for the row of priority buttons, using view type 1 in TaskPriorityAdapter.
 */
package app.tasks;

public class ImportanceItem extends ListItem {

    public ImportanceItem() {
        super(1);
    }

}
