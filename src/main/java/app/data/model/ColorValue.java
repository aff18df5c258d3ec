/*
 * Mutable holder of a count and a nullable Integer color, with no behavior.
 */
package app.data.model;

public class ColorValue {
    public int count;
    public Integer color;
}
