/*
 * Shows the newsstand tab: the issue grid goes through a LegacyNewsstandAdapter, and
 * folderContainer gets one button per folder of the shared newsstand. From onActivityCreated until
 * onDestroy the fragment observes the activity's tree model, and a LOADED notification also asks
 * the activity for the updater dialog. A folder click goes to the activity as a
 * NavigationDelegate, and opening or closing a folder changes the shared newsstand and then
 * refreshes. The activity must implement both BackStage and NavigationDelegate, because the code
 * casts it to each.
 */
package it.quariza.treenewsstand;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Observable;

import it.quariza.IssuesAdapter;
import it.quariza.IssuesFragment;
import it.quariza.R;
import it.quariza.Shared;
import it.quariza.treenewsstand.TreeNewsstand.FileDesc;
import it.quariza.treenewsstand.TreeNewsstand.TreeNewsstandModel;
import it.quariza.treenewsstand.legacy.LegacyNewsstandAdapter;

/**
 * The newsstand tab: the open folder's sub-folders and a grid of its issues, rebuilt on every
 * change of the newsstand's model.
 */
public class TreeNewsstandFragment extends IssuesFragment implements NavigationDelegate {

    @Override
    protected IssuesAdapter createAdapter(Activity act, ActionBar bar) {
        return new LegacyNewsstandAdapter(act, bar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.tree_newsstand_fragment, container, false);
    }

    /**
     * The cast throws ClassCastException if the hosting activity is not a BackStage.
     */
    private BackStage getBackStage() {
        return (BackStage) getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration comes after super.onActivityCreated because refresh reads getView(), which
        // exists only once the view is created.
        getBackStage().getTreeModel().addObserver(this);
        refresh();
    }

    @Override
    public void onDestroy() {
        // Removing the observer stops the model from keeping and notifying a destroyed fragment.
        getBackStage().getTreeModel().deleteObserver(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable observable, Object arg) {
        super.update(observable, arg);
        // The argument is compared by identity with the LOADED constant, so an equal but different
        // object would not trigger the dialog.
        if (arg == TreeNewsstandModel.LOADED) {
            getBackStage().triggerUpdaterDialog();
        }
    }

    @Override
    protected void refresh() {
        super.refresh();
        LinearLayout folders = (LinearLayout) getView().findViewById(R.id.folderContainer);
        // The container is cleared first so that repeated refreshes do not stack duplicate folder
        // buttons.
        folders.removeAllViews();
        for (final FileDesc folder : Shared.getNewsstand(getActivity()).getFolders()) {
            Button button = new Button(getActivity());
            button.setText(folder.getName());
            button.setOnClickListener(new View.OnClickListener() {
                // The click is routed through the activity, which decides how to open the folder,
                // and the final folder is captured for its id.
                @Override
                public void onClick(View v) {
                    ((NavigationDelegate) getActivity()).onFolderSelected(folder.getId());
                }
            });
            folders.addView(button);
        }
    }

    @Override
    public void onFolderSelected(String folderId) {
        Shared.getNewsstand(getActivity()).openFolder(folderId);
        refresh();
    }

    @Override
    public boolean onFolderClose() {
        // The view is rebuilt only when a folder was actually closed, and the result goes back to
        // the caller.
        boolean closed = Shared.getNewsstand(getActivity()).closeFolder();
        if (closed) {
            refresh();
        }
        return closed;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The edit_menu item must be in the menu that super inflates, since findItem returns null
        // otherwise.
        menu.findItem(R.id.edit_menu).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.edit_menu) {
            return super.onOptionsItemSelected(item);
        }
        TreeIssuesController controller = getBackStage().getController();
        // EDIT switches to NORMAL and every other state switches to EDIT, then refresh redraws the
        // grid in the new state.
        controller.setState(controller.getState() == TreeIssuesState.EDIT ? TreeIssuesState.NORMAL : TreeIssuesState.EDIT);
        refresh();
        return true;
    }
}
