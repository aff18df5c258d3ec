/*
 * An Observable that marks itself changed before each notifyObservers(arg), so that every call
 * reaches the registered observers.
 */
package app.observer;

import java.util.Observable;

public class ObservableNotifier extends Observable {

    @Override
    public void notifyObservers(Object arg) {
        setChanged();
        super.notifyObservers(arg);
    }
}
