package chartutil;

import android.graphics.Matrix;

/**
 * Stand-in for the chart library's (MPAndroidChart, which no registry here serves) transformer
 * utility class, with the members its callers use: maps chart values to pixels of the view
 * port's content rect and back. The lowest value of each range lands on the content's left and
 * bottom edges and the highest on its right and top edges; the view port's touch matrix zooms and
 * pans the result.
 */
public class Transformer {

    protected final ViewPortHandler viewPort;
    protected final Matrix valueToContent = new Matrix();

    public Transformer(ViewPortHandler viewPort, float xMin, float xRange, float yMin, float yRange) {
        this.viewPort = viewPort;
        // A range of 0 would scale by infinity: it maps onto one pixel column or row instead.
        float scaleX = xRange == 0f ? 1f : viewPort.getWidth() / xRange;
        float height = viewPort.getBottom() - viewPort.getTop();
        float scaleY = yRange == 0f ? 1f : height / yRange;
        valueToContent.setTranslate(-xMin, -yMin);
        // Pixels grow downwards, values upwards.
        valueToContent.postScale(scaleX, -scaleY);
        // This stub has no inverted-axis option, unlike the library's transformer, whose offset
        // matrix can flip the y axis so that values grow downwards.
        valueToContent.postTranslate(0f, height);
    }

    protected Matrix valueToPixel() {
        Matrix m = new Matrix(valueToContent);
        m.postConcat(viewPort.getMatrixTouch());
        m.postTranslate(viewPort.getLeft(), viewPort.getTop());
        return m;
    }

    /** Turns x, y value pairs into pixels, in place. */
    public void pointValuesToPixel(float[] pts) {
        valueToPixel().mapPoints(pts);
    }

    /** The value shown at pixel x, y. */
    public PointD pixelToValue(float x, float y) {
        Matrix inverse = new Matrix();
        valueToPixel().invert(inverse);
        float[] pts = new float[]{x, y};
        inverse.mapPoints(pts);
        return new PointD(pts[0], pts[1]);
    }
}
