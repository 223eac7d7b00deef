/*
 * Supplies the cells of an issue grid. Subclasses give the count and items and set up each cell in
 * customizeCell, while getView reuses the cell cached for that position or, failing that, a cell
 * still showing a download of the same issue. notifyDataSetChanged empties the cache before the
 * grid asks for cells again, but keeps cells whose downloads are running so their progress stays
 * on screen. DownloadListener puts a cell into downloadingCells when a download starts and takes
 * it out when Library reports the end; getView and clearCellCache both read that map.
 */
package it.quariza;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.treenewsstand.utils.CallingZombieException;
import it.quariza.treenewsstand.utils.NetworkUtils;

/**
 * Grid adapter of issue cells on a shelf: it keeps one cell per position until the cache is
 * cleared, and gives the cells' read and download listeners.
 */
public abstract class IssuesAdapter extends BaseAdapter {

    public enum BackgroundType {
        BITMAP,
        COLOR
    }

    /**
     * Issues per shelf row, matching the two shelf halves the constructor cuts.
     */
    private static final int COLUMNS = 2;

    /**
     * Held weakly so the adapter does not keep a finished activity alive; getActivity turns a
     * cleared reference into CallingZombieException.
     */
    protected final WeakReference<Activity> mActivityRef;
    protected Drawable drawableCellLeft;
    protected Drawable drawableCellRight;
    protected Drawable readButtonDrawable;
    protected Drawable readButtonDrawable_Library;
    protected Drawable retryButtonDrawable;
    protected Drawable freeButtonDrawable;
    protected Drawable payButtonDrawable;

    /**
     * Cell view per grid position; an entry lasts until clearCellCache drops it.
     */
    private final SparseArray<View> cellCache = new SparseArray<View>();
    /** The cells showing a download, each with its issue. */
    private final Map<View, Magazine> downloadingCells = new HashMap<View, Magazine>();

    public IssuesAdapter(Activity act, ActionBar bar) {
        mActivityRef = new WeakReference<Activity>(act);
        Resources res = act.getResources();
        if (getBackgroundType() == BackgroundType.BITMAP) {
            Bitmap shelf = BitmapFactory.decodeResource(res, getBitmapShelfResource());
            // The shelf image is cut down the middle into a left and a right cell background. For
            // a 301-pixel-wide shelf, half is 150, so the left piece is 150 wide and the right
            // piece takes the remaining 151.
            int half = shelf.getWidth() / 2;
            drawableCellLeft = new BitmapDrawable(res, Bitmap.createBitmap(shelf, 0, 0, half, shelf.getHeight()));
            drawableCellRight = new BitmapDrawable(res,
                    Bitmap.createBitmap(shelf, half, 0, shelf.getWidth() - half, shelf.getHeight()));
        } else {
            // With COLOR, which this class returns by default, each side gets its own one-pixel
            // drawable of the cell colour.
            drawableCellLeft = getColorBitmapDrawableForShelf();
            drawableCellRight = getColorBitmapDrawableForShelf();
        }
        readButtonDrawable = res.getDrawable(R.drawable.button_read);
        readButtonDrawable_Library = res.getDrawable(R.drawable.button_read);
        retryButtonDrawable = res.getDrawable(R.drawable.button_retry);
        freeButtonDrawable = res.getDrawable(R.drawable.button_free);
        payButtonDrawable = res.getDrawable(R.drawable.button_pay);
    }

    /** The activity; CallingZombieException when it is gone. */
    protected Activity getActivity() {
        Activity activity = mActivityRef.get();
        if (activity == null) {
            throw new CallingZombieException();
        }
        return activity;
    }

    protected BackgroundType getBackgroundType() {
        return BackgroundType.COLOR;
    }

    protected int getBitmapShelfResource() {
        return R.drawable.shelf;
    }

    /** A one-pixel bitmap of the colour newsstand_cell. */
    protected BitmapDrawable getColorBitmapDrawableForShelf() {
        // Called from the constructor, where the activity passed in is still strongly held, so the
        // weak reference cannot be empty there.
        Resources res = mActivityRef.get().getResources();
        int[] color = {res.getColor(R.color.newsstand_cell)};
        return new BitmapDrawable(res, Bitmap.createBitmap(color, 1, 1, Bitmap.Config.ARGB_8888));
    }

    public int getCellLayoutId() {
        return R.layout.tree_issueblock;
    }

    public int getColumnNumber() {
        return COLUMNS;
    }

    /**
     * Integer so that an override can return null for a position with no issue;
     * Library.magazineAtIndex gives null for a null index.
     */
    protected Integer magazineIndexForViewIndex(int position) {
        return position;
    }

    protected boolean shouldShowEmptyBlockAtEnd() {
        return false;
    }

    /**
     * Whether the cells of issues being downloaded are kept for as long as their issues are shown, so
     * their progress keeps showing.
     */
    protected boolean shouldUseDownloadingBlockCache() {
        return true;
    }

    protected boolean canDownload() {
        return NetworkUtils.isConnected(getActivity());
    }

    /** Sets up cell for the issue at position; newCell is false when it comes from the cache. */
    protected abstract void customizeCell(View cell, boolean newCell, int position);

    /** The issue at position, or null when the adapter doesn't tell. */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Whether cell shows the download of the issue at position; when getItem doesn't tell, of any issue
     * if anyIssue.
     */
    private boolean showsDownloadAt(View cell, int position, boolean anyIssue) {
        Magazine mag = downloadingCells.get(cell);
        // The count check stops a cell from matching a position that the current data no longer
        // has.
        if (mag == null || position >= getCount()) {
            return false;
        }
        Object item = getItem(position);
        // Example: a cell downloading issue "A", asked about position 3, matches only if
        // getItem(3) is a Magazine with ID "A". When getItem returns null, as it does in this
        // class, the answer is anyIssue alone. A non-null item must be a Magazine, or the cast
        // throws.
        return item == null ? anyIssue : mag.getIssueID().equals(((Magazine) item).getIssueID());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cell = cellCache.get(position);
        // A cached cell wins. Otherwise a downloading cell for the same issue is taken over, so a
        // rebuilt grid shows the running progress. anyIssue is false here, so when getItem is null
        // no downloading cell is reused.
        if (cell == null && shouldUseDownloadingBlockCache()) {
            for (View downloading : downloadingCells.keySet()) {
                if (showsDownloadAt(downloading, position, false)) {
                    cell = downloading;
                }
            }
        }
        // newCell tells customizeCell whether the layout was just inflated or already set up once.
        boolean newCell = cell == null;
        if (newCell) {
            cell = getActivity().getLayoutInflater().inflate(getCellLayoutId(), parent, false);
        }
        // Reused cells are stored too, so the map stays current when a downloading cell ends up at
        // a new position.
        cellCache.put(position, cell);
        customizeCell(cell, newCell, position);
        return cell;
    }

    /** A shelf piece with no issue on it. */
    protected View getEmptyCell(ViewGroup parent) {
        // A plain View sized to the issue block height and painted with the right-hand shelf
        // piece.
        View cell = new View(parent.getContext());
        cell.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                parent.getResources().getDimensionPixelSize(R.dimen.issue_block_height)));
        cell.setBackgroundDrawable(drawableCellRight);
        return cell;
    }

    /** Rebuilds the cells but those that clearCellCache keeps. */
    @Override
    public void notifyDataSetChanged() {
        // The cache must be cleared first, because super makes the grid call getView again, and
        // that call would otherwise return the old cells.
        clearCellCache();
        super.notifyDataSetChanged();
    }

    public void clearCellCache() {
        // Walks backwards because removeAt shifts the later entries down; a forward walk would
        // skip the entry that follows each removal.
        for (int i = cellCache.size() - 1; i >= 0; i--) {
            // With the download cache on, a cell stays only while it shows a download matching its
            // own position, or any download when getItem gives null; with the cache off, every
            // cell is dropped.
            if (!shouldUseDownloadingBlockCache() || !showsDownloadAt(cellCache.valueAt(i), cellCache.keyAt(i), true)) {
                cellCache.removeAt(i);
            }
        }
    }

    /** Opens the issue in the reader; there are no previews, so preview opens the issue too. */
    public class ReadListener implements View.OnClickListener {
        private final Magazine mag;

        public ReadListener(Magazine mag, boolean preview) {
            this.mag = mag;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getActivity(), ReaderActivity.class);
            intent.putExtra(ReaderActivity.EXTRA_ISSUE_ID, mag.getIssueID());
            getActivity().startActivity(intent);
        }
    }

    /** Downloads the issue, showing the progress in cell when there is one. */
    public class DownloadListener implements View.OnClickListener {
        private final Magazine mag;
        private final View cell;

        /**
         * cell may be null, in which case showProgress draws nothing.
         */
        public DownloadListener(Magazine mag, int position, View cell) {
            this.mag = mag;
            this.cell = cell;
        }

        @Override
        public void onClick(View v) {
            final Activity activity = getActivity();
            // The network check comes before any state change, so a tap while offline leaves
            // downloadingCells and the cell untouched.
            if (!canDownload()) {
                Toast.makeText(activity, R.string.no_network, Toast.LENGTH_LONG).show();
                return;
            }
            // The cell is registered before the download starts so getView and clearCellCache keep
            // it while progress arrives.
            downloadingCells.put(cell, mag);
            showProgress(View.VISIBLE, 0);
            // Library delivers these callbacks on the main thread, so they can update the views
            // directly.
            Library.getInstance(activity).download(mag, new Library.DownloadCallback() {
                @Override
                public void onProgress(int percent) {
                    showProgress(View.VISIBLE, percent);
                }

                @Override
                public void onFinished(boolean success) {
                    // The cell leaves the map before Library notifies its observers on success, so
                    // the cache no longer protects it. After a success the progress views stay as
                    // they are until the cell is set up again.
                    downloadingCells.remove(cell);
                    if (!success) {
                        showProgress(View.GONE, 0);
                        Toast.makeText(activity, R.string.download_failed, Toast.LENGTH_LONG).show();
                    }
                }
            });
        }

        private void showProgress(int visibility, int percent) {
            if (cell != null) {
                // Both views must be in the cell layout; otherwise findViewById returns null and
                // the setters throw.
                ProgressBar bar = (ProgressBar) cell.findViewById(R.id.progressBarDownload);
                TextView text = (TextView) cell.findViewById(R.id.progressTextView);
                bar.setVisibility(visibility);
                bar.setProgress(percent);
                text.setVisibility(visibility);
                // For example, percent 42 shows as "42%".
                text.setText(percent + "%");
            }
        }
    }
}
