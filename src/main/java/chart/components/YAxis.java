/*
 * Settings for a value axis, plus the label values a renderer computed. Most fields are fixed
 * defaults read through getters. axisMaximum is NaN until it is set. entries, entryCount and
 * decimals are public fields that getFormattedLabel reads to print a label. Sizes come from the
 * system display density, so they are already in pixels when the class loads.
 */
package chart.components;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import chartutil.LimitLine;

/**
 * The value axis of a chart; a data set is drawn against the left or the right one. Without a
 * maximum set, the axis reaches a little above the highest value drawn against it.
 */
public class YAxis extends ComponentBase {
    public enum AxisDependency {
        LEFT, RIGHT
    }

    /** Where the labels stand: outside the content rect, or just inside it. */
    public enum LabelPosition {
        OUTSIDE_CHART, INSIDE_CHART
    }

    /**
     * NaN marks that no maximum is set. hasAxisMaximum tests for it with isNaN, since NaN equals
     * nothing, not even NaN.
     */
    protected float axisMaximum = Float.NaN;

    public void setAxisMaximum(float max) {
        axisMaximum = max;
    }

    public boolean hasAxisMaximum() {
        return !Float.isNaN(axisMaximum);
    }

    public float getAxisMaximum() {
        return axisMaximum;
    }

    /** The label values a renderer computed; only the first entryCount slots are valid. */
    public float[] entries = new float[]{};
    /**
     * The array can be longer than entryCount, so entryCount, not entries.length, bounds the
     * labels.
     */
    public int entryCount;
    /** The digits after the point each label shows. */
    public int decimals;

    /**
     * Read once from the system resources when the class loads. The dp defaults below are
     * multiplied by it, so at a density of 2 the text is 20 px.
     */
    private static final float DENSITY = Resources.getSystem().getDisplayMetrics().density;

    protected AxisDependency axisDependency = AxisDependency.LEFT;
    protected LabelPosition labelPosition = LabelPosition.OUTSIDE_CHART;
    protected boolean inverted = false;
    protected int labelCount = 6;
    protected boolean forceLabels = false;
    protected boolean showOnlyMinMax = false;
    protected boolean drawTopYLabelEntry = true;
    protected boolean drawLabels = true;
    protected boolean drawAxisLine = true;
    protected boolean drawGridLines = true;
    protected Typeface typeface = null;
    /** Sizes, widths and offsets are in pixels. */
    protected float textSize = 10f * DENSITY;
    protected int textColor = Color.BLACK;
    protected float xOffset = 5f * DENSITY;
    protected float yOffset = 0f;
    protected int axisLineColor = Color.GRAY;
    protected float axisLineWidth = DENSITY;
    protected int gridColor = Color.GRAY;
    protected float gridLineWidth = DENSITY;
    protected DashPathEffect gridDashPathEffect = null;
    /**
     * getLimitLines hands out this list itself, so adding to the returned list adds a limit line
     * to the axis.
     */
    protected final List<LimitLine> limitLines = new ArrayList<>();

    /** The label at index with the axis' decimals; "" past the valid entries. */
    public String getFormattedLabel(int index) {
        // Guarding on entryCount keeps stale slots past it from being shown.
        if (index < 0 || index >= entryCount)
            return "";
        // Trace: decimals 2 builds "%.2f", so 3.14159 prints as "3.14", with the device locale's
        // decimal separator.
        return String.format(Locale.getDefault(), "%." + decimals + "f", entries[index]);
    }

    public AxisDependency getAxisDependency() {
        return axisDependency;
    }

    public LabelPosition getLabelPosition() {
        return labelPosition;
    }

    /** Whether the largest value is drawn at the bottom. */
    public boolean isInverted() {
        return inverted;
    }

    public int getLabelCount() {
        return labelCount;
    }

    /** Whether exactly labelCount evenly spaced labels are drawn from min to max. */
    public boolean isForceLabels() {
        return forceLabels;
    }

    public boolean isShowOnlyMinMax() {
        return showOnlyMinMax;
    }

    public boolean isDrawTopYLabelEntry() {
        return drawTopYLabelEntry;
    }

    public boolean isDrawLabels() {
        return drawLabels;
    }

    public boolean isDrawAxisLine() {
        return drawAxisLine;
    }

    public boolean isDrawGridLines() {
        return drawGridLines;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public float getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getXOffset() {
        return xOffset;
    }

    public float getYOffset() {
        return yOffset;
    }

    public int getAxisLineColor() {
        return axisLineColor;
    }

    public float getAxisLineWidth() {
        return axisLineWidth;
    }

    public int getGridColor() {
        return gridColor;
    }

    public float getGridLineWidth() {
        return gridLineWidth;
    }

    public DashPathEffect getGridDashPathEffect() {
        return gridDashPathEffect;
    }

    public List<LimitLine> getLimitLines() {
        return limitLines;
    }
}
