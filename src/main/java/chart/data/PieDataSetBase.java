package chart.data;

import java.util.List;

/**
 * The data of a pie chart: slice labels and the pie data sets.
 */
public class PieDataSetBase extends ChartData<PieDataSet>
{
    public PieDataSetBase(List<String> xVals, List<PieDataSet> dataSets)
    {
        if (xVals != null)
            this.xVals.addAll(xVals);
        if (dataSets != null)
            this.dataSets.addAll(dataSets);
    }
}
