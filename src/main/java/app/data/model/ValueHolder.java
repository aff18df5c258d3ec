/*
 * Mutable holder of a nullable Integer value and an int count.
 */
package app.data.model;

public class ValueHolder {
    public Integer value;
    public int count;
}
