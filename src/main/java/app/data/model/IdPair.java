/*
 * Immutable pairing of a row id with a nullable Integer value.
 */
package app.data.model;

public class IdPair {
    public final long id;
    public final Integer value;

    public IdPair(long id, Integer value) {
        this.id = id;
        this.value = value;
    }
}
