/*
 * RecyclerView that runs normal dispatch for every touch event but always reports it as consumed,
 * so parents treat each event as handled whatever the list did with it.
 */
package soltalio.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class NonScrollRecyclerView extends RecyclerView {
    public NonScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        super.dispatchTouchEvent(e);
        return true;
    }
}
