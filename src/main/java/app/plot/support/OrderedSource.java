/*
 * Gives callers read access to an ordered list of items.
 */
package app.plot.support;

import java.util.List;

public interface OrderedSource {
    List getItems();
}
