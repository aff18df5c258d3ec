/*
 * Checks how Group and Leaf nodes take their type, depth, id and color. A Group wraps a category
 * row and hangs under an optional parent Group, and it inherits a faded parent color only when its
 * own row has none. Rows are built in memory from a MatrixCursor, so no database is involved.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.database.MatrixCursor;

import org.junit.Test;

import app.data.model.ItemRow;
import app.util.DisplayUtils;

public class GroupTest {
	/**
	 * One category row in ItemRow's column order: id, parent, section (sort key), title,
	 * description, color, flags, hidden, position, level.
	 */
	static ItemRow row(long id, long parentId, long sectionId, Integer color) {
		// The column names are plain letters; the values go in the order listed above. The cursor
		// must be moved onto that row before ItemRow reads it.
		MatrixCursor cursor = new MatrixCursor(new String[] {"a", "b", "c", "d", "e", "f", "g", "h", "i", "j"});
		cursor.addRow(new Object[] {id, parentId, sectionId, "n" + id, null, color, 0, 0, 1, 0});
		cursor.moveToFirst();
		return new ItemRow(cursor);
	}

	@Test
	public void rootGroupIsACategoryAtDepthZero() {
		ItemRow source = row(5, 0, 2, 0xff112233);
		Group group = new Group(source, null);
		assertEquals(0, group.type);
		assertEquals(0, group.depth);
		assertEquals(5, group.id);
		assertSame(source, group.item);
		assertEquals(Integer.valueOf(0xff112233), group.color);
		assertNull(group.children);
		assertFalse(group.expanded);
	}

	@Test
	public void childWithoutColorTakesTheParentsFadedColor() {
		Group parent = new Group(row(1, 0, 2, 0xff336699), null);
		Group child = new Group(row(2, 1, 2, null), parent);
		assertEquals(1, child.depth);
		assertSame(parent, child.parent);
		// The inherited color goes through DisplayUtils.fadeColor with 1, the same value as the
		// child's depth.
		assertEquals(Integer.valueOf(DisplayUtils.fadeColor(0xff336699, 1)), child.color);
	}

	@Test
	public void ownColorWinsAndNoColoredAncestorKeepsNull() {
		Group plain = new Group(row(1, 0, 2, null), null);
		// With no color on either row the child stays null rather than getting a default.
		assertNull(new Group(row(2, 1, 2, null), plain).color);
		assertEquals(Integer.valueOf(0xff00ff00), new Group(row(3, 1, 2, 0xff00ff00), plain).color);
	}

	@Test
	public void leafIsASectionTitleAtDepthZero() {
		Leaf leaf = new Leaf(7, "Work", 0xff445566);
		// Leaf is type 1, against Group's 0, and keeps its name and color as given.
		assertEquals(1, leaf.type);
		assertEquals(0, leaf.depth);
		assertEquals(7, leaf.id);
		assertEquals("Work", leaf.name);
		assertEquals(Integer.valueOf(0xff445566), leaf.color);
	}
}
