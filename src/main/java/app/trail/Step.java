package app.trail;

import app.data.model.ItemSummary;

public class Step { // an item linked to its parent step, with its nesting depth
	public final ItemSummary source;
	public final Step parent;
	public final long sequence;
	public final int depth;
	final Integer extra;

	public Step(ItemSummary source, Step parent) {
		this.source = source;
		this.parent = parent;
		this.sequence = source.id;
		// A step with no parent is a root at depth 0, and each child sits one deeper than its
		// parent.
		this.depth = parent != null ? parent.depth + 1 : 0;
		this.extra = null;
	}
}
