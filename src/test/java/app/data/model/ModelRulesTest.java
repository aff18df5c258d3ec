/*
 * Unit checks of the editable record classes: each test builds a record from constructor values,
 * edits it through setters, then reads back flags, dirty masks and the modified state. Across
 * every class, setting a value back to what was loaded clears the modified state. revert,
 * revertChanges or clear copy a baseline back into the fields. The records are plain objects here
 * and nothing is stored.
 */
package app.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

/**
 * Dirty tracking and flag bits of the editable records: a change marks the record modified, a
 * change back clears it, and revert restores the loaded values.
 */
public class ModelRulesTest {

    @Test
    public void categoryFilterBitsAndRevert() {
        // id 1, parent 2, section 3, name, marked, description, color, flags, order 5, children
        SyncedRecord category = new SyncedRecord(1, 2, 3, "Work", false, "d", null, 0, 5, 0);
        assertFalse(category.isModified());

        category.setHideCompleted(true);
        // Hiding completed items is bit 6 of the flags, 64. Turning it off again removes the only
        // difference from the loaded flags 0, so the record reads as unmodified.
        assertEquals(64, category.getFlags());
        assertTrue(category.isModified());
        category.setHideCompleted(false);
        assertFalse(category.isModified());

        category.setSortByPriority(true);
        category.setHideWithDate(true);
        // Sort by priority sets bit 0 and hide-with-date sets bit 7, giving 129.
        assertEquals(1 | 128, category.getFlags());

        category.setSectionId(7);
        category.setOrder(9);
        assertEquals(7, category.getSectionId());
        assertEquals(9, category.getOrder());
        // One revert restores every loaded field at once, including the flag bits set earlier, so
        // section 3, parent 2, order 5 and flags 0 all return.
        category.revert();
        assertFalse(category.isModified());
        assertEquals(3, category.getSectionId());
        assertEquals(2, category.getParentId());
        assertEquals(5, category.getOrder());
        assertEquals(0, category.getFlags());
    }

    @Test
    public void categoryMarkedMovesToMaskBit6() {
        SyncedRecord category = new SyncedRecord(1, 2, 3, "Work", false, "d", null, 0, 5, 0);
        category.setMarked(true);
        // The dirty mask is separate from the flags. Marking sets mask bit 6 (64), and a
        // description change adds bit 3 (8), so the mask records which fields differ.
        assertEquals(64, category.getDirtyMask());
        category.setDescription("e");
        assertEquals(64 | 8, category.getDirtyMask());
    }

    @Test
    public void sectionEditorFilterBits() {
        EditableItem section = new EditableItem(false);
        section.setSortByCompletion(true);
        section.setSortZA(true);
        // Completion sort is bit 2 and Z-A sort is bit 4: 4 | 16 = 20.
        assertEquals(4 | 16, section.getFlags());
        assertTrue(section.isModified());

        // reset accepts the edits as the new baseline.
        section.reset();
        assertFalse(section.isModified());
        assertEquals(20, section.getFlags());

        // clear drops them again.
        section.setFilterFlags(0);
        section.setParentId(12);
        assertTrue(section.isModified());
        // clear goes back to the baseline taken by reset, not to the constructor values, which is
        // why flags stay 20 and the parent returns to 0.
        section.clear();
        assertEquals(20, section.getFlags());
        assertEquals(0, section.getParentId());
        assertFalse(section.isModified());
    }

    @Test
    public void iterationDirtyAndDeleted() {
        JsonRecord iteration = new JsonRecord(5L, 100L, 0, 1, null, null, false, false, null, 0, 0, 0, 1);
        assertFalse(iteration.isModified());
        iteration.setWeekDays(3);
        assertTrue(iteration.isModified());
        // JsonRecord follows the same set-back rule: week days 3 and then 0 again leaves nothing
        // changed.
        iteration.setWeekDays(0);
        assertFalse(iteration.isModified());

        // A deleted iteration is saved as a change but is left out of the field mask.
        iteration.markCompleted();
        assertTrue(iteration.isDeleted());
        assertTrue(iteration.isModified());
        assertEquals(0, iteration.getDirtyMask());

        // An unsaved iteration counts as modified, and its period starts at 1.
        JsonRecord created = new JsonRecord(100L, 20261214, null);
        assertTrue(created.isModified());
        assertEquals(1, created.getPeriod());
        assertEquals(20261214, created.getStartDay());
    }

    @Test
    public void effortDurationFollowsFinish() {
        Date start = new Date(1_000_000_000L);
        DatedRecord effort = new DatedRecord(1, 9, start, null, null, "x");
        assertEquals(9, effort.getTaskId());

        effort.setFinishTime(new Date(start.getTime() + 1800_000L));
        // Duration is derived in seconds from finish minus start: 1 800 000 ms gives 1800.
        assertEquals(Long.valueOf(1800), effort.getDuration());
        assertTrue(effort.isModified());

        // A finish before the start gives a duration of 0, never a negative one.
        effort.setFinishTime(new Date(start.getTime() - 60_000L));
        assertEquals(Long.valueOf(0), effort.getDuration());

        // revertChanges drops the finish time, and the derived duration goes back to null with it
        // rather than to 0.
        effort.revertChanges();
        assertFalse(effort.isModified());
        assertNull(effort.getFinishTime());
        assertNull(effort.getDuration());
    }

    @Test
    public void achievementLevelEditing() {
        DataItem achievement = new DataItem(1, "a", new Date(0), "d", 2);
        achievement.setLevel(3);
        assertTrue(achievement.isModified());
        achievement.setLevel(2);
        assertFalse(achievement.isModified());
        achievement.setName("b");
        // revert undoes the name edit back to the loaded value "a".
        achievement.revert();
        assertEquals("a", achievement.getName());
        assertFalse(achievement.isModified());
    }

    @Test
    public void reminderCounterNeedsComponentAndRoom() {
        // flags 128 is the counter component; limit is the count done and maxCount the total.
        assertTrue(reminder(128, 2, 5).hasCounter());
        assertFalse(reminder(128, 5, 5).hasCounter());
        assertTrue(reminder(128, null, null).hasCounter());
        assertFalse(reminder(0, 2, 5).hasCounter());
    }

    /**
     * Builds a reminder Category in which only the flags and the two counts vary; all other
     * arguments stay fixed.
     */
    static Category reminder(int flags, Integer done, Integer total) {
        return new Category(1, 2, 0, flags, "t", 0, null, 0, done, total, null, new Date(), null, 0);
    }
}
