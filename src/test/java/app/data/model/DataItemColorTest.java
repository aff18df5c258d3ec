/*
 * Checks DataItem's colour tracking. The modified flag compares the current colour with the
 * committed one, commit makes the current colour the new baseline, and revert returns to that
 * baseline.
 */
package app.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class DataItemColorTest {

    @Test
    public void colorEditSetsDirtyBitAndEditingBackClearsIt() {
        DataItem item = new DataItem(5, "a", new Date(0), "d", 2, 0xff112233);
        assertFalse(item.isModified());
        item.setColor(null);
        assertTrue(item.isModified());
        // Setting the colour back to the committed value clears the flag, so the flag tracks the
        // difference from the baseline rather than whether any edit was made.
        item.setColor(0xff112233);
        assertFalse(item.isModified());
    }

    @Test
    public void commitKeepsAndRevertRestoresTheColor() {
        DataItem item = new DataItem(new Date(0));
        assertNull(item.getColor());
        item.setColor(7);
        item.commit();
        assertFalse(item.isModified());
        assertEquals(Integer.valueOf(7), item.getColor());
        item.setColor(9);
        // Returns to 7, the value at the last commit, not the constructor's null.
        item.revert();
        assertEquals(Integer.valueOf(7), item.getColor());
        assertFalse(item.isModified());
    }
}
