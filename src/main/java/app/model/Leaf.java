/*
 * Flat entry marked with type 1 and fixed at depth 0, holding an id, a name and an optional color.
 */
package app.model;

public class Leaf extends Branch {
	public final long id;

	public final String name;
	public final Integer color;

	public Leaf(long id, String name, Integer color) {
		super(1, 0);
		this.id = id;
		this.name = name;
		this.color = color;
	}
}
