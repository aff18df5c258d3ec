/*
 * Adds fill and line-width settings shared by line-style data sets to the line base.
 */
package chart.data;

import android.graphics.Color;

import app.format.Utils;

import java.util.List;

public abstract class LineRadarDataSet extends LineBaseDataSet
{
    int fillAlpha = 85;
    int fillColor = Color.rgb(140, 234, 255);
    float lineWidth = 2.5f;
    boolean drawFilled = false;

    public LineRadarDataSet(List<Entry> yVals, String label)
    {
        super(yVals, label);
    }

    public int getFillAlpha()
    {
        return fillAlpha;
    }

    public int getFillColor()
    {
        return fillColor;
    }

    public float getLineWidth()
    {
        return lineWidth;
    }

    public boolean isDrawFilled()
    {
        return drawFilled;
    }

    public void setDrawFilled(boolean filled)
    {
        this.drawFilled = filled;
    }

    public void setFillAlpha(int alpha)
    {
        this.fillAlpha = alpha;
    }

    public void setFillColor(int color)
    {
        this.fillColor = color;
    }

    /**
     * Clamped to 0.2..10 before the dp-to-pixel conversion, e.g. 12 becomes 10 dp; the 2.5 default
     * is stored unconverted.
     */
    public void setLineWidth(float width)
    {
        if (width < 0.2f)
            width = 0.2f;
        if (width > 10.f)
            width = 10.f;

        this.lineWidth = Utils.convertDpToPixel(width);
    }
}
