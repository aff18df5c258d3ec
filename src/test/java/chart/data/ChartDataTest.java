/*
 * Tests that ChartData puts each entry into the data set its index names, drops entries for an
 * index with no set, and counts y values over all sets. They also check that a SinglePieDataSet
 * keeps its labels and its one set, and that DefaultValueFormatter prints exactly the digits it
 * was built with.
 */
package chart.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.format.DefaultValueFormatter;
import org.junit.Test;

public class ChartDataTest {
    @Test
    public void entriesGoToTheChosenDataSet() {
        ChartData<PieDataSet> data = new ChartData<PieDataSet>();
        // The first set is added before any entry, so index 0 exists when the first entries
        // arrive.
        data.addDataSet(new PieDataSet(null, "a"));
        data.addLabel("0");
        data.addLabel("1");
        data.addEntry(new Entry(3f, 0), 0);
        data.addEntry(new Entry(5f, 1), 0);
        data.addDataSet(new PieDataSet(null, "b"));
        // Index getDataSetCount() - 1 is 1 here, the set just added. Its x index 4 lies past the
        // two labels.
        data.addEntry(new Entry(1.5f, 4), data.getDataSetCount() - 1);
        // No set has index 7, so this entry is dropped. That is why the y count below is 3 (3, 5
        // and 1.5), not 4.
        data.addEntry(new Entry(9f, 0), 7);

        assertEquals(2, data.getDataSetCount());
        assertEquals(2, data.getDataSetByIndex(0).getEntryCount());
        assertEquals(5f, data.getDataSetByIndex(0).getYMax(), 0f);
        assertEquals(1, data.getDataSetByIndex(1).getEntryCount());
        assertEquals(3, data.getYValCount());
        // An entry past the last label widens the x range.
        assertEquals(5, data.getXValCount());
        // Asking for an index past the last set gives null rather than an exception.
        assertNull(data.getDataSetByIndex(2));
    }

    @Test
    public void pieDataKeepsLabelsAndSets() {
        PieDataSet pie = new PieDataSet(null, "p");
        SinglePieDataSet data = new SinglePieDataSet(java.util.Arrays.asList("x", "y"), pie);
        assertEquals(2, data.getXVals().size());
        // The one set passed to the constructor sits at index 0.
        assertEquals(pie, data.getDataSetByIndex(0));
        assertNull(data.getDataSetByIndex(1));
    }

    @Test
    public void defaultFormatterUsesTheDigits() {
        // Some locales group thousands with a space or a no-break space. Both are turned into
        // commas so the check holds under any default locale.
        assertEquals("1,234.6", new DefaultValueFormatter(1).format(1234.56f).replace('\u00a0', ',').replace(' ', ','));
        assertEquals("12", new DefaultValueFormatter(0).format(12.2f));
        // Two digits pad 0.5 to "0.50"; zero digits round 12.2 down to "12" with no decimal point.
        assertEquals("0.50", new DefaultValueFormatter(2).format(0.5f));
    }
}
