/*
 * Tests ItemState's default methods for focus and postponing through a dynamic proxy. The proxy
 * runs default methods as written and backs only the star order and date accessors with a plain
 * holder. Because any other abstract call throws, the tests also show that these defaults need
 * nothing but those four accessors. Dates are year*10000 + month*100 + day integers computed
 * relative to the real current day.
 */
package app.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Calendar;

import org.junit.Test;

/**
 * The task widget's focus and postpone actions, the default members of ItemState, on an item
 * that only stores its star order and date.
 */
public class ItemStateWidgetActionsTest {

    static final class Values {
        Integer starOrder;
        Integer date;
    }

    static ItemState item(final Values values) {
        InvocationHandler handler = (proxy, method, args) -> {
            // InvocationHandler.invokeDefault runs the interface's own body for a default method.
            if (method.isDefault())
                return InvocationHandler.invokeDefault(proxy, method, args);
            switch (method.getName()) {
                case "getStarOrder":
                    return values.starOrder;
                case "setStarOrder":
                    values.starOrder = (Integer) args[0];
                    return null;
                case "getDate":
                    return values.date;
                case "setDate":
                    values.date = (Integer) args[0];
                    return null;
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
        return (ItemState) Proxy.newProxyInstance(ItemState.class.getClassLoader(), new Class<?>[] { ItemState.class },
                handler);
    }

    static int daysFromToday(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, days);
        // Calendar months start at 0, hence the +1: the fifth day of month 3 in year Y gives
        // Y*10000 + 305.
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Test
    public void focusFollowsTheFocusOrder() {
        Values values = new Values();
        ItemState task = item(values);
        assertFalse(task.isFocused());
        assertEquals(0, task.getFocusOrder());

        values.starOrder = 3;
        assertTrue(task.isFocused());
        assertEquals(3, task.getFocusOrder());

        // Focusing an item that is already focused keeps its order of 3.
        task.setFocused(true);
        assertEquals(3, task.getFocusOrder());

        task.setFocused(false);
        assertFalse(task.isFocused());
        assertNull(values.starOrder);
        assertEquals(0, task.getFocusOrder());

        // Refocusing after the order was cleared gives order 1.
        task.setFocused(true);
        assertEquals(1, task.getFocusOrder());
    }

    @Test
    public void postponeMovesAFutureDateByOneDay() {
        Values values = new Values();
        values.date = daysFromToday(3);
        assertTrue(item(values).postpone());
        assertEquals(Integer.valueOf(daysFromToday(4)), values.date);
    }

    @Test
    public void postponeMovesAPastDateToTomorrow() {
        Values values = new Values();
        // A date 40 days back goes to tomorrow, not to one day after the old date.
        values.date = daysFromToday(-40);
        assertTrue(item(values).postpone());
        assertEquals(Integer.valueOf(daysFromToday(1)), values.date);
    }

    @Test
    public void postponeMovesTodayToTomorrow() {
        Values values = new Values();
        values.date = daysFromToday(0);
        assertTrue(item(values).postpone());
        assertEquals(Integer.valueOf(daysFromToday(1)), values.date);
    }

    @Test
    public void postponeLeavesAnUndatedTask() {
        Values values = new Values();
        // With no date, postpone returns false and leaves the date null.
        assertFalse(item(values).postpone());
        assertNull(values.date);
    }
}
