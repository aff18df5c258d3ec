/*
 * Settings for the x axis, each with a getter and a setter. The defaults are 6 labels, grid lines
 * on and position TOP.
 */
package chart.components;

/**
 * The axis of the x indexes: where its labels go, about how many of them, and whether a grid
 * line is drawn at each label.
 */
public class XAxis extends ComponentBase {
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    protected int labelCount = 6;
    protected boolean drawGridLines = true;
    protected XAxisPosition position = XAxisPosition.TOP;

    /**
     * The wanted number of labels; at least 2. The chart labels every n-th index so that no
     * more than this many labels show.
     */
    public void setLabelCount(int count) {
        // Counts below 2 are raised to 2, so 1 or 0 gives 2.
        labelCount = Math.max(2, count);
    }

    public int getLabelCount() {
        return labelCount;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
