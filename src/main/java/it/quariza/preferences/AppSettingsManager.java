package it.quariza.preferences;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * The app's settings: the asset settings.json, where a value the user set in the default
 * SharedPreferences wins.
 */
public class AppSettingsManager {
    private static AppSettingsManager instance;

    private final Context context;
    private final JSONObject settings;

    private AppSettingsManager(Context context) {
        this.context = context;
        try (InputStream in = context.getAssets().open("settings.json")) {
            settings = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("settings.json unreadable", e);
        }
    }

    public static synchronized AppSettingsManager getInstance(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new AppSettingsManager(app);
        }
        return instance;
    }

    /** The value (Boolean or String) of key, or null when neither the user nor the asset has it. */
    public Object getPreferenceForKey(String key) {
        Object userValue = PreferenceManager.getDefaultSharedPreferences(context).getAll().get(key);
        return userValue != null ? userValue : settings.opt(key);
    }

    public int getColorForKey(String key) {
        return Color.parseColor((String) getPreferenceForKey(key));
    }
}
