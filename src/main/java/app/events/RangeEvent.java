package app.events;

public class RangeEvent extends Event {

    /**
     * Parameter names do not match fields: values (the icon) becomes start, start (the text) becomes
     * end, the String end becomes tag, color becomes verbose.
     */
    public RangeEvent(int values, int start, String end, boolean color) {
        super(3);

        this.start = values;
        this.end = start;

        this.tag = end;
        this.verbose = color;
    }

    /**
     * Same as the full constructor with no tag.
     */
    public RangeEvent(int values, int start, boolean color) {
        this(values, start, null, color);
    }

    /**
     * Same as the full constructor with no tag and verbose false.
     */
    public RangeEvent(int values, int start) {
        this(values, start, false);
    }

    public final int start;
    public final int end;
    public final String tag;

    public final boolean verbose;
}
