/*
 * Static access to one newsstand tied to the application context, and a new web-services object on
 * every call.
 */
package it.quariza;

import android.content.Context;

import it.quariza.services.WebServices;
import it.quariza.treenewsstand.TreeNewsstand;
import it.quariza.treenewsstand.TreeWebServicesImpl;

/** The application's shared newsstand and web services. */
public class Shared {
    private static TreeNewsstand newsstand;

    public static TreeNewsstand getNewsstand(Context ctx) {
        Context app = ctx.getApplicationContext();
        // A newsstand is created only when none exists or the application context differs, so
        // callers passing any activity share one instance.
        if (newsstand == null || newsstand.getContext() != app) {
            newsstand = new TreeNewsstand(app);
        }
        return newsstand;
    }

    public static TreeNewsstand.TreeNewsstandModel getTreeModel(Context ctx) {
        return getNewsstand(ctx).getModel();
    }

    public static WebServices getWebServices(Context ctx) {
        return new TreeWebServicesImpl(ctx.getApplicationContext());
    }
}
