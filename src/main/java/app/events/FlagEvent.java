/*
 * Event of type 7 holding a key, a tag and a mutable enabled flag.
 */
package app.events;

public class FlagEvent extends Event {

    public FlagEvent(int type, String labels, boolean active) {
        super(7);

        this.tag = labels;
        this.key = type;
        // No parameter feeds flags, so it is always 0.
        this.flags = 0;
        this.enabled = active;
    }

    public final int key;
    public final int flags;
    public final String tag;

    public boolean enabled;
}
