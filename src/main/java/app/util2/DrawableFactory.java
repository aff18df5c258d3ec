/*
 * Builds a button background from a mask drawable. It makes two tinted copies, one plain and one
 * darker, and joins them in a StateListDrawable that shows the darker one while pressed.
 */
package app.util2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.core.content.ContextCompat;

/**
 * Drawables built in code.
 */
public abstract class DrawableFactory {

	/**
	 * The mask drawable filled with the colour, and with the colour darkened to 60% while
	 * pressed (as in the colour picker). Null when the mask cannot be loaded.
	 */
	public static StateListDrawable createColorDrawable(Context context, int maskId, int color) {
		Drawable mask = ContextCompat.getDrawable(context, maskId);
		// The constant state is needed to make the second, independent copy of the mask.
		if (mask == null || mask.getConstantState() == null) {
			return null;
		}
		// mutate keeps the colour filter off other drawables loaded from the same resource.
		Drawable normal = mask.mutate();
		normal.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		Drawable pressed = mask.getConstantState().newDrawable().mutate();
		pressed.setColorFilter(darker(color), PorterDuff.Mode.SRC_IN);
		StateListDrawable drawable = new StateListDrawable();
		// The pressed state goes first: the empty state set matches every state.
		drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
		drawable.addState(new int[]{}, normal);
		return drawable;
	}

	/** Each channel at 60%, alpha kept. */
	static int darker(int color) {
		int r = Math.round(((color >> 16) & 0xff) * 0.6f);
		int g = Math.round(((color >> 8) & 0xff) * 0.6f);
		int b = Math.round((color & 0xff) * 0.6f);
		// Trace: a channel of 200 gives 120 and 255 gives 153, while the alpha byte passes through
		// the 0xff000000 mask unchanged.
		return (color & 0xff000000) | (r << 16) | (g << 8) | b;
	}
}
