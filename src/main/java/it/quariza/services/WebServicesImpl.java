/*
 * Runs the newsstand's server calls as HTTP GETs against a base URL that is read from the app
 * settings on every request. open builds and checks the connection, get reads a whole reply body
 * as text, and each call builds its path with URL-encoded query values. Login, activation and
 * registration log an I/O failure and return null or false. shortUrl runs on a pool thread and
 * stores its result in the preferences. downloadIssue lets the failure reach its caller.
 */
package it.quariza.services;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import it.quariza.entities.Magazine;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.utils.DLog;

/** WebServices over HTTP on the setting "server_url". */
public class WebServicesImpl implements WebServices {
    private static final String TAG = "WebServices";

    public enum ImageMagazine {
        ICON
    }

    public interface OnImageDownloaded {
        void imageDownloaded(ImageMagazine object, Bitmap image, Magazine magazine);
    }

    protected final Context context;

    public WebServicesImpl(Context context) {
        this.context = context;
    }

    /**
     * This is read on every call, so a user value for server_url in SharedPreferences takes effect
     * on the next request.
     */
    public static String serverUrl(Context ctx) {
        return (String) AppSettingsManager.getInstance(ctx).getPreferenceForKey("server_url");
    }

    /**
     * Encodes a query value as UTF-8 form data, so a space becomes + and & becomes %26.
     */
    protected static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    protected HttpURLConnection open(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(serverUrl(context) + path).openConnection();
        // The timeouts are in milliseconds: 5 s to connect and 15 s waiting for data.
        c.setConnectTimeout(5000);
        c.setReadTimeout(15000);
        // getResponseCode sends the request, so any status other than 200 becomes an IOException
        // naming the path and the status.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException(path + ": HTTP " + c.getResponseCode());
        }
        return c;
    }

    protected String get(String path) throws IOException {
        try (InputStream in = open(path).getInputStream()) {
            // The \\A delimiter makes next() return the whole stream as one token. An empty body
            // has no token, which gives the empty string.
            Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
            return s.hasNext() ? s.next() : "";
        }
    }

    @Override
    public void shortUrl(final String url, final Activity activity) {
        // This runs on AsyncTask's shared pool, so the method returns at once. A failure is only
        // logged and leaves play_url as it was.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String shortUrl = get("/shorten?url=" + encode(url)).trim();
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("play_url", shortUrl).apply();
                } catch (IOException e) {
                    DLog.e(TAG, "shortUrl: " + e);
                }
            }
        });
    }

    @Override
    public Boolean appRegistration(Context ctx, String bundleId) {
        try {
            // Only a body that is exactly OK after trimming counts as success. Any other text, or
            // a failed request, gives false.
            return "OK".equals(get("/register?bundle=" + encode(bundleId)).trim());
        } catch (IOException e) {
            DLog.e(TAG, "appRegistration: " + e);
            return false;
        }
    }

    @Override
    public String login(String username, String md5) {
        try {
            // The reply body is returned as it comes, not trimmed or checked. A failure gives
            // null, which callers treat as refused.
            return get("/login?user=" + encode(username) + "&md5=" + encode(md5));
        } catch (IOException e) {
            DLog.e(TAG, "login: " + e);
            return null;
        }
    }

    @Override
    public String activate(String username, String md5, String code) {
        try {
            return get("/activate?user=" + encode(username) + "&md5=" + encode(md5) + "&code=" + encode(code));
        } catch (IOException e) {
            DLog.e(TAG, "activate: " + e);
            return null;
        }
    }

    @Override
    public void downloadIssue(String issueId, File target, ProgressListener listener) throws IOException {
        HttpURLConnection c = open("/issues/" + encode(issueId) + "/content");
        // getContentLength gives -1 when the server sends no length, and in that case no progress
        // is reported.
        long total = c.getContentLength();
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    // This is the percent of bytes written. With total 16384, the first 8192-byte
                    // chunk gives 100 * 8192 / 16384 = 50. Multiplying in long before dividing
                    // keeps small fractions from rounding to zero.
                    listener.onProgress((int) (100 * done / total));
                }
            }
        }
    }
}
