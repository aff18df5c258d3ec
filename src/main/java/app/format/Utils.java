/*
 * Unit conversions that need no Context.
 */
package app.format;

import android.content.res.Resources;

/**
 * Unit conversions for the charts.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * Density-independent pixels to pixels with the system display's density.
     */
    public static float convertDpToPixel(float dp) {
        // Resources.getSystem() works without a Context and gives the system display's density. At
        // density 2.0, 8 dp is 16 px.
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
