/*
 * Sets a view's visibility when an animation starts, and again when it ends. The visibility comes
 * from small codes given at construction, not from View constants. Cancel and repeat callbacks do
 * nothing. The two-argument callbacks pass through to the one-argument ones.
 */
package app.observer;

import android.animation.Animator;
import android.view.View;

public class VisibilityAnimatorListener implements Animator.AnimatorListener {

    final View view;
    /**
     * These are codes, not View constants: 1 is visible, 2 is invisible and 3 is gone (see
     * applyVisibility).
     */
    final int showVisibility;
    final int hideVisibility;

    public VisibilityAnimatorListener(View view, int showVisibility, int hideVisibility) {
        this.view = view;
        this.showVisibility = showVisibility;
        this.hideVisibility = hideVisibility;
    }

    @Override
    public void onAnimationStart(Animator animator) {
        applyVisibility(showVisibility);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        applyVisibility(hideVisibility);
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        /* Unused */
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        /* Unused */
    }

    void applyVisibility(int visibility) {
        // Any code other than 1, 2 or 3 leaves the view unchanged. For example, a hideVisibility
        // of 0 keeps the view as it was after the animation ends.
        switch (visibility) {
            case 1:
                view.setVisibility(View.VISIBLE);
                break;
            case 2:
                view.setVisibility(View.INVISIBLE);
                break;
            case 3:
                view.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * This overload and the one below pass on to the one-argument callbacks, which change
     * visibility.
     */
    @Override
    public void onAnimationStart(Animator animator, boolean b) {
        onAnimationStart(animator);
    }

    @Override
    public void onAnimationEnd(Animator animator, boolean b) {
        onAnimationEnd(animator);
    }
}
