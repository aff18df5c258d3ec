/*
 * Event of type 2 that carries one integer code fixed at construction.
 */
package app.events;

public class CodeEvent extends Event {

    public CodeEvent(int value) {
        super(2);

        this.code = value;
    }

    public final int code;
}
