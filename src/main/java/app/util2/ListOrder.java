package app.util2;

import java.util.ArrayList;

/**
 * Utilities for manipulating ordered lists.
 */
public abstract class ListOrder {

    public static boolean equal (Long longA, Long longB) {
        // Compares values, since == on two Long objects compares references.
        return ((longA == null && longB == null) ||
                (longA != null && longB != null && longA.longValue() == longB.longValue()));
    }

    /**
     * Append or remove the given Long in the given ArrayList (at its end).
     * After this call, the given Long will be present (or absent) in the last position of the list.
     *
     * @param list The list to be modified.
     * @param value The Long to be appended or removed.
     * @return The updated list.
     */
    public static ArrayList toggle (ArrayList list, Long value) {
        // A null list becomes a new list holding value.
        if (list == null) {
            list = new ArrayList(1);
        } else {
            int index = list.indexOf(value);
            if (index != -1) {
                // Removes by position wherever indexOf found an equal Long, not only in the last
                // slot.
                list.remove(index);
                return (list);
            }
        }
        list.add(value);
        return (list);
    }

    /**
     * The single-item form of toggle, for a list that holds one id (0 for none): the same id
     * again clears it, any other id takes its place. Example: (0, 5) gives 5, (5, 5) gives 0 and
     * (5, 7) gives 7.
     */
    public static long moveItem (long current, long item) {
        return current == item ? 0 : item;
    }

}
