package app.chart.render;

import java.util.List;

import chart.data.Entry;

/**
 * Renderer for line charts: fills the inherited {@code buffer} with
 * (x, value) pairs in {@link #fillLine(List)}.
 */
public class LineChartRenderer extends ChartRenderer {

    public LineChartRenderer(int bufferSize) {
        super(bufferSize);
    }

    /**
     * Add a data point to the buffer.
     * Writes 2 floats: (x, value).
     */
    protected void addPoint(float x, float val) {
        buffer[writeIndex++] = x;
        buffer[writeIndex++] = val;
    }

    /**
     * Fill the buffer directly from a list of entries,
     * adding one point per entry from visibleStart on.
     */
    public void fillLine(List dataSet) {
        // Exclusive end index: start 10, end 20, scaleX 0.5 gives ceil(5 + 10) = 15, so entries 10
        // to 14 are written, 2 floats each.
        int count = (int) Math.ceil((visibleEnd - visibleStart) * scaleX + visibleStart);

        for (int index = visibleStart; index < count; index++) {

            Entry e = (Entry) dataSet.get(index);
            float x = e.getXIndex();
            float y = e.getValue() * scaleY;

            addPoint(x, y);
        }

        resetWriteIndex();
    }
}
