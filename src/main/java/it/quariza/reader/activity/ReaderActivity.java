package it.quariza.reader.activity;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;

import it.quariza.QuariZaApplication;
import it.quariza.persistence.PXBFilesystem;

/** Shows the pages of the downloaded issue of the extra "issueID", one after the other. */
public class ReaderActivity extends Activity {
    public static final String EXTRA_ISSUE_ID = "issueID";

    /** Set while a reader has been opened and the newsstand has not rebuilt its tabs since. */
    public static boolean OPENED = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OPENED = true;
        QuariZaApplication.setReaderReferenceInstance(this);
        LinearLayout pages = new LinearLayout(this);
        pages.setOrientation(LinearLayout.VERTICAL);
        for (File page : PXBFilesystem.getInstance(this).getPages(getIntent().getStringExtra(EXTRA_ISSUE_ID))) {
            ImageView view = new ImageView(this);
            view.setAdjustViewBounds(true);
            view.setImageBitmap(BitmapFactory.decodeFile(page.getPath()));
            pages.addView(view);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(pages);
        setContentView(scroll);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            QuariZaApplication.setReaderReferenceInstance(null);
        }
    }
}
