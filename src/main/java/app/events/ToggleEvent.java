/*
 * Event of type 6 carrying one mutable boolean state.
 */
package app.events;

public class ToggleEvent extends Event {

    public ToggleEvent(boolean state) {
        super(6);

        this.active = state;
    }

    public boolean active;
}
