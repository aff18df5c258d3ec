/*
 * Picks black or white to contrast with a given color, returning black when no color is given.
 */
package app.util;

import android.graphics.Color;

import app.util2.ColorUtils;

public abstract class ColorUtil {
    public static int contrastColor(int color) {
        return ColorUtils.isModeratelyLight(color) ? Color.BLACK : Color.WHITE;
    }
    public static int nullableContrastColor(Integer color) {
        return color != null ? contrastColor(color) : Color.BLACK;
    }

}
