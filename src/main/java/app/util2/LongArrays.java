package app.util2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

/**
 * Utilities for manipulating long arrays.
 */
public abstract class LongArrays {

    /**
     * Append an element to the end of an array.
     * @param sourceArray The original array (may be {@code null}).
     * @param item The element to be appended.
     * @return A new array, one element longer than {@code sourceArray}.
     */
    public static long[] append (long[] sourceArray, long item) {
        // Always allocates; a null source gives a one-element array holding item.
        long[] new_array =
            new long[(sourceArray != null)? (sourceArray.length + 1) : 1];
        if (sourceArray != null && sourceArray.length > 0)
            System.arraycopy(sourceArray, 0, new_array, 0, sourceArray.length);
        new_array[new_array.length - 1] = item;
        return (new_array);
    }

    /**
     * Concatenate the specified array to the end of another array.
     * @param array1 The array to be prepended (may be {@code null}).
     * @param array2 The array to be appended.
     * @return A new array consisting of {@code array1} followed by {@code array2}.
     */
    public static long[] concat (long[] array1, long[] array2) {
        // If array2 is null or empty, array1 itself is returned, possibly null, not a copy.
        long[] new_array = array1;  // in case array2 has no elements
        if (array2 != null && array2.length > 0) {
            int length1 = ((array1 != null)? array1.length : 0);
            int length2 = array2.length;
            // [1, 2] followed by [3] gives [1, 2, 3].
            new_array = new long[length1 + length2];
            if (array1 != null)
                for (int i = 0; i < array1.length; ++i)
                    new_array[i] = array1[i];
            // length1 now serves as the write position after array1's elements.
            for (int i = 0; i < array2.length; ++i)
                new_array[length1++] = array2[i];
        }
        return (new_array);
    }

    /**
     * Remove the specified value from an array.
     * @param sourceArray The original array.
     * @param value The value to be removed.
     * @return A new array, one element shorter than {@code sourceArray} (if any matching element
     * was found).  If nothing was removed, {@code sourceArray} is returned.
     */
    public static long[] removeValue (long[] sourceArray, long value) {
        long[] resultArray;
        // Only the first match is removed; [5, 7, 5] without 5 gives [7, 5].
        int matching_element_index = indexOfLong(sourceArray, value);
        if (matching_element_index != -1 && sourceArray != null) {
            if (sourceArray.length > 1) {
                resultArray = new long[sourceArray.length - 1];
                for (int i = 0; i < matching_element_index; ++i)
                    resultArray[i] = sourceArray[i];
                for (int i = matching_element_index + 1; i < sourceArray.length; ++i)
                    resultArray[i - 1] = sourceArray[i];
            } else {
                // Removing the only element yields null, not an empty array, so callers must
                // handle null.
                resultArray = null;
            }
        } else {
            resultArray = sourceArray;
        }
        return (resultArray);
    }

    /**
     * Remove an element from an array.
     * @param sourceArray The original array.
     * @param indexToRemove The index of the element to be removed.
     * @return A new array, one element shorter than {@code sourceArray} (if the index was valid).
     * If the index is not valid, {@code sourceArray} is returned.
     */
    public static long[] removeAt (long[] sourceArray, int indexToRemove) {
        long[] resultArray;
        // A null array or an index outside 0..length-1 returns the input unchanged.
        if (sourceArray != null &&
                indexToRemove >= 0 && indexToRemove < sourceArray.length) {
            if (sourceArray.length > 1) {
                resultArray = new long[sourceArray.length - 1];
                for (int i = 0; i < indexToRemove; ++i)
                    resultArray[i] = sourceArray[i];
                for (int i = indexToRemove + 1; i < sourceArray.length; ++i)
                    resultArray[i - 1] = sourceArray[i];
            } else {
                // As in removeValue, emptying the array yields null.
                resultArray = null;
            }
        } else {
            resultArray = sourceArray;
        }
        return (resultArray);
    }

    /**
     * Locate an int in an array.
     * @param elements The array to be searched.
     * @param value The value to be located.
     * @return The array index of the first matching element, or -1 if the value was not found.
     */
    public static int indexOfInt (int[] elements, int value) {
        int index = -1;
        // Null or empty input gives -1.
        if (elements != null && elements.length > 0) {
            for (int i = 0; i < elements.length; ++i) {
                if (elements[i] == value) {
                    index = i;
                    break;
                }
            }
        }
        return (index);
    }

    /**
     * Locate a long in an array.
     * @param elements The array to be searched.
     * @param value The value to be located.
     * @return The array index of the first matching element, or -1 if the value was not found.
     */
    public static int indexOfLong (long[] elements, long value) {
        int index = -1;
        if (elements != null && elements.length > 0) {
            for (int i = 0; i < elements.length; ++i) {
                if (elements[i] == value) {
                    index = i;
                    break;
                }
            }
        }
        return (index);
    }

    /**
     * Convert an ArrayList of Longs (which may contain nulls) to an array of (non-null) longs.
     * @param items The list to be converted.
     * @return The converted array.  Null values are replaced with zeros.
     */
    public static long[] toLongArray (ArrayList items) {
        // A null list gives null, not an empty array.
        long[] new_array = null;
        if (items != null) {
            new_array = new long[items.size()];
            for (int i = items.size() - 1; i >= 0; --i) {
                // Every element must be a Long or null; other types throw ClassCastException.
                Long item = (Long) items.get(i);
                new_array[i] = ((item != null)? item : 0);  // convert null to zero
            }
        }
        return (new_array);
    }

    /**
     * Convert a Set of Longs to an array of longs.
     * @param items The set to be converted.
     * @return The converted array.
     */
    public static long[] toLongArrayFromSet (Set items) {
        // Order follows the set's iterator. Elements must be non-null, since unboxing a null
        // throws NullPointerException.
        long[] new_array = null;
        if (items != null) {
            new_array = new long[items.size()];
            int index = 0;
            // noinspection unchecked
            for (Iterator<Long> iter = items.iterator(); iter.hasNext(); )
                new_array[index++] = iter.next();
        }
        return (new_array);
    }

    /**
     * Convert an array of (non-null) longs to an ArrayList of Longs.
     * @param array The array to be converted.
     * @return The converted list.
     */
    public static ArrayList toList (long[] array) {
        // A null array gives a null list, not an empty one.
        ArrayList new_list = null;
        if (array != null) {
            new_list = new ArrayList(array.length);
            for (int i = 0; i < array.length; ++i)
                new_list.add(array[i]);  // boxed
        }
        return (new_list);
    }

    /**
     * Compare two ArrayLists for item-wise equality.
     * @param list1 The first ArrayList to be compared.
     * @param list2 The second ArrayList to be compared.
     * @return {@code true} if the two lists have the same items in the same order.
     */
    public static boolean listsEqual (ArrayList list1, ArrayList list2) {
        // The same reference, including both null, is equal; exactly one null is unequal.
        boolean lists_are_equal = (list1 == list2);
        if (! lists_are_equal) {
            lists_are_equal = (list1 != null && list2 != null &&
                               list1.size() == list2.size());
            for (int i = lists_are_equal? (list1.size() - 1) : -1; i >= 0; --i) {
                // Uses list1's element equals, so list1 must not hold nulls.
                if (! list1.get(i).equals(list2.get(i))) {
                    lists_are_equal = false;
                    break;
                }
            }
        }
        return (lists_are_equal);
    }

    /**
     * Compare two long arrays for item-wise equality.
     * @param array1 The first array to be compared.
     * @param array2 The second array to be compared.
     * @return {@code true} if the two arrays have the same items in the same order.
     */
    public static boolean arraysEqual (long[] array1, long[] array2) {
        // Same rules as listsEqual, with elements compared by value from the end.
        boolean arrays_are_equal = (array1 == array2);
        if (! arrays_are_equal) {
            arrays_are_equal = (array1 != null && array2 != null &&
                                array1.length == array2.length);
            for (int i = arrays_are_equal? (array1.length - 1) : -1; i >= 0; --i) {
                if (! (array1[i] == array2[i])) {
                    arrays_are_equal = false;
                    break;
                }
            }
        }
        return (arrays_are_equal);
    }
}
