/*
 * Dialog-style activity that finds, in the newsstand model, the issue whose ID matches the
 * "issueID" extra, ignoring case, and fills the title, description and cover image from it.
 */
package it.quariza.newsstand;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.services.WebServicesImpl;
import it.quariza.treenewsstand.TreeWebServicesImpl;

/** Shows the cover, title and description of the issue of the extra "issueID". */
public class CoverDialogActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cover_dialog);
        String issueId = getIntent().getStringExtra("issueID");
        for (Magazine mag : Shared.getTreeModel(this).getData()) {
            // A missing extra gives null, which matches no issue and leaves the views empty; if
            // several issues match, the last one wins.
            if (mag.getIssueID().equalsIgnoreCase(issueId)) {
                setTitle(mag.getTitle());
                ((TextView) findViewById(R.id.titleTextView)).setText(mag.getTitle());
                ((TextView) findViewById(R.id.descriptionTextView)).setText(mag.getDescription());
                // Picasso loads the icon URL in the background and sets the image on the view when
                // it arrives.
                Picasso.with(this).load(TreeWebServicesImpl.PXBUrlBuilder.buildUrlPath(mag,
                        WebServicesImpl.ImageMagazine.ICON, this)).into((ImageView) findViewById(R.id.asyncImageView));
            }
        }
    }
}
