package chartutil;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Stand-in for the chart library's (MPAndroidChart, which no registry here serves) Utils class,
 * with the members its callers use: dp to pixels, text height, and the rounding of label
 * intervals.
 */
public final class Utils {

    private Utils() {
    }

    /** dp in pixels at the screen's density. */
    public static float convertDpToPixel(float dp) {
        // Reads the system density directly; the library's version needs Utils.init(context) first
        // and, without it, logs an error and returns dp unchanged.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    /** The height in pixels of text's bounds drawn with paint. */
    public static int calcTextHeight(Paint paint, String text) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.height();
    }

    /**
     * value rounded to one significant digit: 23.7 gives 20, 0.0347 gives 0.03, 96 gives 100.
     * 0, infinities and NaN give 0.
     */
    public static double roundToNextSignificant(double value) {
        if (value == 0 || Double.isInfinite(value) || Double.isNaN(value))
            return 0;
        double magnitude = Math.pow(10, Math.floor(Math.log10(Math.abs(value))));
        return Math.round(value / magnitude) * magnitude;
    }

    /** value with -0 made 0, so that a label never reads "-0". */
    public static double normalizeValue(double value) {
        return value == 0.0 ? 0.0 : value;
    }
}
