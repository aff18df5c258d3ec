/*
 * Tree node that holds an ItemSummary and its parent. The constructor copies the item's id, sets
 * depth to the parent's depth plus one (roots get zero) and leaves sortKey null.
 */
package app.model.tree;

import app.data.model.ItemSummary;

public class CategoryNode {
    public final ItemSummary item;
    public final long id;
    public final CategoryNode parent;
    public final int depth;
    final Integer sortKey;

    public CategoryNode(ItemSummary item, CategoryNode parent) {
        this.item = item;
        this.parent = parent;
        this.id = item.id;
        this.depth = parent != null ? parent.depth + 1 : 0;
        this.sortKey = null;
    }
}
