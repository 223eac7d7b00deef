/*
 * Keeps the record of downloaded issues in an SQLite table in library.db, with the pages stored in
 * the issue folders that PXBFilesystem gives. Reads go through a cached list, mOwned, which every
 * write sets to null so the next getOwnedMagazines queries again. download fetches an archive on
 * an AsyncTask background thread, unpacks it into a side folder and swaps that folder in. Back on
 * the main thread it records the row and calls notifyUpdated, which hands the fresh list to each
 * observer and tells the newsstand model.
 */
package it.quariza.library;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.services.WebServices;
import it.quariza.utils.DLog;

/**
 * The downloaded issues: a row each in an SQLite table and their pages on the filesystem. Every
 * change is told to the observers and to the newsstand.
 */
public class Library
{
    private static final String TAG = "Library";
    private static final String TABLE = "magazines";
    /**
     * One library per application context; getInstance closes the old helper and replaces the
     * instance when a different context comes in.
     */
    private static Library instance;

    public interface LibraryUpdatedCallback
    {
        void libraryUpdated(Library library, List<Magazine> libraryMagazines);
    }

    public interface DownloadCallback
    {
        void onProgress(int percent);

        void onFinished(boolean success);
    }

    private final Context mContext;
    private final SQLiteOpenHelper mHelper;
    private final List<LibraryUpdatedCallback> mObservers = new ArrayList<LibraryUpdatedCallback>();
    /** The table's rows, read again after each change. */
    private List<Magazine> mOwned;

    private Library(Context context)
    {
        mContext = context;
        mHelper = new SQLiteOpenHelper(context, "library.db", null, 1)
        {
            @Override
            public void onCreate(SQLiteDatabase db)
            {
                // The column order here fixes the indexes 0 to 4 that getOwnedMagazines reads,
                // since its query selects every column.
                db.execSQL("CREATE TABLE " + TABLE + " (issue_id TEXT PRIMARY KEY, title TEXT, description TEXT, "
                        + "pub_date INTEGER, icon BLOB)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
            {
            }
        };
    }

    public static synchronized Library getInstance(Context ctx)
    {
        Context app = ctx.getApplicationContext();
        if(instance == null || instance.mContext != app)
        {
            if(instance != null)
                instance.mHelper.close();
            instance = new Library(app);
        }
        return instance;
    }

    /**
     * Returns the library itself, so callers can chain addObserver.
     */
    public Library getUpdateObservable()
    {
        return this;
    }

    public Library addObserver(LibraryUpdatedCallback callback)
    {
        // Duplicates are not filtered, so a callback added twice hears each update twice.
        mObservers.add(callback);
        return this;
    }

    /** Tells the observers and the newsstand that the library changed. */
    public void notifyUpdated()
    {
        List<Magazine> owned = getOwnedMagazines();
        // Iterates over a copy so a callback can add observers while being notified without a
        // ConcurrentModificationException.
        for(LibraryUpdatedCallback callback : new ArrayList<LibraryUpdatedCallback>(mObservers))
        {
            callback.libraryUpdated(this, owned);
        }
        Shared.getTreeModel(mContext).notifyChanged();
    }

    /** The downloaded issues, newest first. */
    public List<Magazine> getOwnedMagazines()
    {
        // The cached list itself is returned, so all callers share one list.
        if(mOwned != null)
            return mOwned;
        List<Magazine> result = new ArrayList<Magazine>();
        // Rows come newest first by pub_date, which is stored as milliseconds since the epoch.
        try(Cursor c = mHelper.getReadableDatabase().query(TABLE, null, null, null, null, null, "pub_date DESC"))
        {
            while(c.moveToNext())
            {
                Magazine mag = new Magazine(c.getString(0), c.getString(1), c.getString(2), "", false, false, "",
                        new Date(c.getLong(3)));
                byte[] icon = c.getBlob(4);
                if(icon != null)
                {
                    // A blob that does not decode leaves a null bitmap.
                    mag.setIconBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length));
                }
                result.add(mag);
            }
        }
        mOwned = result;
        return result;
    }

    public Magazine magazineAtIndex(Integer index)
    {
        // A null index, as an adapter can return for a cell with no issue, gives null; an index
        // outside the list throws IndexOutOfBoundsException.
        return index == null ? null : getOwnedMagazines().get(index);
    }

    public boolean isMagazineInDB(Magazine mag)
    {
        try(Cursor c = mHelper.getReadableDatabase().query(TABLE, null, "issue_id = ?",
                new String[] {mag.getIssueID()}, null, null, null))
        {
            // issue_id is the primary key, so the count is 0 or 1.
            return c.getCount() > 0;
        }
    }

    public boolean isMagazineOnFS(Magazine mag)
    {
        // True when the issue folder holds at least one file; getPages returns an empty array for
        // a missing folder.
        return PXBFilesystem.getInstance(mContext).getPages(mag.getIssueID()).length > 0;
    }

    public boolean isMagazineInDBAndOnFS(Magazine mag)
    {
        return isMagazineInDB(mag) && isMagazineOnFS(mag);
    }

    /** Deletes the issue's row and files. */
    public void removeMagazine(Magazine mag)
    {
        mHelper.getWritableDatabase().delete(TABLE, "issue_id = ?", new String[] {mag.getIssueID()});
        // The cache is reset before notifyUpdated, so observers get a list without the removed
        // issue.
        mOwned = null;
        PXBFilesystem.delete(PXBFilesystem.getInstance(mContext).getIssueDir(mag.getIssueID()));
        notifyUpdated();
    }

    private void addMagazine(Magazine mag)
    {
        ContentValues values = new ContentValues();
        values.put("issue_id", mag.getIssueID());
        values.put("title", mag.getTitle());
        values.put("description", mag.getDescription());
        // Needs a non-null pub date, or getTime throws NullPointerException.
        values.put("pub_date", mag.getPubDate().getTime());
        if(mag.getIconBitmap() != null)
        {
            ByteArrayOutputStream icon = new ByteArrayOutputStream();
            mag.getIconBitmap().compress(Bitmap.CompressFormat.PNG, 100, icon);
            values.put("icon", icon.toByteArray());
        }
        // CONFLICT_REPLACE makes a repeated download overwrite the row with the same issue_id
        // instead of failing.
        mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        // Only clears the cache; download's onPostExecute calls notifyUpdated afterwards.
        mOwned = null;
    }

    /**
     * Downloads the issue's pages off the main thread and records it. A failed download leaves
     * what was there before; callback (may be null) hears of progress and the end on the main thread.
     */
    public void download(final Magazine mag, final DownloadCallback callback)
    {
        new AsyncTask<Void, Integer, Boolean>()
        {
            @Override
            protected Boolean doInBackground(Void... params)
            {
                File dir = PXBFilesystem.getInstance(mContext).getIssueDir(mag.getIssueID());
                File zip = new File(dir.getParentFile(), mag.getIssueID() + ".zip");
                // The archive and the unpacked pages sit beside the issue folder and are named
                // after the ID, for example issues/X.zip and issues/X.part for issue X. The issue
                // folder is touched only after unpacking has succeeded.
                File unpacked = new File(dir.getParentFile(), mag.getIssueID() + ".part");
                try
                {
                    unpacked.mkdirs();
                    Shared.getWebServices(mContext).downloadIssue(mag.getIssueID(), zip, new WebServices.ProgressListener()
                    {
                        @Override
                        public void onProgress(int percent)
                        {
                            publishProgress(percent);
                        }
                    });
                    unzip(zip, unpacked);
                    PXBFilesystem.delete(dir);
                    // The old pages are removed just before the rename, and a false return from
                    // renameTo makes the result a failure.
                    return unpacked.renameTo(dir);
                }
                catch(IOException e)
                {
                    DLog.e(TAG, "download of " + mag.getIssueID() + " failed: " + e);
                    return false;
                }
                finally
                {
                    // Runs on every path: the archive is removed, and so is the side folder, which
                    // no longer exists after a successful rename.
                    zip.delete();
                    PXBFilesystem.delete(unpacked);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values)
            {
                if(callback != null)
                    callback.onProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Boolean success)
            {
                // The row is written before the callback, so the callback can already find the
                // issue in the table. Observers hear of the change only after the callback has
                // run.
                if(success)
                    addMagazine(mag);
                if(callback != null)
                    callback.onFinished(success);
                if(success)
                    notifyUpdated();
            }
        }.execute();
    }

    private static void unzip(File zip, File dir) throws IOException
    {
        try(ZipInputStream in = new ZipInputStream(new FileInputStream(zip)))
        {
            byte[] buffer = new byte[8192];
            // getNextEntry returns null after the last entry, which ends the loop.
            for(ZipEntry entry; (entry = in.getNextEntry()) != null; )
            {
                if(entry.isDirectory())
                    continue;
                // Each entry is written under its bare file name, so any folders inside the
                // archive are flattened into dir.
                try(OutputStream out = new FileOutputStream(new File(dir, new File(entry.getName()).getName())))
                {
                    // Copies in chunks of up to 8192 bytes until read reports the end of the
                    // entry.
                    for(int n; (n = in.read(buffer)) > 0; )
                        out.write(buffer, 0, n);
                }
            }
        }
    }
}
