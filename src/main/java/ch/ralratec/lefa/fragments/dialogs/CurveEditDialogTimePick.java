/*
 * Shows a dialog for entering or editing a CurveData number with its date and time, and hands the
 * updated object and a new-value flag to a listener on OK. newInstance stores the listener and the
 * value in static fields. On a fresh create only, onCreateDialog seeds the static number, time and
 * date from the value, or from the current moment for a new value, so a recreation keeps the
 * user's picks. The time and date labels open TimePickerDialog and DatePickerDialog, whose
 * callbacks update the static fields; onResume registers this instance with them again. The OK
 * handler parses and rounds the text, builds the date and writes both into the value.
 */
package ch.ralratec.lefa.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ch.ralratec.lefa.classes.CurveData;

import java.util.Calendar;
import java.util.Date;

import lefa.ralratec.R;

/**
 * Prompts the user to enter a curve value with its date and time.
 *
 */
public class CurveEditDialogTimePick extends DialogFragment implements NumberPicker.OnValueChangeListener, TimePickerDialog.OnTimeChangedListener, DatePickerDialog.OnDateChangedListener {
    private View v;
    /**
     * The value and all picked fields are static, shared by every instance, and kept across
     * recreation while the process lives.
     */
    private static CurveData curveValue;
    private static int mHours;
    private static int mMinutes;
    private static int mDay;
    private static int mMonth;
    private static int mYear;
    private static double value;
    private static Boolean newValue;

    @Override
    public void onDateChanged(int day, int month, int year) {
        // The month arrives one-based; day 5 and month 3 show as 5.03. followed by the year.
        TextView date = (TextView) v.findViewById(R.id.textDate);
        if (date != null) {

            CurveEditDialogTimePick.mYear = year;
            CurveEditDialogTimePick.mMonth = month;
            CurveEditDialogTimePick.mDay = day;
            date.setText(String.format("%d.%s.%d",CurveEditDialogTimePick.mDay, String.format("%02d",CurveEditDialogTimePick.mMonth), CurveEditDialogTimePick.mYear));

        }
    }

    @Override
    public void onTimeChanged(int minute, int hour) {
        // The time changes only when the date label exists; the time label shows H:mm, so hour 9
        // and minute 7 give 9:07.
        if ((TextView) v.findViewById(R.id.textDate) != null) {
            CurveEditDialogTimePick.mHours = hour;
            CurveEditDialogTimePick.mMinutes = minute;
            TextView time = (TextView) v.findViewById(R.id.textTime);
            if (time != null) {
                time.setText(String.format("%d:%s", hour, String.format("%02d", minute)));
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        final AlertDialog d = (AlertDialog) getDialog();

        // Buttons exist only after super.onStart has shown the dialog, so they are recolored here
        // and not in onCreateDialog.
        final Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(getContext(),R.color.accent));

        final Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(getContext(),R.color.accent));
    }



    public interface OnInputChangedListener {
        void onInputChanged(CurveData val, Boolean newValue);
    }

        /**
         * Use this factory method to create a new instance of this fragment using
         * the provided parameters.
         *
         * @return A new instance of fragment CurveEditDialogTimePick.
         */
    public static CurveEditDialogTimePick newInstance(OnInputChangedListener listener, CurveData curveValue) {
        // initialize puts the listener and the value into static fields, so the most recently
        // created dialog decides both.
        CurveEditDialogTimePick fragment = new CurveEditDialogTimePick();
        fragment.initialize(listener, curveValue);
        return fragment;
    }

    public void initialize(OnInputChangedListener listener, CurveData curveValue){
        this.mCallback = listener;
        CurveEditDialogTimePick.curveValue = curveValue;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Restored after the process was killed: the value to edit went with the static field,
        // so the dialog closes.
        if (curveValue == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        // A value id of zero or below marks a value that isn't stored yet; newValue becomes true
        // and the date starts at the current moment.
        newValue = false;
        if (curveValue.getValueId()<=0){
            newValue = true;
        }

        Calendar calendar = Calendar.getInstance();
        java.util.Date d = null;

        // The view is kept in v because the time and date callbacks and the OK handler look up its
        // widgets later.
        v = LayoutInflater.from(getActivity().getApplicationContext())
                .inflate(R.layout.dialog_price_entry, null);

        EditText et = (EditText)v.findViewById(R.id.price_edit);
        if (et != null) {
            if (savedInstanceState==null){
                // The number is seeded from the value only on a fresh create; after a recreation
                // the static value keeps the last one.
                value = curveValue.getValueNum();
            }
            et.setText(String.valueOf(value));
        }

        if (!newValue){
            d = curveValue.getDate();
        }
        else {
            d = new Date();
        }
        calendar.setTime(d);

        TextView time = (TextView) v.findViewById(R.id.textTime);
        if (time != null) {
            if (savedInstanceState==null) {
                mHours = calendar.get(Calendar.HOUR_OF_DAY);
                mMinutes = calendar.get(Calendar.MINUTE);
            }
            time.setText(String.format("%d:%s",mHours, String.format("%02d",mMinutes)));

            time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialog.newInstance(CurveEditDialogTimePick.this, mHours, mMinutes, true)
                            .show(getFragmentManager(), "");
                }
            });

        }

        // An inline TimePicker, if the layout has one, is filled from d on every creation and
        // saves its own state instead of through its parent; the OK handler reads the static
        // fields, not this picker.
        TimePicker timePicker = (TimePicker) v.findViewById(R.id.timePicker1);
        if (timePicker != null) {
            timePicker.setSaveFromParentEnabled(false);
            timePicker.setSaveEnabled(true);
            timePicker.setIs24HourView(true);
            timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }

        TextView date = (TextView) v.findViewById(R.id.textDate);
        if (date != null) {

            // Calendar.MONTH counts from zero, so month 2 is stored as mMonth 3.
            if (savedInstanceState==null) {
                calendar.setTime(d);
                mYear = calendar.get(Calendar.YEAR);
                mMonth = calendar.get(Calendar.MONTH)+1;
                mDay = calendar.get(Calendar.DAY_OF_MONTH);
            }
            date.setText(String.format("%d.%s.%d", mDay, String.format("%02d",mMonth), mYear));
            date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // DatePickerDialog expects a zero-based month, hence mMonth-1.
                    DatePickerDialog.newInstance(CurveEditDialogTimePick.this, mDay,mMonth-1, mYear)
                            .show(getFragmentManager(), "");
                }
            });

        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.alert_dialog_icon);
        builder.setTitle(curveValue.getCurveName());

        // The quantity label is cleared so it shows no text.
        TextView quantity = (TextView)v.findViewById(R.id.enter_quantity_view);
        if (quantity != null) {
            quantity.setText("");
        }


        builder.setView(v);

// Add the buttons


        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Without a time label the date stays at the moment OK was pressed;
                        // otherwise it starts from the value's stored date, which keeps its
                        // milliseconds, and set replaces year through second.
                        Date d = new Date();
                        TextView time = (TextView) v.findViewById(R.id.textTime);
                        if (time != null) {

                            calendar.setTime(curveValue.getDate());
                            calendar.set(mYear, mMonth-1, mDay, mHours,mMinutes,0);
                            d = calendar.getTime();
                        }

                        EditText et = (EditText) v.findViewById(R.id.price_edit);
                        String s = et.getText().toString();
                        try {
                            // The text is parsed as a float and rounded to two decimals: 3.14159
                            // becomes 314.159, Math.round gives 314, and dividing by 100 gives
                            // 3.14.
                            value = Float.parseFloat(s);
                            value = Math.round(value*100);
                            value = value/100;

                        }
                        catch(Exception e){
                            // On unparsable text a toast is shown and nothing is saved.
                            Toast.makeText(getActivity().getApplicationContext(),"Keine g\u00fcltige Zahl...", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Number and date reach the shared value only after parsing succeeded; the
                        // listener then gets the value and the newValue flag set in
                        // onCreateDialog.
                        curveValue.setValueNum(value);
                        curveValue.setDate(d);

                        mCallback.onInputChanged(curveValue,newValue);
                    }
                }
        ).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        return builder.create();
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

        // Takes the picked number as the value; pressing OK replaces it with the parsed text.
        value = newVal;

    }

    @Override
    public void onResume(){
        super.onResume();
        // Points both pickers' static listeners at this instance, so their results reach the
        // dialog currently shown.
        TimePickerDialog.updateListener(this);
        DatePickerDialog.updateListener(this);
    }

    /**
     * Points the static callback at a host fragment; a fragment that doesn't implement
     * OnInputChangedListener gets a ClassCastException.
     */
    public static void updateListener(Fragment f){
        try {
            mCallback = (OnInputChangedListener) f;
        } catch (ClassCastException e) {
            throw new ClassCastException(f.toString() + " must implement DialogTestListener");
        }
    }

    private static OnInputChangedListener mCallback;

}
