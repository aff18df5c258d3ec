/*
 * Static helpers that shrink a rectangle by insets and compare two rectangles edge by edge.
 */
package app.plot.support;

import android.graphics.RectF;

import layout.Insets;

public abstract class RectFs {

    public static RectF inset(RectF sourceRect, Insets insets) {
        RectF rectF = sourceRect;
        // Null insets return the source rectangle itself. Otherwise a new one is built: for
        // example, (0,0,100,50) with 10 on each side gives (10,10,90,40).
        if (insets != null) {
            rectF = new RectF(sourceRect.left + insets.getLeft(),
                sourceRect.top + insets.getTop(),
                sourceRect.right - insets.getRight(),
                sourceRect.bottom - insets.getBottom());
        }
        return rectF;
    }

    public static boolean equalBounds(RectF a, RectF b) {
        return (a.left == b.left)
            && (a.top == b.top)
            && (a.right == b.right)
            && (a.bottom == b.bottom);
    }
}
