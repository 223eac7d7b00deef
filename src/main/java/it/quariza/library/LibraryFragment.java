/*
 * Hosts the library grid and keeps it in one of two modes, normal or edit, held in mState. Each
 * mode's setupState refreshes the adapter so cells re-read shouldShowDeleteButton. A static weak
 * reference to the most recently created instance lets LibraryAdapter query and change the mode
 * without a direct link. The edit menu item toggles the mode, and each resume posts a return to
 * normal mode. The grid background is the shelf image scaled to screen width and tiled vertically.
 */
package it.quariza.library;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import it.quariza.IssuesAdapter;
import it.quariza.IssuesFragment;
import it.quariza.R;
import it.quariza.utils.Utils;

import java.lang.ref.WeakReference;

public class LibraryFragment extends IssuesFragment
{
    //////////////////////////////////////////////////////////////
    // Attributes
    //////////////////////////////////////////////////////////////

    private LibraryFragmentState mState;
    /**
     * Weak, so the static holder does not keep a destroyed fragment alive; callers must check both
     * the reference and its target for null.
     */
    private static WeakReference<LibraryFragment> currentFragment;
    //////////////////////////////////////////////////////////////
    // Methods
    //////////////////////////////////////////////////////////////
    public static WeakReference<LibraryFragment> getCurrent() {
        return currentFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every new instance starts in normal mode and becomes the current fragment, replacing any
        // earlier one.
        mState = normalState;
        currentFragment = new WeakReference<LibraryFragment>(this);
    }

    @Override
    protected IssuesAdapter createAdapter(Activity act, ActionBar bar)
    {
        return new LibraryAdapter(act, bar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.issue_fragment_library, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // The edit item is hidden in the shared menu, so only the library screen makes it visible.
        menu.findItem(R.id.edit_menu).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        int itemId = item.getItemId();

        if (itemId == R.id.edit_menu)
        {
            // Entering edit mode requires canModify, while leaving it is always allowed; the item
            // counts as handled either way.
            if(getState() != editState && canModify())
            {
                setState(editState);
            }
            else if(getState() == editState)
            {
                setState(normalState);
            }
            handled = true;
        }
        else
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        final View v = this.getView();
        if(v != null)
        {
            // Posted so the reset to normal mode runs after the view is attached, leaving any
            // earlier edit mode on every resume.
            v.post(new Runnable()
            {
                @Override
                public void run()
                {
                    setState(normalState);
                }
            });
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Cleared so getCurrent returns null once the fragment is gone.
        currentFragment = null;
    }

    protected int getShelfResource()
    {
        return R.drawable.shelf;
    }
    @Override
    protected void setShelfBackground()
    {
        // The shelf is scaled to the full display width and to exactly one issue-block height,
        // then tiled vertically so each grid row sits on one shelf.
        int dstHeight = getResources().getDimensionPixelSize(R.dimen.issue_block_height);
        Bitmap shelfBitmap = BitmapFactory.decodeResource(getResources(), getShelfResource());
        int dstWidth = Utils.Media.getDisplaySizes(getActivity()).first;
        Bitmap shelfScaled = Bitmap.createScaledBitmap(shelfBitmap, dstWidth, dstHeight, true);

        BitmapDrawable background = new BitmapDrawable(getResources(), shelfScaled);
        background.setTileModeY(Shader.TileMode.REPEAT);
        getGridView().setBackgroundDrawable(background);
    }

    private boolean canModify()
    {
        return canDownload();
    }

    abstract class LibraryFragmentState
    {
        public abstract void setupState();
        public abstract boolean shouldShowDeleteButton();
    }

    public LibraryFragmentState getState()
    {
        // Only debug builds fail fast on a missing state; release builds return null.
        if(Utils.App.isInDebug() && mState == null)
        {
            throw new RuntimeException("State cannot be null");
        }
        return mState;
    }

    public void setState(LibraryFragmentState state)
    {
        mState = state;
        // The state is stored before setupState runs, so the refreshed cells already see the new
        // mode.
        state.setupState();
    }

    public LibraryFragmentState getNormalState()
    {
        return normalState;
    }

    public LibraryFragmentState getEditState()
    {
        return editState;
    }

    /**
     * Normal mode hides delete badges and refreshes the adapter only when one exists.
     */
    LibraryFragmentState normalState = new LibraryFragmentState()
    {
        @Override
        public void setupState()
        {
            if(getAdapter() != null)
                getAdapter().notifyDataSetChanged();
        }

        @Override
        public boolean shouldShowDeleteButton()
        {
            return false;
        }
    };

    LibraryFragmentState editState = new LibraryFragmentState()
    {
        @Override
        public void setupState()
        {
            getAdapter().notifyDataSetChanged();
        }

        @Override
        public boolean shouldShowDeleteButton()
        {
            return true;
        }
    };
}
