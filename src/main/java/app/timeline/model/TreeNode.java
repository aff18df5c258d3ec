/*
 * Base for timeline tree rows, where kind holds one of the TYPE_ constants and depth is fixed at
 * construction.
 */
package app.timeline.model;

import java.util.ArrayList;

public abstract class TreeNode {

    public static final int TYPE_TASK = 0;
    public static final int TYPE_TITLE = 1;
    public static final int TYPE_EVENT = 2;
    public static final int TYPE_LIST = 3;

    public final int kind;
    public final int depth;
    public ArrayList children;

    public TreeNode(int kind, int depth) {
        this.kind = kind;
        this.depth = depth;
    }

    public void addChild(TaskItem child) {
        // The list is created on the first child, so children stays null for a node that has none.
        if (children == null) {
            children = new ArrayList();
        }
        children.add(child);
    }
}
