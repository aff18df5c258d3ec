/*
 * Keeps active, locked and title as committed values with pending copies, with a dirty bit per
 * changed field. Only locked and title have setters, using bits 2 and 4, and the getters return
 * pending values.
 */
package app.data.model;

import app.util2.StringUtils;

public class SimpleRecord extends DirtyTracked {
    long id;
    boolean active;
    boolean pendingActive;
    boolean locked;
    boolean pendingLocked;
    String title;
    String pendingTitle;

    /**
     * Pending copies start equal to the committed ones, so a new record has no dirty bits.
     */
    public SimpleRecord(long id, boolean active, boolean locked, String title) {
        this.id = id;
        this.active = active;
        this.pendingActive = active;
        this.locked = locked;
        this.pendingLocked = locked;
        this.title = title;
        this.pendingTitle = title;
    }

    public void setPendingLocked(boolean locked) {
        if (locked != this.pendingLocked) {
            this.pendingLocked = locked;
            // Bit 2 is cleared again when the pending value returns to the committed lock state.
            updateBoolFlag(locked, this.locked, 1 << 1);
        }
    }

    public void setPendingTitle(String title) {
        if (!StringUtils.equalStrings(title, this.pendingTitle)) {
            this.pendingTitle = title;
            updateStringFlag(title, this.title, 1 << 2);
        }
    }

    public boolean isDirty() {
        return getDirtyFlags() != 0;
    }

    public long getId() {
        return id;
    }

    public String getPendingTitle() {
        return pendingTitle;
    }

    /**
     * Returns 1 when the lowest dirty bit is set and 0 otherwise; the setters in this class use
     * bits 2 and 4.
     */
    public int getDirtyBit() {
        return ((dirtyFlags & 1) != 0) ? 1 : 0;
    }

    public boolean isPendingLocked() {
        return pendingLocked;
    }

    public boolean isPendingActive() {
        return pendingActive;
    }
}
