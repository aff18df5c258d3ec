/*
 * Wraps an ItemRow as a top-level TYPE_EVENT node at depth 0; timestamp copies the row's id and
 * color the given label.
 */
package app.timeline.model;

import app.data.model.ItemRow;

public class EventEntry extends TreeNode {
    public final long timestamp;
    public final ItemRow event;
    public final Integer color;

    public EventEntry(ItemRow event, Integer label) {
        super(TYPE_EVENT, 0);
        this.timestamp = event.id;
        this.event = event;
        this.color = label;
    }
}
