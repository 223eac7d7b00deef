package it.quariza.services;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.IOException;

/** The newsstand server's calls. */
public interface WebServices {

    interface ProgressListener {
        void onProgress(int percent);
    }

    /** Asks the server for a short form of url and stores it under the preference "play_url". */
    void shortUrl(String url, Activity activity);

    /** Registers this app with the server; true on success. */
    Boolean appRegistration(Context ctx, String bundleId);

    /** The subscription tokens (a JSON array) of the user, or null when refused. */
    String login(String username, String md5);

    /** The user's tokens after activating code, or null when refused. */
    String activate(String username, String md5, String code);

    /** Downloads the issue's content (a zip of its pages) into target. */
    void downloadIssue(String issueId, File target, ProgressListener listener) throws IOException;
}
