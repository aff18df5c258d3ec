/*
 * A ChartData typed to LineDataSet that adds nothing of its own.
 */
package chart.data;

/**
 * The data of a line chart: line data sets over shared x labels.
 */
public class LineData extends ChartData<LineDataSet>
{
    public LineData()
    {
    }
}
