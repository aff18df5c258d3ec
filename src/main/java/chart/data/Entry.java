/*
 * A single chart point: a y value at an integer x index, with optional attached data.
 */
package chart.data;

public class Entry
{
    float value; // the actual value (y axis)
    int xIndex; // the index on the x-axis
    Object data = null;

    public Entry(float value, int xIndex)
    {
        this.value = value;
        this.xIndex = xIndex;
    }

    /**
     * Equal when the attached data is the same object, the x index matches exactly, and the values
     * differ by at most 0.00001.
     */
    public boolean equalTo(Entry e)
    {
        if (e == null)
            return false;
        else
        {
            if (e.data != this.data)
                return false;
            if (e.xIndex != this.xIndex)
                return false;
            if (Math.abs(e.value - this.value) > 0.00001f)
                return false;

            return true;
        }

    }

    public float getValue()
    {
        return value;
    }

    public int getXIndex()
    {
        return xIndex;
    }

    @Override
    public String toString()
    {
        return "Entry, xIndex: " + xIndex + " val (sum): " + getValue();
    }
}
