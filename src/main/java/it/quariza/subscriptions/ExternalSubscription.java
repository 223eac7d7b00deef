package it.quariza.subscriptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import it.quariza.entities.Magazine;

/**
 * A subscription token from the server: the issues it covers (a pattern whose group 1 is the
 * year and group 2 the issue number, and a range of type-dependent keys) and its validity
 * (yyyyMMdd). Missing bounds are null.
 */
public class ExternalSubscription {
    private final JSONObject json;

    public ExternalSubscription(JSONObject json) {
        this.json = json;
    }

    public static List<ExternalSubscription> parse(String jsonArray) throws JSONException {
        JSONArray array = new JSONArray(jsonArray);
        List<ExternalSubscription> result = new ArrayList<ExternalSubscription>();
        for (int i = 0; i < array.length(); i++) {
            result.add(new ExternalSubscription(array.getJSONObject(i)));
        }
        return result;
    }

    private Long getLong(String key) {
        return json.has(key) ? json.optLong(key) : null;
    }

    public String getIssuePattern() {
        return json.optString("pattern", null);
    }

    public Integer getType() {
        return json.has("type") ? json.optInt("type") : null;
    }

    public Long getDateStart() {
        return getLong("start");
    }

    public Long getDateEnd() {
        return getLong("end");
    }

    public Long getValidFrom() {
        return getLong("from");
    }

    public Long getValidTo() {
        return getLong("to");
    }

    /** True when any of tokens covers mag today. */
    public static boolean validateIssueId(List<ExternalSubscription> tokens, Magazine mag) {
        for (ExternalSubscription token : tokens) {
            if (IssueValidator.validate(token, mag)) {
                return true;
            }
        }
        return false;
    }
}
