package app.model;

/**
 * The kind field tells the two subclasses apart: Group passes 0 and Leaf passes 1.
 */
public abstract class Branch {
	public final int kind;
	public final int depth;

	public Branch(int kind, int depth) {
		this.kind = kind;
		this.depth = depth;
	}
}
