/*
 * Lets the first child be dragged sideways by translation and slides it back when the gesture
 * ends. onInterceptTouchEvent watches gestures that start on the children and takes one over once
 * it is clearly horizontal; from then on onTouchEvent moves the content. downX, downY and dragging
 * are shared by both handlers and close(), and the offset is always measured from the original
 * down point.
 */
package soltalio.organizer.view.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A container whose content can be dragged sideways. A horizontal drag past the touch slop is
 * taken from the children (unless the intercept listener refuses it) and moves the content with
 * the finger; on release the content slides back. close() slides it back at once, for example
 * after the panel's component has been removed.
 */
public class SwipeLayout extends FrameLayout {

    public interface InterceptTouchListener {
        /** Whether the layout may take this touch from its children. */
        boolean onInterceptTouch(MotionEvent event);
    }

    /**
     * Scaled slop: the distance in pixels a finger must move before it counts as a drag.
     */
    final int touchSlop;
    InterceptTouchListener interceptListener;
    float downX;
    float downY;
    boolean dragging;

    public SwipeLayout(Context context) {
        this(context, null);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnInterceptTouchListener(InterceptTouchListener listener) {
        interceptListener = listener;
    }

    /**
     * Only the first child moves; any others stay where they are.
     */
    View getContent() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /**
     * Slides the content back to its place.
     */
    public void close() {
        dragging = false;
        View content = getContent();
        if (content != null && content.getTranslationX() != 0) {
            // An animation starts only when the content is off its place, sliding it back over 150
            // ms.
            content.animate().translationX(0).setDuration(150).start();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // The move must pass the slop and be more than twice the vertical move: with slop
                // 16, dx 30 and dy 10 is taken (30 > 20), while dx 30 and dy 20 is not (30 < 40),
                // leaving vertical scrolls to the parent.
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) * 2
                        && (interceptListener == null || interceptListener.onInterceptTouch(event))) {
                    dragging = true;
                    // Keeps a scrolling parent from taking the gesture back while the content is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                    // Returning true sends the rest of the gesture to onTouchEvent, and the
                    // children get a cancel.
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View content = getContent();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                // Claiming the down when no child took it makes the later moves come here.
                return true;
            case MotionEvent.ACTION_MOVE:
                // No listener and no vertical ratio are checked here; this matters only when the
                // gesture came straight here, since after an interception dragging is already
                // true.
                if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                if (dragging && content != null) {
                    // The offset is the full distance from the down point, so the content follows
                    // the finger.
                    content.setTranslationX(event.getX() - downX);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling always slides the content back; nothing holds it open.
                close();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
