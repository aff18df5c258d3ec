/*
 * Keeps items in insertion order on top of a list supplied by the caller, which it stores by
 * reference and changes in place.
 */
package app.plot.support;

import java.util.List;

public class OrderedItems implements OrderedSource {
    public OrderedItems(List list) {
        items = list;
    }

    @Override
    public List getItems() {
        return items;
    }

    public void append(Object item) {
        items.add(items.size(), item);
    }

    /**
     * Move specified item to the end of the list.
     */
    public boolean moveToEnd(Object item) {
        // Only the first equal element is removed; if none is found, the list is left unchanged
        // and false is returned.
        if (items.remove(item)) {
            items.add(items.size(), item);
            return true;
        }
        return false;
    }

    List items;
}
