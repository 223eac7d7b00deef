/*
 * Holds the newsstand catalogue as a tree of folder and issue nodes plus a flat list of issues,
 * and tracks which folder is open. checkOnlineMagazines fetches the catalogue JSON on a background
 * thread. Back on the main thread, load replaces the model's tree and list, the store is
 * reinitialised and the model's observers receive LOADED. Folder queries find the open folder in
 * the tree by ID and read its children, and issues are matched back to the flat list by issue ID.
 * Which folders show depends on the credentials kept in the model.
 */
package it.quariza.treenewsstand;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import it.quariza.entities.Magazine;
import it.quariza.market.Store;
import it.quariza.preferences.AppSettingsManager;
import it.quariza.security.Security.Credentials;
import it.quariza.treenewsstand.entities.Tree;
import it.quariza.utils.DLog;

/**
 * The newsstand: the catalogue's tree of folders and issues, loaded from the server, and the
 * folder open in it.
 */
public class TreeNewsstand {
    private static final String TAG = "TreeNewsstand";

    private final Context context;
    private final TreeNewsstandModel model = new TreeNewsstandModel();
    private final Store store;
    /**
     * Null, or an ID not in the tree, both mean the root. It is not reset when a new catalogue
     * loads, so it is looked up again in the new tree.
     */
    private String openFolderId;

    public TreeNewsstand(Context context) {
        this.context = context;
        // The store is built with this newsstand and reinitialised after each catalogue load.
        this.store = new Store(this);
    }

    public Context getContext() {
        return context;
    }

    public TreeNewsstandModel getModel() {
        return model;
    }

    public Store getStore() {
        return store;
    }

    /** Loads the catalogue off the main thread; the model's observers are told when it is in. */
    public void checkOnlineMagazines() {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    return new TreeWebServicesImpl(context).getCatalogue();
                } catch (Exception e) {
                    DLog.e(TAG, "catalogue not loaded: " + e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject catalogue) {
                if (catalogue == null) {
                    return;
                }
                try {
                    load(catalogue);
                    // reinit runs only after load has succeeded, and observers are told after
                    // that, so they see the new tree, list and store together.
                    store.reinit();
                    model.notifyChanged(TreeNewsstandModel.LOADED);
                } catch (JSONException | ParseException e) {
                    DLog.e(TAG, "catalogue unreadable: " + e);
                }
            }
        }.execute();
    }

    private void load(JSONObject catalogue) throws JSONException, ParseException {
        Map<String, Tree<FileDesc>> folders = new HashMap<String, Tree<FileDesc>>();
        // Parents must come before their children in the folders array. A node's parent is looked
        // up among the folders already read, so a parent not yet read gives null.
        Tree<FileDesc> root = null;
        JSONArray fs = catalogue.getJSONArray("folders");
        for (int i = 0; i < fs.length(); i++) {
            JSONObject f = fs.getJSONObject(i);
            Tree<FileDesc> node = new Tree<FileDesc>(new FileDesc(f.getString("id"), f.getString("name"), true,
                    f.getBoolean("private")), folders.get(f.getString("parent")));
            folders.put(f.getString("id"), node);
            // If several folders have no parent found, the last one read becomes the root.
            if (node.getParent() == null) {
                root = node;
            }
        }
        List<Magazine> data = new ArrayList<Magazine>();
        // Publication dates must be in the yyyy-MM-dd form. A date in another form throws
        // ParseException, and the whole load fails.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        JSONArray is = catalogue.getJSONArray("issues");
        for (int i = 0; i < is.length(); i++) {
            JSONObject m = is.getJSONObject(i);
            data.add(new Magazine(m.getString("id"), m.getString("title"), m.getString("description"),
                    m.getString("price"), m.getBoolean("free"), m.getBoolean("onStore"), m.getString("preview"),
                    dateFormat.parse(m.getString("pubDate"))));
            new Tree<FileDesc>(new FileDesc(m.getString("id"), m.getString("title"), false, false),
                    folders.get(m.getString("folder")));
        }
        // The tree and list are assigned only after both arrays have been read, so a failure
        // partway through keeps the previous catalogue.
        model.tree = root;
        model.data = data;
    }

    /**
     * A depth-first search from node. A null tree gives null, and a null id matches no node
     * because equals(null) is false, so the search also ends with null.
     */
    private static Tree<FileDesc> find(Tree<FileDesc> node, String id) {
        if (node == null || node.getContent().getId().equals(id)) {
            return node;
        }
        for (Tree<FileDesc> child : node.getChildren()) {
            Tree<FileDesc> found = find(child, id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The open folder's node; the root when none is open. */
    private Tree<FileDesc> getOpenFolder() {
        Tree<FileDesc> folder = find(model.getTree(), openFolderId);
        // Falls back to the root when the ID is null or no longer in the tree. Before any
        // catalogue has loaded, both lookups give null.
        return folder != null ? folder : model.getTree();
    }

    public void openFolder(String folderId) {
        // The ID is not checked against the tree, so an unknown ID acts as the root.
        openFolderId = folderId;
    }

    /** Opens the open folder's parent; false at the root. */
    public boolean closeFolder() {
        Tree<FileDesc> folder = getOpenFolder();
        // At the root, or before any load, there is no folder to go up to.
        if (folder == null || folder.getParent() == null) {
            return false;
        }
        // Storing the parent's ID rather than the node keeps navigation working across a reload
        // that still contains that folder.
        openFolderId = folder.getParent().getContent().getId();
        return true;
    }

    /** The open folder's sub-folders that the credentials allow. */
    public List<FileDesc> getFolders() {
        List<FileDesc> result = new ArrayList<FileDesc>();
        Tree<FileDesc> folder = getOpenFolder();
        if (folder != null) {
            for (Tree<FileDesc> child : folder.getChildren()) {
                // Private folders show only when the model holds credentials, and issue nodes are
                // left out.
                if (child.getContent().isFolderDesc() && child.getContent().isAllowed(model.getCredentials())) {
                    result.add(child.getContent());
                }
            }
        }
        return result;
    }

    private List<Magazine> getOpenFolderIssues() {
        List<Magazine> result = new ArrayList<Magazine>();
        Tree<FileDesc> folder = getOpenFolder();
        if (folder != null) {
            // For each child the whole list is scanned, so the result follows the tree's child
            // order. For example, issue children A then B give [A, B] even if the list holds B
            // first.
            for (Tree<FileDesc> child : folder.getChildren()) {
                for (Magazine mag : model.getData()) {
                    if (!child.getContent().isFolderDesc() && mag.getIssueID().equals(child.getContent().getIssueId())) {
                        result.add(mag);
                    }
                }
            }
        }
        return result;
    }

    public int getMagazineCount() {
        return getOpenFolderIssues().size();
    }

    /** The open folder's issue at index, or null for a null index. */
    public Magazine magazineAtIndex(Integer index) {
        // index must be between 0 and getMagazineCount() - 1. Each call rebuilds the open folder's
        // issue list.
        return index == null ? null : getOpenFolderIssues().get(index);
    }

    public String getTextForFreeMagazine() {
        return (String) AppSettingsManager.getInstance(context).getPreferenceForKey("free_issue_label");
    }

    /** The catalogue and the user's credentials; its observers are told of every change. */
    public static class TreeNewsstandModel extends Observable {
        /** The argument of the change that a finished catalogue load makes. */
        public static final Object LOADED = "LOADED";

        private Tree<FileDesc> tree;
        /**
         * The list starts empty rather than null, so issue lookups work before the first load,
         * while the tree starts as null.
         */
        private List<Magazine> data = new ArrayList<Magazine>();
        private Credentials credentials;

        public Tree<FileDesc> getTree() {
            return tree;
        }

        public List<Magazine> getData() {
            return data;
        }

        public Credentials getCredentials() {
            return credentials;
        }

        public void setCredentials(Credentials credentials) {
            this.credentials = credentials;
        }

        public void notifyChanged() {
            notifyChanged(null);
        }

        /**
         * setChanged must come first, because Observable.notifyObservers does nothing unless the
         * object is marked as changed. This overload is package-private, so only this package can
         * pass an argument such as LOADED.
         */
        void notifyChanged(Object arg) {
            setChanged();
            notifyObservers(arg);
        }
    }

    /** A folder or an issue of the catalogue. */
    public static class FileDesc {
        private final String id;
        private final String name;
        private final boolean folder;
        private final boolean privateFolder;

        public FileDesc(String id, String name, boolean folder, boolean privateFolder) {
            this.id = id;
            this.name = name;
            this.folder = folder;
            this.privateFolder = privateFolder;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * This is the same value as getId. For an issue node it is the ID that is compared with
         * Magazine.getIssueID.
         */
        public String getIssueId() {
            return id;
        }

        public boolean isFolderDesc() {
            return folder;
        }

        /** A private folder needs credentials. */
        public boolean isAllowed(Credentials credentials) {
            // Issue nodes are built with privateFolder false, so they are always allowed. A
            // private folder needs non-null credentials of any kind.
            return !privateFolder || credentials != null;
        }
    }
}
