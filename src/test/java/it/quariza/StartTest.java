/*
 * Checks the activity's start: the Newsstand tab and fragment shown first, the hide_library
 * setting, and the default when the subscriptions key is missing. It also checks one-time app
 * registration, the shortened Play URL, and tab switching between fragments. Each test gets a
 * fresh Harness from the constructor and stops its server afterwards.
 */
package it.quariza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import it.quariza.preferences.AppSettingsManager;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Harness harness;

    public StartTest() throws Exception {
        harness = new Harness();
    }

    @After
    public void stopServer() {
        harness.server.stop();
    }

    /**
     * True when the fragment found under tag is not hidden; a tag with no fragment would throw a
     * NullPointerException.
     */
    private static boolean shown(TreeIssuesQuariZaActivity activity, String tag) {
        return !activity.getSupportFragmentManager().findFragmentByTag(tag).isHidden();
    }

    @Test
    public void opensOnTheNewsstandWithItsFragmentShown() {
        TreeIssuesQuariZaActivity activity = Harness.start().get();
        assertTrue(Harness.screen(activity).startsWith("Tabs: [Newsstand*] [Library] [Web]\nFolder: Archive\n"));
        assertTrue(shown(activity, TreeIssuesQuariZaActivity.NEWSSTAND_FRAGMENT_TAG));
        assertFalse(shown(activity, TreeIssuesQuariZaActivity.LIBRARY_FRAGMENT_TAG));
    }

    @Test
    public void hideLibraryLeavesTheLibraryTabOut() {
        // Set before the start so the tab bar is built without the Library tab.
        Harness.set("hide_library", true);
        assertTrue(Harness.screen(Harness.start().get()).startsWith("Tabs: [Newsstand*] [Web]\n"));
    }

    @Test
    public void settingsWithoutTheSubscriptionsKeyStartWithSubscriptionsOff() {
        AppSettingsManager settings = AppSettingsManager.getInstance(RuntimeEnvironment.getApplication());
        // Removes the key by reflection from AppSettingsManager's private settings JSON, so the
        // activity has to fall back to a default.
        ReflectionHelpers.<JSONObject>getField(settings, "settings").remove("ext_subscriptions_enabled");
        assertFalse(Harness.start().get().isSubEnabled());
    }

    @Test
    public void theFirstStartAloneRegistersTheApp() {
        // The first start stores OK under app_registration.
        Harness.start();
        assertEquals("OK", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("app_registration", null));
        // The second start must not register again, so the server records a single registration.
        Harness.start();
        assertEquals(Collections.singletonList("it.quariza"), harness.server.getRegistrations());
    }

    @Test
    public void thePlayUrlIsShortenedOnce() throws Exception {
        String shortUrl = Harness.start().get().get_play_url();
        assertEquals(harness.url() + "/s/0", shortUrl);
        HttpURLConnection redirect = (HttpURLConnection) new URL(shortUrl).openConnection();
        // Redirects are not followed, so the Location header is read from the short URL's own
        // response.
        redirect.setInstanceFollowRedirects(false);
        assertEquals("https://play.google.com/store/apps/details?id=it.quariza", redirect.getHeaderField("Location"));
        // The first short URL is /s/0 on the stub server, and a second start must reuse that same
        // URL.
        assertEquals(shortUrl, Harness.start().get().get_play_url());
    }

    @Test
    public void selectingATabShowsItsFragmentAndHidesTheOthers() {
        TreeIssuesQuariZaActivity activity = Harness.start().get();
        ActionBar bar = activity.getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        Harness.idle();
        assertTrue(shown(activity, TreeIssuesQuariZaActivity.LIBRARY_FRAGMENT_TAG));
        assertFalse(shown(activity, TreeIssuesQuariZaActivity.NEWSSTAND_FRAGMENT_TAG));
        bar.selectTab(bar.getTabAt(0));
        Harness.idle();
        assertTrue(shown(activity, TreeIssuesQuariZaActivity.NEWSSTAND_FRAGMENT_TAG));
        assertFalse(shown(activity, TreeIssuesQuariZaActivity.LIBRARY_FRAGMENT_TAG));
    }
}
