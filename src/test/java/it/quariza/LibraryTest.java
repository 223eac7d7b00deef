/*
 * Drives the newsstand activity through downloading, reading, retrying and deleting issues,
 * through connectivity changes and through a failed download. It checks the screen text, the
 * progress bar, the reader that gets started, and what Library and PXBFilesystem keep for the
 * January issue. JUnit builds a new instance for each test method, so the constructor gives every
 * test a fresh Harness and a freshly started TreeIssuesQuariZaActivity, and the @After method
 * stops the harness server. The private helpers pair a click or a tab change with Harness.idle
 * before the caller asserts anything.
 */
package it.quariza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;

import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.persistence.PXBFilesystem;
import it.quariza.reader.activity.ReaderActivity;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Screen prefix of the January cell: title, then description, then the button labels. Tests
     * append the expected bracketed button to it.
     */
    private static final String JANUARY = "January 2026 | The winter issue | ";

    private final Harness harness;
    private final TreeIssuesQuariZaActivity activity;

    public LibraryTest() throws Exception {
        harness = new Harness();
        activity = Harness.start().get();
    }

    @After
    public void stopServer() {
        harness.server.stop();
    }

    /**
     * Clicks the firstButton of the cell titled title, then calls Harness.idle. Calling it twice
     * on January first downloads the issue and then opens it, which the reader test relies on.
     */
    private void firstButton(String title) {
        Harness.cell(activity, title).findViewById(R.id.firstButton).performClick();
        Harness.idle();
    }

    /**
     * Index 0 is the Newsstand tab and 1 the Library tab, as the Tabs line in the expected screens
     * shows.
     */
    private void selectTab(int index) {
        ActionBar bar = activity.getSupportActionBar();
        bar.selectTab(bar.getTabAt(index));
        Harness.idle();
    }

    /**
     * Takes the first entry of the tree model's data, which the tests treat as January, so this
     * depends on the order of the catalogue.
     */
    private Magazine january() {
        return activity.getTreeModel().getData().get(0);
    }

    /**
     * True while the library database still lists January or its quariza_2026_01 directory still
     * exists. A false result therefore means both the record and the files are gone.
     */
    private boolean januaryKept() {
        return Library.getInstance(activity).isMagazineInDB(january())
                || PXBFilesystem.getInstance(activity).getIssueDir("quariza_2026_01").exists();
    }

    @Test
    public void aDownloadShowsItsProgressThenReadAndTheLibraryListsIt() {
        View cell = Harness.cell(activity, "January 2026");
        // Clicked without Harness.idle so the progress bar can be checked while the download is
        // still running. After idle it must read 100.
        cell.findViewById(R.id.firstButton).performClick();
        ProgressBar progress = (ProgressBar) cell.findViewById(R.id.progressBarDownload);
        assertEquals(View.VISIBLE, progress.getVisibility());
        Harness.idle();
        assertEquals(100, progress.getProgress());
        assertTrue(Harness.screen(activity).contains(JANUARY + "[Read]"));
        // In the Library tab the downloaded issue offers Read and Retry, and the second place of
        // its shelf row is empty.
        selectTab(1);
        assertEquals("Tabs: [Newsstand] [Library*] [Web]\n" + JANUARY + "[Read] [Retry]\n(empty shelf place)",
                Harness.screen(activity));
    }

    /**
     * Takes the next intent the activity started and checks that it carries issue quariza_2026_01
     * under ReaderActivity.EXTRA_ISSUE_ID. It then builds and sets up a ReaderActivity from that
     * intent so the caller can inspect the reader.
     */
    private ActivityController<ReaderActivity> openedReader() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("quariza_2026_01", intent.getStringExtra(ReaderActivity.EXTRA_ISSUE_ID));
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup();
    }

    @Test
    public void readAndADownloadedCoverOpenTheReaderOnTheIssuesPages() {
        // The first click downloads the issue; the second click on the same button opens it.
        firstButton("January 2026");
        firstButton("January 2026");
        ActivityController<ReaderActivity> reader = openedReader();
        // The reader's content root holds a ScrollView whose single child holds one view per page.
        // The served issue has two pages, page1.png and page2.png.
        ScrollView pages = (ScrollView) ((ViewGroup) reader.get().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, ((ViewGroup) pages.getChildAt(0)).getChildCount());
        assertTrue(ReaderActivity.OPENED);
        assertSame(reader.get(), QuariZaApplication.getReaderReferenceInstance());
        // After finish and pause, the application must no longer hold the reader reference.
        reader.get().finish();
        reader.pause();
        assertNull(QuariZaApplication.getReaderReferenceInstance());
        // A tap on the cover of a downloaded issue must also open the reader, and so must the
        // firstButton in the Library tab.
        Harness.cell(activity, "January 2026").findViewById(R.id.imageButton).performClick();
        openedReader();
        selectTab(1);
        firstButton("January 2026");
        openedReader();
    }

    @Test
    public void twoIssuesFillAShelfRow() {
        firstButton("January 2026");
        // Opens the Archive folder, where the December 2025 issue is listed.
        Harness.click(activity.findViewById(R.id.folderContainer), "Archive");
        firstButton("December 2025");
        selectTab(1);
        // With two downloaded issues, December follows January and no empty shelf place line is
        // left.
        assertTrue(Harness.screen(activity).endsWith("[Read] [Retry]\nDecember 2025 | The Christmas issue | [Read] [Retry]"));
    }

    @Test
    public void aFolderOpenedDuringADownloadListsItsOwnIssuesAndTheRootItsProgress() {
        // Starts the download without idling, then opens the first folder while the download runs.
        Harness.cell(activity, "January 2026").findViewById(R.id.firstButton).performClick();
        ((ViewGroup) activity.findViewById(R.id.folderContainer)).getChildAt(0).performClick();
        assertEquals("Tabs: [Newsstand*] [Library] [Web]\nDecember 2025 | The Christmas issue | [Free]",
                Harness.screen(activity));
        // Back returns to the root, where the January cell's progress bar must still be visible.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        View progress = Harness.cell(activity, "January 2026").findViewById(R.id.progressBarDownload);
        assertEquals(View.VISIBLE, progress.getVisibility());
    }

    @Test
    public void retryAsksThenDownloadsAgain() throws Exception {
        firstButton("January 2026");
        selectTab(1);
        // Copies page1.png to page3.png in the served issue, so a fresh download yields three
        // pages while the copy already kept still has two.
        Path issue = harness.data.resolve("issues/quariza_2026_01");
        Files.copy(issue.resolve("page1.png"), issue.resolve("page3.png"));
        Harness.cell(activity, "January 2026").findViewById(R.id.retryButton).performClick();
        Harness.idle();
        // Cancelling the retry prompt keeps the two pages downloaded before.
        Harness.answer(false);
        assertEquals(2, PXBFilesystem.getInstance(activity).getPages("quariza_2026_01").length);
        Harness.cell(activity, "January 2026").findViewById(R.id.retryButton).performClick();
        Harness.idle();
        // Confirming downloads the issue again and picks up the added page.
        Harness.answer(true);
        assertEquals(3, PXBFilesystem.getInstance(activity).getPages("quariza_2026_01").length);
    }

    /**
     * Checks that a Delete button is shown, taps it on January, and answers the confirmation with
     * ok.
     */
    private void delete(boolean ok) {
        assertTrue(Harness.screen(activity).contains("[Delete]"));
        Harness.cell(activity, "January 2026").findViewById(R.id.deleteButton).performClick();
        Harness.idle();
        Harness.answer(ok);
    }

    @Test
    public void deletingFromTheLibraryOrTheNewsstandRemovesTheIssueUnlessCancelled() {
        firstButton("January 2026");
        selectTab(1);
        // The edit menu is what makes the Library cells show Delete.
        Harness.menu(activity, R.id.edit_menu);
        delete(false);
        assertTrue(januaryKept());
        Harness.menu(activity, R.id.edit_menu);
        delete(true);
        assertFalse(januaryKept());
        // Once January is deleted, the Library tab has no cells left.
        assertEquals("Tabs: [Newsstand] [Library*] [Web]", Harness.screen(activity));
        selectTab(0);
        firstButton("January 2026");
        // In the Newsstand the edit menu is entered once and serves both deletes, unlike in the
        // Library.
        Harness.menu(activity, R.id.edit_menu);
        delete(false);
        assertTrue(januaryKept());
        delete(true);
        assertFalse(januaryKept());
        assertTrue(Harness.screen(activity).contains(JANUARY + "[Free]"));
    }

    /**
     * Reads the private field mOnPreDrawListeners of the decor view's ViewTreeObserver by
     * reflection and calls its size method. This depends on that framework field name.
     */
    private int preDrawListeners() {
        Object listeners = ReflectionHelpers.getField(activity.getWindow().getDecorView().getViewTreeObserver(),
                "mOnPreDrawListeners");
        return ReflectionHelpers.callInstanceMethod(listeners, "size");
    }

    @Test
    public void rebuiltLibraryCellsLeaveNoLayoutListenersBehind() {
        firstButton("January 2026");
        selectTab(1);
        int listeners = preDrawListeners();
        // Toggling the edit menu twice rebuilds the Library cells, and the pre-draw listener count
        // must come back to its starting value.
        Harness.menu(activity, R.id.edit_menu);
        Harness.menu(activity, R.id.edit_menu);
        assertEquals(listeners, preDrawListeners());
    }

    /**
     * Sets the shadow ConnectivityManager's active network, where null means offline. It then
     * broadcasts CONNECTIVITY_ACTION so receivers registered for it are told, and idles.
     */
    private void network(NetworkInfo info) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(info);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Harness.idle();
    }

    @Test
    public void offlineDownloadsAreDisabledAndRefusedUntilTheNetworkReturns() {
        // Saves the starting network info so it can be restored at the end.
        NetworkInfo online = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        network(null);
        // While offline, the Free button is shown disabled.
        assertTrue(Harness.screen(activity).contains(JANUARY + "[Free, disabled]"));
        // A click anyway must raise the no_network toast and keep nothing.
        firstButton("January 2026");
        assertEquals(activity.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertFalse(januaryKept());
        network(online);
        assertTrue(Harness.screen(activity).contains(JANUARY + "[Free]"));
    }

    @Test
    public void aFailedDownloadLeavesNothingBehind() throws Exception {
        Path issue = harness.data.resolve("issues/quariza_2026_01");
        // Removes both pages of the served issue and then its directory; Files.delete refuses a
        // directory that is not empty, hence this order. The download then fails.
        Files.delete(issue.resolve("page1.png"));
        Files.delete(issue.resolve("page2.png"));
        Files.delete(issue);
        firstButton("January 2026");
        assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(januaryKept());
        // After the failure the cell must go back to Free.
        assertTrue(Harness.screen(activity).contains(JANUARY + "[Free]"));
    }
}
