/*
 * Shows a TimePicker seeded with the hour and minute passed to newInstance and, on OK, reports the
 * picked minute and hour to the listener. The listener, values and 12/24-hour mode are static and
 * shared by every instance. onDetach clears the listener, so an OK press after detaching does
 * nothing until updateListener registers a new owner.
 */
package ch.ralratec.lefa.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import lefa.ralratec.R;

public class TimePickerDialog extends DialogFragment {
    private static OnTimeChangedListener mCallback;
    private static int mHours;
    private static int mMinutes;
    private static boolean is24HourMode;

    public void initialize(OnTimeChangedListener mCallback){
        TimePickerDialog.mCallback = mCallback;
    }

    /**
     * The callback takes the minute first and the hour second.
     */
    interface OnTimeChangedListener {
        void onTimeChanged(int minutes, int hours);
    }

    /**
     * The values are stored statically, so onCreateDialog of the instance that is created later
     * reads them.
     */
    public static TimePickerDialog newInstance(OnTimeChangedListener mCallback, int hours, int minutes, boolean is24HourMode){
        TimePickerDialog mInstance = new TimePickerDialog();
        TimePickerDialog.mCallback = mCallback;
        mMinutes = minutes;
        mHours = hours;
        TimePickerDialog.is24HourMode = is24HourMode;

        mInstance.initialize(mCallback);
        return mInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final View dialogView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.dialog_time_picker, null);

        final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.timePicker1);

        if (timePicker != null) {
            // The picker's state is saved with the dialog's view hierarchy and restored with it, so
            // on recreation the initial values are not reapplied.
            timePicker.setSaveFromParentEnabled(true);
            timePicker.setSaveEnabled(true);
            timePicker.setIs24HourView(is24HourMode);
            // Seeding only on first creation keeps a restored picker's value from being
            // overwritten.
            if (savedInstanceState == null) {
                timePicker.setCurrentHour(mHours);
                timePicker.setCurrentMinute(mMinutes);
            }
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity(),  R.style.AppThemeDialog);
        ab.setView(dialogView);
        ab.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The listener may have been cleared by onDetach.
                        if (mCallback != null) {
                            // The picked values are copied into the static fields before the
                            // callback.
                            mMinutes = timePicker.getCurrentMinute();
                            mHours = timePicker.getCurrentHour();
                            mCallback.onTimeChanged(mMinutes, mHours);
                        }
                    }
                }
        )
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                );
        return ab.create();

    }

    /**
     * Throws ClassCastException with a message when the owner does not implement
     * OnTimeChangedListener.
     */
    public static void updateListener(Fragment mOwner){
        try {
            mCallback = (OnTimeChangedListener) mOwner;
        } catch (ClassCastException e) {
            throw new ClassCastException(mOwner.toString() + " must implement DialogTestListener");
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Clearing the static listener drops the reference to the previous owner.
        mCallback = null;
    }
}
