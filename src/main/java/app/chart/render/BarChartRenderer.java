package app.chart.render;

import java.util.List;

import chart.BarChartEntry;

/**
 * Renderer for bar charts: fills the inherited {@code buffer} with one
 * rectangle (left, top, right, bottom) per bar in {@link #fillBars(List)}.
 */
public class BarChartRenderer extends ChartRenderer {

    /** Width of each bar in data x-units. */
    protected float barWidth;

    /** Spacing (gap) between bars in data x-units. */
    protected float barSpacing = 0f;

    /** Number of bars per group (for grouped bars). */
    protected int groupCount;

    /** X offset for grouped bars. */
    protected int offset = 0;

    /** Whether top and bottom of each bar are swapped. */
    protected boolean inverted = false;

    /** True for stacked bar charts (multiple values per entry). */
    protected boolean stackedValues;

    /**
     * Create a BarChartRenderer.
     *
     * @param bufferSize   Size of the float buffer; each bar takes 4 floats.
     * @param barWidth     Width of each bar in data x-units.
     * @param groupCount   Number of bars in a group (1 = single, >1 = grouped).
     * @param stacked      True if this is a stacked bar chart.
     */
    public BarChartRenderer(int bufferSize, float barWidth, int groupCount, boolean stacked) {
        super(bufferSize);
        this.barWidth = barWidth;
        this.groupCount = groupCount;
        this.stackedValues = stacked;
    }

    /**
     * Add a single bar rectangle to the buffer.
     * Writes 4 floats: left, top, right, bottom.
     */
    protected void addRect(float x1, float y1, float x2, float y2) {
        buffer[writeIndex++] = x1;
        buffer[writeIndex++] = y1;
        buffer[writeIndex++] = x2;
        buffer[writeIndex++] = y2;
    }

    /**
     * Fill bars directly from a list of bar entries.
     * Stacked entries get one rectangle per stack value.
     */
    public void fillBars(List dataSet) {
        // scaleX shrinks how many bars are drawn: 10 entries with scaleX 0.5 give 5. The loop
        // compares an int with this float, so 4.5 still draws 5 bars.
        float count = dataSet.size() * scaleX;
        int otherBars = groupCount - 1;
        float halfSpacing = barSpacing / 2f;
        float halfWidth = barWidth / 2f;

        // Bars always start at entry 0; the visible range is not consulted here.
        for (int index = 0; index < count; index++) {

            BarChartEntry entry = (BarChartEntry) dataSet.get(index);

            // Example: xIndex 2, groupCount 3 (otherBars 2), offset 0, barWidth 0.5 gives 2 + 4 +
            // 0 + 1 + 0.25 = 7.25.
            float x = entry.getXIndex() + entry.getXIndex() * otherBars + offset + barWidth * entry.getXIndex() + halfWidth;
            float val = entry.getValue();

            float[] vals = entry.getValues();

            // Only a stacked renderer with non-null values splits the bar; otherwise one bar is
            // built from getValue.
            if (stackedValues && vals != null) {

                float posY = 0f;
                // Negative segments stack up from minus getNegativeSum() toward 0, positive ones
                // up from 0; positive values 3 then 4 give segments 0 to 3 and 3 to 7.
                float negY = -entry.getNegativeSum();
                float yStart = 0f;

                // fill the stack
                for (int k = 0; k < vals.length; k++) {

                    float value = vals[k];
                    float y;

                    if (value >= 0f) {
                        y = posY;
                        yStart = posY + value;
                        posY = yStart;
                    } else {
                        y = negY;
                        yStart = negY + Math.abs(value);
                        negY += Math.abs(value);
                    }

                    // The bar is one x-unit wide minus barSpacing, centred on x; barWidth only
                    // moves x. barSpacing 0.2 gives x - 0.4 to x + 0.4.
                    float left = x - 0.5f + halfSpacing;
                    float right = x + 0.5f - halfSpacing;

                    float top, bottom;

                    // Inverted swaps the edges, so top holds the smaller y.
                    if (inverted) {

                        bottom = y >= yStart ? y : yStart;
                        top = y <= yStart ? y : yStart;

                    } else {

                        top = y >= yStart ? y : yStart;
                        bottom = y <= yStart ? y : yStart;
                    }

                    // Only y is scaled; left and right stay in data x-units.
                    addRect(left, top * scaleY, right, bottom * scaleY);
                }

            } else {

                float left = x - 0.5f + halfSpacing;
                float right = x + 0.5f - halfSpacing;

                float top, bottom;

                if (inverted) {

                    bottom = val >= 0f ? val : 0f;
                    top = val <= 0f ? val : 0f;

                } else {

                    top = val >= 0f ? val : 0f;
                    bottom = val <= 0f ? val : 0f;
                }

                // One edge is always 0 and needs no scaling; only the edge holding val is
                // multiplied by scaleY.
                if (top != 0f)
                    top *= scaleY;
                else
                    bottom *= scaleY;

                addRect(left, top, right, bottom);
            }
        }

        resetWriteIndex();
    }

    public void setBarSpacing(float barSpacing) {
        this.barSpacing = barSpacing;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }
}
