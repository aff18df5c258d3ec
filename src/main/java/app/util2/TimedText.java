/*
 * Holds a long and a text together as one value whose fields cannot be reassigned.
 */
package app.util2;

/**
 * A long and a text read together from one row.
 */
public class TimedText {

    public final long time;
    public final String text;

    public TimedText(long time, String text) {
        this.time = time;
        this.text = text;
    }

}
