/*
 * Node in a tree of ItemRow groups, marked with type 0, where the root sits at depth 0 and each
 * child is one level deeper than its parent.
 */
package app.model;

import java.util.ArrayList;

import app.data.model.ItemRow;
import app.util.DisplayUtils;

public class Group extends Branch {
	public final ItemRow item;

	public final Group parent;
	public final long id;
	public final Integer color;
	/**
	 * The constructor never sets this, so it stays null until something assigns a list.
	 */
	public ArrayList<Group> children;
	public boolean expanded;
	public boolean closed;

	public Group(ItemRow source, Group parent) {
		super(0, parent != null ? parent.depth + 1 : 0);
		this.id = source.id;
		this.item = source;
		this.parent = parent;
		// A row with no color of its own takes the parent's color passed through fadeColor with
		// step 1. With no parent, or a parent without a color, the color stays null.
		Integer index = source.color;
		if (index == null) {
			if (parent != null && parent.color != null) {
				index = DisplayUtils.fadeColor(parent.color, 1);
			} else {
				index = null;
			}
		}
		this.color = index;
	}
}
