/*
 * Caches the device zone and tells weakly held listeners when refreshZones finds it changed.
 * Instants are converted between a task's zone and the cached one by copying wall-clock fields.
 * zone and listeners are guarded by the class lock, and listeners are called only after that lock
 * is released.
 */
package app.timezone;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import app.util2.TimeZones;

/**
 * The zone the app shows dates in, which is the device's, and the conversion between a task's own
 * zone and that one.
 */
public abstract class DefaultZones {

    public interface ChangeListener {
        void onTimeZoneChanged(TimeZone timeZone);
    }

    static TimeZone zone;
    static final ArrayList<WeakReference<ChangeListener>> listeners = new ArrayList<>();

    /**
     * The zone read at the first call or at the last refreshZones.
     */
    public static synchronized TimeZone getTimeZone() {
        if (zone == null) {
            // Read lazily; later device changes reach it only through refreshZones.
            zone = TimeZone.getDefault();
        }
        return zone;
    }

    /**
     * Listeners are held weakly, so registering does not keep them alive.
     */
    public static synchronized void addListener(ChangeListener listener) {
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * Reads the device's zone again. When its id or its rules changed, every listener still alive
     * gets the new zone.
     */
    public static void refreshZones() {
        TimeZone current = TimeZone.getDefault();
        ArrayList<ChangeListener> notify = new ArrayList<>();
        synchronized (DefaultZones.class) {
            // A zone never read counts as changed, so the first refresh always notifies.
            if (zone != null && zone.getID().equals(current.getID()) && zone.hasSameRules(current)) {
                return;
            }
            zone = current;
            // Walking backwards lets remove(i) drop cleared references without skipping the next
            // entry; adding at index 0 restores registration order.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                ChangeListener listener = listeners.get(i).get();
                if (listener == null) {
                    listeners.remove(i);
                } else {
                    notify.add(0, listener);
                }
            }
        }
        // Listener code runs outside the class lock, so a slow listener does not block other
        // callers of getTimeZone or addListener.
        for (ChangeListener listener : notify) {
            listener.onTimeZoneChanged(current);
        }
    }

    /**
     * Moves an instant so that the default zone shows the clock time the task's zone shows at it.
     * zoneId is the task's zone name; when it is null or unknown the zone code's raw offset is
     * used.
     */
    public static long toLocal(long time, String zoneId, int code) {
        return moveFields(time, zoneOf(zoneId, code), getTimeZone());
    }

    /**
     * The reverse of toLocal: reads the clock time the default zone shows and returns the instant
     * at which the task's zone shows it.
     */
    public static long fromLocal(long time, String zoneId, int code) {
        return moveFields(time, getTimeZone(), zoneOf(zoneId, code));
    }

    static TimeZone zoneOf(String zoneId, int code) {
        if (zoneId != null) {
            TimeZone named = TimeZone.getTimeZone(zoneId);
            // getTimeZone answers GMT for an id it does not know
            if (!"GMT".equals(named.getID()) || "GMT".equals(zoneId)) {
                return named;
            }
        }
        // The fallback is a fixed offset with no daylight saving. getRawOffset's value is
        // multiplied by 1000, so it is taken as seconds.
        return new SimpleTimeZone(TimeZones.getRawOffset(code) * 1000, "");
    }

    static long moveFields(long time, TimeZone from, TimeZone to) {
        // With the default zone at UTC, 09:30 in a UTC+2 task zone becomes the instant of 09:30
        // UTC, two hours later.
        Calendar source = new GregorianCalendar(from);
        source.setTimeInMillis(time);
        Calendar target = new GregorianCalendar(to);
        // clear drops the current time the constructor set. Milliseconds need their own set, since
        // this set takes none.
        target.clear();
        target.set(source.get(Calendar.YEAR), source.get(Calendar.MONTH), source.get(Calendar.DAY_OF_MONTH),
                source.get(Calendar.HOUR_OF_DAY), source.get(Calendar.MINUTE), source.get(Calendar.SECOND));
        target.set(Calendar.MILLISECOND, source.get(Calendar.MILLISECOND));
        return target.getTimeInMillis();
    }

}
