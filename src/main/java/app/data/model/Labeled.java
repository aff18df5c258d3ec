package app.data.model;

/**
 * Gives a copy of the object, with its baseline and dirty state.
 */
public interface Labeled {
    Object copy();
}
