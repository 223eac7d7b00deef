/*
 * Builds a plain alert with a title, a message and one OK button whose click goes to listener. The
 * dialog is returned without being shown.
 */
package it.quariza.subscriptions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class MyAlertUtils {
    /** A message with an OK button that calls listener. */
    public static AlertDialog busyDialog(Context ctx, String title, String message,
            DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(ctx).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener).create();
    }
}
