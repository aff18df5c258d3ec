/*
 * Adds line settings (draw lines, smoothing and a cubic intensity) to the bar, line and scatter
 * base.
 */
package chart.data;

import app.format.Utils;

import java.util.List;

public abstract class LineBaseDataSet extends BarLineScatterDataSet
{
    protected boolean drawLines = true;
    protected boolean drawSmooth = true;
    protected float cubicIntensity = 0.5f;

    public LineBaseDataSet(List<Entry> yVals, String label)
    {
        super(yVals, label);

        // Overrides the 0.5 initializer with the same amount converted from dp to pixels.
        cubicIntensity = Utils.convertDpToPixel(0.5f);
    }

    public float getCubicIntensity()
    {
        return cubicIntensity;
    }

    public boolean isDrawSmooth()
    {
        return drawSmooth;
    }

    public boolean isDrawLines()
    {
        return drawLines;
    }
}
