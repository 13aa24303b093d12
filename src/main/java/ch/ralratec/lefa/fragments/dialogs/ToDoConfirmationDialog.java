/*
 * Shows a confirmation form for one patient to-do, lets the user pick a time and a date through
 * TimePickerDialog and DatePickerDialog, and on OK writes the chosen values into the to-do and
 * passes it to an OnInputChangedListener. Callers must go through newInstance, so that initialize
 * stores the listener, to-do and user before onCreateDialog reads them. The listener, to-do, user
 * and picked values live in static fields. They are therefore shared by every instance and stay in
 * place when the dialog is rebuilt after a configuration change. onCreateDialog reloads time and
 * date from the to-do only when there is no saved state, and the picker callbacks update the
 * statics and the labels in the inflated view.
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
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.PatientToDo;
import ch.ralratec.lefa.classes.User;

import java.util.Calendar;
import java.util.Date;

import lefa.ralratec.R;

public class ToDoConfirmationDialog extends DialogFragment
        implements TimePickerDialog.OnTimeChangedListener,
        DatePickerDialog.OnDateChangedListener
{
    /**
     * Static, so it is shared by all instances and replaced by initialize or updateListener. The
     * OK handler calls it.
     */
    private static OnInputChangedListener mCallback;
    /**
     * Hour (0-23, from HOUR_OF_DAY) and minute of the chosen time. They are kept static so they
     * outlive a rebuilt dialog.
     */
    private static int mHours, mMinutes;
    /**
     * Chosen date. mMonth holds a 1-based month (Calendar.MONTH plus one), and one is subtracted
     * again wherever a Calendar or the date picker needs it.
     */
    private static int mYear, mMonth, mDay;
    /**
     * To-do being confirmed. onCreateDialog reads it, and the OK handler changes it in place.
     */
    private static PatientToDo toDo;
    private static User activeUser;

    /**
     * Layout inflated in onCreateDialog. The picker callbacks look up their labels in it, so they
     * need onCreateDialog to have run first.
     */
    private View view;

    /**
     * Receives minutes before hours, while TimePickerDialog.newInstance is given hours then
     * minutes. Both are stored even if the label is missing. The hour is shown unpadded and the
     * minutes padded, so 9 and 5 show as 9:05.
     */
    @Override
    public void onTimeChanged(int mMinutes, int mHours)
    {
        ToDoConfirmationDialog.mMinutes = mMinutes;
        ToDoConfirmationDialog.mHours = mHours;
        TextView textView = (TextView) view.findViewById(R.id.textTime);
        if (textView != null)
        {
            textView.setText(mHours + ":" + String.format("%02d", mMinutes));
        }
    }

    /**
     * Unlike onTimeChanged, this stores the new values only when the date label exists. The month
     * is kept as received and is reduced by one on OK, so it is treated as 1-based: day 7, month 3
     * shows as 7.03 followed by the year.
     */
    @Override
    public void onDateChanged(int mDay, int mMonth, int mYear)
    {
        TextView textView = (TextView) view.findViewById(R.id.textDate);
        if (textView != null)
        {
            ToDoConfirmationDialog.mYear = mYear;
            ToDoConfirmationDialog.mMonth = mMonth;
            ToDoConfirmationDialog.mDay = mDay;
            textView.setText(mDay + "." + String.format("%02d", mMonth) + "." +
                    mYear);
        }
    }

    /**
     * Receives the to-do after OK has written time, documentation time, employee flag, user id,
     * remarks and status into it.
     */
    public interface OnInputChangedListener
    {
        void onInputChanged(PatientToDo toDo);
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    public static ToDoConfirmationDialog newInstance(OnInputChangedListener listener,
                                                     PatientToDo toDo,
                                                     User activeUser)
    {
        ToDoConfirmationDialog dialog = new ToDoConfirmationDialog();
        dialog.initialize(listener, toDo, activeUser);
        return dialog;
    }

    /**
     * Writes static fields, so the latest call wins for every instance of this dialog.
     */
    public void initialize(OnInputChangedListener callback, PatientToDo toDo,
                           User activeUser)
    {
        ToDoConfirmationDialog.mCallback = callback;
        ToDoConfirmationDialog.toDo = toDo;
        ToDoConfirmationDialog.activeUser = activeUser;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Final so the OK handler below can reuse the same Calendar to build the new time.
        final Calendar calendar = Calendar.getInstance();
        view = LayoutInflater.from(getActivity().getApplicationContext()).
                inflate(R.layout.dialog_todo_confirmation, null);

        Date start = toDo.getStart();
        calendar.setTime(start);
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        TextView textView = (TextView) view.findViewById(R.id.textTime);

        if (textView != null)
        {
            // Hour and minute are read from the to-do start only on a fresh start; after
            // recreation the static values, possibly changed in the picker, are kept. A start at
            // 14:05 gives mHours 14 and mMinutes 5, shown as 14:05.
            if (savedInstanceState == null)
            {

                mHours = calendar.get(Calendar.HOUR_OF_DAY);
                mMinutes = calendar.get(Calendar.MINUTE);
            }
            textView.setText(mHours + ":" + String.format("%02d", mMinutes));
            textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Opens the picker on the current values. This one uses the activity's support
                    // fragment manager, while the date picker below uses this fragment's
                    // getFragmentManager.
                    TimePickerDialog.
                            newInstance(ToDoConfirmationDialog.this,
                                    mHours, mMinutes, true).show
                            (getActivity().getSupportFragmentManager(), "");
                }
            });
        }

        textView = (TextView) view.findViewById(R.id.textDate);
        if (textView != null)
        {
            if (savedInstanceState == null)
            {
                // Calendar.MONTH is 0-based, so March yields 2 and the increment stores 3.
                calendar.setTime(start);
                mYear = calendar.get(Calendar.YEAR);
                mMonth = calendar.get(Calendar.MONTH);
                mMonth++;
                mDay = calendar.get(Calendar.DAY_OF_MONTH);
            }
            textView.setText(mDay + "." + String.format("%02d", mMonth) + "." + mYear);
            textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {

                    // Passes the month minus one, the 0-based form Calendar uses.
                    DatePickerDialog.newInstance(
                            ToDoConfirmationDialog.this,
                            mDay, mMonth - 1, mYear)
                            .show(getFragmentManager(), "");
                }
            });
        }

        EditText editText = (EditText) view.findViewById(R.id.action_remarks);
        if (editText != null)
        {
            // Focusing the remarks field does not bring up the soft keyboard on its own.
            editText.setShowSoftInputOnFocus(false);
            // Remarks are copied from the to-do only on a fresh start, so text restored with the
            // dialog's saved state is not overwritten.
            if (savedInstanceState == null)
                editText.setText(toDo.getRemarks());
        }

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxEmployee);
        // A null employee flag is set to false first, so unboxing it on the next line cannot
        // throw. The box is only ever ticked here, never cleared, so otherwise the layout's
        // default stays.
        if (toDo.getIsWithEmployee() == null) toDo.setIsWithEmployee(false);
        if (toDo.getIsWithEmployee()) checkBox.setChecked(true);

        RadioButton radioButton =
                (RadioButton) view.findViewById(R.id.radioButton1);
        // Every build of the dialog selects the first option again, which means done when OK is
        // pressed.
        radioButton.setChecked(true);
        AlertDialog.Builder builder = new AlertDialog.Builder
                (getActivity(), R.style.AppThemeDialog);
        builder.setTitle(CombinedView.getActivePatient().getFullName());
        builder.setView(view);

        TextView enterQuantityView = (TextView) view.findViewById(R.id.enter_quantity_view);
        if (enterQuantityView != null)
            enterQuantityView.setText(toDo.getToDoName());

        builder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Starts from the to-do's own time so milliseconds carry over. Year, month
                        // (converted back to 0-based), day, hour, minute and seconds (set to zero)
                        // are all replaced.
                        calendar.setTime(toDo.getTimeOfToDo());
                        calendar.set(mYear, mMonth - 1, mDay, mHours, mMinutes, 0);
                        toDo.setTimeOfToDo(calendar.getTime());
                        // The documentation time is the moment OK is pressed.
                        toDo.setTimeOfDocumentation(new Date());
                        CheckBox checkBox = (CheckBox) view.
                                findViewById(R.id.checkBoxEmployee);
                        toDo.setIsWithEmployee(checkBox.isChecked());
                        // The external user id must parse as a long. Otherwise a
                        // NumberFormatException ends the handler before the listener is called.
                        toDo.setUserId(Long.parseLong(activeUser.getExtUserId()));
                        // This DONE is overwritten by the radio check below, which chooses between
                        // done and canceled.
                        toDo.setStatusCode(Constants.TODO_STATUS_DONE);
                        EditText editText = (EditText) view.findViewById(R.id.action_remarks);
                        toDo.setRemarks(editText.getText().toString());

                        RadioButton radioButton =
                                (RadioButton) view.findViewById(R.id.radioButton1);

                        if (radioButton.isChecked())
                        {
                            toDo.setStatusCode(Constants.TODO_STATUS_DONE);
                        } else
                        {
                            toDo.setStatusCode(Constants.TODO_STATUS_CANCELED);
                        }
                        // The listener receives the same to-do object that was just changed in
                        // place.
                        mCallback.onInputChanged(toDo);
                    }
                });
        // The handler is empty, so Cancel only closes the dialog and leaves the to-do as it was.
        builder.setNegativeButton(R.string.alert_dialog_cancel, new
                DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

        return builder.create();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registers this instance with both pickers through their updateListener methods, so their
        // callbacks target the instance that owns the current view.
        TimePickerDialog.updateListener(this);
        DatePickerDialog.updateListener(this);
    }

    /**
     * Lets a host fragment become the callback, for example after recreation. A fragment that does
     * not implement OnInputChangedListener causes a ClassCastException naming it; null passes the
     * cast and is stored as is.
     */
    public static void updateListener(Fragment fragment)
    {
        try
        {
            mCallback = (OnInputChangedListener) fragment;
        } catch (ClassCastException e)
        {
            // The fragment doesn't implement the interface, throw exception
            throw new ClassCastException(fragment.toString()
                    + " must implement Listener");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

}
