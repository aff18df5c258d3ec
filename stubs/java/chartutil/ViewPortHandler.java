package chartutil;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Stand-in for the chart library's (MPAndroidChart, which no registry here serves) view-port
 * utility class, with the members its callers use: the content rect of a chart view (the view's
 * size less the offsets kept for labels), and the zoom and pan applied to that content through
 * the touch matrix.
 */
public class ViewPortHandler {

    protected final RectF content;
    protected final Matrix touch = new Matrix();

    public ViewPortHandler(float chartWidth, float chartHeight, float offsetLeft, float offsetTop,
                           float offsetRight, float offsetBottom) {
        content = new RectF(offsetLeft, offsetTop, chartWidth - offsetRight, chartHeight - offsetBottom);
    }

    public float getLeft() {
        return content.left;
    }

    public float getTop() {
        return content.top;
    }

    public float getRight() {
        return content.right;
    }

    public float getBottom() {
        return content.bottom;
    }

    public float getWidth() {
        return content.width();
    }

    /** The space left of the content: the content starts there. */
    public float getOffsetLeft() {
        return content.left;
    }

    /** Zoom and pan of the content; a caller zooms by changing this matrix. */
    public Matrix getMatrixTouch() {
        return touch;
    }

    /** True while neither axis is zoomed in (both scales of the touch matrix at most 1). */
    public boolean isFullyZoomedOut() {
        float[] values = new float[9];
        touch.getValues(values);
        // Reads the scales straight off the touch matrix; the library instead compares scales it
        // caches on refresh with its minimum scales.
        return values[Matrix.MSCALE_X] <= 1f && values[Matrix.MSCALE_Y] <= 1f;
    }
}
