package app.util2;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.core.content.ContextCompat;

/**
 * Miscellaneous view utilities.
 *
 */
public abstract class ViewUtils {

	/**
	 * Recursively accumulate the offset of a child within a parent context.  This is a
	 * useful method for determining the offset of a grandchild (or greater) view within
	 * a parent that doesn't contain a pointer to that child.
	 *
	 * @param rootViewGroup the root ViewGroup
	 * @param parent        the current parent to accumulate
	 * @param child         the current child view
	 * @param offset        the Point to add offsets to, starting with {0, 0}
	 */
	static void accumulateOffset(ViewGroup rootViewGroup, ViewParent parent, View child, Point offset) {
		// Offsets add up relative to each parent, so the walk climbs one level per call and stops
		// at rootViewGroup.
		offset.x += child.getLeft();;
		offset.y += child.getTop();

		ViewGroup parentGroup = (parent instanceof ViewGroup) ? (ViewGroup) parent : null;
		// Stops below rootViewGroup, so the total is relative to its content; if the root is never
		// reached, offsets are added up to the topmost ViewGroup.
		if (parentGroup != null && parentGroup != rootViewGroup) {
			accumulateOffset(rootViewGroup, parentGroup.getParent(), parentGroup, offset);
		}
	}

	/**
	 * Create a {@link StateListDrawable} derived from a pressed state of a light
	 * colour of the same drawable used in the main state.
	 *
	 * @param context     the current app context
	 * @param id          the drawable id
	 * @param color       the main drawable colour
	 * @param lightColor  the pressed state colour (usually a lighter shade of the main)
	 * @return the {@link StateListDrawable}
	 */
	public static StateListDrawable createPressedDrawable(Context context, int id, int color, int lightColor) {
		// fetch the two colour shades so we can use selectable backgrounds.
		Drawable regularBackground = ContextCompat.getDrawable(context, id);
		if (regularBackground instanceof GradientDrawable) {
			((GradientDrawable) regularBackground.mutate()).setColor(color);
		}
		// The pressed copy is mutated so that setting its colour does not change the regular
		// drawable, which shares the same constant state.
		Drawable pressedBackground = regularBackground.getConstantState().newDrawable().mutate();
		if (pressedBackground instanceof GradientDrawable) {
			((GradientDrawable) pressedBackground).setColor(lightColor);
		}
		StateListDrawable backgroundSelector = new StateListDrawable();
		// The pressed state must be added before the empty, match-all state, because a
		// StateListDrawable uses the first state that matches.
		backgroundSelector.addState(new int[]{android.R.attr.state_pressed}, pressedBackground);
		backgroundSelector.addState(new int[]{}, regularBackground);
		return backgroundSelector;
	}

	/**
	 * Attempt to scroll a view into view.
	 *
	 * @param scroller       the scrollable container
	 * @param summaryView    the view to attempt to scroll into view
	 */
	public static void scrollIntoView(ViewGroup scroller, View summaryView) {
		Rect hit = new Rect();
		scroller.getDrawingRect(hit);

		Point childOffset = new Point();
		accumulateOffset(scroller, summaryView.getParent(), summaryView, childOffset);
		Rect childRect = new Rect(childOffset.x, childOffset.y, childOffset.x + summaryView.getWidth(), childOffset.y + summaryView.getHeight());

		// A child taller than the visible area scrolls so its bottom edge shows; the bottom is
		// checked before the top.
		if (!hit.contains(childRect)) {
			int deltaY;
			if (childRect.bottom > hit.bottom)
				deltaY = childRect.bottom - hit.bottom;
			else if (childRect.top < hit.top)
				deltaY = childRect.top - hit.top;
			else
				return;
			scroller.scrollBy(0, deltaY);
		}
	}

	public static void applyBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	public static void applyPressedBackground(View view, int id, int color, int lightColor) {
		StateListDrawable backgroundSelector = ViewUtils.createPressedDrawable(view.getContext(), id, color, lightColor);
		applyBackground(view, backgroundSelector);
	}
}
