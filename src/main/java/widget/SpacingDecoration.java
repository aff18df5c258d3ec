/*
 * Gives every item of a RecyclerView the same inset on all four sides, so two items end up one
 * full spacing apart.
 */
package widget;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts half the spacing on every side of each item, so neighbouring items are the full spacing
 * apart in both directions of a grid.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    final int halfSpacing;

    /**
     * @param spacing  pixels between two items
     */
    public SpacingDecoration(int spacing) {
        // Integer halving: a spacing of 5 gives 2 per side, so items end up 4 pixels apart. The
        // outer edges of the grid also get the half spacing.
        this.halfSpacing = spacing / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
