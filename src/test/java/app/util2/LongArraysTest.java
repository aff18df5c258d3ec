/*
 * Checks LongArrays: removeValue drops the first match into a new array, returns the same array
 * when nothing matches and returns null when nothing would be left; append treats null as empty.
 */
package app.util2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LongArraysTest {

    @Test
    public void removeValueDropsOnlyTheFirstMatch() {
        assertArrayEquals(new long[] {7, 5}, LongArrays.removeValue(new long[] {5, 7, 5}, 5));
        long[] untouched = {1, 2};
        assertSame(untouched, LongArrays.removeValue(untouched, 9));
        assertNull(LongArrays.removeValue(new long[] {4}, 4));
    }

    @Test
    public void appendAndConcatKeepOrder() {
        assertArrayEquals(new long[] {3}, LongArrays.append(null, 3));
        assertArrayEquals(new long[] {1, 2, 3}, LongArrays.concat(new long[] {1, 2}, new long[] {3}));
    }
}
