package app.plot.support;

import java.util.HashMap;
import java.util.List;

/**
 * Pairs a lookup map with an ordered list of items.
 */
public class KeyedListStore implements OrderedSource {
   public Object get(Object key) {
        return map.get(key);
    }

    @Override
    public List getItems() {
        return list;
    }


   /**
    * The map and list are separate; nothing here keeps them in step.
    */
   HashMap map = new HashMap();
   OrderedLinkedList list = new OrderedLinkedList();
}
