/*
 * Immutable pair of series indexes; start and end are kept exactly as given, with no check that
 * start does not exceed end.
 */
package soltalio.organizer.components.androidplot;

/**
 * A range of series indexes, both ends included.
 */
public class IndexPair {
    public final int start;
    public final int end;

    public IndexPair(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
