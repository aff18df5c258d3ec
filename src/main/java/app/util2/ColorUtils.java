/*
 * Keeps one fixed palette and derives shades from any ARGB int. The alpha helpers replace the top
 * byte, and lighter averages each channel with 255. The light tests blend the colour over white
 * before taking its YIQ brightness.
 */
package app.util2;

import java.util.Random;

/**
 * ARGB colour helpers: the category palette, alpha shades and light/dark tests.
 */
public abstract class ColorUtils {

	/**
	 * The colours a category or section can take. Entry 0 stands for "no colour" and is
	 * transparent; ColorPickerDialog lays the entries out as 3 + 5 + 5 + 5.
	 */
	static final int[] PALETTE = {
			0x00000000,
			0xfff44336, 0xffe91e63, 0xff9c27b0, 0xff673ab7, 0xff3f51b5, 0xff2196f3,
			0xff03a9f4, 0xff00bcd4, 0xff009688, 0xff4caf50, 0xff8bc34a, 0xffcddc39,
			0xffffeb3b, 0xffffc107, 0xffff9800, 0xffff5722, 0xff795548,
	};

	/** The palette's blue, given to a new category until another colour is picked. */
	static final int DEFAULT_INDEX = 6;

	/** Brightness limits, 0 to 255, of a colour seen over white. */
	static final int LIGHT = 186;
	static final int MODERATELY_LIGHT = 128;

	static final Random random = new Random();

	/** A copy of the palette, so a caller cannot change it. */
	public static int[] palette() {
		return PALETTE.clone();
	}

	public static int defaultColor() {
		return PALETTE[DEFAULT_INDEX];
	}

	/** One of the palette's colours, never the "no colour" entry. */
	public static int randomColor() {
		// nextInt gives 0 to length-2, so adding 1 reaches every entry but the first.
		return PALETTE[1 + random.nextInt(PALETTE.length - 1)];
	}

	/** A colour is shown only if it is not fully transparent. */
	public static boolean isValid(int color) {
		return (color >>> 24) != 0;
	}

	/**
	 * "#RRGGBB" (opaque), "#AARRGGBB" or a decimal ARGB int as stored; anything else gives null.
	 */
	public static Integer parseColor(String text) {
		if (text == null) {
			return null;
		}
		String value = text.trim();
		try {
			if (value.startsWith("#")) {
				String hex = value.substring(1);
				if (hex.length() == 6) {
					// Long parsing accepts values above 0x7fffffff, which Integer.parseInt
					// rejects; the cast keeps the low 32 bits. "#ff0000" gives 0xffff0000.
					return (int) (Long.parseLong(hex, 16) | 0xff000000L);
				}
				if (hex.length() == 8) {
					return (int) Long.parseLong(hex, 16);
				}
				return null;
			}
			// Opaque colours are stored as negative ints, which this accepts: -1 is opaque white.
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** The same colour at 80%, 25% and 10% opacity. */
	public static int highAlpha(int color) {
		return withAlpha(color, 0xcc);
	}

	public static int lowAlpha(int color) {
		return withAlpha(color, 0x40);
	}

	public static int veryLowAlpha(int color) {
		return withAlpha(color, 0x1a);
	}

	static int withAlpha(int color, int alpha) {
		// The old alpha is dropped whatever it was: withAlpha(0x80123456, 0x40) is 0x40123456.
		return (color & 0x00ffffff) | (alpha << 24);
	}

	/** Halfway to white, keeping the alpha. */
	public static int lighter(int color) {
		int r = (color >> 16) & 0xff;
		int g = (color >> 8) & 0xff;
		int b = color & 0xff;
		// Black, 0xff000000, becomes 0xff7f7f7f, since (0+255)/2 is 127.
		return (color & 0xff000000) | (((r + 255) / 2) << 16) | (((g + 255) / 2) << 8) | ((b + 255) / 2);
	}

	/**
	 * Light enough for gray icons and text on it. A translucent colour is judged as it looks over
	 * white.
	 */
	public static boolean isLight(int color) {
		return brightness(color) >= LIGHT;
	}

	/** Light enough for black text rather than white. */
	public static boolean isModeratelyLight(int color) {
		return brightness(color) >= MODERATELY_LIGHT;
	}

	/** The YIQ brightness, 0 to 255, of the colour drawn over white. */
	static int brightness(int color) {
		int a = (color >>> 24) & 0xff;
		int r = over(((color >> 16) & 0xff), a);
		int g = over(((color >> 8) & 0xff), a);
		int b = over((color & 0xff), a);
		// Fully transparent reads as white, 255, so it counts as light. Black at alpha 0x80 gives
		// channels of 255*127/255=127 and a brightness of 127, just under MODERATELY_LIGHT.
		return (r * 299 + g * 587 + b * 114) / 1000;
	}

	static int over(int channel, int alpha) {
		// An integer blend: the channel is weighted by alpha and white by the rest, so alpha 255
		// returns the channel unchanged.
		return (channel * alpha + 255 * (255 - alpha)) / 255;
	}
}
