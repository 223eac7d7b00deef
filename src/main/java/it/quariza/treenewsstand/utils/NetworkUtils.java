/*
 * Reports connectivity. isConnected checks the active network at the moment of the call, and
 * NetworkMonitor forwards the system's connectivity-change broadcasts to java.util.Observers as a
 * Boolean. The two interfaces let a component reach an activity's monitor and register on it
 * without depending on NetworkMonitor itself.
 */
package it.quariza.treenewsstand.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Observable;
import java.util.Observer;

public class NetworkUtils {

    public static boolean isConnected(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // With no network at all the active info is null, which counts as disconnected.
        return info != null && info.isConnected();
    }

    /** Something that network changes can be observed on. */
    public interface NetworkStatusObservable {
        void addObserver(Observer o);

        void deleteObserver(Observer o);
    }

    /** Implemented by the activity that owns the network monitor. */
    public interface NetworkMonitoringObservable {
        NetworkStatusObservable getNetworkMonitorObservable();
    }

    /**
     * Tells its observers, with the new connection state, each time connectivity changes
     * between startMonitoring and stopMonitoring.
     */
    public static class NetworkMonitor extends Observable implements NetworkStatusObservable {
        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Without setChanged, notifyObservers sends nothing. The state is recomputed with
                // isConnected rather than read from the intent.
                setChanged();
                notifyObservers(isConnected(context));
            }
        };

        public NetworkMonitor(Context ctx) {
        }

        /**
         * Each start must be paired with a stop on the same context, since Android throws
         * IllegalArgumentException when unregistering a receiver that is not registered.
         */
        public void startMonitoring(Context ctx) {
            ctx.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }

        public void stopMonitoring(Context ctx) {
            ctx.unregisterReceiver(receiver);
        }
    }
}
