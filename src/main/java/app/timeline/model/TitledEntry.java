/*
 * A top-level TYPE_TITLE node at depth 0. The count argument is stored as filterFlags and tag as
 * color.
 */
package app.timeline.model;

public class TitledEntry extends TreeNode {
    public final long timestamp;
    public final String name;
    public final int filterFlags;
    public final Integer color;

    public TitledEntry(long timestamp, String title, int count, Integer tag) {
        super(TYPE_TITLE, 0);
        this.timestamp = timestamp;
        this.name = title;
        this.filterFlags = count;
        this.color = tag;
    }
}
