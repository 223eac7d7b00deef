/*
 * A dialog fragment that shows the activation layout and reports its two buttons to the hosting
 * activity. newInstance stores fromLogin in the fragment arguments, so the flag survives the
 * fragment being recreated, and the positive button passes it back. The host must implement
 * NoticeActivationDialogListener. The dialog reads nothing from its inputs itself and passes
 * itself to the listener instead.
 */
package it.quariza.subscriptions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import it.quariza.R;

/** Asks an activation code; fromLogin tells whether it follows a login without tokens. */
public class ActivationDialog extends DialogFragment {
    private static final String FROM_LOGIN = "fromLogin";

    public interface NoticeActivationDialogListener {
        void onDialogActivationPositiveClick(DialogFragment dialog, Boolean fromLogin);

        void onDialogActivationNegativeClick(DialogFragment dialog);
    }

    /**
     * Create the dialog through this method rather than the constructor, because the positive
     * button reads the flag from the arguments.
     */
    public static ActivationDialog newInstance(boolean fromLogin) {
        ActivationDialog dialog = new ActivationDialog();
        Bundle args = new Bundle();
        args.putBoolean(FROM_LOGIN, fromLogin);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // If the host activity does not implement the listener, this cast throws
        // ClassCastException when the dialog is created.
        final NoticeActivationDialogListener listener = (NoticeActivationDialogListener) getActivity();
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.activation)
                .setView(getActivity().getLayoutInflater().inflate(R.layout.activation_dialog, null))
                .setPositiveButton(R.string.activation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is read from the arguments at click time, so it is the value
                        // given to newInstance.
                        listener.onDialogActivationPositiveClick(ActivationDialog.this,
                                getArguments().getBoolean(FROM_LOGIN));
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onDialogActivationNegativeClick(ActivationDialog.this);
                    }
                })
                .create();
    }
}
