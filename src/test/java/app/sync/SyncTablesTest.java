/*
 * Pins how record kinds map to sync table names and the column order of each table. Kinds 0 to 7,
 * 9 and 10 each map to a u-prefixed name in MessageTable and a ud-prefixed one in JoinTables, and
 * kind 8 throws StorageException in both.
 */
package app.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import app.store2.StorageException;

public class SyncTablesTest {

	/**
	 * Kind 8 is left out, so index i pairs with index i of each expected array; kind 9 maps to ur
	 * and udr.
	 */
	static final int[] KINDS = { 0, 1, 2, 3, 4, 5, 6, 7, 9, 10 };

	@Test
	public void stateTablesAreNamedAfterTheirTombstoneTables() throws StorageException {
		final String[] expected = { "us", "uc", "ut", "ua", "um", "up", "ue", "ui", "ur", "umt" };
		for (int i = 0; i < KINDS.length; i++) {
			assertEquals(expected[i], MessageTable.tableName(KINDS[i]));
		}
	}

	@Test
	public void acknowledgementTablesPrefixTheTombstoneTables() throws StorageException {
		final String[] expected = { "uds", "udc", "udt", "uda", "udm", "udp", "ude", "udi", "udr", "udmt" };
		for (int i = 0; i < KINDS.length; i++) {
			assertEquals(expected[i], JoinTables.tableName(KINDS[i]));
		}
	}

	@Test
	public void theCategoryLinkKindHasNoSuchTables() {
		try {
			MessageTable.tableName(8);
			// Reached only if tableName returns instead of throwing.
			fail();
		} catch (StorageException expected) {
		}
		try {
			JoinTables.tableName(8);
			fail();
		} catch (StorageException expected) {
		}
	}

	@Test
	public void columnListsMatchTheCreatedTables() {
		// Compared element by element, so column order matters as well as the names.
		assertArrayEquals(new String[] { "u", "o", "s", "m" }, MessageTable.columnNames);
		assertArrayEquals(new String[] { "u", "d", "m" }, JoinTables.columnNames);
		assertArrayEquals(new String[] { "u", "o", "s", "m", "p", "l", "d" }, MessageState.columnNames);
		assertArrayEquals(new String[] { "u", "p", "s", "a", "b", "m" }, ExtraColumns.columnNames);
	}
}
