/*
 * Groups the layout, margin and padding rectangles used for one plot area.
 */
package app.plot.support;

import android.graphics.RectF;

public class PlotRectSet {
    public PlotRectSet() {
        // With no arguments, all three fields refer to the single shared rectangle whose four
        // edges are 1.
        this(UNIT_RECT, UNIT_RECT, UNIT_RECT);
    }

    public PlotRectSet(RectF layoutRect, RectF marginRect, RectF paddingRect) {
        this.layoutRect = layoutRect;
        this.marginRect = marginRect;
        this.paddingRect = paddingRect;
    }

    public final RectF layoutRect;
    public final RectF marginRect;
    public final RectF paddingRect;

    static final RectF UNIT_RECT = new RectF(1, 1, 1, 1);
}
