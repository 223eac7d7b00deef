package it.quariza.treenewsstand;

/** Opens and closes the newsstand's folders. */
public interface NavigationDelegate {
    void onFolderSelected(String folderId);

    /** Goes up one folder; false when already at the root. */
    boolean onFolderClose();
}
