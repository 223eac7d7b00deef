/*
 * Checks the third tab, which shows a web page from the stub server instead of issues, and checks
 * that a rotation keeps the selected tab and the web page. The controller is started in the
 * constructor so each test can select tabs and apply the configuration change to it.
 */
package it.quariza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.ActionBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

@RunWith(RobolectricTestRunner.class)
public class WebTabTest {
    private final Harness harness;
    private final ActivityController<TreeIssuesQuariZaActivity> controller;

    public WebTabTest() throws Exception {
        harness = new Harness();
        controller = Harness.start();
    }

    @After
    public void stopServer() {
        harness.server.stop();
    }

    /**
     * Selects the tab at index tab, idles, and returns the screen text.
     */
    private String select(int tab) {
        ActionBar bar = controller.get().getSupportActionBar();
        bar.selectTab(bar.getTabAt(tab));
        Harness.idle();
        return Harness.screen(controller.get());
    }

    @Test
    public void theWebTabShowsItsPageInsteadOfTheIssues() {
        assertEquals("Tabs: [Newsstand] [Library] [Web*]\nWeb page: " + harness.url() + "/tab.html", select(2));
        assertTrue(select(0).startsWith("Tabs: [Newsstand*] [Library] [Web]\nFolder: Archive"));
    }

    @Test
    public void rotationKeepsTheTabsAndTheWebTabStillShowsItsPage() {
        select(1);
        // After the switch to landscape, the Library tab must still be the selected one.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        Harness.idle();
        assertEquals("Tabs: [Newsstand] [Library*] [Web]", Harness.screen(controller.get()));
        // The web tab must still load tab.html after the rotation.
        assertEquals("Tabs: [Newsstand] [Library] [Web*]\nWeb page: " + harness.url() + "/tab.html", select(2));
    }
}
