package it.quariza;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;
import it.quariza.webtab.ExtraTab;
import stubs.StubServer;

/** Shared by the launcher and the tests: the stub server on a copy of stubs/data, and the app on it. */
public class Harness {
    public final Path data;
    public final StubServer server;

    /** Starts the server; settings are pairs of key and value that the user is to have set. */
    public Harness(Object... settings) throws IOException {
        data = Files.createTempDirectory("stub-data");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/data"))) {
            for (Path from : (Iterable<Path>) files::iterator) {
                Path to = data.resolve(Paths.get("stubs/data").relativize(from).toString());
                if (!Files.exists(to)) {
                    Files.copy(from, to);
                }
            }
        }
        server = new StubServer(0, data);
        set("server_url", url(), "ext_subscription_reg_form", url() + "/registration");
        set(settings);
    }

    public String url() {
        return "http://localhost:" + server.getPort();
    }

    public static void set(Object... settings) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < settings.length; i += 2) {
            if (settings[i + 1] instanceof Boolean) {
                editor.putBoolean((String) settings[i], (Boolean) settings[i + 1]);
            } else {
                editor.putString((String) settings[i], (String) settings[i + 1]);
            }
        }
        editor.commit();
    }

    /** Creates, starts and resumes the activity as the launcher does, then lets its work finish. */
    public static ActivityController<TreeIssuesQuariZaActivity> start() {
        ActivityController<TreeIssuesQuariZaActivity> controller =
                Robolectric.buildActivity(TreeIssuesQuariZaActivity.class).setup();
        idle();
        return controller;
    }

    /** Ends controller's activity and starts the app again, as a user who leaves it and comes back. */
    public static ActivityController<TreeIssuesQuariZaActivity> restart(
            ActivityController<TreeIssuesQuariZaActivity> controller) {
        controller.pause().stop().destroy();
        return start();
    }

    /** Runs the main looper, its clock moving on as a device's does, until it and the background tasks
     * have had nothing to do for a while. */
    public static void idle() {
        idleUntil(() -> false, 10);
    }

    /** Runs the main looper and background tasks until condition holds; false when it never did. */
    public static boolean idleUntil(BooleanSupplier condition) {
        return idleUntil(condition, 20000);
    }

    private static boolean idleUntil(BooleanSupplier condition, int quietRounds) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < quietRounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (condition.getAsBoolean()) {
                return true;
            }
            boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return condition.getAsBoolean();
    }

    /** The tabs, the selected one marked, and the shown tab's texts: folders, then a line per cell. */
    public static String screen(TreeIssuesQuariZaActivity activity) {
        StringBuilder s = new StringBuilder("Tabs:");
        ActionBar bar = activity.getSupportActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            ActionBar.Tab tab = bar.getTabAt(i);
            Object tag = tab.getTag();
            s.append(" [").append(tag instanceof ExtraTab ? ((ExtraTab) tag).getTitle() : tab.getText())
                    .append(tab == bar.getSelectedTab() ? "*]" : "]");
        }
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f.isHidden() || f.getView() == null) {
                continue;
            }
            if (f.getView() instanceof WebView) {
                s.append("\nWeb page: ").append(shadowOf((WebView) f.getView()).getLastLoadedUrl());
                continue;
            }
            ViewGroup folders = (ViewGroup) f.getView().findViewById(R.id.folderContainer);
            for (int i = 0; folders != null && i < folders.getChildCount(); i++) {
                s.append("\nFolder: ").append(((TextView) folders.getChildAt(i)).getText());
            }
            IssuesFragment issues = (IssuesFragment) f;
            for (int i = 0; i < issues.getAdapter().getCount(); i++) {
                s.append("\n").append(cell(issues.getAdapter().getView(i, null, issues.getGridView())));
            }
        }
        return s.toString();
    }

    /** The shown tab's issues. */
    public static IssuesFragment shownIssues(TreeIssuesQuariZaActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden() && f instanceof IssuesFragment) {
                return (IssuesFragment) f;
            }
        }
        throw new AssertionError("no issues shown");
    }

    /** The shown tab's cell of the issue titled title. */
    public static View cell(TreeIssuesQuariZaActivity activity, String title) {
        IssuesFragment issues = shownIssues(activity);
        for (int i = 0; i < issues.getAdapter().getCount(); i++) {
            View cell = issues.getAdapter().getView(i, null, issues.getGridView());
            TextView titleView = (TextView) cell.findViewById(R.id.titleTextView);
            if (titleView != null && title.contentEquals(titleView.getText())) {
                return cell;
            }
        }
        throw new AssertionError("no cell " + title);
    }

    /** Clicks the view under root that shows text. */
    public static void click(View root, String text) {
        ArrayList<View> found = new ArrayList<View>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }

    /** Builds the options menu as the action bar does, and selects its item id, which must be shown. */
    public static void menu(TreeIssuesQuariZaActivity activity, int id) {
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        if (!menu.findItem(id).isVisible()) {
            throw new AssertionError("menu item hidden");
        }
        if (!menu.performIdentifierAction(id, 0)) {
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(id));
        }
        idle();
    }

    /** Answers the dialog on top with OK or Cancel. */
    public static void answer(boolean ok) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(ok ? DialogInterface.BUTTON_POSITIVE
                : DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static String cell(View cell) {
        TextView title = (TextView) cell.findViewById(R.id.titleTextView);
        if (title == null) {
            return "(empty shelf place)";
        }
        TextView button = (TextView) cell.findViewById(R.id.firstButton);
        return title.getText() + " | " + ((TextView) cell.findViewById(R.id.descriptionTextView)).getText() + " | "
                + (button.getVisibility() != View.VISIBLE ? "no button"
                        : "[" + button.getText() + (button.isEnabled() ? "]" : ", disabled]"))
                + (cell.findViewById(R.id.retryButton).getVisibility() == View.VISIBLE ? " [Retry]" : "")
                + (cell.findViewById(R.id.deleteButton).getVisibility() == View.VISIBLE ? " [Delete]" : "");
    }
}
