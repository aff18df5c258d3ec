package app.plot.support;

import soltalio.organizer.components.androidplot.IndexPair;
import soltalio.organizer.components.androidplot.xy.FillingSeries;
import soltalio.organizer.components.androidplot.xy.PointFilter;
import soltalio.organizer.components.androidplot.xy.Series;
import soltalio.organizer.components.androidplot.xy.XYPointCollector;

import java.util.List;

public abstract class SeriesUtils {

    /**
     * Filters a list of Series on the given PointFilter.
     */
    public static XYPointCollector filterList(
        PointFilter filter,
        List series
    ) {
        // The list must hold only Series; anything else fails when stored into the array.
        return filterSeries(filter, (Series[]) series.toArray(new Series[series.size()]));
    }

    /**
     * Filter points in an array of Series objects.
     */
    public static XYPointCollector filterSeries(
        PointFilter pointFilter,
        Series... series
    ) {
        XYPointCollector xyPointCollector = new XYPointCollector();

        if (series != null && series.length > 0) {
            for (Series s : series) {
                for (int i = 0; i < s.size(); i++) {
                    Number x = s.getX(i);
                    Number y = s.getY(i);
                    // A null filter accepts every point; points are added in series order.
                    if (pointFilter == null || pointFilter.accept(x, y)) {
                        xyPointCollector.add(x, y);
                    }
                }
            }
        }
        return xyPointCollector;
    }
    public static FillingSeries.FillMode getFillMode(Series s) {
        // Series without fill support report NONE.
        return s instanceof FillingSeries
            ? ((FillingSeries) s).getFillMode()
            : FillingSeries.FillMode.NONE;
    }
    /**
     * Given a set of max and min series value range, determine the corresponding indices of the first and last
     * values found in the series.
     *
     * @return an IndexPair holding the [start, end] indices.
     */
    public static IndexPair getIndexRange(Series series, XYPointCollector xyPointCollector) {

        final float CHUNK_SIZE;

        // Large series use a chunked scan that samples one x per 50 points, so the indices can lie
        // further out than the nearest match, by less than a chunk.
        if(series.size() >= 200) {
            CHUNK_SIZE = 50;
        } else {
            CHUNK_SIZE = 1;
        }

        final int lowerIndex = SeriesUtils.findLowerIndex(series, xyPointCollector.getMinX().doubleValue(), CHUNK_SIZE);
        final int upperIndex = SeriesUtils.findUpperIndex(series, xyPointCollector.getMaxX().doubleValue(), CHUNK_SIZE);
        return new IndexPair(lowerIndex, upperIndex);
    }
    /**
     * Logic assumes that the series is in x-asc order
     * CHUNK_SIZE is the step of the chunked scan; set it to 1 to use a linear scan
     */
    protected static int findUpperIndex(Series series, double rangeMax, float CHUNK_SIZE) {
        int i;
        // Float division lets ceil round up; size 120 with chunk 50 gives 3.
        int fulls = (int) Math.ceil(series.size() / CHUNK_SIZE);
        int safeIndex = series.size() - 1;

        // Walks chunks from the end, checking only the first non-null x in each. Returns the index
        // whose x equals rangeMax, else the lowest sampled index above it; with xs 0..9 and max
        // 6.5 the result is 7.
        for (i = fulls; i >= 0; i--) {
            int offset = i * (int) CHUNK_SIZE;
            for (int j = 0; j < CHUNK_SIZE; j++) {
                int k = offset + j;
                if(k < series.size()){
                    Number x = series.getX(k);
                    if (x != null) {
                        if (x.doubleValue() > rangeMax) {
                            safeIndex = k;
                            break;
                        } else if (x.doubleValue() == rangeMax) {
                            return k;
                        } else {
                            return safeIndex;
                        }
                    }
                }
            }
        }

        return safeIndex;
    }
    /**
     * Logic assumes that the series is in x-asc order
     * CHUNK_SIZE is the step of the chunked scan; set it to 1 to use a linear scan
     * */
    protected static int findLowerIndex(Series series, double rangeMin, float CHUNK_SIZE) {
        int i;
        int fulls = (int) Math.ceil(series.size() / CHUNK_SIZE);

        int safeIndex = 0;

        // Walks chunks from the start, checking each chunk's last non-null x. Returns the index
        // whose x equals rangeMin, else the highest sampled index below it; with xs 0..9 and min
        // 2.5 the result is 2.
        for(i = 1; i <= fulls; i++) {
            int offset = i * (int) CHUNK_SIZE;
            for(int j = 1; j <= CHUNK_SIZE; j++) {
                int k = offset - j;
                if(k < 0) { break; }
                if(k < series.size()){
                    Number x = series.getX(k);
                    if (x != null) {
                        if(x.doubleValue() < rangeMin){
                            safeIndex = k;
                            break;
                        } else if (x.doubleValue() == rangeMin) {
                            return k;
                        } else {
                            return safeIndex;
                        }
                    }
                }
            }
        }

        return safeIndex;
    }
}
