/*
 * Exercises subscriptions with ext_subscriptions_enabled on: logging in, the subscribers' issues
 * that open up, wrong or empty credentials, and credentials restored after a restart. It also
 * covers activation codes and the registration form. Dialogs are opened through Harness.menu, read
 * back with ShadowAlertDialog.getLatestAlertDialog, filled in, and answered with Harness.answer;
 * register posts the form straight to the stub server. Each test assigns the activity field
 * itself, since the tests start the activity in different ways.
 */
package it.quariza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.app.ActionBar;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import it.quariza.subscriptions.ActivationDialog;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    /**
     * March and April are both for subscribers; the tests tell apart which of them a login or a
     * code unlocks.
     */
    private static final String MARCH = "March 2026 | For subscribers | ";
    private static final String APRIL = "April 2026 | For subscribers | ";

    private final Harness harness;
    private TreeIssuesQuariZaActivity activity;

    public SubscriptionTest() throws Exception {
        harness = new Harness("ext_subscriptions_enabled", true);
    }

    @After
    public void stopServer() {
        harness.server.stop();
    }

    /**
     * Opens the menu item and returns the newest AlertDialog, which the callers take to be the one
     * just opened.
     */
    private AlertDialog dialog(int menuItem) {
        Harness.menu(activity, menuItem);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Fills username and password into the login dialog and confirms it.
     */
    private void login(String username, String password) {
        AlertDialog dialog = dialog(R.id.login);
        ((EditText) dialog.findViewById(R.id.username)).setText(username);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        Harness.answer(true);
    }

    /**
     * Types code into the activation dialog and confirms it.
     */
    private void activate(String code) {
        ((EditText) dialog(R.id.activation).findViewById(R.id.code)).setText(code);
        Harness.answer(true);
    }

    /** Sends the registration form as its page does. */
    private void register(String username, String password) throws IOException {
        // setDoOutput makes the connection send a POST, the body is a form with user and password
        // left unencoded, and getResponseCode makes the request complete.
        HttpURLConnection submit = (HttpURLConnection) new URL(harness.url() + "/registration").openConnection();
        submit.setDoOutput(true);
        try (OutputStream out = submit.getOutputStream()) {
            out.write(("user=" + username + "&password=" + password).getBytes("UTF-8"));
        }
        submit.getResponseCode();
    }

    @Test
    public void aLoginOffersTheCoveredIssuesAndTheLibraryHidesTheOthers() throws Exception {
        Harness.set("disable_issues_on_logout", true);
        ActivityController<TreeIssuesQuariZaActivity> first = Harness.start();
        activity = first.get();
        // mario's login must reveal the Reserved area folder and make March free, while April
        // stays Subscribers.
        login("mario", "rossi");
        String screen = Harness.screen(activity);
        assertTrue(screen.contains("Folder: Reserved area"));
        assertTrue(screen.contains(MARCH + "[Free]"));
        assertTrue(screen.contains(APRIL + "[Subscribers]"));
        // April's button shows the subscription message instead of starting a download.
        Harness.cell(activity, "April 2026").findViewById(R.id.firstButton).performClick();
        assertEquals(activity.getString(R.string.message_subscription_button),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // March is downloaded while mario is logged in.
        Harness.cell(activity, "March 2026").findViewById(R.id.firstButton).performClick();
        Harness.idle();
        // After switching to the new user anna and restarting, the Library is expected to show
        // March with no button.
        register("anna", "verdi");
        login("anna", "verdi");
        activity = Harness.restart(first).get();
        ActionBar bar = activity.getSupportActionBar();
        bar.selectTab(bar.getTabAt(1));
        Harness.idle();
        assertTrue(Harness.screen(activity).contains(MARCH + "no button"));
    }

    @Test
    public void aWrongPasswordOrAnEmptyFieldLogsNobodyIn() {
        activity = Harness.start().get();
        // An empty password must produce no toast at all, unlike a wrong one, which gives
        // login_failed.
        login("mario", "");
        assertNull(ShadowToast.getTextOfLatestToast());
        login("mario", "bianchi");
        assertEquals(activity.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getCredentials());
        assertTrue(Harness.screen(activity).contains(MARCH + "[Subscribers]"));
    }

    @Test
    public void savedCredentialsAreRestoredAtTheNextStart() {
        ActivityController<TreeIssuesQuariZaActivity> first = Harness.start();
        activity = first.get();
        login("mario", "rossi");
        // The restart must bring mario back and keep March free.
        activity = Harness.restart(first).get();
        assertEquals("mario", activity.getCredentials().getUsername());
        assertTrue(Harness.screen(activity).contains(MARCH + "[Free]"));
    }

    @Test
    public void aGoodCodeAddsItsTokenOnceAndAUsedCodeIsRefused() {
        activity = Harness.start().get();
        login("mario", "rossi");
        // The code unlocks April; used a second time, it is refused with activation_failed.
        activate("QZ-2026-APRIL");
        assertTrue(Harness.screen(activity).contains(APRIL + "[Free]"));
        activate("QZ-2026-APRIL");
        assertEquals(activity.getString(R.string.activation_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theRegistrationFormCreatesAUserWhoCanLogIn() throws Exception {
        activity = Harness.start().get();
        // The registration menu shows a dialog whose view is a WebView loading /registration.
        WebView form = (WebView) shadowOf(dialog(R.id.registration)).getView();
        assertEquals(harness.url() + "/registration", shadowOf(form).getLastLoadedUrl());
        register("anna", "verdi");
        login("anna", "verdi");
        assertEquals("anna", activity.getCredentials().getUsername());
        // After a login by the freshly registered user, the activation dialog is found under its
        // tag with fromLogin true.
        ActivationDialog activation = (ActivationDialog) activity.getFragmentManager().findFragmentByTag("activation");
        assertTrue(activation.getArguments().getBoolean("fromLogin"));
    }
}
