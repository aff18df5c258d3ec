/*
 * Read-only indexed access to points, where size() bounds the indexes passed to getX and getY.
 */
package soltalio.organizer.components.androidplot.xy;

/**
 * A list of points; either coordinate of a point may be null (a gap).
 */
public interface Series {
    int size();

    Number getX(int index);

    Number getY(int index);
}
