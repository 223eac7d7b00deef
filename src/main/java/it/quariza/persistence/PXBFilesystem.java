package it.quariza.persistence;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Where the issues' files live: one folder per issue under the app's files. */
public class PXBFilesystem {
    private static PXBFilesystem instance;

    private final Context context;

    private PXBFilesystem(Context context) {
        this.context = context;
    }

    public static synchronized PXBFilesystem getInstance(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new PXBFilesystem(app);
        }
        return instance;
    }

    /** The number of issues shipped inside the app, in the assets folder "magazines". */
    public int numberOfBundledMagazinesInAssets() {
        try {
            return context.getAssets().list("magazines").length;
        } catch (IOException e) {
            return 0;
        }
    }

    public File getIssueDir(String issueId) {
        return new File(new File(context.getFilesDir(), "issues"), issueId);
    }

    /** The issue's page files in reading order; empty when it is not on the filesystem. */
    public File[] getPages(String issueId) {
        File[] pages = getIssueDir(issueId).listFiles();
        if (pages == null) {
            return new File[0];
        }
        java.util.Arrays.sort(pages);
        return pages;
    }

    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
