/*
 * Holds a chart's x labels and data sets in two lists. Entries reach a data set through addEntry
 * by its index, which is the set's position in insertion order. getXValCount and getYValCount walk
 * all sets on every call to size the x range and to count entries.
 */
package chart.data;

import java.util.ArrayList;
import java.util.List;

/**
 * What a chart shows: the x labels, one per x index, and the data sets drawn over them.
 */
public class ChartData<T extends BaseDataSet>
{
    protected final List<String> xVals = new ArrayList<String>();
    protected final List<T> dataSets = new ArrayList<T>();

    /**
     * Adds a data set; it gets the next index (getDataSetCount() - 1 right after).
     */
    public void addDataSet(T dataSet)
    {
        // A null set is dropped, so the indexes of the sets stay contiguous.
        if (dataSet != null)
            dataSets.add(dataSet);
    }

    /**
     * Appends the label of the next x index.
     */
    public void addLabel(String xValue)
    {
        xVals.add(xValue);
    }

    /**
     * Adds the entry to the data set at dataSetIndex; an index out of range is ignored.
     */
    public void addEntry(Entry e, int dataSetIndex)
    {
        if (dataSetIndex >= 0 && dataSetIndex < dataSets.size())
            dataSets.get(dataSetIndex).addEntry(e);
    }

    /**
     * The number of data sets this record holds.
     */
    public int getDataSetCount()
    {
        return dataSets.size();
    }

    public T getDataSetByIndex(int index)
    {
        // An index out of range gives null instead of an exception.
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public List<T> getDataSets()
    {
        // The list itself is returned, so a change to it changes this data.
        return dataSets;
    }

    public List<String> getXVals()
    {
        return xVals;
    }

    /**
     * The number of x indexes: the labels, or more when an entry lies past the last label.
     */
    public int getXValCount()
    {
        int count = xVals.size();
        for (T set : dataSets)
        {
            for (Entry e : set.getValues())
                count = Math.max(count, e.getXIndex() + 1);
        }
        return count;
    }

    /**
     * The total number of entries in all data sets.
     */
    public int getYValCount()
    {
        int count = 0;
        for (T set : dataSets)
            count += set.getEntryCount();
        return count;
    }
}
