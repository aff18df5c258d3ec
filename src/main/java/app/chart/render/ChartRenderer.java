package app.chart.render;

/**
 * Base class for chart renderers: holds the float buffer and the shared
 * state used by subclasses while filling it.
 */
public abstract class ChartRenderer {

    /** Float buffer filled by the concrete renderer.
     *  Format depends on the concrete renderer — see each subclass. */
    public final float[] buffer;

    /** Scale factors used while filling the buffer. */
    protected float scaleX = 1f;
    protected float scaleY = 1f;

    /** Visible range of entries. */
    protected int visibleStart = 0;
    protected int visibleEnd = 0;

    /** Write position in the float buffer. */
    protected int writeIndex = 0;

    /**
     * The size is fixed for the renderer's life; writing past bufferSize floats throws
     * ArrayIndexOutOfBoundsException, so size it for the largest fill.
     */
    public ChartRenderer(int bufferSize) {
        buffer = new float[bufferSize];
    }

    /** Set the visible start index; negative values become 0. */
    public void setVisibleStart(int start) {
        // Only the lower bound is clamped; nothing keeps start at or below end or inside the data.
        visibleStart = start < 0 ? 0 : start;
    }

    /** Set the visible end index; negative values become 0. */
    public void setVisibleEnd(int end) {
        visibleEnd = end < 0 ? 0 : end;
    }

    /** Reset the write index without clearing the buffer. */
    public void resetWriteIndex() {
        // Subclasses call this at the end of every fill, so the buffer keeps the last fill and the
        // next fill starts at index 0.
        writeIndex = 0;
    }

    /** Set the scale factors used while filling the buffer. */
    public void setScale(float scaleX, float scaleY) {
        this.scaleX = scaleX;
        this.scaleY = scaleY;
    }

    /**
     * Get the buffer capacity (in floats).
     */
    public int getCapacity() {
        return buffer.length;
    }
}
