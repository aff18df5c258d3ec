/*
 * Event of type 4 holding a start and end value, an optional tag and a verbose flag.
 */
package app.events;

public class RangeFlagEvent extends Event {

    public RangeFlagEvent(int label, int currency, String color, boolean state) {
        super(4);

        this.start = label;
        this.end = currency;

        this.tag = color;
        this.verbose = state;
    }

    /**
     * Leaves tag null.
     */
    public RangeFlagEvent(int label, int currency, boolean state) {
        this(label, currency, null, state);
    }

    /**
     * Also sets verbose to false; both shorter forms chain down to the full constructor.
     */
    public RangeFlagEvent(int label, int currency) {
        this(label, currency, false);
    }

    public final int start;
    public final int end;
    public final String tag;

    public final boolean verbose;
}
