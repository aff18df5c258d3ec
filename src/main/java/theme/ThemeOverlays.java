/*
 * Gives a view a context that carries its Material theme overlay. wrapWithTheme reads
 * materialThemeOverlay from the attributes or the default style, and wraps the context in a
 * ContextThemeWrapper with that style unless the context already uses it. It then applies any
 * android:theme or app theme attribute on top.
 */
package theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.google.android.material.R;

public abstract class ThemeOverlays {
	private static int getThemeResourceId(Context context, AttributeSet attrs) {
		int[] attrIds = THEME_ATTRS;
		TypedArray a = context.obtainStyledAttributes(attrs, attrIds);
		int androidTheme = a.getResourceId(0, 0);
		int appTheme = a.getResourceId(1, 0);
		a.recycle();
		// android:theme wins over the app theme attribute when both are set.
		return androidTheme == 0 ? appTheme : androidTheme;
	}

	private static int getStyleResourceId(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		int[] attrIds = STYLE_ATTRS;
		TypedArray a = context.obtainStyledAttributes(attrs, attrIds, defStyleAttr, defStyleRes);
		int styleId = a.getResourceId(0, 0);
		a.recycle();
		return styleId;
	}

	public static Context wrapWithTheme(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		int styleId = getStyleResourceId(context, attrs, defStyleAttr, defStyleRes);
		boolean alreadyApplied = context instanceof ContextThemeWrapper
				&& ((ContextThemeWrapper)context).getThemeResId() == styleId;
		if (styleId != 0 && !alreadyApplied) {
			Context wrapped = new ContextThemeWrapper(context, styleId);
			int themeOverlay = getThemeResourceId(context, attrs);
			if (themeOverlay != 0) {
				// With force set to true, the view's own theme overrides the overlay's values.
				wrapped.getTheme().applyStyle(themeOverlay, true);
			}
			return wrapped;
		}
		return context;
	}

	private static final int[] THEME_ATTRS = new int[]{android.R.attr.theme, R.attr.theme};
	private static final int[] STYLE_ATTRS = new int[]{R.attr.materialThemeOverlay};
}
