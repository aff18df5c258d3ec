/*
 * Paints soft drop shadows with gradients: radial ones for rounded corners and linear ones for
 * straight edges, each drawn under a caller-supplied matrix. Three shades derived from one shadow
 * color, at alpha 68, 20 and 0, feed both gradients, and setShadowColor can change them later.
 * Both draw methods modify the rectangle they are given, so the caller's rect no longer holds its
 * original value afterward.
 */
package app.shadow;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

import androidx.core.graphics.ColorUtils;

public class ShadowPainter {
    /**
     * Stop and color arrays are static, shared by all instances and overwritten on every draw
     * call.
     */
    private static final float[] linearStops = new float[]{0.0f, .5f, 1f};
    private static final int[] linearColors = new int[3];

    /**
     * Stops 1 and 2 are replaced on each call from the shadow size.
     */
    private static final float[] radialStops = new float[]{0.0f, 0.0f, .5f, 1f};
    private static final int[] radialColors = new int[4];

    private int startColor;
    private int midColor;
    private int transparentColor;

    private final Path cornerPath = new Path();

    private Paint clearPaint = new Paint();

    private final Paint shadowPaint = new Paint();
    private final Paint cornerShadowPaint;
    private final Paint edgeShadowPaint;

    public ShadowPainter() {
        // Uses a fixed default shadow color.
        this(-16777216);
    }

    public ShadowPainter(int shadowColor) {
        // Runs before the other paints exist; it only touches shadowPaint, which its field
        // initializer has already created.
        setShadowColor(shadowColor);
        clearPaint.setColor(0);

        cornerShadowPaint = new Paint(Paint.DITHER_FLAG);
        cornerShadowPaint.setStyle(Paint.Style.FILL);
        // Copy keeps the dither flag and fill style.
        edgeShadowPaint = new Paint(cornerShadowPaint);
    }

    /**
     * Draws one rounded corner's shadow as a pie slice filled by a radial gradient; with a
     * non-negative sweep the corner's own pie is clipped out and the gradient runs from the start
     * color at the card edge to transparent at the outer rim.
     */
    public void drawCornerShadow(Canvas canvas, Matrix matrix, RectF cornerRect,
                                 int shadowSize, float startAngle, float sweepAngle) {
        // a negative sweep draws the gradient inverted and does not clear the arc's inside
        boolean quickReject = sweepAngle < 0;

        Path path = cornerPath;
        if (quickReject) {
            radialColors[0] = 0;
            radialColors[1] = transparentColor;
            radialColors[2] = midColor;
            radialColors[3] = startColor;
        } else {
            path.rewind();
            path.moveTo(cornerRect.centerX(), cornerRect.centerY());
            path.arcTo(cornerRect, startAngle, sweepAngle);
            path.close();

            // Grows the caller's rect by shadowSize on every side.
            cornerRect.inset(-shadowSize, -shadowSize);
            radialColors[0] = 0;
            radialColors[1] = startColor;
            radialColors[2] = midColor;
            radialColors[3] = transparentColor;
        }

        float radius = cornerRect.width() / 2.0f;
        // Guards the division below against an empty or inverted rect.
        if (radius <= 0) {
            return;
        }
        // With radius 20 and shadowSize 8, u0 = 0.6 and u1 = 0.8: clear up to 60% of the radius,
        // start color at 60%, mid at 80% and clear at the rim.
        float u0 = 1f - shadowSize / radius;
        float u1 = u0 + ((1f - u0) / 2f);

        radialStops[1] = u0;
        radialStops[2] = u1;

        cornerShadowPaint.setShader(new RadialGradient(cornerRect.centerX(), cornerRect.centerY(),
                radius,
                radialColors,
                radialStops,
                Shader.TileMode.CLAMP));

        canvas.save();
        canvas.concat(matrix);

        if (!quickReject) {
            // Excludes the corner's inner pie so the shadow is painted only outside the card.
            canvas.clipPath(path, Region.Op.DIFFERENCE);
            canvas.drawPath(path, clearPaint);
        }
        canvas.drawArc(cornerRect, startAngle, sweepAngle, true, cornerShadowPaint);
        canvas.restore();
    }

    /**
     * @param canvas                Canvas to draw on
     * @param matrix                Transformation matrix
     * @param bounds                Bounds of the edge shadow
     */
    public void drawEdgeShadow(Canvas canvas, Matrix matrix, RectF bounds,
                               int shadowSize) {
        // Grows the rect upward by shadowSize: top 10, bottom 20 and size 4 become top 6, bottom
        // 20. The caller's rect is modified.
        bounds.bottom += shadowSize;
        bounds.offset(0, -shadowSize);

        linearColors[0] = transparentColor;
        linearColors[1] = this.midColor;
        linearColors[2] = this.startColor;

        // Vertical gradient from transparent at the top through the mid shade to the start color
        // at the bottom.
        edgeShadowPaint.setShader(new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom,
                linearColors, linearStops, Shader.TileMode.CLAMP));

        canvas.save();
        canvas.concat(matrix);

        canvas.drawRect(bounds, edgeShadowPaint);
        canvas.restore();
    }

    public Paint getShadowPaint() {
        return shadowPaint;
    }

    /**
     * Keeps the color's RGB and replaces only its alpha: 68 for start, 20 for mid, 0 for
     * transparent; shadowPaint takes the start shade.
     */
    public void setShadowColor(int shadowColor) {
        this.startColor = ColorUtils.setAlphaComponent(shadowColor, 68);
        this.midColor = ColorUtils.setAlphaComponent(shadowColor, 20);
        this.transparentColor = ColorUtils.setAlphaComponent(shadowColor, 0);
        shadowPaint.setColor(this.startColor);
    }
}
