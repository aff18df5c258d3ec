/*
 * Wraps exactly one PieDataSet in a one-element list for the parent, so index 0 is the only valid
 * data set index.
 */
package chart.data;

import java.util.ArrayList;
import java.util.List;

public class SinglePieDataSet extends PieDataSetBase
{
	static List<PieDataSet> wrapInList(PieDataSet single)
    {
        List<PieDataSet> result = new ArrayList<PieDataSet>();
        result.add(single);
        return result;
    }
	public SinglePieDataSet(List<String> xVals, PieDataSet pie)
	{
		super(xVals, wrapInList(pie));
	}
	public PieDataSet getPieEntry()
	{
		return (PieDataSet) dataSets.get(0);
	}
	@Override
	public PieDataSet getDataSetByIndex(int index)
	{
		// Any index other than 0 yields null rather than an exception.
		if (index == 0)
			return getPieEntry();
		return null;
	}
}
