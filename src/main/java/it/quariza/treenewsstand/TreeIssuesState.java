package it.quariza.treenewsstand;

/** The newsstand's state: in EDIT, downloaded issues can be deleted. */
public enum TreeIssuesState {
    NORMAL(false),
    EDIT(true);

    private final boolean deleteAllowed;

    TreeIssuesState(boolean deleteAllowed) {
        this.deleteAllowed = deleteAllowed;
    }

    public boolean isDeleteAllowed() {
        return deleteAllowed;
    }
}
