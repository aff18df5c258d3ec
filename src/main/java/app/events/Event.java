/*
 * Base of the events; each subclass passes its own fixed type number here.
 */
package app.events;

public abstract class Event {

    public Event(int type) {
        this.type = type;
    }

    public final int type;
}
