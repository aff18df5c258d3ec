package app.model;

/**
 * The type field tells the two subclasses apart: Group passes 0 and Leaf passes 1.
 */
public abstract class Branch {
	public final int type;
	public final int depth;

	public Branch(int type, int depth) {
		this.type = type;
		this.depth = depth;
	}
}
