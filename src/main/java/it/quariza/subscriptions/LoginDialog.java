/*
 * A dialog fragment that shows the login layout and forwards its login and cancel buttons to the
 * hosting activity, which must implement LoginNoticeDialogListener. It hands itself to the
 * listener and leaves reading what was typed to the activity.
 */
package it.quariza.subscriptions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import it.quariza.R;

/** Asks the subscriber's user name and password; the activity handles the answer. */
public class LoginDialog extends DialogFragment {

    public interface LoginNoticeDialogListener {
        void onDialogLoginPositiveClick(DialogFragment dialog);

        void onDialogLoginNegativeClick(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If the host activity does not implement the listener, this cast fails with
        // ClassCastException when the dialog is built.
        final LoginNoticeDialogListener listener = (LoginNoticeDialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.login)
                .setView(getActivity().getLayoutInflater().inflate(R.layout.login_dialog, null))
                .setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener receives the fragment itself, through which it can reach
                        // the inflated fields.
                        listener.onDialogLoginPositiveClick(LoginDialog.this);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogLoginNegativeClick(LoginDialog.this);
                    }
                })
                .create();
    }
}
