/*
 * RecyclerView that reports every ACTION_DOWN to an optional listener before normal dispatch. The
 * caller sees the start of each gesture even when a child or the list consumes it. The dispatch
 * result is returned unchanged.
 */
package soltalio.organizer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class DispatchRecyclerView extends RecyclerView {

    public DispatchRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface DownTouchListener {
        void onDownTouch(MotionEvent event);
    }

    /**
     * Null means no callback, and each setter call replaces the previous listener.
     */
    DownTouchListener downTouchListener;

    public void setDispatchDownTouchListener(DownTouchListener downTouchListener) {
        this.downTouchListener = downTouchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (downTouchListener != null) {
                downTouchListener.onDownTouch(event);
            }
        }
        return super.dispatchTouchEvent(event);
    }
}
