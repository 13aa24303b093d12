/*
 * Edits one wound history entry in a dialog: the stage, treatment, derma, remarks and factor
 * texts, plus the entry's date and time. When OK is pressed, it writes them back into the entry
 * and hands the entry to the registered listener. The entry, care URL, listener and picked time
 * and date live in static fields. They are therefore shared by all instances and survive
 * re-creation of the fragment. After a process restart empties them, onCreateDialog reloads the
 * entry and URL from the fragment arguments. Picking a time, date or text block goes through child
 * dialogs that call back into onTimeChanged, onDateChanged and onItemChosen, and onResume
 * re-registers this fragment with them. Nothing is written to the entry until OK is pressed.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.classes.WoundDetail;

import java.util.Calendar;
import java.util.Date;

import lefa.ralratec.R;

public class WoundHistoryEntryDialog
        extends DialogFragment
        implements ListDialogTextBlocks.OnItemChosenListener,
        TimePickerDialog.OnTimeChangedListener,
        DatePickerDialog.OnDateChangedListener {

    /**
     * Input fields, filled from the entry in onCreateDialog and read back only when OK is pressed.
     */
    private EditText remarks;
    private EditText stage;
    private EditText treatment;
    private EditText derma;
    private EditText factors;

    /**
     * Inflated dialog content, kept so the time and date callbacks can find their labels after the
     * dialog has been built.
     */
    private View view;

    public interface OnOKPressedListener {
        public void onOKPressed(WoundDetail woundDetail);
    }
    /**
     * Receives the edited entry on OK; set through initialize from newInstance or replaced by
     * updateListener, and shared by every instance since it is static.
     */
    private static OnOKPressedListener mCallback;
    private static WoundDetail woundDetail;
    private static String urlCare;
    /**
     * Hours (0-23) and minutes of the chosen time, seeded from the entry on a fresh start and
     * changed by onTimeChanged.
     */
    private static int mHours;
    private static int mMinutes;
    /**
     * Chosen date; mMonth is 1-based (January is 1), unlike Calendar.MONTH, so it is shifted by
     * one whenever it is read from or written to a Calendar or passed to the date picker.
     */
    private static int mYear;
    private static int mMonth;
    private static int mDay;


    /**
     * Stores entry and URL both in the statics, for immediate use, and in the arguments bundle,
     * which the framework keeps across process death; the entry must therefore be Serializable.
     * The listener is kept only in the static field.
     */
    static public WoundHistoryEntryDialog newInstance(final OnOKPressedListener listener,
                                                      final String urlCare, WoundDetail woundDetail) {
        final WoundHistoryEntryDialog dlg = new WoundHistoryEntryDialog();
        WoundHistoryEntryDialog.woundDetail = woundDetail;
        WoundHistoryEntryDialog.urlCare = urlCare;
        dlg.initialize(listener);
        Bundle args = new Bundle();
        args.putSerializable("WoundDetail", woundDetail);
        args.putString("UrlCare", urlCare);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (woundDetail == null) {
            // A new process (after this one was killed) has lost the statics: entry and URL come
            // back from the arguments, and time and date are read from the entry as on a fresh start.
            woundDetail = (WoundDetail) getArguments().getSerializable("WoundDetail");
            urlCare = getArguments().getString("UrlCare");
            savedInstanceState = null;
        }
        // Inflating with a null root leaves the layout parameters to the AlertDialog, which hosts
        // the view through setView below.
        LayoutInflater inflater = LayoutInflater.from(this.getActivity().getApplicationContext());
        view = inflater.inflate(R.layout.dialog_woundhistory_edit, null);

        stage = (EditText)view.findViewById(R.id.text_edit_stage);
        stage.setText(woundDetail.getStadium());

        // The stage field can be filled from a list of predefined text blocks; the chosen text
        // arrives later in onItemChosen.
        Button buttonStage = (Button)view.findViewById(R.id.buttonStage);
        buttonStage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListOfTextBlocks();
            }
        });

        treatment = (EditText)view.findViewById(R.id.text_edit_treatment);
        treatment.setText(woundDetail.getTreatment());
        // ScrollingMovementMethod lets the multi-line field scroll its own text.
        treatment.setMovementMethod(new ScrollingMovementMethod());
        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView1);
        // Touching the scroll view lets the field's parent intercept touches again, so a drag
        // outside the field scrolls the whole form.
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                treatment.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // Touching the field stops its parent from intercepting the gesture, so a drag scrolls the
        // field's text instead of the surrounding form; returning false keeps the normal EditText
        // handling of cursor and focus.
        treatment.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                treatment.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Derma, remarks and factors repeat the scrolling setup of the treatment field.
        derma = (EditText)view.findViewById(R.id.text_edit_derma);
        derma.setText(woundDetail.getDerma());
        derma.setMovementMethod(new ScrollingMovementMethod());
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                derma.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        derma.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                derma.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        remarks = (EditText)view.findViewById(R.id.text_edit_remarks);
        remarks.setText(woundDetail.getRemarks());
        remarks.setMovementMethod(new ScrollingMovementMethod());
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                remarks.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        remarks.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                remarks.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        factors = (EditText)view.findViewById(R.id.text_edit_factors);
        factors.setText(woundDetail.getFactor());
        factors.setMovementMethod(new ScrollingMovementMethod());
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                factors.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        factors.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                factors.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // The calendar starts at the entry's date and is reused below and again in the OK handler.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(woundDetail.getWoundDetailDate());

        final TextView textTime = (TextView) view.findViewById(R.id.textTime);
        if (textTime != null) {
            // Only on a fresh start is the time taken from the entry; after re-creation the static
            // values keep what the user picked. Example: an entry at 09:05 is shown as 9:05,
            // because hours are not padded but minutes are.
            if (savedInstanceState == null) {
                mHours = calendar.get(Calendar.HOUR_OF_DAY);
                mMinutes = calendar.get(Calendar.MINUTE);
            }

            textTime.setText(mHours + ":" + String.format("%02d", mMinutes));
            textTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing this fragment as the listener routes the picked time to
                    // onTimeChanged.
                    TimePickerDialog.newInstance(WoundHistoryEntryDialog.this, mHours, mMinutes, true)
                            .show(getFragmentManager(), "");
                }
            });
        }

        // read the date of the wound detail
        Date date =  woundDetail.getWoundDetailDate();
        calendar.setTime(date);

        final TextView textDate = (TextView) view.findViewById(R.id.textDate);
        if (textDate != null) {
            if (savedInstanceState == null) {
                calendar.setTime(date);
                mYear = calendar.get(Calendar.YEAR);
                // Example: Calendar.MONTH 6 becomes mMonth 7, and day 3 is shown as 3.07 followed
                // by the year.
                mMonth = calendar.get(Calendar.MONTH) + 1;
                mDay = calendar.get(Calendar.DATE);
            }
            textDate.setText(String.format("%d.%s.%d", mDay, String.format("%02d", mMonth), mYear));
            textDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The month is turned back into a 0-based value for the picker, which answers
                    // through onDateChanged.
                    DatePickerDialog.newInstance(WoundHistoryEntryDialog.this, mDay, mMonth - 1, mYear).
                            show(getFragmentManager(), "");
                }
            });
        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_action_edit);
        builder.setTitle("Verlauf");
        builder.setView(view);
        // On OK the entry object itself is changed in place and then passed to the listener.
        builder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // set the chosen date and time
                        calendar.setTime(woundDetail.getWoundDetailDate());
                        // Calendar.set with six fields leaves the milliseconds untouched, so
                        // resetting to the entry's date first keeps its milliseconds while the
                        // seconds become 0; mMonth is turned back into the 0-based Calendar month.
                        calendar.set(mYear, mMonth - 1, mDay, mHours, mMinutes, 0);

                        // this gives us a properly adjusted date
                        Date date = calendar.getTime();


                        woundDetail.setStadium(stage.getText().toString());
                        woundDetail.setRemarks(remarks.getText().toString());
                        woundDetail.setTreatment(treatment.getText().toString());
                        woundDetail.setDerma(derma.getText().toString());
                        woundDetail.setFactor(factors.getText().toString());
                        woundDetail.setWoundDetailDate(date);
                        // mCallback must have been set by newInstance or updateListener; after a
                        // process restart only updateListener can set it again.
                        mCallback.onOKPressed(woundDetail);
                    }
                }
        )
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // nothing to do on cancel
                            }
                        }
                );

        // Create the AlertDialog object and return it
        return builder.create();

    }

    /**
     * Re-registering on every resume points the child dialogs' callbacks at the current instance,
     * which matters after re-creation when the earlier fragment object is gone.
     */
    @Override
    public void onResume() {
        super.onResume();

        // for onItemChosen(), onTimeChanged() and onDateChanged() callbacks
        ListDialogTextBlocks.updateListener(this);
        TimePickerDialog.updateListener(this);
        DatePickerDialog.updateListener(this);
    }


    /**
     * The dialog buttons exist only once the dialog has been shown, which super.onStart does, so
     * the accent color is applied after that call.
     */
    @Override
    public void	onStart() {
        super.onStart();
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Sets the shared static callback; newInstance calls it with the listener it was given.
     */
    public void initialize(final OnOKPressedListener listener) {
        mCallback = listener;
    }

    /**
     * Lets a re-created host fragment register itself as the OK listener; a fragment that does not
     * implement OnOKPressedListener gets a ClassCastException naming it.
     */
    public static void updateListener(final Fragment f) {
        // Verify that the given fragment implements the callback interface
        try {
            mCallback = (OnOKPressedListener) f;
        } catch (ClassCastException e) {
            // The fragment doesn't implement the interface, throw exception
            throw new ClassCastException(f.toString()
                    + " must implement OnOKPressedListener");
        }
    }


    /**
     * Opens the text block list through the activity's fragment manager, passing the care URL, the
     * wound detail text block type and the entry's external user id.
     */
    private void showListOfTextBlocks() {
        ListDialogTextBlocks ldtb =
                ListDialogTextBlocks.newInstance(this, urlCare, Constants.TEXT_BLOCKS_WOUNDDETAIL_TYPE, woundDetail.getExtUserId());
        FragmentManager fm = getActivity().getSupportFragmentManager();
        ldtb.show(fm, "dialog");
    }

    @Override
    public void onItemChosen(String chosenText) {
        // The chosen block replaces the whole stage text rather than being appended to it.
        stage.setText(chosenText);
    }

    @Override
    public void onTimeChanged(int minutes, int hours) {
        mMinutes = minutes;
        mHours = hours;

        final TextView textTime = (TextView) view.findViewById(R.id.textTime);
        if (textTime != null) {
            textTime.setText(mHours + ":" + String.format("%02d", mMinutes));
        }
    }

    @Override
    public void onDateChanged(int dayOfMonth, int month, int year) {

        // Unlike onTimeChanged, the values are stored only if the date label exists; the month is
        // stored as received and shown with two digits, while the day is not padded.
        final TextView textDate = (TextView) view.findViewById(R.id.textDate);
        if (textDate != null) {
            mYear = year;
            mMonth = month;
            mDay = dayOfMonth;

            textDate.setText(mDay + "." + String.format("%02d", mMonth) + "." + mYear);
        }
    }
}
