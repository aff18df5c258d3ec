/*
 * Single-method interface whose copy() returns Object; ItemEditor and ItemModel extend it.
 */
package app.data.model;

public interface Versioned {
    Object copy();
}
