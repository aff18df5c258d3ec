/*
 * The only contract the chart labels use to turn a value into text.
 */
package app.format;

/**
 * Turns a chart value into the text drawn beside its point.
 */
public interface ValueFormatter {
    String format(float value);
}
