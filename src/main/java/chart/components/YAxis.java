package chart.components;

/**
 * The value axis of a chart; a data set is drawn against the left or the right one. Without a
 * maximum set, the axis reaches a little above the highest value drawn against it.
 */
public class YAxis extends ComponentBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    protected float axisMaximum = Float.NaN;

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public void resetAxisMaximum() {
        axisMaximum = Float.NaN;
    }

    public boolean hasAxisMaximum() {
        return !Float.isNaN(axisMaximum);
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }
}
