/*
 * Builds an OK/Cancel alert from a message and two listeners given to newInstance.
 */
package it.quariza.utils.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Asks a question with OK and Cancel, each calling its listener.
 */
public class ConfirmDialogFragment extends DialogFragment {
    /**
     * These fields are set only by newInstance and are not kept in the fragment arguments, so a
     * fragment the system recreates has them null.
     */
    private String message;
    private DialogInterface.OnClickListener ok;
    private DialogInterface.OnClickListener cancel;

    public static ConfirmDialogFragment newInstance(String message, DialogInterface.OnClickListener ok,
            DialogInterface.OnClickListener cancel) {
        ConfirmDialogFragment f = new ConfirmDialogFragment();
        f.message = message;
        f.ok = ok;
        f.cancel = cancel;
        return f;
    }

    public static ConfirmDialogFragment newInstance(Context ctx, int messageId, DialogInterface.OnClickListener ok,
            DialogInterface.OnClickListener cancel) {
        // The string resource is resolved when the fragment is created, using the given context.
        return newInstance(ctx.getString(messageId), ok, cancel);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A null listener still shows its button, which then only dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, cancel)
                .create();
    }
}
