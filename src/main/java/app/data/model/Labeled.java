package app.data.model;

/**
 * Exposes the object a view was built from.
 */
public interface Labeled {
    Object getSource();
}
