/*
 * Adds one setting, the highlight colour, to BaseDataSet for data sets drawn on a grid.
 */
package chart.data;

import android.graphics.Color;

import java.util.List;

/**
 * Base of the data sets drawn on a grid (line, bar, scatter): adds the colour of the highlight
 * drawn over a selected entry.
 */
public abstract class BarLineScatterDataSet extends BaseDataSet
{
    /**
     * Every set built through this class starts with rgb(255, 187, 115).
     */
    protected int highLightColor = Color.rgb(255, 187, 115);

    public BarLineScatterDataSet(List<Entry> yVals, String label)
    {
        super(yVals, label);
    }

    public int getHighLightColor()
    {
        return highLightColor;
    }
}
