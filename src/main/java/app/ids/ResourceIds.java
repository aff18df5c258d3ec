/*
 * Keeps one fixed integer id in a constant set by a static initializer.
 */
package app.ids;

public abstract class ResourceIds {
    public static final int actionViewId;

    static {
        actionViewId = 2131297465;
    }
}
