/*
 * One-method test on a point's x and y; it returns true to keep the point.
 */
package soltalio.organizer.components.androidplot.xy;

/**
 * Decides whether a point is kept.
 */
public interface PointFilter {
    boolean accept(Number x, Number y);
}
