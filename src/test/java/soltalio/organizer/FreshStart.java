/*
 * Clears Organizer's static service references by reflection before a test, so that nothing built
 * for an earlier test's Application carries over into the next one.
 */
package soltalio.organizer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import soltalio.organizer.application.Organizer;

/**
 * Organizer keeps its services in static fields, which outlive each test's Application under
 * Robolectric; clearing them starts the program over, as a new process would.
 */
public final class FreshStart {

    private FreshStart() {
    }

    public static void resetSingletons() throws IllegalAccessException {
        for (Field field : Organizer.class.getDeclaredFields()) {
            // The public constants (store URLs, support email, help page) keep their declared values, as in a new process.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && !Modifier.isPublic(field.getModifiers()) && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                // A static field takes null as its receiver. Primitives are skipped because they
                // cannot hold null. Static finals are skipped because reflection will not write
                // them, even after setAccessible.
                field.set(null, null);
            }
        }
    }
}
