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
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                    && !field.getType().isPrimitive()) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }
}
