package app.model;

public class Leaf extends Branch {
	public final long value;

	public final String label;
	public final Integer rank;

	public Leaf(long value, String label, Integer rank) {
		// Leaves are always kind 1 at depth 0, whatever node they hang under.
		super(1, 0);
		this.value = value;
		this.label = label;
		this.rank = rank;
	}
}
