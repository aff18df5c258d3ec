package app.chart.render;

import java.util.List;

import chart.data.Entry;

/**
 * Renderer that fills the inherited {@code buffer} with line segments:
 * every segment is stored as its start point and end point (2 floats each).
 */
public class StepChartRenderer extends ChartRenderer {

    public StepChartRenderer(int bufferSize) {
        super(bufferSize < 4 ? 4 : bufferSize); // room for the start point and its copy
    }

    /**
     * Add the first visible entry as start point, then one segment
     * for each following entry.
     */
    public void fillSteps(List dataSet) {
        // The start point is the first visible entry. With only one visible entry the buffer holds
        // the start point and its copy, a zero-length segment.
        addStartPoint(((Entry)dataSet.get(visibleStart)).getXIndex(), ((Entry)dataSet.get(visibleStart)).getValue() * scaleY);
        int count = (int) Math.ceil((visibleEnd - visibleStart) * scaleX + visibleStart);

        for (int index = visibleStart + 1; index < count; index++) {
            Entry e = (Entry) dataSet.get(index);
            addStep(e.getXIndex(), e.getValue() * scaleY);
        }

        resetWriteIndex();
    }

    /**
     * Add a point. Right after the start point it is written alone;
     * otherwise the previous point is repeated first, so the buffer gets
     * 4 floats: (prevX, prevY, x, y).
     */
    public void addStep(float x, float y) {
        // A writeIndex of 2 means only the start point is written; this point overwrites its copy.
        // Three points fill 8 floats: start, p1, p1, p2.
        if (writeIndex == 2) {
            // Second point, it ends the first segment
            buffer[writeIndex++] = x;
            buffer[writeIndex++] = y;
        } else {
            // Repeat the previous point as start of the new segment, then the new point
            float prevX = buffer[writeIndex - 2];
            float prevY = buffer[writeIndex - 1];
            buffer[writeIndex++] = prevX;
            buffer[writeIndex++] = prevY;
            buffer[writeIndex++] = x;
            buffer[writeIndex++] = y;
        }
    }

    /**
     * Add a start point; does nothing unless the buffer is empty.
     */
    public void addStartPoint(float x, float y) {
        // After a fill the write index is reset to 0, so the next fill's start point is accepted.
        if (writeIndex != 0) return;
        buffer[writeIndex++] = x;
        buffer[writeIndex++] = y;
        // Copy the start point into the next slot; the write position stays
        // behind the first copy, so the next point overwrites it
        buffer[writeIndex] = x;
        buffer[writeIndex + 1] = y;
    }
}
