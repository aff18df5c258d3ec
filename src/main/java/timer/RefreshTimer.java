/*
 * Keeps a set of views and, while active, calls one listener for each of them once per second on
 * the main thread. setActive starts or stops a self-reposting Runnable on a main-looper Handler.
 * Views may be added or removed at any time and take part from the next tick.
 */
package timer;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

/**
 * Ticks once a second on the main thread while active, calling the listener once for every view
 * added, for example to redraw a running duration.
 */
public class RefreshTimer {

    public interface TickListener {
        void onTick(View view);
    }

    static final long INTERVAL = 1000;

    /**
     * Bound to the main looper, so ticks and listener calls run on the main thread whichever
     * thread created the timer.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    final ArrayList<View> views = new ArrayList<>();
    TickListener listener;
    boolean active;

    /**
     * Reposts itself after every run and keeps doing so until setActive(false) removes it. It
     * keeps ticking even while there is no listener.
     */
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // A copy, so a listener may add or remove views while being called.
            if (listener != null) {
                for (View view : new ArrayList<>(views)) {
                    listener.onTick(view);
                }
            }
            handler.postDelayed(this, INTERVAL);
        }
    };

    public void setListener(TickListener listener) {
        this.listener = listener;
    }

    /**
     * Adding a view twice keeps one entry.
     */
    public void addView(View view) {
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    public void removeView(View view) {
        views.remove(view);
    }

    /**
     * Starts or stops the ticks. The first tick comes one interval after the start.
     */
    public void setActive(boolean active) {
        // Only a real change posts anything. Repeated setActive(true) calls cannot queue a second
        // tick loop, and removeCallbacks clears any pending tick first.
        if (active != this.active) {
            this.active = active;
            handler.removeCallbacks(tick);
            if (active) {
                handler.postDelayed(tick, INTERVAL);
            }
        }
    }
}
