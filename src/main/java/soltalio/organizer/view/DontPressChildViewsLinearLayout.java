/*
 * LinearLayout that drops every pressed-state change by leaving setPressed empty, so touches never
 * show as pressed here.
 */
package soltalio.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class DontPressChildViewsLinearLayout extends LinearLayout {

    public DontPressChildViewsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setPressed(boolean pressed) {
        // ignored: neither this layout nor its children take the pressed state
    }

}
