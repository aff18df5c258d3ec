package app.util2;

/**
 * Holds a pair of values.
 */
public class JoinQuery {

    public final Object first;
    public final Object second;

    /**
     * Stores both references as given; either may be null.
     */
    public JoinQuery (Object firstChild, Object secondChild) {
        first = firstChild;
        second = secondChild;
    }

}
