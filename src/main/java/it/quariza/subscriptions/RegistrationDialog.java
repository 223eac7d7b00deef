/*
 * A dialog fragment that embeds a WebView loading the registration form address from the app
 * settings. It reports OK and cancel to the host activity, which must implement
 * NoticeDialogListener. The buttons carry no data from the page and only tell the activity which
 * way the dialog was closed.
 */
package it.quariza.subscriptions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.quariza.R;
import it.quariza.preferences.AppSettingsManager;

/** Shows the registration form page of the setting "ext_subscription_reg_form". */
public class RegistrationDialog extends DialogFragment {

    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If the host activity does not implement the listener, this cast throws
        // ClassCastException when the dialog is created.
        final NoticeDialogListener listener = (NoticeDialogListener) getActivity();
        WebView form = new WebView(getActivity());
        // A plain WebViewClient keeps links opening inside this WebView instead of handing them to
        // a browser app.
        form.setWebViewClient(new WebViewClient());
        // The setting must hold a String. A Boolean value would make this cast throw.
        form.loadUrl((String) AppSettingsManager.getInstance(getActivity()).getPreferenceForKey("ext_subscription_reg_form"));
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.registration)
                .setView(form)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogPositiveClick(RegistrationDialog.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogNegativeClick(RegistrationDialog.this);
                    }
                })
                .create();
    }
}
