/*
 * Application that stores a static reference to itself in onCreate, owns one analytics object and
 * keeps a static slot for the open reader. getQuariZaApplication returns null until onCreate has
 * run.
 */
package it.quariza;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;

import it.quariza.reader.activity.ReaderActivity;
import it.quariza.services.Analytics;
import it.quariza.utils.DLog;

public class QuariZaApplication extends Application {
    private static QuariZaApplication instance;
    /**
     * Written and read only through the static accessors; it stays null until a reader stores
     * itself.
     */
    private static ReaderActivity readerReference;
    private final Analytics analytics = new Analytics();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static QuariZaApplication getQuariZaApplication() {
        return instance;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    /** The open reader, or null. */
    public static ReaderActivity getReaderReferenceInstance() {
        return readerReference;
    }

    public static void setReaderReferenceInstance(ReaderActivity reader) {
        readerReference = reader;
    }

    /** Stand-in for the event-analytics service: the event is only logged. */
    public static void trackMixpanelEvent(Context ctx, String event, JSONObject props) {
        DLog.d("Analytics", event + " " + props);
    }
}
