/*
 * Adapter over the newsstand's issues: the count and items come from TreeNewsstand, and each
 * issue's first button gets a listener chosen by getMagazineAction that reads, downloads or buys
 * the issue.
 */
package it.quariza.newsstand;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.ActionBar;
import android.view.View;

import it.quariza.IssuesAdapter;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.treenewsstand.TreeNewsstand;

/** The open folder's issues, each to read, download or buy. */
public abstract class NewsstandAdapter extends IssuesAdapter {

    /** Whether a subscription block takes the grid's first cell, shifting the columns. */
    public static boolean SHOW_SUBSCRIPTION_BLOCK = false;

    public enum MagazineAction {
        TO_READ,
        TO_DOWNLOAD,
        TO_BUY
    }

    protected final TreeNewsstand mNewsstand;

    public NewsstandAdapter(Activity act, ActionBar bar) {
        super(act, bar);
        mNewsstand = Shared.getNewsstand(act);
    }

    @Override
    public int getCount() {
        return mNewsstand.getMagazineCount();
    }

    @Override
    public Object getItem(int position) {
        // Positions pass through magazineIndexForViewIndex first, so an override that shifts the
        // index or returns null changes what comes back.
        return mNewsstand.magazineAtIndex(magazineIndexForViewIndex(position));
    }

    /** On the filesystem: read it; free or bought: download it; else buy it. */
    public MagazineAction getMagazineAction(Magazine mag, Context ctx) {
        // Pages on disk come first, so a downloaded issue is read even when both flags are false.
        // Otherwise a free issue not yet downloaded gives TO_DOWNLOAD, and a priced, unbought one
        // gives TO_BUY.
        if (Library.getInstance(ctx).isMagazineOnFS(mag)) {
            return MagazineAction.TO_READ;
        }
        return (mag.isFree() || mag.isPurchased()) ? MagazineAction.TO_DOWNLOAD : MagazineAction.TO_BUY;
    }

    public View.OnClickListener getFirstButtonListener(final Magazine mag, int position, View view) {
        switch (getMagazineAction(mag, view.getContext())) {
            case TO_READ:
                return new ReadListener(mag, false);
            case TO_DOWNLOAD:
                // view also serves as the cell whose progress bar shows the download.
                return new DownloadListener(mag, position, view);
            default:
                return new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The activity is fetched at click time and throws CallingZombieException
                        // if it is gone.
                        mNewsstand.getStore().buy(mag, getActivity());
                    }
                };
        }
    }
}
