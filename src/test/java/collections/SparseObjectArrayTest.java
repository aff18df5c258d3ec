/*
 * Tests SparseObjectArray, an int-keyed map that keeps its keys sorted in a growing array, and its
 * ContainerHelpers. binarySearch searches only the first size slots and returns the complement of
 * the insertion point on a miss. idealIntArraySize rounds a wanted length up.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseObjectArrayTest {

	@Test
	public void keepsKeysSortedWhateverTheInsertionOrder() {
		// A capacity of 0 still takes puts, so the array must grow on the first one.
		SparseObjectArray array = new SparseObjectArray(0);
		array.put(30, "c");
		array.put(10, "a");
		array.put(20, "b");
		assertEquals(3, array.size());
		assertEquals(10, array.keyAt(0));
		assertEquals(20, array.keyAt(1));
		assertEquals(30, array.keyAt(2));
		assertEquals("b", array.get(20));
		// A key between stored keys gives null; getOrDefault swaps in the given default instead.
		assertNull(array.get(15));
		assertEquals("x", array.getOrDefault(15, "x"));
	}

	@Test
	public void growsPastItsInitialCapacity() {
		SparseObjectArray array = new SparseObjectArray(2);
		for (int i = 0; i < 100; i++) {
			// Keys arrive in ascending order (0, 2, 4 …), so append can add at the end, past the
			// capacity of 2.
			array.append(i * 2, i);
		}
		assertEquals(100, array.size());
		assertEquals(42, array.get(84));
		// Values were appended in key order, so value 50 sits at index 50 (key 100).
		assertEquals(50, array.indexOfValue(50));
	}

	@Test
	public void binarySearchGivesInsertionPointComplement() {
		// Only the first three slots are in use; the trailing zeros are spare capacity that a
		// search limited to size 3 must not see.
		int[] keys = {2, 4, 6, 0, 0};
		assertEquals(1, ContainerHelpers.binarySearch(keys, 3, 4));
		// 7 is above 6, so the insertion point is 3 and the result is ~3.
		assertEquals(~3, ContainerHelpers.binarySearch(keys, 3, 7));
		assertEquals(~0, ContainerHelpers.binarySearch(keys, 3, 1));
		// With a size of 0 nothing is searched, even though keys[0] holds 2, so every value gets
		// ~0.
		assertEquals(~0, ContainerHelpers.binarySearch(keys, 0, 5));
	}

	@Test
	public void idealSizeLeavesRoomForTheArrayHeader() {
		assertEquals(1, ContainerHelpers.idealIntArraySize(1));
		// The expected sizes all make 4 * n + 12 a power of two: 13 gives 64, 29 gives 128, and 1
		// gives 16.
		assertEquals(13, ContainerHelpers.idealIntArraySize(10));
		assertEquals(29, ContainerHelpers.idealIntArraySize(14));
	}
}
