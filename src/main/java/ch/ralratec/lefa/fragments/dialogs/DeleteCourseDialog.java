package ch.ralratec.lefa.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.widget.Button;

import ch.ralratec.lefa.classes.Course;

import java.util.ArrayList;

import lefa.ralratec.R;

/**
 * Asks whether the given course entries shall be deleted. OK hands the list back to the listener,
 * which deletes them. Listener and list are static and shared by every instance.
 */
public class DeleteCourseDialog extends DialogFragment {
    private static OnDeleteListener mCallback;
    private static ArrayList<Course> courses;

    public interface OnDeleteListener {
        void onDelete(ArrayList<Course> courses);
    }

    public static DeleteCourseDialog newInstance(OnDeleteListener listener,
                                                 ArrayList<Course> items) {
        DeleteCourseDialog frag = new DeleteCourseDialog();
        mCallback = listener;
        courses = items;
        return frag;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        StringBuilder text = new StringBuilder(getString(R.string.delete_dialog_message));
        for (Course item : courses) {
            text.append("\n");
            // getEventDateAsString does not accept a missing date.
            if (item.getEventDate() != null) {
                text.append(item.getEventDateAsString()).append(" ");
            }
            text.append(item.getTitle());
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_dialog_title)
                .setMessage(text.toString())
                .setIcon(R.drawable.alert_dialog_icon)
                .setPositiveButton(R.string.alert_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                mCallback.onDelete(courses);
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
