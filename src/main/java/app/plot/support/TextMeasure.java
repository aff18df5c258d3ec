/*
 * Measures the bounds of a string drawn with a given Paint, using the font's full line height
 * instead of the glyph height.
 */
package app.plot.support;

import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Use this class to measure dimensions of strings to be rendered.
 */
public abstract class TextMeasure {

    public static Rect measureText(
        String text,
        Paint paint
    ) {
        Rect bounds = new Rect();
        // Null or empty text gives null rather than an empty Rect.
        if ((text == null) || (text.length() == 0))
            return null;
        paint.getTextBounds(text, 0, text.length(), bounds);
        // With ascent -20 and descent 5 the height is 25, whatever glyphs the string holds.
        bounds.bottom = bounds.top + (int) getTextHeight(paint);
        return bounds;
    }

    static public float getTextHeight(Paint paint)  {
        Paint.FontMetrics metrics = paint.getFontMetrics();
        return metrics.descent + (-metrics.ascent);
    }
}
