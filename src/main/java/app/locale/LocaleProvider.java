/*
 * Holds the locale in a static, read from the device the first time it is needed, and lets
 * formatters register for changes. refreshLocale finds a change and notifies the listeners that
 * are still alive. Static state is guarded by the class lock, but the listener calls happen after
 * the lock is released.
 */
package app.locale;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The locale the app formats with, which is the device's, and the listeners that rebuild their
 * formats when it changes.
 */
public abstract class LocaleProvider {

    public interface LocaleListener {
        void onLocaleChanged(Locale locale);
    }

    /**
     * Null until getLocale or refreshLocale sets it for the first time.
     */
    static Locale locale;
    /**
     * Entries whose listener was collected are removed only in refreshLocale.
     */
    static final ArrayList<WeakReference<LocaleListener>> listeners = new ArrayList<>();

    /**
     * The locale read at the first call or at the last refreshLocale.
     */
    public static synchronized Locale getLocale() {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale;
    }

    /**
     * Listeners are held weakly, so registering does not keep them alive.
     */
    public static synchronized void addListener(LocaleListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Reads the device's locale again. When it changed, every listener still alive gets the new
     * one.
     */
    public static void refreshLocale() {
        Locale current = Locale.getDefault();
        ArrayList<LocaleListener> notify = new ArrayList<>();
        synchronized (LocaleProvider.class) {
            // If getLocale was never called, locale is null, so any current locale counts as a
            // change.
            if (current.equals(locale)) {
                return;
            }
            locale = current;
            // Walking backwards lets remove(i) drop dead entries without shifting the ones not yet
            // visited. add(0, …) then restores the order of registration.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                LocaleListener listener = listeners.get(i).get();
                if (listener == null) {
                    listeners.remove(i);
                } else {
                    notify.add(0, listener);
                }
            }
        }
        // Called after the lock is released, so a slow listener does not block other threads. A
        // listener added during these calls does not hear this change.
        for (LocaleListener listener : notify) {
            listener.onLocaleChanged(current);
        }
    }

}
