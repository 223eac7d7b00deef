package it.quariza.treenewsstand;

/** What the newsstand's fragments and adapters ask of their activity. */
public interface BackStage {
    TreeIssuesState getState();

    TreeNewsstand.TreeNewsstandModel getTreeModel();

    TreeIssuesController getController();

    /** Checks, once a catalogue load has finished, for issues to download or update. */
    void triggerUpdaterDialog();
}
