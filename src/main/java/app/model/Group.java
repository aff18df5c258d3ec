package app.model;

import java.util.ArrayList;

import app.data.model.ItemRow;
import app.util.DisplayUtils;

public class Group extends Branch {
	public final ItemRow source;

	public final Group parent;
	public final long sequence;
	public final Integer index;
	public ArrayList items;
	public boolean flagged;
	public boolean closed;

	public Group(ItemRow source, Group parent) {
		// Groups are kind 0 in Branch, against 1 for leaves, and their depth counts from 0 at a
		// group with no parent.
		super(0, parent != null ? parent.depth + 1 : 0);
		this.sequence = source.id;
		this.source = source;
		this.parent = parent;
		// An explicit color on the row wins. Only when it is null does the group take its parent's
		// index, faded by 1, and a group with no colored ancestor keeps null.
		Integer index = source.color;
		if (index == null) {
			if (parent != null && parent.index != null) {
				index = DisplayUtils.fadeColor(parent.index, 1);
			} else {
				index = null;
			}
		}
		this.index = index;
	}
}
