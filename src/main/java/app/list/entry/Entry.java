/*
 * Base for list entries, each tagged with an immutable integer type code.
 */
package app.list.entry;

public abstract class Entry {
    public final int type;

    public Entry(int i) {
        this.type = i;
    }
}
