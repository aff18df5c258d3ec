/*
 * Line chart data set that adds circle markers, an optional dash effect and a second cubic
 * intensity to the line and radar settings. Circle colours work like the base colours: one default
 * entry, read cyclically by index. Radius and intensity are adjusted in their setters, dp
 * conversion for the radius and clamping for the intensity, while the field defaults are stored
 * unadjusted.
 */
package chart.data;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import app.format.Utils;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet extends LineRadarDataSet
{
    List<Integer> circleColors = null;
    int circleHoleColor = Color.WHITE;
    float circleRadius = 8f;
    float cubicIntensity2 = 0.2f;
    DashPathEffect dashPathEffect = null;
    boolean drawCircles = true;
    boolean drawCircleHole = false;
    boolean cubicEnabled = true;

    public LineDataSet(List<Entry> yVals, String label)
    {
        super(yVals, label);

        this.circleColors = new ArrayList<Integer>();

        // default colors
        circleColors.add(Color.rgb(140, 234, 255));
    }

    /**
     * Wraps by modulo, so a single colour is used for every circle; an empty list after
     * resetCircleColors() makes this fail.
     */
    public int getCircleColorAt(int index)
    {
        return circleColors.get(index % circleColors.size());
    }

    public int getCircleHoleColor()
    {
        return circleHoleColor;
    }

    public float getCircleRadius()
    {
        return circleRadius;
    }

    public float getCubicIntensity2()
    {
        return cubicIntensity2;
    }

    public DashPathEffect getDashPathEffect()
    {
        return dashPathEffect;
    }

    /**
     * Dashed drawing is on exactly when a dash effect has been set.
     */
    public boolean isDashedLineEnabled()
    {
        return dashPathEffect == null ? false : true;
    }

    public boolean isCubicEnabled()
    {
        return cubicEnabled;
    }

    public boolean isDrawCircles()
    {
        return drawCircles;
    }

    public boolean isDrawCircleHole()
    {
        return drawCircleHole;
    }

    public void resetCircleColors()
    {
        circleColors = new ArrayList<Integer>();
    }

    /**
     * Resets first, so after this call the list holds only this one colour.
     */
    public void addCircleColor(int color)
    {
        resetCircleColors();
        circleColors.add(color);
    }

    /**
     * Converted from dp to pixels; the 8 default is not converted.
     */
    public void setCircleRadius(float radius)
    {
        this.circleRadius = Utils.convertDpToPixel(radius);
    }

    /**
     * Clamped to 0.05..1 and stored in cubicIntensity2, separate from the parent's cubicIntensity;
     * e.g. 1.5 becomes 1.
     */
    public void setCubicIntensity(float intensity)
    {
        if (intensity > 1f)
            intensity = 1f;
        if (intensity < 0.05f)
            intensity = 0.05f;

        this.cubicIntensity2 = intensity;
    }

    public void setDrawCircles(boolean enabled)
    {
        this.drawCircles = enabled;
    }

    public void setDrawCircleHole(boolean enabled)
    {
        this.drawCircleHole = enabled;
    }
}
