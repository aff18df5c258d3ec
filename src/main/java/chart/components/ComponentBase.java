/*
 * Holds the on-off switch that axes and the legend share; every part starts enabled.
 */
package chart.components;

/**
 * A part of a chart that can be switched off: an axis or the legend. A disabled part is not
 * drawn, but its settings still apply (a disabled value axis still fixes the scale).
 */
public class ComponentBase {
    protected boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
