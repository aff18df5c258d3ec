/*
 * Keeps running bounds over the added points, compared by their double values. The Number objects
 * themselves are stored, so the getters return the instances that were passed in.
 */
package soltalio.organizer.components.androidplot.xy;

/**
 * Collects points and keeps their bounds: the smallest and largest x and y seen. A null
 * coordinate leaves that axis' bounds as they are; with no point the bounds are null.
 */
public class XYPointCollector {
    Number minX;
    Number maxX;
    Number minY;
    Number maxY;
    /**
     * Counts every add, including points whose coordinates are null, so size can exceed the number
     * of points that set a bound.
     */
    int count;

    public void add(Number x, Number y) {
        if (x != null) {
            // The comparisons are strict, so the first of equal values is kept: for x values 3, 1,
            // 1, minX stays the first 1.
            if (minX == null || x.doubleValue() < minX.doubleValue()) minX = x;
            if (maxX == null || x.doubleValue() > maxX.doubleValue()) maxX = x;
        }
        if (y != null) {
            if (minY == null || y.doubleValue() < minY.doubleValue()) minY = y;
            if (maxY == null || y.doubleValue() > maxY.doubleValue()) maxY = y;
        }
        count++;
    }

    public Number getMinX() {
        return minX;
    }

    public Number getMaxX() {
        return maxX;
    }

    /** The number of points added. */
    public int size() {
        return count;
    }
}
