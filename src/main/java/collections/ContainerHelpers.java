package collections;

/**
 * Array helpers for SparseObjectArray, after androidx.collection's package-private
 * ContainerHelpers: shared empty arrays, growth sizes and a binary search over the used part of a
 * sorted key array.
 */
final class ContainerHelpers {

	static final int[] EMPTY_INTS = new int[0];
	static final Object[] EMPTY_OBJECTS = new Object[0];

	private ContainerHelpers() {
	}

	/**
	 * Number of ints to allocate for at least {@code need} entries: the array's byte size is
	 * rounded up to a power of two less a 12-byte allowance for the array header.
	 */
	static int idealIntArraySize(int need) {
		return idealByteArraySize(need * 4) / 4;
	}

	static int idealByteArraySize(int need) {
		for (int i = 4; i < 32; i++) {
			if (need <= (1 << i) - 12) {
				return (1 << i) - 12;
			}
		}
		return need;
	}

	/**
	 * Searches the first {@code size} entries of the sorted {@code array} for {@code value}.
	 *
	 * @return the index of the value, or the complement of the insertion point when it is absent
	 */
	static int binarySearch(int[] array, int size, int value) {
		int lo = 0;
		int hi = size - 1;
		while (lo <= hi) {
			final int mid = (lo + hi) >>> 1;
			final int midVal = array[mid];
			if (midVal < value) {
				lo = mid + 1;
			} else if (midVal > value) {
				hi = mid - 1;
			} else {
				return mid;
			}
		}
		return ~lo;
	}
}
