/*
 * Wraps an item-click listener and passes a click on only when the previous accepted click was at
 * least MIN_INTERVAL milliseconds earlier, measured on the elapsed-realtime clock.
 */
package ui;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * Passes list item clicks on to a listener, but drops a click that follows an accepted one too
 * closely. A quick double tap on a menu row would otherwise run the action twice while its
 * dialog is being dismissed.
 */
public class ItemClickAdapter implements AdapterView.OnItemClickListener {

    /**
     * Milliseconds after an accepted click during which further clicks are dropped.
     */
    static final long MIN_INTERVAL = 500;

    final AdapterView.OnItemClickListener listener;
    long lastClickTime;
    boolean clicked;

    public ItemClickAdapter(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.elapsedRealtime();
        // The interval is measured from the last accepted click. With clicks at 1000, 1300 and
        // 1600 ms, the one at 1300 is dropped and the one at 1600 passes. clicked lets the very
        // first click through even when the clock reads under 500.
        if (clicked && now - lastClickTime < MIN_INTERVAL) {
            return;
        }
        clicked = true;
        lastClickTime = now;
        listener.onItemClick(parent, view, position, id);
    }
}
