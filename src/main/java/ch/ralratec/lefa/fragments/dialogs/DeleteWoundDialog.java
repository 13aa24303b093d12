package ch.ralratec.lefa.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

import ch.ralratec.lefa.classes.Wound;

import lefa.ralratec.R;

/**
 * Asks whether the given wound shall be deleted. OK hands it back to the listener, which deletes
 * it. Listener and wound are static and shared by every instance.
 */
public class DeleteWoundDialog extends DialogFragment {
    private static OnDeleteListener mCallback;
    private static Wound wound;

    public interface OnDeleteListener {
        void onDelete(Wound wound);
    }

    public static DeleteWoundDialog newInstance(OnDeleteListener listener,
                                                Wound item) {
        DeleteWoundDialog frag = new DeleteWoundDialog();
        mCallback = listener;
        wound = item;
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder text = new StringBuilder(getString(R.string.delete_dialog_message));
        text.append("\n").append(wound.getType()).append(" / ").append(wound.getLocalization())
                .append(" (").append(wound.getDateAsString()).append(")");

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_dialog_title)
                .setMessage(text.toString())
                .setIcon(R.drawable.alert_dialog_icon)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mCallback.onDelete(wound);
                            }
                        }
                )
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                ).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
    }
}
