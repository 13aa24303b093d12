/*
 * Confirms cancelling a patient to-do. The dialog shows the to-do's name, a date and time seeded
 * from its start, and an employee checkbox. On OK it writes the chosen time, the documentation
 * time, the checkbox state, the active user's id and the canceled status into the to-do and passes
 * it to the listener. The to-do, the user, the listener and the picked date and time live in
 * static fields shared by all instances. The time and date pickers report back through
 * onTimeChanged and onDateChanged, and onResume re-registers this fragment with both.
 */
package ch.ralratec.lefa.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.PatientToDo;
import ch.ralratec.lefa.classes.User;

import java.util.Calendar;
import java.util.Date;

import lefa.ralratec.R;

public class ToDoCancelDialog extends DialogFragment implements TimePickerDialog.OnTimeChangedListener,DatePickerDialog.OnDateChangedListener {

    public interface OnInputChangedListener {
        void onInputChangedOnCancel(PatientToDo changedTodo);
    }

    /**
     * Static; set through initialize or updateListener and called on OK without a null check.
     */
    private static OnInputChangedListener mCallback;
    private static User activeUser;
    private View view;

    private static PatientToDo toDo;
    private static int mHours;
    private static int mMinutes;
    private static int mYear;
    private static int mMonth;
    /**
     * mMonth is 1-based and is converted to Calendar's 0-based month on OK and for the date
     * picker.
     */
    private static int mDay;

    public static ToDoCancelDialog newInstance(OnInputChangedListener mCallback,
                                               PatientToDo td, User activeUser) {

        ToDoCancelDialog mInstance = new ToDoCancelDialog();

        mInstance.initialize(mCallback, td, activeUser);
        return mInstance;
    }

    public void initialize(OnInputChangedListener mCallback,
                           PatientToDo td, User activeUser){
        // These fields are static, so assigning through this replaces the values every instance
        // reads.
        this.mCallback = mCallback;
        this.toDo = td;
        this.activeUser = activeUser;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onDateChanged(int day, int month, int year) {
        // The values are stored only when the date view exists, and the month is kept as received.
        TextView dateText = (TextView) view.findViewById(R.id.textDate);
        if (dateText != null) {
            mYear = year;
            mMonth = month;
            mDay = day;
            dateText.setText(mDay +"." +String
                    .format("%02d",mMonth) +"." +mYear);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();

        view = LayoutInflater.from(getActivity().getApplicationContext())
                .inflate(R.layout.dialog_todo_confirmation, null);

        Date d = toDo.getStart();
        c.setTime(d);

        TextView timeText = (TextView) view.findViewById(R.id.textTime);
        if (timeText != null) {
            // Seeding only on first creation keeps the picked time across recreation, because the
            // static fields survive.
            if (savedInstanceState == null) {
                mHours = c.get(Calendar.HOUR_OF_DAY);
                mMinutes = c.get(Calendar.MINUTE);
            }
            timeText.setText(mHours + ":" + String.format("%02d", mMinutes));
            timeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens in 24-hour mode, and the result comes back through
                    // onTimeChanged.
                    TimePickerDialog.newInstance(ToDoCancelDialog.this, mHours,
                            mMinutes, true).show(getActivity()
                            .getSupportFragmentManager(), "");
                }
            });
        }

        //set date
        TextView dateText = (TextView) view.findViewById(R.id.textDate);
        if (dateText != null) {
            if (savedInstanceState == null) {
                c.setTime(d);
                mYear = c.get(Calendar.YEAR);
                // Calendar's 0-based month becomes 1-based, so March (2) is stored as 3.
                mMonth = c.get(Calendar.MONTH) + 1;
                mDay = c.get(Calendar.DAY_OF_MONTH);
            }
            dateText.setText(mDay + "." + String.format("%02d",
                    mMonth) + "." + mYear);
            dateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The month goes back to 0-based for the picker, and the result arrives
                    // through onDateChanged.
                    DatePickerDialog.newInstance(ToDoCancelDialog.this,
                            mDay, mMonth-1, mYear).show(getFragmentManager(), "");
                }
            });
        }

        CheckBox cb = (CheckBox)view.findViewById(R.id.checkBoxEmployee);
        // A null flag is set to false first because the next line unboxes it, and unboxing null
        // would throw.
        if (toDo.getIsWithEmployee() == null) {toDo.setIsWithEmployee(false);}
        if (toDo.getIsWithEmployee()) {cb.setChecked(true);}

        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog);
        // The title comes from the static active patient in CombinedView, which must be set before
        // this dialog is built.
        ab.setTitle(CombinedView.getActivePatient().getFullName());
        ab.setView(view);
        TextView title = (TextView) view.findViewById(R.id.enter_quantity_view);
        if (title != null) {
            title.setText(toDo.getToDoName());
        }


        ab.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The stored to-do time must be non-null. Its date and time fields are
                        // replaced by the picked values with seconds set to 0, keeping its
                        // milliseconds.
                        c.setTime(toDo.getTimeOfToDo());
                        c.set(mYear, mMonth-1, mDay, mHours, mMinutes, 0);
                        toDo.setTimeOfToDo(c.getTime());
                        toDo.setTimeOfDocumentation(new Date());

                        CheckBox cb = (CheckBox)view.findViewById(R.id.checkBoxEmployee);
                        toDo.setIsWithEmployee(cb.isChecked());
                        // The user's external id must parse as a long; otherwise Long.parseLong
                        // throws NumberFormatException.
                        toDo.setUserId(Long.parseLong(activeUser.getExtUserId()));
                        toDo.setStatusCode(Constants.TODO_STATUS_CANCELED);
                        // The listener receives the same to-do object that was just changed.
                        mCallback.onInputChangedOnCancel(toDo);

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

    public void onTimeChanged(int minutes, int hours){
        mMinutes = minutes;
        mHours = hours;
        TextView timeText = (TextView) view.findViewById(R.id.textTime);
        if (timeText != null) {
            timeText.setText(mHours + ":" + String.format("%02d", mMinutes));
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Re-points both pickers' static listeners to this instance, since after recreation it is
        // a new object.
        TimePickerDialog.updateListener(this);
        DatePickerDialog.updateListener(this);
    }

    /**
     * Throws ClassCastException with a message when the owner does not implement
     * OnInputChangedListener; a null owner clears the listener.
     */
    public static void updateListener(Fragment mOwner){
        try {
            mCallback = (OnInputChangedListener) mOwner;
        } catch (ClassCastException e) {
            throw new ClassCastException(mOwner.toString()
                    + " must implement DialogTestListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

}
