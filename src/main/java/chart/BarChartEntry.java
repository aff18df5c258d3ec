/*
 * An Entry for a bar chart that may hold stacked segment values. Its base value is their sum, and
 * the negative segments are totalled apart.
 */
package chart;

import chart.data.Entry;

/**
 * A bar's entry. A stacked bar holds its segment values; its value is then their sum.
 */
public class BarChartEntry extends Entry
{
    float[] values;
    float negativeSum;

    public BarChartEntry(float value, int xIndex)
    {
        super(value, xIndex);
    }

    public BarChartEntry(float[] values, int xIndex)
    {
        super(sum(values), xIndex);
        // The array is kept, not copied. Later changes to it show in getValues but not in the
        // value or in negativeSum.
        this.values = values;
        // Trace of {3, -2, -1}: the value is 0 and negativeSum is 3.
        for (float v : values)
        {
            if (v < 0f)
                negativeSum += -v;
        }
    }

    static float sum(float[] values)
    {
        float sum = 0f;
        for (float v : values)
            sum += v;
        return sum;
    }

    /** The stack's values, or null for a plain bar. */
    public float[] getValues()
    {
        return values;
    }

    /** The sum of the negative stack values as a positive number; 0 for a plain bar. */
    public float getNegativeSum()
    {
        return negativeSum;
    }
}
