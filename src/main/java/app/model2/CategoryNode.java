package app.model2;

import app.data.model.ItemSummary;

import app.util.DisplayUtils;

/**
 * A node in a category tree built from an ItemSummary. The item's id doubles as the node's
 * timestamp.
 */
public class CategoryNode {
    public final long timestamp;
    public final ItemSummary source;
    public final CategoryNode parent;
    public final Integer color;
    public final int depth;
    public CategoryNode(ItemSummary item, CategoryNode parent) {
        this.timestamp = item.id;
        this.source = item;
        this.parent = parent;
        // without an own color the node inherits a faded version of the parent's color
        this.color = item.color != null ? item.color : (parent != null && parent.color != null) ? DisplayUtils.fadeColor(parent.color, 1) : null;
        // Roots have depth 0, and each child is one deeper than its parent.
        this.depth = parent != null ? parent.depth + 1 : 0;
    }

}
