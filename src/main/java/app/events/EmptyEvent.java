/*
 * Event of type 1 with no payload beyond its type number.
 */
package app.events;

public class EmptyEvent extends Event {

    public EmptyEvent() {
        super(1);
    }
}
