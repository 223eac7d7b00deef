/*
 * Shows the owned magazines as a shelf grid, with an optional empty padding cell at the end and
 * one card per magazine. getCount refreshes the cached magazine count, and the view-type and index
 * methods read that count to find the padding cell. customizeCell fills each new card: colors from
 * settings, read or download actions, a shadowed cover, and a delete badge whose visibility
 * follows the current LibraryFragment's state. Cover, fields and badge are positioned only after
 * layout, by a one-shot pre-draw listener and a posted runnable. When the Library reports a
 * change, the cell cache is cleared and the grid refreshed on the UI thread.
 */
package it.quariza.library;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.quariza.IssuesAdapter;
import it.quariza.R;
import it.quariza.entities.Magazine;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.subscriptions.CredentialsSource;
import it.quariza.utils.DLog;
import it.quariza.utils.Utils;
import it.quariza.utils.dialogs.ConfirmDialogFragment;
import it.quariza.widgets.ExpandedTouchRelativeLayout;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Registered as a library observer in the constructor, so libraryUpdated is called whenever the
 * owned magazines change.
 */
public class LibraryAdapter extends IssuesAdapter implements Library.LibraryUpdatedCallback
{
    //////////////////////////////////////////////////////////////
    // Constants
    //////////////////////////////////////////////////////////////
    private final static int ISSUE_CELL_TYPE = 0;
    /**
     * The empty cell type is used only at position numberOfMagazines, the slot right after the
     * last magazine.
     */
    private final static int EMPTY_CELL_TYPE = 1;

    //////////////////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////////////////
    private Context mContext;
    private Library mLibrary;
    private Boolean disableIssuesOnLogout;
    /**
     * Written by getCount and read by shouldShowEmptyBlockAtEnd, getItemViewType and
     * magazineIndexForViewIndex, so those return current answers only once getCount has run for
     * the present data.
     */
    private int numberOfMagazines;
    /**
     * Height of the left shelf bitmap, used as the y of the shelf line when placing each cover in
     * the layout runnable.
     */
    private Integer libraryShelfQuote;

    /**
     * Static, so one lazily loaded value serves every adapter instance; -1 means the color has not
     * been read from settings yet.
     */
    private static int mTitleColor = -1;
    private static int mDescrColor = -1;
    private static int mButtonTextColor = -1;

    //////////////////////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////////////////////

    /**
     * Constructor
     */
    public LibraryAdapter(Activity act, ActionBar bar)
    {
        super(act, bar);
        // addObserver's return value is kept as the library, so this adapter is subscribed to
        // updates from its first use.
        mLibrary = Library.getInstance(act).getUpdateObservable().addObserver(this);
        disableIssuesOnLogout = (Boolean) AppSettingsManager.getInstance(getActivity()).getPreferenceForKey("disable_issues_on_logout");

        // The shelf height is taken from the left cell bitmap, since covers are aligned to that
        // image's bottom edge.
        if(drawableCellLeft != null)
        {
            assert(drawableCellLeft instanceof BitmapDrawable);
            Bitmap bmp = ((BitmapDrawable) drawableCellLeft).getBitmap();
            if(bmp != null)
            {
                libraryShelfQuote = bmp.getHeight();
            }
        }
    }

    /*
     * Returns the activity
     * @return
     */
    @Override
    protected Activity getActivity()
    {
        return mActivityRef.get();
    }

    /**
     * A padding cell is added only in a multi-column grid with an odd magazine count. With 2
     * columns and 5 magazines the result is true, getCount returns 6 and position 5 becomes the
     * empty cell; a single-column grid never pads.
     */
    protected boolean shouldShowEmptyBlockAtEnd()
    {
        boolean result = true;

        if(getColumnNumber() > 1)
        {
            // Se il numero di riviste è dispari allora mostro un blocco vuoto alla fine
            result = (numberOfMagazines % 2 == 1);
        }
        else
        {
            result = false;
        }

        return result;
    }

    @Override
    protected int getBitmapShelfResource() {
        return R.drawable.shelf;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Everything except the padding slot is an issue cell, so positions 0 to
        // numberOfMagazines-1 map to magazines.
        return (shouldShowEmptyBlockAtEnd() && position == numberOfMagazines) ? EMPTY_CELL_TYPE : ISSUE_CELL_TYPE;
    }

    @Override
    public int getViewTypeCount()
    {
        // The grid reads the type count once, when the adapter is set, so it covers both cell
        // types whatever the magazine count.
        return 2;
    }

    @Override
    public int getCount()
    {
        // The count is re-read from the library on every call, keeping numberOfMagazines in step
        // before shouldShowEmptyBlockAtEnd uses it.
        numberOfMagazines = mLibrary.getOwnedMagazines().size();
        int count = numberOfMagazines;

        if(shouldShowEmptyBlockAtEnd())
            ++count;

        return count;
    }

    @Override protected Integer magazineIndexForViewIndex(int position)
    {
        // The padding cell has no magazine, so null is returned for it instead of an index.
        return (shouldShowEmptyBlockAtEnd() && position == numberOfMagazines) ? null : super.magazineIndexForViewIndex(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = null;
        int viewType = getItemViewType(position);

        switch(viewType)
        {
            case ISSUE_CELL_TYPE:
                // Issue cells are built by the superclass, which in turn calls customizeCell.
                v = super.getView(position, convertView, parent);
                break;

            case EMPTY_CELL_TYPE:
                // The padding cell skips customizeCell entirely.
                v = getEmptyCell(parent);
                break;
        }

        return v;
    }

    @Override
    protected void customizeCell(final View cell, boolean newCell, int position)
    {
        // Only freshly created cells are filled; a reused cell keeps the content it was given when
        // it was made.
        if(newCell)
        {
            // A missing magazine for an issue cell aborts with an exception rather than leaving a
            // half-built card.
            Magazine mag = mLibrary.magazineAtIndex(magazineIndexForViewIndex(position));
            if(mag == null)
                throw new RuntimeException();

            boolean issue_is_valid = true;
            boolean subscription_enabled = false;
            // Without a CredentialsSource context, the issue counts as valid and subscriptions as
            // disabled, so the logout rules below never hide anything.
            if(cell.getContext() instanceof CredentialsSource)
            {
                CredentialsSource cs = (CredentialsSource) cell.getContext();
                issue_is_valid = cs.validateMag(mag);
                subscription_enabled = cs.isSubEnabled();
            }

            final ExpandedTouchRelativeLayout firstRowButtonContainer = (ExpandedTouchRelativeLayout) cell.findViewById(R.id.firstRowButtonContainer);
            final TextView title = (TextView) cell.findViewById(R.id.titleTextView);
            final Button firstButton = (Button) cell.findViewById(R.id.firstButton);
            final Button previewButton = (Button) cell.findViewById(R.id.previewButton);
            final ProgressBar imageProgressIndicator = (ProgressBar) cell.findViewById(R.id.imageIndicator);
            final View opaqueView = cell.findViewById(R.id.opaqueView);
            final ImageView imageView = (ImageView) cell.findViewById(R.id.asyncImageView);
            final TextView progressTextView = (TextView) cell.findViewById(R.id.progressTextView);
            final TextView description = (TextView) cell.findViewById(R.id.descriptionTextView);
            final ProgressBar downloadProgressBar = (ProgressBar) cell.findViewById(R.id.progressBarDownload);
            final Button retryButton = (Button) cell.findViewById(R.id.retryButton);
            final Button imageButton = (Button) cell.findViewById(R.id.imageButton);
            final ImageButton deleteButton = (ImageButton) cell.findViewById(R.id.deleteButton);
            final RelativeLayout imageContainer = (RelativeLayout) cell.findViewById(R.id.imageContainer);
            final RelativeLayout rootBlock = (RelativeLayout) cell.findViewById(R.id.issueblock_root);
            final View fieldsContainer = cell.findViewById(R.id.fieldsLinearContainer);

            // The text fields stay hidden until the pre-draw runnable has moved them next to the
            // laid-out cover.
            fieldsContainer.setVisibility(View.INVISIBLE);

            ///////////////////////////////////////////////////////////////

            // Magazine title
            if(mTitleColor == -1)
            {
                // Each color is read from settings once, then reused for every later cell through
                // the static fields.
                mTitleColor = AppSettingsManager.getInstance(getActivity()).getColorForKey("library_issue_title_color");
            }
            title.setTextColor(mTitleColor);
            title.setText(mag.getTitle());

            if(mDescrColor == -1)
            {
                mDescrColor = AppSettingsManager.getInstance(getActivity()).getColorForKey("library_issue_descr_color");
            }
            description.setTextColor(mDescrColor);
            description.setText(mag.getDescription());

            if(mButtonTextColor == -1)
            {
                // The dark-tone flag picks white button text on a dark library and black
                // otherwise.
                Boolean isDark = (Boolean) AppSettingsManager.getInstance(getActivity()).getPreferenceForKey("library_tone_dark");

                if(isDark) {
                    mButtonTextColor = Color.WHITE;
                }else{
                    mButtonTextColor = Color.BLACK;
                }
            }
            firstButton.setTextColor(mButtonTextColor);

            ///////////////////////////////////////////////////////////////

            ReadListener openClickListener = new ReadListener(mag, false);
            // One download listener serves both the download button and the retry confirmation, so
            // both start the same download for this cell.
            DownloadListener downloadListener = new DownloadListener(mag, position, cell);

            // A magazine already on disk gets a Read button plus a retry control; otherwise the
            // first button downloads and retry is hidden.
            if(mLibrary.isMagazineOnFS(mag))
            {
                firstButton.setText(R.string.read_label);
                firstButton.setBackgroundDrawable(readButtonDrawable_Library);

                retryButton.setBackgroundDrawable(retryButtonDrawable);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(final View v)
                    {
                        // The confirmation dialog appears only when canRetry allows it; otherwise
                        // the tap does nothing.
                        if(canRetry())
                        {
                            ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(v.getContext(),
                                    R.string.retry_dialog_text,
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // The download is started with a null view, because
                                            // the dialog's button is not the cell.
                                            downloadListener.onClick(null);
                                        }
                                    },
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                        }
                                    });

                            newFragment.show(getActivity().getFragmentManager(), "confirmDialog");
                        }
                    }
                });

                // With issues disabled on logout and subscriptions on, retry is shown only for
                // issues that pass validation.
                if (disableIssuesOnLogout && subscription_enabled)
                {
                    retryButton.setVisibility((issue_is_valid) ? View.VISIBLE : View.GONE);
                }
                firstButton.setOnClickListener(openClickListener);
            }
            else
            {
                firstButton.setText(R.string.download_label);
                firstButton.setOnClickListener(downloadListener);
                retryButton.setVisibility(View.GONE);
            }

            previewButton.setVisibility(View.GONE);
            // The cell is tagged with its grid position so later code can find which slot it
            // belongs to.
            cell.setTag(R.id.issue_block_position_tag, position);
            imageProgressIndicator.setVisibility(View.GONE);
            opaqueView.setVisibility(View.GONE);

            //////////////////////////////////////////////////////////

            // Draws the soft shadow under the cover.

            BlurMaskFilter blurFilter = new BlurMaskFilter(20, BlurMaskFilter.Blur.OUTER);
            // The outer blur draws a 20-pixel halo only outside the cover's shape, which becomes
            // the shadow.
            Paint shadowPaint = new Paint();
            shadowPaint.setMaskFilter(blurFilter);
            int[] offsetXY = new int[2];

            Bitmap originalBitmap = mag.getIconBitmap();
            if(originalBitmap != null)
            {
                // extractAlpha returns the blurred mask and fills offsetXY with where the mask
                // sits relative to the cover; a halo reaching 20 px up and left gives an offset of
                // about {-20,-20}.
                Bitmap shadowImage = originalBitmap.extractAlpha(shadowPaint, offsetXY);
                // The mask is copied to a mutable ARGB_8888 bitmap so the cover can be painted
                // over it with a Canvas.
                Bitmap shadowImage32 = shadowImage.copy(Bitmap.Config.ARGB_8888, true);

                try
                {
                    Canvas c = new Canvas(shadowImage32);
                    // Drawing at the negated offset puts the cover inside its shadow; with an
                    // offset of {-20,-20} it is drawn at (20,20).
                    c.drawBitmap(originalBitmap, -offsetXY[0], -offsetXY[1], null);

                    imageView.setImageBitmap(shadowImage32);
                }
                catch(Exception e)
                {
                    // If building the shadow fails, the plain cover is shown instead.
                    DLog.e(this.getClass().getSimpleName(), e.getMessage());
                    imageView.setImageBitmap(originalBitmap);
                }
            }
            else
            {
                imageView.setImageResource(R.drawable.default_cover);
            }
            progressTextView.setVisibility(View.GONE);
            downloadProgressBar.setVisibility(View.GONE);

            imageButton.setVisibility(View.VISIBLE);
            imageButton.setOnClickListener(openClickListener);

            // Even positions get the left shelf image and odd ones the right, so in two columns
            // position 3 uses the right image.
            if(position % 2 == 0)
            {
                cell.setBackgroundDrawable(drawableCellLeft);
            }
            else
            {
                cell.setBackgroundDrawable(drawableCellRight);
            }

            ////////////////////////////////////////////////////////////

            if(rootBlock.getTag() == null)
            {
                //invisible until we've got the image drawable
                rootBlock.setVisibility(View.INVISIBLE);
            }

            // This runs at the first pre-draw because the image frame is only known once the cover
            // has been laid out. If the button row's bottom is 300 and the image is 250 tall, the
            // row moves up 50. With a shelf line of 400 and a frame bottom of 380, the container
            // goes to y = 20.
            Runnable setupCellForLoadedImage = new Runnable()
            {
                @Override
                public void run()
                {
                    Rect imageFrame = Utils.ImageViewUtils.getImageFrame(imageView);
                    if(imageContainer != null && imageFrame != null)
                    {
                        //posiziono i pulsanti
                        int posizione = (int) (firstRowButtonContainer.getHeight() + firstRowButtonContainer.getY());
                        if (posizione > imageFrame.height()) {
                            int scarto = posizione - imageFrame.height();
                            firstRowButtonContainer.setTranslationY(scarto * -1);
                        }

                        //posiziono la copertina/mensola//
                        imageContainer.setY(libraryShelfQuote - imageFrame.bottom);

                        // The fields start at the same height as the top of the drawn image, not
                        // the top of its view.
                        fieldsContainer.setY(imageContainer.getY() + imageFrame.top);

                        // The first successful layout marks the root with a tag and reveals it.
                        if(rootBlock.getTag() == null)
                        {
                            rootBlock.setTag(true);
                            rootBlock.setVisibility(View.VISIBLE);
                        }
                        fieldsContainer.setVisibility(View.VISIBLE);
                    }
                }
            };

            imageView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
            {
                @Override
                public boolean onPreDraw()
                {
                    setupCellForLoadedImage.run();
                    // Returning true lets the frame draw. The listener is removed after the first
                    // layout, so it doesn't keep the cell or run again on every frame.
                    imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });

            boolean shouldShowDeleteButton = false;
            WeakReference<LibraryFragment> weakfrag = LibraryFragment.getCurrent();
            if(weakfrag != null)
            {
                LibraryFragment frag = weakfrag.get();
                if(frag != null)
                {
                    shouldShowDeleteButton = frag.getState().shouldShowDeleteButton();
                }
            }

            // In edit mode the badge starts INVISIBLE rather than GONE, so it is measured and the
            // posted runnable can read its width and height.
            deleteButton.setVisibility((shouldShowDeleteButton) ? View.INVISIBLE : View.GONE);
            final boolean showDelete = shouldShowDeleteButton;

            // Posted so the badge's size and the container's position are known before the badge
            // is placed.
            deleteButton.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if(showDelete)
                    {
                        Rect imageFrame = Utils.ImageViewUtils.getImageFrame(imageView);
                        if(imageFrame != null)
                        {
                            // The badge is centered on the image's top-right corner: a container x
                            // of 10, frame right of 200 and badge width of 40 give x = 190.
                            deleteButton.setX(imageContainer.getX() + imageFrame.right - deleteButton.getWidth()/2);
                            deleteButton.setY(imageContainer.getY() + imageFrame.top - deleteButton.getHeight()/2);
                            deleteButton.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

            DeleteListener deleteListener = new DeleteListener(mag);
            deleteButton.setOnClickListener(deleteListener);

            // Outside edit mode, any animation left on the cover or badge is cleared.
            if(!shouldShowDeleteButton)
            {
                //remove animations
                imageContainer.setAnimation(null);
                deleteButton.setAnimation(null);
            }

            // A blank or single-space description is collapsed to zero height so it takes no room
            // under the title.
            if(" ".equals(description.getText().toString()) || description.getText().toString().isEmpty() || description == null)
            {
                description.setHeight(0);
            }

            // For issues that fail validation under these settings, the first button is hidden and
            // the cover no longer opens the magazine.
            if(disableIssuesOnLogout && subscription_enabled)
            {
                firstButton.setVisibility((issue_is_valid) ? View.VISIBLE : View.GONE);
                if(!issue_is_valid)
                {
                    imageButton.setOnClickListener(null);
                }
            }
        }
    }

    /**
     * Deletes one magazine after a confirmation dialog; either dialog answer returns the library
     * to normal mode.
     */
    protected class DeleteListener implements View.OnClickListener
    {
        final Magazine mMag;

        public DeleteListener(Magazine mag)
        {
            mMag = mag;
        }

        /**
         * Does nothing when no library fragment is alive.
         */
        private void setNormalState()
        {
            WeakReference<LibraryFragment> weakF = LibraryFragment.getCurrent();
            if(weakF != null)
            {
                LibraryFragment f = weakF.get();
                if(f != null)
                {
                    f.setState(f.getNormalState());
                }
            }
        }

        @Override
        public void onClick(final View v)
        {
            // The delete text is a format string that takes the magazine title.
            String message = String.format(v.getContext().getString(R.string.delete_dialog_text), mMag.getTitle());
            ConfirmDialogFragment newFragment = ConfirmDialogFragment.newInstance(message,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Library lib = Library.getInstance(v.getContext().getApplicationContext());
                            // The library is reached through the application context, and removing
                            // the magazine triggers the observer refresh.
                            lib.removeMagazine(mMag);

                            setNormalState();
                        }
                    },
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            setNormalState();
                        }
                    });

            newFragment.show(getActivity().getFragmentManager(), "confirmDialog");
        }
    }

    @Override
    public void libraryUpdated(Library library, List<Magazine> libraryMagazines)
    {
        // The update may arrive on any thread, so cache clearing and the grid refresh are moved to
        // the UI thread. If getActivity returns null, the call throws and the catch only logs the
        // error.
        try
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    clearCellCache();
                    notifyDataSetChanged();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Retrying is allowed under the same condition as downloading.
     */
    private boolean canRetry() {
        return canDownload();
    }

    /**
     * Turns on the superclass's cache for cells whose download is in progress.
     */
    @Override protected boolean shouldUseDownloadingBlockCache()
    {
        return true;
    }

    /**
     * Asks for the bitmap shelf background, which is why getColorBitmapDrawableForShelf returns
     * null.
     */
    @Override protected BackgroundType getBackgroundType()
    {
        return BackgroundType.BITMAP;
    }

    @Override protected BitmapDrawable getColorBitmapDrawableForShelf()
    {
        return null;
    }
}
