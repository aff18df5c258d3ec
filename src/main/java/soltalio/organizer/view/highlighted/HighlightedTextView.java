/*
 * Draws a translucent filled shape behind each character range in highlights, then lets the text
 * view draw its text on top. Ranges are clamped to the current text. The shapes come from the text
 * layout's selection path, so a range that wraps is covered line by line.
 */
package soltalio.organizer.view.highlighted;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;

/**
 * A text view that marks ranges of its text (search matches) with a background.
 */
public class HighlightedTextView extends AppCompatTextView {

    /**
     * Characters from start (inclusive) to end (exclusive).
     */
    public static class Range {
        public final int start;
        public final int end;

        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Null draws nothing; the list is read on each onDraw, so changes show the next time the view
     * draws.
     */
    public ArrayList<Range> highlights;
    final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path highlightPath = new Path();

    public HighlightedTextView(Context context) {
        this(context, null);
    }

    public HighlightedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        highlightPaint.setColor(0x66ffd54f);
        highlightPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final Layout layout = getLayout();
        if (highlights != null && layout != null) {
            final int length = getText().length();
            canvas.save();
            // Layout coordinates start at the text area, inside padding and compound drawables, so
            // the canvas is shifted by the total padding.
            canvas.translate(getTotalPaddingLeft(), getTotalPaddingTop());
            for (Range range : highlights) {
                // Example with 10 characters: (8, 15) becomes (8, 10); (12, 20) becomes (10, 10)
                // and a reversed (5, 3) becomes (5, 5), both then skipped.
                final int start = Math.max(0, Math.min(range.start, length));
                final int end = Math.max(start, Math.min(range.end, length));
                if (start < end) {
                    // The one Path is reused, so it is cleared to keep earlier ranges from being
                    // drawn again.
                    highlightPath.reset();
                    layout.getSelectionPath(start, end, highlightPath);
                    canvas.drawPath(highlightPath, highlightPaint);
                }
            }
            canvas.restore();
        }
        // Drawing the highlights first leaves them under the text.
        super.onDraw(canvas);
    }
}
