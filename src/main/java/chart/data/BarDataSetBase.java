/*
 * Empty ChartDataSet subtype that adds no fields or behaviour.
 */
package chart.data;

public abstract class BarDataSetBase extends ChartDataSet
{
	
}
