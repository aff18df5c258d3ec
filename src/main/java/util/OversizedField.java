/*
 * Holds one over-long text as an immutable value: its row kind, its row id and the text itself.
 */
package util;

/**
 * A stored text longer than the server takes: the kind of its row (CodeMapper's numbers, as the
 * main screen's "text is too long" dialog reads them), the row's id and the text.
 */
public class OversizedField {

    /** The most characters a text may have; the dialog names the same number. */
    public static final int MAX_LENGTH = 2000;

    public final int type;
    public final long id;
    public final String text;

    public OversizedField(int type, long id, String text) {
        this.type = type;
        this.id = id;
        this.text = text;
    }
}
