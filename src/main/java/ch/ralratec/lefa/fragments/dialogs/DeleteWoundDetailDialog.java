package ch.ralratec.lefa.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

import ch.ralratec.lefa.classes.WoundDetail;

import lefa.ralratec.R;

/**
 * Asks whether the given wound history entry shall be deleted. OK hands it back to the listener,
 * which deletes it. Listener and entry are static and shared by every instance.
 */
public class DeleteWoundDetailDialog extends DialogFragment {
    private static OnDeleteListener mCallback;
    private static WoundDetail woundDetail;

    public interface OnDeleteListener {
        void onDelete(WoundDetail woundDetail);
    }

    public static DeleteWoundDetailDialog newInstance(OnDeleteListener listener,
                                                      WoundDetail item) {
        DeleteWoundDetailDialog frag = new DeleteWoundDetailDialog();
        mCallback = listener;
        woundDetail = item;
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder text = new StringBuilder(getString(R.string.delete_dialog_message));
        text.append("\n").append(woundDetail.getDateAsString()).append(" ")
                .append(woundDetail.getStadium());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_dialog_title)
                .setMessage(text.toString())
                .setIcon(R.drawable.alert_dialog_icon)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mCallback.onDelete(woundDetail);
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

    /**
     * Re-points the shared listener to f. Throws ClassCastException if f does not implement
     * OnDeleteListener.
     */
    public static void updateListener(Fragment f) {
        try {
            mCallback = (OnDeleteListener) f;
        } catch (ClassCastException e) {
            throw new ClassCastException(f.toString() + " must implement OnDeleteListener");
        }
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
