package it.quariza.webtab;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import it.quariza.services.WebServicesImpl;

/** Reads the web tabs of the asset tabs.json; a url starting with "/" is a page on server_url. */
public class TabsProcessor {
    private final Context context;

    public TabsProcessor(Context context) {
        this.context = context;
    }

    /** The tabs; IOException when there is no tabs file or it is unreadable. */
    public List<ExtraTab> getExtraTabsFromAssets() throws IOException {
        List<ExtraTab> tabs = new ArrayList<ExtraTab>();
        try (InputStream in = context.getAssets().open("tabs.json")) {
            JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            for (int i = 0; i < array.length(); i++) {
                JSONObject tab = array.getJSONObject(i);
                String url = tab.getString("url");
                if (url.startsWith("/")) {
                    url = WebServicesImpl.serverUrl(context) + url;
                }
                tabs.add(new ExtraTab(tab.getString("title"), url, tab.getString("icon"), tab.getInt("size")));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return tabs;
    }
}
