/*
 * The count row at the top of the achievements list, with view type 0 for the adapter.
 */
package app.achievements;

import app.tasks.ListItem;

/**
 * The first row of the achievements list: how many achievements the period holds (view type 0).
 */
public class TotalItem extends ListItem {
    public final int count;

    public TotalItem(int count) {
        super(0);
        this.count = count;
    }
}
