/*
 * Computes the tick values of a vertical chart axis and draws its labels, axis line, horizontal
 * grid lines and limit lines onto an Android Canvas. adjustMinMax narrows the value range to what
 * the viewport shows, then computeEntries fills the axis's shared entries, entryCount and decimals
 * fields. Every render method reads those fields and maps values to pixels through the
 * transformer, so entries must be computed before labels or grid lines are drawn.
 */
package app.chart.axis;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.util.List;

import chartutil.AxisRenderer;
import chartutil.PointD;
import chartutil.Transformer;
import chartutil.Utils;
import chartutil.ViewPortHandler;

import chartutil.LimitLine;
import chart.components.YAxis;

public class YAxisRenderer extends AxisRenderer {

    /**
     * the axis this renderer computes the results for
     */
    protected YAxis axis;

    /**
     * Sets a black, 10 dp default for the label paint; renderAxisLabels replaces its color, size
     * and typeface from the axis on each draw.
     */
    public YAxisRenderer(ViewPortHandler viewPortHandler, YAxis yAxis,
                         Transformer trans) {
        super(viewPortHandler, trans);
        axis = yAxis;
        labelPaint.setColor(Color.BLACK);
        labelPaint.setTextSize(Utils.convertDpToPixel(10f));
    }

    /**
     * When the content area is wider than 10 pixels and zoomed in, the given range is replaced by
     * the values at the top and bottom pixel edges. The top edge gives the maximum unless the axis
     * is inverted, in which case the two swap.
     */
    public void adjustMinMax(float minValue, float maxValue) {
        float min = minValue;
        float max = maxValue;
        if (contentRect.getWidth() > 10 && !contentRect.isFullyZoomedOut()) {

            PointD p1 = transformer.pixelToValue(contentRect.getLeft(), contentRect.getTop());
            PointD p2 = transformer.pixelToValue(contentRect.getLeft(), contentRect.getBottom());

            if (!axis.isInverted()) {
                min = (float) p2.y;
                max = (float) p1.y;
            } else {
                min = (float) p1.y;
                max = (float) p2.y;
            }
        }

        computeEntries(min, max);
    }

    /**
     * Produces axis.entryCount tick values between min and max, plus the number of decimals the
     * labels need. Zero labels or an empty range yield no entries.
     */
    protected void computeEntries(float min, float max) {

        int labelCount = axis.getLabelCount();
        double range = Math.abs((double)(max - min));

        if (labelCount == 0 || range <= 0) {
            axis.entries = new float[]{};
            axis.entryCount = 0;
            return;
        }

        double rawInterval = range / (double)labelCount;
        double interval = Utils.roundToNextSignificant(rawInterval);

        // Snaps intervals whose leading digit exceeds 5 up to the next power of ten: an interval
        // of 80 has magnitude 10 and leading digit 8, so it becomes 100.
        double intervalMagnitude = Math.pow(10.0, (int) Math.log10(interval));
        int intervalSigDigit = (int) (interval / intervalMagnitude);
        if (intervalSigDigit > 5) {
            interval = Math.floor(intervalMagnitude * 10);
        }

        // Forced labels ignore the rounded interval and space exactly labelCount values evenly
        // from min: for min 0, max 100 and 5 labels the step is 25, giving 0, 25, 50, 75, 100.
        if (axis.isForceLabels()) {

            float step = (float) range / (float)(labelCount - 1);
            axis.entryCount = labelCount;

            // The array is only replaced when too small, so it may be longer than entryCount;
            // readers must stop at entryCount.
            if (axis.entries.length < labelCount) {
                axis.entries = new float[labelCount];
            }

            float v = min;

            for (int i = 0; i < labelCount; i++) {
                axis.entries[i] = v;
                v += step;
            }

        } else if (axis.isShowOnlyMinMax()) {

            axis.entryCount = 2;

            axis.entries = new float[2];

            axis.entries[0] = min;
            axis.entries[1] = max;

        } else {

            // Ticks start at the first multiple of the interval at or above min and end at the
            // last one at or below max: min 3, max 47 and interval 10 give 10, 20, 30, 40, so n is
            // 4.
            double first = Math.ceil((double)min / interval) * interval;
            double last = Utils.normalizeValue(Math.floor((double)max / interval) * interval);

            // Ticks are counted first so the array can be sized before the fill loop repeats the
            // same walk.
            int n = 0;
            for (double f = first; f <= last; f += interval) {
                ++n;
            }

            axis.entryCount = n;

            if (axis.entries.length < n) {
                // Ensure entries contains at least n elements.
                axis.entries = new float[n];
            }

            double f;
            int i;

            for (f = first, i = 0; i < n; f += interval, ++i) {
                axis.entries[i] = (float) f;
            }
        }

        // set decimals
        if (interval < 1) {
            // Intervals below one get enough decimals to show their first significant digit: 0.05
            // gives ceil(1.30) = 2. Intervals of one or more show none.
            axis.decimals = (int) Math.ceil(-Math.log10(interval));
        } else {
            axis.decimals = 0;
        }
    }

    /**
     * Draws each entry's label at fixedPosition and at its pixel y plus offset, reading y from the
     * odd slots of positions.
     */
    protected void drawLabels(Canvas c, float fixedPosition, float[] positions, float offset) {

        for (int i = 0; i < axis.entryCount; i++) {

            String text = axis.getFormattedLabel(i);

            // With the top entry disabled the loop ends before the last index, so the last label
            // is skipped.
            if (!axis.isDrawTopYLabelEntry() && i >= axis.entryCount - 1)
                return;

            c.drawText(text, fixedPosition, positions[i * 2 + 1] + offset, labelPaint);
        }
    }

    @Override
    public void renderAxisLabels(Canvas c) {

        if (!axis.isEnabled() || !axis.isDrawLabels())
            return;

        // Holds x,y pairs with x left at zero; only the transformed y values are used.
        float[] positions = new float[axis.entryCount * 2];

        for (int i = 0; i < positions.length; i += 2) {
            // only fill y values
            positions[i + 1] = axis.entries[i / 2];
        }

        transformer.pointValuesToPixel(positions);

        labelPaint.setTypeface(axis.getTypeface());
        labelPaint.setTextSize(axis.getTextSize());
        labelPaint.setColor(axis.getTextColor());

        float xoffset = axis.getXOffset();
        // Shifting by 1/2.5 of a capital letter's height moves each baseline down so the text sits
        // roughly centered on its tick, plus the axis's own offset.
        float yoffset = Utils.calcTextHeight(labelPaint, "A") / 2.5f + axis.getYOffset();

        YAxis.AxisDependency dependency = axis.getAxisDependency();
        YAxis.LabelPosition labelPosition = axis.getLabelPosition();

        float xPos = 0f;

        // Left axes place outside labels right-aligned just left of the content offset, and inside
        // labels left-aligned just right of it; right axes mirror this around the right edge.
        if (dependency == YAxis.AxisDependency.LEFT) {

            if (labelPosition == YAxis.LabelPosition.OUTSIDE_CHART) {
                labelPaint.setTextAlign(Paint.Align.RIGHT);
                xPos = contentRect.getOffsetLeft() - xoffset;
            } else {
                labelPaint.setTextAlign(Paint.Align.LEFT);
                xPos = contentRect.getOffsetLeft() + xoffset;
            }

        } else {

            if (labelPosition == YAxis.LabelPosition.OUTSIDE_CHART) {
                labelPaint.setTextAlign(Paint.Align.LEFT);
                xPos = contentRect.getRight() + xoffset;
            } else {
                labelPaint.setTextAlign(Paint.Align.RIGHT);
                xPos = contentRect.getRight() - xoffset;
            }
        }

        drawLabels(c, xPos, positions, yoffset);
    }

    @Override
    public void renderAxisLine(Canvas c) {

        if (!axis.isEnabled() || !axis.isDrawAxisLine())
            return;

        axisLinePaint.setColor(axis.getAxisLineColor());
        axisLinePaint.setStrokeWidth(axis.getAxisLineWidth());

        if (axis.getAxisDependency() == YAxis.AxisDependency.LEFT) {
            c.drawLine(contentRect.getLeft(), contentRect.getTop(), contentRect.getLeft(), contentRect.getBottom(), axisLinePaint);
        } else {
            c.drawLine(contentRect.getRight(), contentRect.getTop(), contentRect.getRight(), contentRect.getBottom(), axisLinePaint);
        }
    }

    @Override
    public void renderGridLines(Canvas c) {

        if (!axis.isDrawGridLines() || !axis.isEnabled())
            return;

        // One pair is reused for every entry: the transform overwrites it each time and only the y
        // slot is read.
        float[] positions = new float[2];

        gridPaint.setColor(axis.getGridColor());
        gridPaint.setStrokeWidth(axis.getGridLineWidth());
        gridPaint.setPathEffect(axis.getGridDashPathEffect());

        Path gridLinePath = new Path();

        // draw the horizontal grid
        for (int i = 0; i < axis.entryCount; i++) {

            positions[1] = axis.entries[i];

            transformer.pointValuesToPixel(positions);

            gridLinePath.moveTo(contentRect.getOffsetLeft(), positions[1]);
            gridLinePath.lineTo(contentRect.getRight(), positions[1]);

            c.drawPath(gridLinePath, gridPaint);

            // Resetting stops the next draw from repainting all earlier lines.
            gridLinePath.reset();
        }
    }

    @Override
    public void renderLimitLines(Canvas c) {

        List<LimitLine> limitLines = axis.getLimitLines();

        if (limitLines == null || limitLines.size() <= 0)
            return;

        float[] position = new float[2];

        Path limitLinePath = new Path();

        for (int i = 0; i < limitLines.size(); i++) {

            LimitLine l = limitLines.get(i);

            // Style, color, width and dash are reapplied for each line because the label branch
            // below changes the same paint.
            limitLinePaint.setStyle(Paint.Style.STROKE);
            limitLinePaint.setColor(l.getLineColor());
            limitLinePaint.setStrokeWidth(l.getLineWidth());
            limitLinePaint.setPathEffect(l.getDashPathEffect());

            position[1] = l.getLimit();

            transformer.pointValuesToPixel(position);

            limitLinePath.moveTo(contentRect.getLeft(), position[1]);
            limitLinePath.lineTo(contentRect.getRight(), position[1]);

            c.drawPath(limitLinePath, limitLinePaint);
            limitLinePath.reset();

            String label = l.getLabel();

            // draw the label only if the limit line has one
            if (label != null && !label.equals("")) {

                limitLinePaint.setStyle(l.getTextStyle());
                limitLinePaint.setPathEffect(null);
                limitLinePaint.setColor(l.getTextColor());
                limitLinePaint.setStrokeWidth(0.5f);
                limitLinePaint.setTextSize(l.getTextSize());

                float labelLineHeight = Utils.calcTextHeight(limitLinePaint, label);
                float xOffset = Utils.convertDpToPixel(4f);
                // For top positions the baseline is limit - yOffset + labelLineHeight, which
                // reduces to limit minus the line width, so text sits just above the line. Bottom
                // positions add the line width plus the text height, so text hangs below.
                float yOffset = l.getLineWidth() + labelLineHeight;

                LimitLine.LimitLabelPosition labelPosition = l.getLabelPosition();

                if (labelPosition == LimitLine.LimitLabelPosition.RIGHT_TOP) {

                    limitLinePaint.setTextAlign(Paint.Align.RIGHT);
                    c.drawText(label, contentRect.getRight() - xOffset, position[1] - yOffset + labelLineHeight, limitLinePaint);

                } else if (labelPosition == LimitLine.LimitLabelPosition.RIGHT_BOTTOM) {

                    limitLinePaint.setTextAlign(Paint.Align.RIGHT);
                    c.drawText(label, contentRect.getRight() - xOffset, position[1] + yOffset, limitLinePaint);

                } else if (labelPosition == LimitLine.LimitLabelPosition.LEFT_TOP) {

                    limitLinePaint.setTextAlign(Paint.Align.LEFT);
                    c.drawText(label, contentRect.getLeft() + xOffset, position[1] - yOffset + labelLineHeight, limitLinePaint);

                } else {
                    limitLinePaint.setTextAlign(Paint.Align.LEFT);
                    c.drawText(label, contentRect.getOffsetLeft() + xOffset, position[1] + yOffset, limitLinePaint);
                }
            }
        }
    }
}
