/*
 * Base for chart data sets, holding a list of entries with their colours, text settings and y
 * statistics. The y minimum, maximum and absolute sum are computed from the full list at
 * construction and then kept up to date by addEntry(). Lookups by x index use a binary search, so
 * entries must be in ascending xIndex order. Colours are read cyclically by index, so any
 * non-empty list covers any number of entries.
 */
package chart.data;

import android.graphics.Color;
import android.graphics.Typeface;

import app.format.DefaultValueFormatter;
import app.format.Utils;
import app.format.ValueFormatter;

import chart.components.YAxis;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseDataSet
{
    protected List<Entry> values = null;
    /**
     * yMax and yMin are 0 for an empty set; calcMinMax() returns early and keeps these defaults.
     */
    protected float yMax = 0.0f;
    protected float yMin = 0.0f;
    float yValueSum = 0.0f;
    /**
     * The range last used by calcMinMax(); an end of 0 means "through the last entry".
     */
    protected int indexStart = 0;
    protected int indexEnd = 0;
    String label = "DataSet";
    boolean visible = true;
    protected boolean highlightEnabled = true;
    int color = Color.BLACK;
    protected transient ValueFormatter valueFormatter;
    float textSize = 17.0f;
    protected YAxis.AxisDependency axisDependency = YAxis.AxisDependency.LEFT;
    protected boolean drawValues = true;
    
    Typeface typeface;

    /**
     * A null list becomes an empty one, so the other methods never see null values. The colours
     * field, declared below, is set to null before this body runs and then replaced here.
     */
    public BaseDataSet(List<Entry> values, String label)
    {
        this.label = label;
        this.values = values;

        if (this.values == null)
            this.values = new ArrayList<Entry>();

        this.colors = new ArrayList<Integer>();
        colors.add(Color.rgb(140, 234, 255));

        // calculate minimum and maximum
        calcMinMax(indexStart, indexEnd);

        calcYValueSum();
    }

    protected List<Integer> colors = null;

    /**
     * Leaves the list empty, so getFirstColor() and getColorAt() fail until a colour is added
     * again.
     */
    public void resetColors()
    {
        this.colors = new ArrayList<Integer>();
    }

    public void setSingleColor(int color)
    {
        resetColors();
        this.colors.add(color);
    }

    public void setColors(List<Integer> colors)
    {
        this.colors = colors;
    }

    public void setHighlightEnabled(boolean enabled)
    {
        this.highlightEnabled = enabled;
    }

    public void setDrawValues(boolean enabled)
    {
        this.drawValues = enabled;
    }

    /**
     * A null formatter is ignored, so once set the formatter can't be cleared back to the default.
     */
    public void setValueFormatter(ValueFormatter f)
    {
        if (f == null)
            return;

        this.valueFormatter = f;
    }

    public void setColor(int color)
    {
        this.color = color;
    }

    /**
     * The size is converted from dp to pixels here; the 17 default is stored as is.
     */
    public void setTextSize(float size)
    {
        this.textSize = Utils.convertDpToPixel(size);
    }

    public String describe()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("DataSet, label: " + (label == null ? "" : label) + ", entries: " + values.size() + "\n");

        return buffer.toString();
    }

    /**
     * Appends at the end and widens the y range from the single value, with no full rescan. To
     * keep the x lookups valid, entries must arrive in ascending xIndex order.
     */
    public void addEntry(Entry e)
    {
        if (e == null)
            return;

        float val = e.getValue();

        if (this.values == null)
            this.values = new ArrayList<Entry>();

        if (this.values.size() == 0)
        {
            yMax = val;
            yMin = val;
        } else
        {
            if (yMax < val)
                yMax = val;
            if (yMin > val)
                yMin = val;
        }

        yValueSum += Math.abs(val);

        this.values.add(e);
    }

    /**
     * Scans start..end; an end of 0 or past the list means the last entry. Null and NaN values are
     * skipped. For example, values [3, NaN, -1] with (0,0) give min -1 and max 3.
     */
    protected void calcMinMax(int start, int end)
    {
        final int yValCount = values.size();

        if (yValCount == 0)
            return;

        int endValue;

        if (end == 0 || end >= yValCount)
            endValue = yValCount - 1;
        else
            endValue = end;

        this.indexStart = start;
        this.indexEnd = endValue;

        yMin = Float.MAX_VALUE;
        yMax = -Float.MAX_VALUE;

        for (int i = indexStart; i <= endValue; i++)
        {
            Entry e = values.get(i);

            if (e != null && !Float.isNaN(e.getValue()))
            {
                if (e.getValue() < yMin)
                    yMin = e.getValue();

                if (e.getValue() > yMax)
                    yMax = e.getValue();
            }
        }

        // No valid value was found, so the range collapses to 0..0 instead of keeping the
        // sentinels.
        if (yMin == Float.MAX_VALUE)
        {
            yMin = 0.f;
            yMax = 0.f;
        }
    }

    /**
     * Sums absolute values, e.g. [2, -3] gives 5, so negative entries add to the total instead of
     * cancelling.
     */
    void calcYValueSum()
    {
        yValueSum = 0;

        for (int i = 0; i < values.size(); i++)
        {
            Entry e = values.get(i);

            if (e != null)
                yValueSum += Math.abs(e.getValue());
        }
    }

    public YAxis.AxisDependency getAxisDependency()
    {
        return axisDependency;
    }

    public int getFirstColor()
    {
        return colors.get(0);
    }

    /**
     * Wraps around the list: with 3 colours, index 4 uses colour 1.
     */
    public int getColorAt(int index)
    {
        return colors.get(index % colors.size());
    }

    public List<Integer> getColors()
    {
        return colors;
    }

    public int getEntryCount()
    {
        return values.size();
    }

    public Entry getEntryForXIndex(int xIndex)
    {
        int index = findClosestIndex(xIndex);

        if (index > -1)
            return values.get(index);

        return null;
    }

    /**
     * Binary search on xIndex. An exact hit walks left to the first of any duplicates. A miss
     * returns the last index probed, not necessarily the nearest; for xIndices [0,2,4] and x=3 the
     * probes are 1 then 2, so 2 is returned. An empty list returns -1.
     */
    public int findClosestIndex(int x)
    {
        int closest = -1;

        int high = values.size() - 1;
        int low = 0;

        int m = -1;

        while (high >= low)
        {

            m = (high + low) / 2;

            if (x == values.get(m).getXIndex())
            {
                while (m > 0 && values.get(m - 1).getXIndex() == x)
                    m--;

                return m;
            }

            if (x > values.get(m).getXIndex())
                low = m + 1;
            else
                high = m - 1;

        }

        closest = m;

        return closest;
    }

    public int indexOfEntry(Entry e)
    {
        for (int i = 0; i < values.size(); i++)
        {

            if (e.equalTo(values.get(i)))
                return i;
        }

        return -1;
    }

    public String getLabel()
    {
        return label;
    }

    public int getValueCount()
    {
        return values.size();
    }

    public ValueFormatter getValueFormatter()
    {
        if (valueFormatter == null)
            return new DefaultValueFormatter(1);

        return valueFormatter;
    }

    public int getColor()
    {
        return color;
    }

    public float getTextSize()
    {
        return textSize;
    }

    public Typeface getTypeface()
    {
        return typeface;
    }

    public float getYMax()
    {
        return yMax;
    }

    public float getYMin()
    {
        return yMin;
    }

    /**
     * NaN unless an entry has exactly this x index, because findClosestIndex() may return a
     * neighbour.
     */
    public float getYForXIndex(int xIndex)
    {
        Entry e = getEntryForXIndex(xIndex);

        if (e != null && e.getXIndex() == xIndex)
            return e.getValue();

        return Float.NaN;
    }

    @Override
    public String toString()
    {

        StringBuffer buffer = new StringBuffer();
        buffer.append(describe());

        for (int i = 0; i < values.size(); i++)
        {
            buffer.append(values.get(i).toString() + " ");
        }

        return buffer.toString();
    }

    public List<Entry> getValues()
    {
        return values;
    }

    public float getYValueSum()
    {
        return yValueSum;
    }

    public boolean isHighlightEnabled()
    {
        return highlightEnabled;
    }

    public boolean isDrawValues()
    {
        return drawValues;
    }

    public boolean isVisible()
    {
        return visible;
    }

    /**
     * True both when no formatter is set and when one of the default type was set explicitly.
     */
    public boolean hasDefaultValueFormatter()
    {
        if (valueFormatter == null)
            return true;
        else if (valueFormatter instanceof DefaultValueFormatter)
            return true;

        return false;
    }

    int valueTextColor = Color.BLACK;

    /**
     * The colour of the value texts drawn beside the entries.
     */
    public void setValueTextColor(int color)
    {
        this.valueTextColor = color;
    }

    public int getValueTextColor()
    {
        return valueTextColor;
    }
}
