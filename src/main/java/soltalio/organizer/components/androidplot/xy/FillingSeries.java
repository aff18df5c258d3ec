/*
 * Extends Series with getFillMode, which reports whether the points run along x in ascending
 * order, descending order, or neither (NONE).
 */
package soltalio.organizer.components.androidplot.xy;

/**
 * A series that tells how its points are ordered along x, which decides how its area is filled.
 */
public interface FillingSeries extends Series {
    enum FillMode {
        NONE, ASCENDING, DESCENDING
    }

    FillMode getFillMode();
}
