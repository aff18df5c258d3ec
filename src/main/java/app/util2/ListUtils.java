package app.util2;

import java.util.ArrayList;

/**
 * Utilities for manipulating list structures.
 */
public abstract class ListUtils {

    /**
     * Insert the specified item into the specified list at the specified position.
     * @param items The list into which the item is to be inserted.
     * @param index The insertion position in the list.
     * @param item The item to be inserted.
     * @return {@code true} if the item has been inserted into the list.  In the case of an index
     * value that specifies an invalid insertion position, the list will not be modified and
     * {@code false} will be returned.
     */
    public static boolean insertAt (ArrayList items, int index, Object item) {
        // An index equal to size appends at the end.
        boolean inserted = (index >= 0) && (index <= items.size());
        if (inserted)
            items.add(index, item);
        return (inserted);
    }

    /**
     * Insert the specified items into the specified list at the specified position.
     * @param items The list into which the items are to be inserted.
     * @param index The insertion position in the list.
     * @param itemsToInsert The items to be inserted.
     * @return {@code true} if the items have been inserted into the list.  In the case of an index
     * value that specifies an invalid insertion position, the list will not be modified and
     * {@code false} will be returned.
     */
    public static boolean insertAll (ArrayList items, int index,
                                       ArrayList itemsToInsert) {
        boolean inserted = (index >= 0) && (index <= items.size());
        // An empty itemsToInsert still returns true when the index is valid.
        if (inserted && itemsToInsert.size() > 0)
            items.addAll(index, itemsToInsert);
        return (inserted);
    }

    /**
     * Remove a range of items from the specified list.
     * @param items The list from which the items are to be removed.
     * @param startIndex The starting index (inclusive) of the items to be removed.
     * @param itemCount The number of items to be removed.
     * @return {@code true} if an item range has been removed from the list.  In the case of an
     * index value that specifies an invalid item range, the list will not be modified and
     * {@code false} will be returned.
     */
    public static boolean removeRange (ArrayList items, int startIndex,
                                       int itemCount) {
        // A zero itemCount with a valid start returns true and changes nothing.
        boolean removed = (startIndex >= 0) &&
                          ((startIndex + itemCount) <= items.size());
        if (removed && itemCount > 0) {
            // Rebuilds from the kept head and tail into the same list object, so references to it
            // stay valid; size 5, start 1, count 2 keeps items 0, 3 and 4.
            ArrayList item_list = new ArrayList(items.size() - itemCount);
            if (startIndex > 0)
                item_list.addAll(items.subList(0, startIndex));
            int end_index = (startIndex + itemCount);
            if (end_index < items.size())
                item_list.addAll(items.subList(end_index, items.size()));
            items.clear();
            items.addAll(item_list);
        }
        return (removed);
    }

}
