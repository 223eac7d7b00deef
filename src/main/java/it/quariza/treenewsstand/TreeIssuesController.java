/*
 * Carries out what the newsstand activity asks for: the edit state, deleting downloaded issues,
 * downloading after a catalogue load, and subscriber login and activation. Login and activation
 * share SubscriptionTask, which asks the server off the main thread. On an answer it saves the
 * credentials, gives them to both the credentials source and the tree model, rebuilds the menu and
 * tells the library it changed. The model's copy is the one that TreeNewsstand checks when
 * deciding which private folders show.
 */
package it.quariza.treenewsstand;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import it.quariza.R;
import it.quariza.Shared;
import it.quariza.entities.Magazine;
import it.quariza.library.Library;
import it.quariza.security.SubscriptionAppSecurity.SubscriptionUserCredentials;
import it.quariza.subscriptions.ActivationDialog;
import it.quariza.subscriptions.CredentialsSource;
import it.quariza.utils.DLog;
import it.quariza.utils.dialogs.ConfirmDialogFragment;

/**
 * The newsstand activity's actions: its state, subscriber login and activation, deletes, and the
 * downloads that follow a catalogue load.
 */
public class TreeIssuesController {
    private final TreeIssuesQuariZaActivity activity;
    private final CredentialsSource credentialsSource;
    /**
     * The state starts as NORMAL, where deleting is not allowed, and only setState changes it.
     */
    private TreeIssuesState state = TreeIssuesState.NORMAL;

    private TreeIssuesController(TreeIssuesQuariZaActivity activity, CredentialsSource credentialsSource) {
        this.activity = activity;
        this.credentialsSource = credentialsSource;
    }

    public static TreeIssuesController create(TreeIssuesQuariZaActivity activity, CredentialsSource source) {
        return new TreeIssuesController(activity, source);
    }

    /** A controller that hands savedCredentials, when there are some, to the source. */
    public static TreeIssuesController create(TreeIssuesQuariZaActivity activity, CredentialsSource source,
            SubscriptionUserCredentials savedCredentials) {
        // Saved credentials go through setCredentials so that the source and the model start out
        // with the same credentials.
        TreeIssuesController controller = create(activity, source);
        if (savedCredentials != null) {
            controller.setCredentials(savedCredentials);
        }
        return controller;
    }

    private void setCredentials(SubscriptionUserCredentials credentials) {
        credentialsSource.setCredentials(credentials);
        // Both holders are kept in step, and the model's copy decides which private folders are
        // listed.
        activity.getTreeModel().setCredentials(credentials);
    }

    public TreeIssuesState getState() {
        return state;
    }

    public void setState(TreeIssuesState state) {
        this.state = state;
    }

    public void handleDoDelete(Magazine mag) {
        Library.getInstance(activity).removeMagazine(mag);
    }

    /** The downloaded issues that the catalogue holds with a later publication date. */
    public List<Magazine> magazineToUpdate() {
        // Compares every owned issue with every catalogue issue by ID. Only a strictly later
        // publication date counts, so an equal date is not an update.
        List<Magazine> result = new ArrayList<Magazine>();
        for (Magazine owned : Library.getInstance(activity).getOwnedMagazines()) {
            for (Magazine mag : activity.getTreeModel().getData()) {
                if (mag.getIssueID().equals(owned.getIssueID()) && mag.getPubDate().after(owned.getPubDate())) {
                    result.add(mag);
                }
            }
        }
        return result;
    }

    private void download(List<Magazine> mags) {
        for (Magazine mag : mags) {
            Library.getInstance(activity).download(mag, null);
        }
    }

    /**
     * Downloads every visible issue with download-all, and the updated issues with upgrade-all,
     * or after asking.
     */
    public void handleCheckUpdates() {
        // The two checks are independent, so download-all does not stop updates from being found
        // and offered.
        if (TreeIssuesQuariZaActivity.isDownloadAllEnabled(activity)) {
            download(activity.getVisibleIssuesFromTree());
        }
        final List<Magazine> updates = magazineToUpdate();
        // When there is nothing to update, no dialog is shown.
        if (updates.isEmpty()) {
            return;
        }
        if (TreeIssuesQuariZaActivity.isUpgradeAllEnabled(activity)) {
            download(updates);
        } else {
            // The list is final, so the click listener downloads exactly what was found when the
            // dialog opened.
            ConfirmDialogFragment.newInstance(activity, R.string.update_dialog_text, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    download(updates);
                }
            }, null).show(activity.getFragmentManager(), "updateDialog");
        }
    }

    public void handleSubscriptionLoginEntered(final String username, final String md5) {
        new SubscriptionTask(username, md5, R.string.login_failed) {
            @Override
            protected String doInBackground(Void... params) {
                return Shared.getWebServices(activity).login(username, md5);
            }

            @Override
            protected void loggedIn(SubscriptionUserCredentials credentials) {
                // This runs only after the credentials have been saved and set. A user whose token
                // list is empty is then offered activation, with fromLogin true.
                activity.didLoggedIn(username);
                if (credentials.getData().isEmpty()) {
                    ActivationDialog.newInstance(true).show(activity.getFragmentManager(), "activation");
                }
            }
        }.execute();
    }

    /** Activates code for the logged-in user; refused when nobody is logged in. */
    public void handleSubscriptionActivationEntered(final String code, Boolean fromLogin) {
        // Activation needs an earlier login, because the user name and hash come from the current
        // credentials rather than from the dialog.
        final SubscriptionUserCredentials current = credentialsSource.getCredentials();
        if (current == null) {
            Toast.makeText(activity, R.string.activation_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // There is no loggedIn override here, so a successful activation refreshes the credentials
        // and the views and opens no further dialog.
        new SubscriptionTask(current.getUsername(), current.getMd5(), R.string.activation_failed) {
            @Override
            protected String doInBackground(Void... params) {
                return Shared.getWebServices(activity).activate(current.getUsername(), current.getMd5(), code);
            }
        }.execute();
    }

    /**
     * Asks the server off the main thread for the user's tokens; with an answer the credentials
     * are stored and both tabs refresh, without one the message refused shows.
     */
    private abstract class SubscriptionTask extends AsyncTask<Void, Void, String> {
        private final String username;
        private final String md5;
        private final int refused;

        SubscriptionTask(String username, String md5, int refused) {
            this.username = username;
            this.md5 = md5;
            this.refused = refused;
        }

        /**
         * This is a hook for work after a successful answer and is empty by default.
         */
        protected void loggedIn(SubscriptionUserCredentials credentials) {
        }

        @Override
        protected void onPostExecute(String tokens) {
            // Null tokens (a refused or failed request) and unparseable tokens both end as null
            // credentials, and so show the refused message.
            SubscriptionUserCredentials credentials = null;
            try {
                if (tokens != null) {
                    credentials = new SubscriptionUserCredentials(username, md5, tokens);
                }
            } catch (JSONException e) {
                DLog.e("TreeIssuesController", "tokens unreadable: " + e);
            }
            if (credentials == null) {
                Toast.makeText(activity, refused, Toast.LENGTH_LONG).show();
                return;
            }
            // The credentials are saved first so that restore finds them later. They are then set
            // in memory, and the menu and library are refreshed so the views see them. Only then
            // does the subclass hook run.
            credentials.save(activity);
            setCredentials(credentials);
            activity.supportInvalidateOptionsMenu();
            Library.getInstance(activity).notifyUpdated();
            loggedIn(credentials);
        }
    }
}
