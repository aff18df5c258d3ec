/*
 * Checks ColorUtils' palette for the colour picker, its alpha and lightening helpers, the
 * lightness tests behind text and icon contrast, and the parsing of stored colour text.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ColorUtilsTest {

    @Test
    public void paletteFitsThePickerAndStartsWithNoColour() {
        int[] palette = ColorUtils.palette();
        // ColorPickerDialog shows 3 + 5n swatches.
        assertEquals(0, (palette.length - 3) % 5);
        assertFalse(ColorUtils.isValid(palette[0]));
        for (int i = 1; i < palette.length; i++) {
            assertTrue(ColorUtils.isValid(palette[i]));
        }
        // Writing into the returned array must not change what the next palette() call gives.
        palette[1] = 0;
        assertTrue(ColorUtils.isValid(ColorUtils.palette()[1]));
        assertTrue(ColorUtils.isValid(ColorUtils.defaultColor()));
        for (int i = 0; i < 50; i++) {
            assertTrue(ColorUtils.isValid(ColorUtils.randomColor()));
        }
    }

    @Test
    public void alphaShadesKeepTheColour() {
        // Each alpha helper replaces the alpha byte with a fixed level (0xcc, 0x40, 0x1a),
        // whatever the input alpha, and keeps the RGB bytes.
        assertEquals(0xcc123456, ColorUtils.highAlpha(0xff123456));
        assertEquals(0x40123456, ColorUtils.lowAlpha(0x00123456));
        assertEquals(0x1a123456, ColorUtils.veryLowAlpha(0x80123456));
        // lighter moves each channel halfway to 255, rounding down: (0 + 255) / 2 = 0x7f, (0x10 +
        // 255) / 2 = 0x87, (0x30 + 255) / 2 = 0x97.
        assertEquals(0xff7f8797, ColorUtils.lighter(0xff001030));
    }

    @Test
    public void lightnessIsJudgedOverWhite() {
        assertTrue(ColorUtils.isLight(0xffffffff));
        assertFalse(ColorUtils.isModeratelyLight(0xff000000));
        // Mid gray: light enough for black text, too dark for gray icons.
        assertTrue(ColorUtils.isModeratelyLight(0xff999999));
        assertFalse(ColorUtils.isLight(0xff999999));
        // Black at 10% opacity over white looks light.
        assertTrue(ColorUtils.isLight(0x1a000000));
    }

    @Test
    public void parsesHexAndStoredInts() {
        assertEquals(Integer.valueOf(0xff112233), ColorUtils.parseColor("#112233"));
        assertEquals(Integer.valueOf(0x80112233), ColorUtils.parseColor("#80112233"));
        assertEquals(Integer.valueOf(-16776961), ColorUtils.parseColor("-16776961"));
        assertNull(ColorUtils.parseColor("blue"));
        assertNull(ColorUtils.parseColor("#123"));
        assertNull(ColorUtils.parseColor(null));
    }
}
