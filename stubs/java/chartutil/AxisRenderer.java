package chartutil;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Stand-in for the chart library's (MPAndroidChart, which no registry here serves) axis renderer
 * base class, with the members its subclasses use: the view port whose content rect the axis is
 * drawn along, the transformer from values to pixels, and one paint for each part drawn.
 */
public abstract class AxisRenderer {

    protected final ViewPortHandler contentRect;
    protected final Transformer transformer;
    protected final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint axisLinePaint = new Paint();
    protected final Paint gridPaint = new Paint();
    protected final Paint limitLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public AxisRenderer(ViewPortHandler viewPortHandler, Transformer trans) {
        contentRect = viewPortHandler;
        transformer = trans;
        // Only styles are set: the library's renderer also makes grid lines gray at alpha 90 and
        // both strokes 1 px wide, while these stay opaque black hairlines.
        axisLinePaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStyle(Paint.Style.STROKE);
        limitLinePaint.setStyle(Paint.Style.STROKE);
    }

    public abstract void renderAxisLabels(Canvas c);

    public abstract void renderAxisLine(Canvas c);

    public abstract void renderGridLines(Canvas c);

    public abstract void renderLimitLines(Canvas c);
}
