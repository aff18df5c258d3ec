package chartutil;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;

/**
 * Stand-in for the chart library's (MPAndroidChart, which no registry here serves) limit line
 * class, with the members its callers use: a line across the chart at one value, with an
 * optional label at one of its ends. Widths and sizes are in pixels.
 */
public class LimitLine {

    /** Which end of the line the label stands at, and on which side of it. */
    public enum LimitLabelPosition {
        LEFT_TOP, LEFT_BOTTOM, RIGHT_TOP, RIGHT_BOTTOM
    }

    protected final float limit;
    protected final String label;
    /**
     * With no setters in this stub, the line colour and width, the dash, the text style, colour
     * and size, and the label position always keep these defaults, whereas the library's LimitLine
     * lets callers set each.
     */
    protected int lineColor = Color.RED;
    protected float lineWidth = Utils.convertDpToPixel(2f);
    protected DashPathEffect dashPathEffect = null;
    protected Paint.Style textStyle = Paint.Style.FILL_AND_STROKE;
    protected int textColor = Color.BLACK;
    protected float textSize = Utils.convertDpToPixel(9f);
    protected LimitLabelPosition labelPosition = LimitLabelPosition.RIGHT_TOP;

    public LimitLine(float limit, String label) {
        this.limit = limit;
        this.label = label;
    }

    public float getLimit() {
        return limit;
    }

    public String getLabel() {
        return label;
    }

    public int getLineColor() {
        return lineColor;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public DashPathEffect getDashPathEffect() {
        return dashPathEffect;
    }

    public Paint.Style getTextStyle() {
        return textStyle;
    }

    public int getTextColor() {
        return textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public LimitLabelPosition getLabelPosition() {
        return labelPosition;
    }
}
