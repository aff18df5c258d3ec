/*
 * List entry subclass that fixes its type code at 1.
 */
package app.list.entry;

public class CategoryEntry extends Entry {
    public CategoryEntry() {
        super(1);
    }
}
