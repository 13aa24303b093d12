/*
 * Shows a dialog for editing a course's text, title, importance flag and event date and time, then
 * writes the edits into the course and hands it to a listener on OK. newInstance puts the course,
 * care URL and callback into static fields, and the picked hour, minute, day, month and year are
 * static too. Tapping the time or date label opens TimePickerDialog or DatePickerDialog, which
 * call back onTimeChanged or onDateChanged to update those fields and labels; onResume registers
 * this instance with both pickers again. A button opens a text-block list whose choice is appended
 * through onItemChosen.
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
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.classes.Course;

import java.util.Calendar;
import java.util.Date;

import lefa.ralratec.R;

/**
 * Prompts the user to edit a course entry.
 *
 */
public class CourseEntryDialog extends DialogFragment implements ListDialogTextBlocks.OnItemChosenListener, TimePickerDialog.OnTimeChangedListener, DatePickerDialog.OnDateChangedListener {
    /**
     * Static, so the course, care URL and picked date and time are shared by every instance and
     * outlive a recreation of the dialog while the process lives; each newInstance call overwrites
     * the course and URL.
     */
    private static Course course;
    private static String urlCare;

    private EditText et;
    private EditText title;
    private CheckBox cb;
    private View v;
    /**
     * mMonth is kept one-based (1 to 12), unlike Calendar and DatePicker, which count months from
     * zero.
     */
    private static int mHours;
    private static int mMinutes;
    private static int mDay;
    private static int mMonth;
    private static int mYear;

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @return A new instance of fragment CourseEntryDialog.
     */
    public static CourseEntryDialog newInstance(OnOKPressedListener listener, String urlCare, Course course) {
        CourseEntryDialog fragment = new CourseEntryDialog();
        CourseEntryDialog.course = course;
        CourseEntryDialog.urlCare = urlCare;
        // initialize stores the listener in the static mCallback, so the most recently created
        // dialog decides who receives onOKPressed.
        fragment.initialize(listener);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The inflated view is kept in v so onTimeChanged and onDateChanged can find the labels
        // again later.
        v = LayoutInflater.from(getActivity().getApplicationContext())
                .inflate(R.layout.dialog_course_edit, null);

        et = (EditText)v.findViewById(R.id.text_edit);
        et.setText(course.getText());

        title = (EditText)v.findViewById(R.id.title_text);
        title.setText(course.getTitle());

        cb = (CheckBox)v.findViewById(R.id.important_checkbox);
        cb.setChecked(course.isImportant());

        Button button = (Button) v.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showListOfTextBlocks();
            }
        });

        et.setMovementMethod(new ScrollingMovementMethod());
        ScrollView sv = (ScrollView) v.findViewById(R.id.scrollView1);
        // Touching the surrounding form lets the ancestors intercept touches again, so the
        // ScrollView can scroll the whole form.
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                et.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Touching the text field stops its ancestors from taking over the gesture, so a long text
        // scrolls inside the field; both listeners return false, so normal touch handling goes on.
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                et.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(course.getEventDate());

        TextView time = (TextView) v.findViewById(R.id.textTime);
        if (time != null) {
            // Only a fresh create seeds the time, from the course's event date. After recreation
            // the static values keep the user's earlier pick.
            if (savedInstanceState==null){
                mHours = calendar.get(Calendar.HOUR_OF_DAY);
                mMinutes = calendar.get(Calendar.MINUTE);
            }

            // Minutes are zero-padded and hours are not, so 9 hours and 7 minutes show as 9:07.
            time.setText(mHours + ":" + String.format("%02d", mMinutes));

            time.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TimePickerDialog.newInstance(CourseEntryDialog.this, mHours, mMinutes, true)
                            .show(getFragmentManager(), "");
                }
            });

        }

        java.util.Date d = course.getEventDate();
        calendar.setTime(d);

        TextView date = (TextView) v.findViewById(R.id.textDate);
        if (date != null) {

            // Calendar.MONTH counts from zero, so the +1 stores month 2 as mMonth 3.
            if (savedInstanceState==null){
                calendar.setTime(d);
                mYear = calendar.get(Calendar.YEAR);
                mMonth = calendar.get(Calendar.MONTH)+1;
                mDay = calendar.get(Calendar.DAY_OF_MONTH);
            }
            // Day 5 and month 3 show as 5.03. followed by the year.
            date.setText(String.format("%d.%s.%d", mDay, String.format("%02d",mMonth), mYear));
            date.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // DatePickerDialog takes a zero-based month, hence mMonth-1; it reports a
                    // one-based month back to onDateChanged.
                    DatePickerDialog.newInstance(CourseEntryDialog.this, mDay,mMonth-1, mYear)
                            .show(getFragmentManager(), "");

                }
            });

        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_action_edit);
        builder.setTitle(R.string.course);

        builder.setView(v);


        builder.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Starting from the event date keeps its milliseconds, because set
                        // replaces only year through second; mMonth-1 turns the stored month back
                        // into Calendar's zero-based form.
                        calendar.setTime(course.getEventDate());
                        calendar.set(mYear, mMonth-1, mDay, mHours,mMinutes,0);
                        Date newDate = calendar.getTime();

                        // The course is changed in place before the listener gets it, so the
                        // caller receives the same object that was passed to newInstance.
                        course.setText(et.getText().toString());
                        course.setTitle(title.getText().toString());
                        course.setImportant(cb.isChecked());
                        course.setEventDate(newDate);
                        mCallback.onOKPressed(course);
                    }
                }
        ).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            // Cancel leaves the course and the callback untouched.
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        return builder.create();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Points the static listeners of the three child dialogs at this instance, so their
        // results reach the fragment that is currently showing.
        ListDialogTextBlocks.updateListener(this);
        TimePickerDialog.updateListener(this);
        DatePickerDialog.updateListener(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after super.onStart because the dialog, and with it its buttons, is shown there;
        // before that getButton has nothing to return.
        final AlertDialog d = (AlertDialog) getDialog();

        final Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(getContext(),R.color.accent));

        final Button negativeButton = d.getButton(Dialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(getContext(),R.color.accent));
    }

    private static OnOKPressedListener mCallback;

    /**
     * Points the static callback at a host fragment; a fragment that doesn't implement
     * OnOKPressedListener gets a ClassCastException with a clearer message.
     */
    public static void updateListener(Fragment f){
        try {
            mCallback = (OnOKPressedListener) f;
        } catch (ClassCastException e) {
            throw new ClassCastException(f.toString() + " must implement OnOKPressedListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public void initialize(OnOKPressedListener listener){
        this.mCallback = listener;
    }


    public interface OnOKPressedListener {
        void onOKPressed(Course course);

    }

    @Override
    public void onItemChosen(String s){
        // Appends the chosen text block after the current text with one space between, so an empty
        // field ends up starting with a space.
        et.setText(String.format("%s %s",et.getText(),s));
    }

    private void showListOfTextBlocks() {
        // Passes this fragment as the listener, so a chosen block comes back through onItemChosen,
        // along with the care URL, the course text-block constant and the course's external user
        // id.
        ListDialogTextBlocks listDialog = ListDialogTextBlocks.newInstance(this,urlCare,Constants.TEXT_BLOCKS_COURSE, course.getExtUserId());
        listDialog.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onTimeChanged(int minute, int hour) {

        // The minute comes first in the parameters; the label uses the same H:mm format as
        // onCreateDialog.
        CourseEntryDialog.mMinutes = minute;
        CourseEntryDialog.mHours = hour;
        TextView time = (TextView) v.findViewById(R.id.textTime);
        if (time != null) {
            time.setText(CourseEntryDialog.mHours + ":" + String.format("%02d", CourseEntryDialog.mMinutes));
        }

    }

    @Override
    public void onDateChanged(int day, int month, int year) {
        // The stored date changes only when the date label exists; the month arrives already
        // one-based from DatePickerDialog.
        TextView date = (TextView) v.findViewById(R.id.textDate);
        if (date != null) {

            CourseEntryDialog.mYear = year;
            CourseEntryDialog.mMonth = month;
            CourseEntryDialog.mDay = day;
            date.setText(CourseEntryDialog.mDay + "." + String.format("%02d", CourseEntryDialog.mMonth) + "." + CourseEntryDialog.mYear);

        }
    }
}
