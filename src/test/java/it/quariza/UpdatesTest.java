/*
 * Checks issue updates at start. With download_all_contents ticked, every visible issue is
 * fetched. A republished issue, whose date was changed in the stub catalogue, is offered again:
 * fetched on OK, kept on cancel, and fetched without asking when upgrade_all_contents is set. The
 * constructor starts the activity; restart swaps in the restarted controller and activity, and
 * owned lists what Library reports as owned.
 */
package it.quariza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.preferences.QuariZaPreferenceActivity;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    private final Harness harness;
    private ActivityController<TreeIssuesQuariZaActivity> controller;
    private TreeIssuesQuariZaActivity activity;

    public UpdatesTest() throws Exception {
        harness = new Harness();
        controller = Harness.start();
        activity = controller.get();
    }

    private void restart() {
        controller = Harness.restart(controller);
        activity = controller.get();
    }

    @After
    public void stopServer() {
        harness.server.stop();
    }

    /**
     * Each entry is the issue ID plus pubDate formatted as yyyy-MM-dd, for example quariza_2026_01
     * 2026-01-15.
     */
    private List<String> owned() {
        List<String> owned = new ArrayList<String>();
        for (Magazine mag : Library.getInstance(activity).getOwnedMagazines()) {
            owned.add(mag.getIssueID() + " " + new SimpleDateFormat("yyyy-MM-dd").format(mag.getPubDate()));
        }
        return owned;
    }

    @Test
    public void downloadAllTickedInTheSettingsDownloadsTheVisibleIssuesAtTheNextStart() {
        Harness.menu(activity, R.id.settings);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuariZaPreferenceActivity.class.getName(), intent.getComponent().getClassName());
        PreferenceActivity settings = Robolectric.buildActivity(QuariZaPreferenceActivity.class, intent).setup().get();
        ((CheckBoxPreference) settings.findPreference("download_all_contents")).setChecked(true);
        restart();
        // Both free issues are downloaded: January from the root and December from the Archive.
        assertEquals("[quariza_2026_01 2026-01-15, quariza_2025_12 2025-12-15]", owned().toString());
    }

    private void republish(String date) throws Exception {
        Path catalogue = harness.data.resolve("catalogue.tsv");
        String text = new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8);
        // The greedy pattern matches up to the last tab that is followed by digits or dashes, and
        // replaces that run with date. For example, January's 2026-01-15 becomes 2026-01-20.
        Files.write(catalogue, text.replaceAll("(quariza_2026_01.*\t)[0-9-]+", "$1" + date).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void aRepublishedIssueIsDownloadedAgainOnOkOrWithUpgradeAll() throws Exception {
        Harness.cell(activity, "January 2026").findViewById(R.id.firstButton).performClick();
        Harness.idle();
        republish("2026-01-20");
        restart();
        // Cancelling the update prompt at start keeps the old date.
        Harness.answer(false);
        assertEquals("[quariza_2026_01 2026-01-15]", owned().toString());
        restart();
        // Confirming fetches the issue again with the new date.
        Harness.answer(true);
        assertEquals("[quariza_2026_01 2026-01-20]", owned().toString());
        republish("2026-01-25");
        // With upgrade_all_contents on and the dialog record reset, no prompt may appear, yet the
        // new date is still fetched.
        Harness.set("upgrade_all_contents", true);
        ShadowAlertDialog.reset();
        restart();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("[quariza_2026_01 2026-01-25]", owned().toString());
    }
}
