/*
 * A ready-made grid data set labelled "DataSet".
 */
package chart.data;

/**
 * A grid data set that starts empty; entries come through addEntry.
 */
public class ChartDataSet extends BarLineScatterDataSet
{
    public ChartDataSet()
    {
        super(null, "DataSet");
    }
}
