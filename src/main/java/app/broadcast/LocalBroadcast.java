/*
 * A small wrapper around LocalBroadcastManager that sends and receives intents only within the
 * app's own process. LocalBroadcastManager.getInstance returns one manager per process, so
 * receivers registered through any wrapper hear broadcasts sent through any other.
 */
package app.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Broadcasts that stay inside the app process, for example the refresh signal that the
 * notification actions send to the main screen.
 */
public class LocalBroadcast {

    final LocalBroadcastManager manager;

    LocalBroadcast(LocalBroadcastManager manager) {
        this.manager = manager;
    }

    public static LocalBroadcast getInstance(Context context) {
        // A new wrapper on each call, over the same process-wide manager.
        return new LocalBroadcast(LocalBroadcastManager.getInstance(context));
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        // LocalBroadcastManager calls the receiver on the main thread.
        manager.registerReceiver(receiver, filter);
    }

    public void unregister(BroadcastReceiver receiver) {
        // Removes the receiver from every filter it was registered with.
        manager.unregisterReceiver(receiver);
    }

    /**
     * Returns true when at least one receiver matched the intent.
     */
    public boolean sendBroadcast(Intent intent) {
        return manager.sendBroadcast(intent);
    }
}
