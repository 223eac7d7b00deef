/*
 * Fragment holding a grid of issues whose adapter a subclass builds. The adapter is created in
 * onActivityCreated, and from then on the fragment observes the activity's network monitor,
 * rebuilding the cells on each notification until onDestroy unregisters it. It also sets the
 * visibility of the login, activation and registration menu items and opens the matching dialog
 * when one is picked.
 */
package it.quariza;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.GridView;

import java.util.Observable;
import java.util.Observer;

import it.quariza.subscriptions.ActivationDialog;
import it.quariza.subscriptions.CredentialsSource;
import it.quariza.subscriptions.LoginDialog;
import it.quariza.subscriptions.RegistrationDialog;
import it.quariza.treenewsstand.TreeIssuesQuariZaActivity;
import it.quariza.treenewsstand.utils.NetworkUtils;
import it.quariza.treenewsstand.utils.NetworkUtils.NetworkMonitoringObservable;

/**
 * A tab's grid of issues. It refreshes when the network changes and offers the subscription
 * menu items.
 */
public abstract class IssuesFragment extends Fragment implements Observer {
    private IssuesAdapter adapter;

    protected abstract IssuesAdapter createAdapter(Activity act, ActionBar bar);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for the
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be an AppCompatActivity and a NetworkMonitoringObservable and, for the
        // menu, a CredentialsSource; otherwise the casts throw ClassCastException.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        adapter = createAdapter(activity, activity.getSupportActionBar());
        // Relies on the fragment's view existing, which holds here because onActivityCreated runs
        // after onCreateView.
        getGridView().setAdapter(adapter);
        setShelfBackground();
        ((NetworkMonitoringObservable) activity).getNetworkMonitorObservable().addObserver(this);
    }

    @Override
    public void onDestroy() {
        ((NetworkMonitoringObservable) getActivity()).getNetworkMonitorObservable().deleteObserver(this);
        super.onDestroy();
    }

    public IssuesAdapter getAdapter() {
        return adapter;
    }

    public GridView getGridView() {
        // getView is null before onCreateView and after onDestroyView, so a call outside that span
        // throws NullPointerException.
        return (GridView) getView().findViewById(R.id.issuesGrid);
    }

    protected void setShelfBackground() {
    }

    protected boolean canDownload() {
        return NetworkUtils.isConnected(getActivity());
    }

    /** Rebuilds the cells. */
    protected void refresh() {
        // Goes through IssuesAdapter.notifyDataSetChanged, so cached cells are dropped except
        // those still showing a download.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void update(Observable observable, Object arg) {
        // Every network change, whether connecting or disconnecting, leads to a full rebuild of
        // the cells.
        refresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Activity activity = getActivity();
        // This method inflates no menu, so the three items must already be in menu; otherwise
        // findItem returns null and setVisible throws.
        boolean subscriptions = TreeIssuesQuariZaActivity.isSubscriptionEnabled(activity);
        menu.findItem(R.id.login).setVisible(subscriptions);
        // Activation appears only once credentials exist, and registration only when registration
        // is also enabled.
        menu.findItem(R.id.activation).setVisible(subscriptions
                && ((CredentialsSource) activity).getCredentials() != null);
        menu.findItem(R.id.registration).setVisible(subscriptions
                && TreeIssuesQuariZaActivity.isSubscriptionRegistrationEnabled(activity));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm = getActivity().getFragmentManager();
        if (item.getItemId() == R.id.login) {
            new LoginDialog().show(fm, "login");
        } else if (item.getItemId() == R.id.activation) {
            ActivationDialog.newInstance(false).show(fm, "activation");
        } else if (item.getItemId() == R.id.registration) {
            new RegistrationDialog().show(fm, "registration");
        } else {
            return super.onOptionsItemSelected(item);
        }
        // Returning true marks the item as handled; any other item goes to the superclass.
        return true;
    }
}
