/*
 * Event of type 0 that carries one integer code fixed at construction.
 */
package app.events;

public class CodeOnlyEvent extends Event {

    public CodeOnlyEvent(int code) {
        super(0);

        this.code = code;
    }

    public final int code;
}
