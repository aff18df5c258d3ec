/*
 * Checks that when every store call fails, a ListTask still calls its callback but reports an
 * error rather than completion, and leaves items null.
 */
package app.net.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.store2.ItemStore;
import app.store2.StorageException;

/**
 * A store search that fails reaches the task's caller as an error, not as a finished empty search.
 */
@RunWith(RobolectricTestRunner.class)
public class ListTaskTest {

    @Test
    public void aFailedSearchIsReportedAsAnError() {
        ListTask task = new ListTask("milk");
        // The proxy throws on every ItemStore method, so any store call the search makes fails.
        task.client = (ItemStore) Proxy.newProxyInstance(ItemStore.class.getClassLoader(),
                new Class[] { ItemStore.class }, (proxy, method, args) -> {
                    throw new StorageException();
                });
        // A one-element array lets the lambda record the call, since lambdas capture only
        // effectively final locals.
        boolean[] finished = new boolean[1];
        task.callback = t -> finished[0] = true;
        task.run();
        assertTrue(finished[0]);
        assertTrue(task.hasError());
        assertFalse(task.isDone());
        assertNull(task.items);
    }
}
