/*
 * An immutable value that a list row reads. It does no work of its own.
 */
package app.data.model;

/**
 * State of an iterated task's current iteration as a list row shows it: the iteration's id,
 * whether its notification is on, whether its date is pinned, and its time of day (address),
 * which is null when the iteration has no time.
 */
public class ItemFilter {
    public final long id;
    public final boolean enabled;
    public final boolean shown;
    public final Integer address;

    public ItemFilter(long id, boolean enabled, boolean shown, Integer address) {
        this.id = id;
        this.enabled = enabled;
        this.shown = shown;
        this.address = address;
    }
}
