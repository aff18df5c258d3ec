package chartutil;

/**
 * Stand-in for the chart library's (MPAndroidChart, which no registry here serves) point utility
 * class: a chart value as an x, y pair of doubles, as Transformer.pixelToValue returns it.
 */
public class PointD {

    public double x;
    public double y;

    public PointD(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
