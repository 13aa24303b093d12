/*
 * Asks for a password in an alert dialog and, when OK is pressed, passes the typed text together
 * with a caller-supplied Bundle to a listener. newInstance stores the listener and the bundle in
 * static fields, so every instance shares them and the next newInstance call replaces them.
 * onCreateDialog inflates the entry view, focuses the field and asks for the soft keyboard.
 * onStart then recolours both buttons with the accent colour. Cancel only closes the dialog.
 */
package ch.ralratec.lefa.fragments.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import lefa.ralratec.R;

public class PasswordDialog extends DialogFragment {
    private static OnOKPressedListener mCallback;
    /**
     * Handed back unchanged to onOKPressed, so the caller can carry its own data through to the
     * callback.
     */
    private static Bundle bundle;
    /**
     * Kept as a field so the OK handler can read the text at click time.
     */
    private EditText et;

    public PasswordDialog() {
    }

    /* static lets you call this method without having an object instance */
    public static PasswordDialog newInstance(OnOKPressedListener mcallback,
                                             Bundle bundle) {
        PasswordDialog frag = new PasswordDialog();
        PasswordDialog.bundle = bundle;
        frag.initialize(mcallback);

        return frag;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        View textEntryView = LayoutInflater.from(getActivity().getApplicationContext())
                .inflate(R.layout.dialog_password_entry, null);
        et = (EditText) textEntryView.findViewById(R.id.password_edit);
        // The field is focused first so that showSoftInput has a focused target; SHOW_IMPLICIT is
        // only a request, and the system may not open the keyboard.
        et.requestFocus();

        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
        return new AlertDialog.Builder(getActivity())
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.alert_dialog_text_entry)
                .setView(textEntryView)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface
                        .OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {

                        // The text is read when OK is clicked; an empty field gives an empty
                        // string, and it is still passed on.
                        String password = et.getText().toString();
                        mCallback.onOKPressed(password, bundle);
                    }
                })
                .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface
                        .OnClickListener() {

                    // The empty handler still makes the Cancel button appear, and tapping it
                    // closes the dialog by default.
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog is shown inside super.onStart(), and its buttons can be looked up only after
        // that, so this must come after the super call.
        AlertDialog d = (AlertDialog) getDialog();
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        Button negativeButton = (d.getButton(Dialog.BUTTON_NEGATIVE));
        negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
    }

    /**
     * This event fired 1st, before creation of fragment or any views
     * The onAttach method is called when the Fragment instance is associated with an Activity.
     * This does not mean the Activity is fully initialized.
     */

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Although public and called on an instance, this writes the static listener, which changes it
     * for every PasswordDialog.
     */
    public void initialize(OnOKPressedListener mcallback) {
        PasswordDialog.mCallback = mcallback;
    }

    //Alternativ Initialize
    public static void updateListener(Activity activity) {
        try {
            // An activity that does not implement OnOKPressedListener makes the cast fail, and the
            // exception is rethrown with the activity's description.
            mCallback = (OnOKPressedListener) activity;
        } catch (ClassCastException e) {
            // The hosting activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement OnOKPressedListener");
        }
    }

    /**
     * onOKPressed receives the raw typed text and the bundle given to newInstance.
     */
    public interface OnOKPressedListener {
        void onOKPressed(String password, Bundle bundle);
    }
}
