/*
 * A top-level TYPE_LIST node at depth 0 holding an id and a text.
 */
package app.timeline.model;

public class ListEntry extends TreeNode {
    public final int id;
    public final String text;

    public ListEntry(int id, String text) {
        super(TYPE_LIST, 0);
        this.id = id;
        this.text = text;
    }
}
