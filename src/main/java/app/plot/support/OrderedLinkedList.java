/*
 * A LinkedList whose append, moveToEnd and getItems calls go to an OrderedItems that wraps this
 * same list, so every change lands here.
 */
package app.plot.support;

import java.util.LinkedList;
import java.util.List;

public class OrderedLinkedList extends LinkedList implements OrderedSource {

    @Override
    public List getItems() {
        return ordering.getItems();
    }

    public void append(Object item) {
        ordering.append(item);
    }

    public boolean moveToEnd(Object item) {
        return ordering.moveToEnd(item);
    }

    OrderedItems ordering = new OrderedItems(this);
}
