/*
 * Builds an AlertDialog whose message is the fixed delete text followed by the lines from items(),
 * and whose OK button calls delete(). Subclasses supply both methods from their own listener and
 * item list. onStart recolours both buttons once the dialog is on screen.
 */
package ch.ralratec.lefa.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

import lefa.ralratec.R;

/**
 * Shape of the delete confirmations: the message lists the items, OK hands them back to the
 * subclass's listener, Cancel does nothing.
 */
public abstract class DeleteDialog extends DialogFragment {

    /** One line per item, each starting with "\n". */
    protected abstract String items();

    /** Hands the items back to the listener. */
    protected abstract void delete();

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // items() is read each time the dialog is created, so the message shows the list as it is
        // at that moment.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_dialog_title)
                .setMessage(getString(R.string.delete_dialog_message) + items())
                .setIcon(R.drawable.alert_dialog_icon)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                delete();
                            }
                        }
                )
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            // Cancel needs no action, because AlertDialog dismisses itself on
                            // either button.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                ).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // super.onStart shows the dialog, and only after that does getButton return the buttons
        // instead of null, so the recolouring has to come after it.
        AlertDialog d = (AlertDialog) getDialog();
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        // Both buttons take the accent colour from the resources, so they match the rest of the
        // app.
        positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
    }
}
