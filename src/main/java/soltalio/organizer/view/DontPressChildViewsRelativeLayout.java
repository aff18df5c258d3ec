/*
 * RelativeLayout whose setPressed and setX overrides only forward to the superclass. Pressed state
 * and position therefore behave exactly as in a plain RelativeLayout.
 */
package soltalio.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class DontPressChildViewsRelativeLayout extends RelativeLayout {

    public DontPressChildViewsRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
    }

    @Override
    public void setX(float x) {
        super.setX(x);
    }
}
