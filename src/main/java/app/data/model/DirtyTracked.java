/*
 * Provides the shared dirty-bit word for records that keep an original and a current copy of each
 * field. Each update method takes a current value, an original value and one bit. It sets the bit
 * when the two values differ and clears it when they match, using a type-specific equality helper.
 * Subclasses give each field a distinct bit and call these methods after storing the new value, so
 * moving a field back to its original value clears its bit again.
 */
package app.data.model;

import app.util2.DateUtils;
import app.util2.IntegerUtils;
import app.util2.ListOrder;
import app.util2.LongArrays;
import app.util2.StringUtils;
import java.util.Date;

public abstract class DirtyTracked {
    // One bit per field whose current value differs from its original value.
    protected int dirtyFlags;

    /**
     * The same arithmetic holds for every update method. For example, with dirtyFlags 6 and flag
     * 4, equal values give 6 & ~4 = 2, and different values give 6 | 4 = 6.
     */
    protected void updateBoolFlag(boolean current, boolean original, int flag) {
        dirtyFlags = current == original
                ? (dirtyFlags & ~flag)
                : (dirtyFlags | flag);
    }

    protected void updateDateFlag(Date current, Date original, int flag) {
        dirtyFlags = DateUtils.datesEqual(current, original)
                ? (dirtyFlags & ~flag)
                : (dirtyFlags | flag);
    }

    protected void updateIntFlag(int current, int original, int flag) {
        dirtyFlags = current == original
                ? (dirtyFlags & ~flag)
                : (dirtyFlags | flag);
    }

    protected void updateIntegerFlag(Integer current, Integer original, int flag) {
        dirtyFlags = IntegerUtils.integersEqual(current, original)
                ? (dirtyFlags & ~flag)
                : (dirtyFlags | flag);
    }

    protected void updateLongArrayFlag(long[] current, long[] original, int flag) {
        dirtyFlags = LongArrays.arraysEqual(current, original)
                ? (dirtyFlags & ~flag)
                : (dirtyFlags | flag);
    }

    protected void updateLongFlag(long current, long original, int flag) {
        dirtyFlags = current == original
                ? (dirtyFlags & ~flag)
                : (dirtyFlags | flag);
    }

    protected void updateLongObjectFlag(Long current, Long original, int flag) {
        dirtyFlags = ListOrder.equal(current, original)
                ? (dirtyFlags & ~flag)
                : (dirtyFlags | flag);
    }

    protected void updateStringFlag(String current, String original, int flag) {
        dirtyFlags = StringUtils.equalStrings(current, original)
                ? (dirtyFlags & ~flag)
                : (dirtyFlags | flag);
    }

    /**
     * Zero means no tracked field currently differs from its original value.
     */
    public int getDirtyFlags() {
        return dirtyFlags;
    }
}
