/*
 * Holds a subscriber's login and the server's tokens and keeps them in the default
 * SharedPreferences under three keys. save writes the name, the hash and the raw token JSON in one
 * edit. restore reads them back and rebuilds the token list by parsing that JSON again, so a saved
 * copy and a restored one hold the same tokens.
 */
package it.quariza.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;

import java.util.List;

import it.quariza.subscriptions.ExternalSubscription;

public class SubscriptionAppSecurity {
    /**
     * These three keys are shared by save and restore, so renaming one means restore no longer
     * finds values that were saved earlier.
     */
    private static final String KEY_USER = "sub_user";
    private static final String KEY_MD5 = "sub_md5";
    private static final String KEY_TOKENS = "sub_tokens";

    /**
     * A subscriber: user name, password hash and the subscription tokens the server gave, kept
     * in the app's preferences.
     */
    public static class SubscriptionUserCredentials implements Security.Credentials {
        private final String username;
        private final String md5;
        /**
         * The raw token text is kept beside the parsed list so that save can store exactly what
         * the server sent.
         */
        private final String tokensJson;
        private final List<ExternalSubscription> data;

        public SubscriptionUserCredentials(String username, String md5, String tokensJson) throws JSONException {
            this.username = username;
            this.md5 = md5;
            this.tokensJson = tokensJson;
            // Parsing here makes malformed token JSON fail in the constructor with JSONException,
            // before any object exists.
            this.data = ExternalSubscription.parse(tokensJson);
        }

        public String getUsername() {
            return username;
        }

        public String getMd5() {
            return md5;
        }

        public List<ExternalSubscription> getData() {
            return data;
        }

        public void save(Context ctx) {
            // All three values go into a single edit, so they are stored together.
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(KEY_USER, username)
                    .putString(KEY_MD5, md5).putString(KEY_TOKENS, tokensJson).apply();
        }

        /** The saved credentials, or null when none are saved. */
        public static SubscriptionUserCredentials restore(Context ctx) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
            // Only the user key is checked. A missing hash becomes null, and missing tokens become
            // "[]", which parses to an empty list.
            if (!prefs.contains(KEY_USER)) {
                return null;
            }
            try {
                return new SubscriptionUserCredentials(prefs.getString(KEY_USER, null),
                        prefs.getString(KEY_MD5, null), prefs.getString(KEY_TOKENS, "[]"));
            } catch (JSONException e) {
                // Saved token text that no longer parses is treated as no saved credentials at
                // all.
                return null;
            }
        }
    }
}
