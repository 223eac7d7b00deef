package it.quariza.treenewsstand;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import it.quariza.entities.Magazine;
import it.quariza.services.WebServicesImpl;

/** The web services of the tree newsstand: its catalogue and the issues' images. */
public class TreeWebServicesImpl extends WebServicesImpl {

    public TreeWebServicesImpl(Context context) {
        super(context);
    }

    /** The catalogue: "folders" (id, parent, name, private) and "issues" in them. */
    public JSONObject getCatalogue() throws IOException, JSONException {
        return new JSONObject(get("/catalogue"));
    }

    public static class PXBUrlBuilder {
        /** The URL of the issue's image of the given kind on the server. */
        public static String buildUrlPath(Magazine mag, ImageMagazine image, Context ctx) {
            return serverUrl(ctx) + "/issues/" + mag.getIssueID() + "/" + image.name().toLowerCase();
        }
    }
}
