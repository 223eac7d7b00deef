package it.quariza.treenewsstand.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts runnables to the main thread.
 */
public class WeakHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean post(Runnable r) {
        return handler.post(r);
    }
}
