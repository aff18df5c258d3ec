/*
 * Pie data set with the spacing between slices and the shift applied to a selected slice.
 */
package chart.data;

import app.format.Utils;

import java.util.List;

public class PieDataSet extends BaseDataSet
{
    float sliceSpace = 0f;
    float selectionShift = 18f;

    public PieDataSet(List<Entry> yVals, String label)
    {
        super(yVals, label);
    }

    public float getSelectionShift()
    {
        return selectionShift;
    }

    public float getSliceSpace()
    {
        return sliceSpace;
    }

    /**
     * Converted from dp to pixels; the 18 default is not converted.
     */
    public void setSelectionShift(float shift)
    {
        this.selectionShift = Utils.convertDpToPixel(shift);
    }

    /**
     * Clamped to 0..45 and, unlike the selection shift, stored without dp conversion.
     */
    public void setSliceSpace(float space)
    {
        if (space > 45f)
            space = 45f;
        if (space < 0f)
            space = 0f;

        this.sliceSpace = space;
    }
}
