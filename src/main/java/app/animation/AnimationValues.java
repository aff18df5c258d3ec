/*
 * Holds a start and end scale factor, both 1 by default so nothing is scaled, plus an update
 * listener given at construction; subclasses can change the protected scales.
 */
package app.animation;

import android.animation.ValueAnimator;

public class AnimationValues {

    protected float startScale = 1f;

    protected float endScale = 1f;

    ValueAnimator.AnimatorUpdateListener listener;

    public AnimationValues(ValueAnimator.AnimatorUpdateListener listener) {
        this.listener = listener;
    }

    public float getEndScale() {
        return endScale;
    }

    public float getStartScale() {
        return startScale;
    }

}
