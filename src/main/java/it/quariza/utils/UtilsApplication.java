package it.quariza.utils;

import android.content.Context;

public class UtilsApplication {
    /** The id the app is published under. */
    public static String getBundleId(Context ctx) {
        return ctx.getPackageName();
    }
}
