/*
 * Checks the newsstand tab of the started activity: the root listing of folders and issues with
 * their buttons, the cover icons, folder navigation and the back key. It also checks which issues
 * need credentials, the cover dialog, and the empty listing when the server is down. The
 * constructor builds the Harness that holds the stub server, each test starts its own activity
 * through Harness.start, and the @After method stops the server.
 */
package it.quariza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import it.quariza.entities.Magazine;
import it.quariza.newsstand.CoverDialogActivity;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

@RunWith(RobolectricTestRunner.class)
public class NewsstandTest {
    /**
     * Expected root screen: the selected tab starred, the Archive folder, then one line per issue
     * with title, description and first button label. The labels are Free, a price, or
     * Subscribers.
     */
    private static final String ROOT = "Tabs: [Newsstand*] [Library] [Web]\n"
            + "Folder: Archive\n"
            + "January 2026 | The winter issue | [Free]\n"
            + "February 2026 | Carnival special | [€ 2,99]\n"
            + "March 2026 | For subscribers | [Subscribers]\n"
            + "April 2026 | For subscribers | [Subscribers]";

    private final Harness harness;

    public NewsstandTest() throws Exception {
        harness = new Harness();
    }

    @After
    public void stopServer() {
        harness.server.stop();
    }

    /**
     * Sends a back key-down straight to the activity and returns whether the activity handled it.
     */
    private static boolean back(TreeIssuesQuariZaActivity activity) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void listsTheRootFoldersAndIssuesWithTheirButtonsAndIcons() {
        TreeIssuesQuariZaActivity activity = Harness.start().get();
        assertEquals(ROOT, Harness.screen(activity));
        for (Magazine mag : activity.getAllMagsInNewsstand()) {
            // Only issues whose title ends in 2026 are root cells, so only those are looked up on
            // screen.
            if (mag.getTitle().endsWith("2026")) {
                ImageView icon = (ImageView) Harness.cell(activity, mag.getTitle()).findViewById(R.id.asyncImageView);
                // Each icon must load and show the magazine's own bitmap, compared by identity;
                // the title serves as the assertion message.
                assertTrue(mag.getTitle(), Harness.idleUntil(() -> mag.getIconBitmap() != null
                        && ((BitmapDrawable) icon.getDrawable()).getBitmap() == mag.getIconBitmap()));
            }
        }
    }

    @Test
    public void backClosesTheOpenFolderAndAtTheRootMovesTheTaskBack() {
        TreeIssuesQuariZaActivity activity = Harness.start().get();
        // Opening Archive replaces the root listing with the folder's own issue.
        Harness.click(activity.findViewById(R.id.folderContainer), "Archive");
        assertEquals("Tabs: [Newsstand*] [Library] [Web]\nDecember 2025 | The Christmas issue | [Free]",
                Harness.screen(activity));
        // The first back closes the folder without moving the task; the second, at the root, moves
        // the task to the back.
        back(activity);
        assertEquals(ROOT, Harness.screen(activity));
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        back(activity);
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void thePrivateFolderAndItsIssuesNeedCredentials() {
        List<String> ids = new ArrayList<String>();
        // Collects the IDs of every newsstand issue. The Archive issue must be there, and
        // quariza_2026_90 must be absent without a login.
        for (Magazine mag : Harness.start().get().getAllMagsInNewsstand()) {
            ids.add(mag.getIssueID());
        }
        assertTrue(ids.contains("quariza_2025_12"));
        assertFalse(ids.contains("quariza_2026_90"));
    }

    @Test
    public void aCoverTapOpensTheCoverDialogOfItsIssue() {
        TreeIssuesQuariZaActivity activity = Harness.start().get();
        // Tapping the February cover starts CoverDialogActivity. The dialog is built from the
        // captured intent and must show that issue's title and description.
        Harness.cell(activity, "February 2026").findViewById(R.id.imageButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CoverDialogActivity.class.getName(), intent.getComponent().getClassName());
        CoverDialogActivity dialog = Robolectric.buildActivity(CoverDialogActivity.class, intent).setup().get();
        assertEquals("February 2026", ((TextView) dialog.findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Carnival special", ((TextView) dialog.findViewById(R.id.descriptionTextView)).getText().toString());
    }

    @Test
    public void withTheServerDownTheNewsstandStaysEmpty() {
        // Stopping the server before the start leaves only the tabs line on screen.
        harness.server.stop();
        assertEquals("Tabs: [Newsstand*] [Library] [Web]", Harness.screen(Harness.start().get()));
    }
}
