/*
 * List entry subclass that fixes its type code at 2.
 */
package app.list.entry;

public class SectionEntry extends Entry {
    public SectionEntry() {
        super(2);
    }
}
