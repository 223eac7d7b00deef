/*
 * Checks buying the priced February issue against the stubs.Billing stub. Unpaid, a tap shows the
 * purchase_not_paid toast and changes nothing; once marked bought, the cell offers Download and
 * then Read. Billing state is set through a static call, so @After resets February to not bought
 * besides stopping the server.
 */
package it.quariza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.quariza.library.Library;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;
import stubs.Billing;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String FEBRUARY = "February 2026 | Carnival special | ";

    private final Harness harness;

    public PurchaseTest() throws Exception {
        harness = new Harness();
    }

    @After
    public void stop() {
        harness.server.stop();
        Billing.setBought("quariza_2026_02", false);
    }

    /**
     * Taps February's first button, then idles.
     */
    private static void tapFebruary(TreeIssuesQuariZaActivity activity) {
        Harness.cell(activity, "February 2026").findViewById(R.id.firstButton).performClick();
        Harness.idle();
    }

    @Test
    public void anUnpaidPurchaseShowsAMessageAndChangesNothing() {
        TreeIssuesQuariZaActivity activity = Harness.start().get();
        tapFebruary(activity);
        assertEquals(activity.getString(R.string.purchase_not_paid), ShadowToast.getTextOfLatestToast());
        assertTrue(Harness.screen(activity).contains(FEBRUARY + "[€ 2,99]"));
        assertTrue(Library.getInstance(activity).getOwnedMagazines().isEmpty());
    }

    @Test
    public void anIssueTheBillingServiceReportsBoughtCanBeDownloaded() {
        // Marked bought before the start, so the activity sees it when it builds the cells.
        Billing.setBought("quariza_2026_02", true);
        TreeIssuesQuariZaActivity activity = Harness.start().get();
        assertTrue(Harness.screen(activity).contains(FEBRUARY + "[Download]"));
        tapFebruary(activity);
        assertTrue(Harness.screen(activity).contains(FEBRUARY + "[Read]"));
    }
}
