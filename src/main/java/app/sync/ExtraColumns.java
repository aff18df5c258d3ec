/*
 * Holds only the column names of uct, for queries on that table.
 */
package app.sync;

/**
 * Columns of uct, the per-account sync state of the category-task links: account u, category p,
 * task s, the two server ids a and b, and the change mask m.
 */
public abstract class ExtraColumns {

	public static final String[] columnNames = { "u", "p", "s", "a", "b", "m" };
}
