/*
 * Contract through which shadow code sets a card's background and shadow padding and asks whether
 * padding applies.
 */
package app.shadow;

import android.graphics.drawable.Drawable;

public interface CardDelegate {
    void setCardBackground(Drawable drawable);

    boolean isPaddingEnabled();

    void setShadowPadding(int left, int top, int right, int bottom);
}
