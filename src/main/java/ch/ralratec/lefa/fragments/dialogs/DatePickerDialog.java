/*
 * Shows a date picker with the calendar view hidden, limited to dates up to now, with its wheel
 * text recolored, and reports the chosen date to a listener on OK. newInstance keeps the listener
 * and the starting day, zero-based month and year in static fields, and onCreateDialog loads them
 * into the picker. The OK handler stores the picker's values back and calls onDateChanged with a
 * one-based month. onDetach clears the static listener, so a host has to set it again through
 * updateListener, as the editing dialogs do in onResume.
 */
package ch.ralratec.lefa.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;

import java.lang.reflect.Field;
import java.util.Date;

import lefa.ralratec.R;

public class DatePickerDialog extends DialogFragment {

    interface OnDateChangedListener {
        void onDateChanged(int day, int month, int year);
    }

    public void initialize(OnDateChangedListener listener){
        this.mListener = listener;
    }

    private static OnDateChangedListener mListener;
    /**
     * The month is zero-based, as DatePicker uses it.
     */
    private static int mDay;
    private static int mMonth;
    private static int mYear;


    public static DatePickerDialog newInstance(OnDateChangedListener listener, int day, int month, int year) {
        DatePickerDialog fragment = new DatePickerDialog();
        mListener = listener;
        mDay = day;
        mMonth = month;
        mYear = year;
        fragment.initialize(listener);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        LayoutInflater inflater = LayoutInflater.from(getActivity()
                .getApplicationContext());
        final View view = inflater.inflate(R.layout.dialog_date_picker, null);

        final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);


        if (datePicker != null) {
            // Looks up the platform's internal day, month and year NumberPickers by their android
            // id names; a picker that isn't found is skipped.
            int id = Resources.getSystem().getIdentifier("day", "id", "android");
            NumberPicker dayPicker = (NumberPicker)view.findViewById(id);
            if (dayPicker != null) {
                setNumberPickerTextColor(dayPicker, ContextCompat.getColor(getContext(),R.color.textColor));
            }

            int idm = Resources.getSystem().getIdentifier("month", "id", "android");
            NumberPicker monthPicker = (NumberPicker)view.findViewById(idm);
            if (monthPicker !=null){
                setNumberPickerTextColor(monthPicker, ContextCompat.getColor(getContext(),R.color.textColor));

            }

            int idy = Resources.getSystem().getIdentifier("year", "id", "android");
            NumberPicker yearPicker = (NumberPicker)view.findViewById(idy);
            if (yearPicker !=null){
                setNumberPickerTextColor(yearPicker, ContextCompat.getColor(getContext(),R.color.textColor));
            }


            // Dates after now can't be chosen; updateDate takes the zero-based month.
            datePicker.setCalendarViewShown(false);
            datePicker.setMaxDate(new Date().getTime());
            datePicker.updateDate(mYear,mMonth,mDay);
        }


        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AppThemeDialog);
        builder.setView(view);

        // Add the buttons
        builder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        // The month is read zero-based and reported plus one, so picker month 2
                        // reaches the listener as 3.
                        mDay = datePicker.getDayOfMonth();
                        mMonth = datePicker.getMonth();
                        mYear = datePicker.getYear();

                        mListener.onDateChanged(mDay,mMonth+1, mYear);

                    }
                }).setNegativeButton(R.string.alert_dialog_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });


        return builder.create();
    }

    /**
     * Sets the static listener from a host fragment; one that doesn't implement
     * OnDateChangedListener gets a ClassCastException.
     */
    public static void updateListener(Fragment f){
        try {
            mListener = (OnDateChangedListener) f;
        } catch (ClassCastException e) {
            throw new ClassCastException(f.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The static listener is cleared here, so only a later updateListener or newInstance call
        // lets OK reach a listener again.
        mListener = null;
    }

    /**
     * The prescribed accessibility attribute doesn't set the selection wheel text color
     * setNumberPickerTextColor method changes the selection wheel paint instance color
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color)
    {
        // Finds the NumberPicker's EditText child, then sets the color on that child and on the
        // private selector wheel paint read by reflection; the first success returns true. A
        // missing field or any other failure is ignored and the loop goes on, so false means no
        // child could be colored.
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText){
                try{
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText)child).setTextColor(color);
                    numberPicker.invalidate();
                    return true;
                }
                catch(NoSuchFieldException e){
                }
                catch(Exception e){
                }
            }
        }
        return false;
    }
}
