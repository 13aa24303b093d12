/*
 * Shows an edit dialog for either the question or the answer half of a QA entry, with a date and a
 * time, and on OK writes the text and date back into that same QA object before handing it to the
 * listener. newInstance stores the entry, the mode, the base URL and the listener in static
 * fields, which every instance shares and which outlive fragment recreation; onCreateDialog reads
 * them to build the view. The time picker, the date picker and the text-block list report back
 * through onTimeChanged, onDateChanged and onItemChosen. onResume re-registers this fragment with
 * all three so their results reach the live instance.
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
import ch.ralratec.lefa.classes.QA;
import ch.ralratec.lefa.data.GetData;

import java.util.Calendar;
import java.util.Date;

import lefa.ralratec.R;

public class QAEntryDialog extends DialogFragment implements ListDialogTextBlocks.OnItemChosenListener, TimePickerDialog.OnTimeChangedListener,DatePickerDialog.OnDateChangedListener {
    /**
     * Static, so each newInstance call replaces the entry and mode that any existing instance also
     * reads.
     */
    private static QA qa;
    private static boolean isAnswer;
    /**
     * The chosen time and date. mMonth is 1-based (January is 1) and is converted from and to
     * Calendar's 0-based month where it meets a Calendar or the date picker.
     */
    private static int mHours;
    private static int mMinutes;
    private static int mYear;
    private static int mMonth;
    private static int mDay;
    /**
     * Base URL; both the text-block count request and the text-block list are built on it.
     */
    private static String urlCare;
    /**
     * Set through initialize or updateListener; called on OK without a null check, so one of them
     * must have run.
     */
    private static OnOKPressedListener mCallback;
    /**
     * Instance fields filled in onCreateDialog; onItemChosen, onTimeChanged and onDateChanged
     * dereference them, so those callbacks need the dialog to be built first.
     */
    private EditText et;
    private View view;



    public interface OnOKPressedListener {
        void onOKPressed(QA qa);
    }

    /**
     * The static fields are assigned before initialize, so onCreateDialog of this or any later
     * instance sees these values.
     */
    public static QAEntryDialog newInstance(OnOKPressedListener mCallback, String urlCare, QA qa, boolean isAnswer) {
        QAEntryDialog mInstance = new QAEntryDialog();
        QAEntryDialog.qa = qa;
        QAEntryDialog.isAnswer = isAnswer;
        QAEntryDialog.urlCare = urlCare;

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
        view = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.dialog_qa_edit, null);
        et = (EditText) view.findViewById(R.id.text_edit);
        String answerOrQuestion = isAnswer? Constants.TEXT_BLOCKS_ANSWER : Constants.TEXT_BLOCKS_QUESTION;
        // The count path is the base URL, then "TextBlockListCount/", then the question or answer
        // constant, then the QA's external user id, separated by slashes.
        String urlCount = urlCare + "TextBlockListCount/" + answerOrQuestion  + "/" + qa.getExtUserId();


        Button b = (Button) view.findViewById(R.id.button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showListOfTextBlocks();
            }
        });
        // The text-block button shows only when the count is above zero; INVISIBLE still keeps its
        // space in the layout.
        if (GetData.getTextBlocksCount(urlCount) > 0) {
            b.setVisibility(View.VISIBLE);
        } else {
            b.setVisibility(View.INVISIBLE);
        }

        // Lets the EditText scroll its own content, which the touch handlers below depend on.
        et.setMovementMethod(new ScrollingMovementMethod());

        // let the text field scroll on its own inside the surrounding ScrollView
        final ScrollView sv = (ScrollView)view.findViewById(R.id.scrollView1);
        sv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch outside the text field lets the ScrollView intercept again; returning
                // false keeps normal touch handling.
                et.getParent().requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch on the text field stops its ancestors from intercepting for the rest of
                // this gesture, so a drag scrolls the text rather than the ScrollView.
                et.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // c is final because the OK listener reuses it when building the saved date.
        final Calendar c = Calendar.getInstance();
        // The time starts from the chosen half's stored date, or from now when it has none.
        Date stored = isAnswer ? qa.getAnswerDate() : qa.getQuestionDate();
        if (stored != null) c.setTime(stored);
        // Hours
        TextView timeText = (TextView) view.findViewById(R.id.textTime);
        if (timeText != null) {
            // Time is set only on first creation. On recreation the static values keep the last
            // choice.
            if (savedInstanceState == null) {
                mHours = c.get(Calendar.HOUR_OF_DAY);
                mMinutes = c.get(Calendar.MINUTE);
            }
            // The hour is not padded but the minute is, so 9 hours and 5 minutes shows as "9:05".
            timeText.setText(mHours + ":" + String.format("%02d", mMinutes));
            timeText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens in 24-hour mode; the chosen time returns through
                    // onTimeChanged.
                    TimePickerDialog.newInstance(QAEntryDialog.this, mHours, mMinutes, true).show(getFragmentManager(), "");
                }
            });
        }

        // d defaults to now and is replaced by the stored date of the chosen half, which also
        // seeds the date fields below.
        Date d = new Date();
        if (isAnswer) {
            et.setText(qa.getA_Text());
            if (qa.getAnswerDate() != null) {
                d = qa.getAnswerDate();
                c.setTime(d);
            }
        } else {
            et.setText(qa.getQ_Text());
            if (qa.getQuestionDate() != null) {
                d = qa.getQuestionDate();
                c.setTime(d);
            }
        }

        // Date
        TextView dateText = (TextView) view.findViewById(R.id.textDate);
        if (dateText != null) {
            if (savedInstanceState == null) {
                c.setTime(d);
                mYear = c.get(Calendar.YEAR);
                // Calendar months start at 0, so March (2) is stored as 3.
                mMonth = c.get(Calendar.MONTH) + 1;
                mDay = c.get(Calendar.DAY_OF_MONTH);
            }
            // Day 7 and month 3 appear as "7.03." followed by the year; only the month is
            // zero-padded.
            dateText.setText(String.format("%d.%s.%d",mDay,String.format("%02d",mMonth),mYear));
            dateText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker gets day, 0-based month and year in that order; its result
                    // arrives through onDateChanged.
                    DatePickerDialog.newInstance(QAEntryDialog.this, mDay, mMonth-1, mYear).show(getFragmentManager(), "");
                }
            });
        }

        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
        ab.setIcon(R.drawable.ic_action_edit);
        if (isAnswer) {
            ab.setTitle(R.string.answer);
        } else {
            ab.setTitle(R.string.question);
        }
        ab.setView(view);
        ab.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    // The picked date and time are applied only when this half already had a date:
                    // the stored date is loaded, then year, month, day, hour and minute are
                    // replaced and seconds set to 0, leaving the stored milliseconds. With no
                    // stored date the current time is saved and the picked values are ignored.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Date date;
                        if (isAnswer) {
                            if (qa.getAnswerDate() != null) {
                                c.setTime(qa.getAnswerDate());
                                c.set(mYear, mMonth - 1, mDay, mHours, mMinutes, 0);
                                date = c.getTime();
                            } else {
                                date = new Date();
                            }
                            qa.setA_Text(et.getText().toString());
                            qa.setAnswerDate(date);
                        } else {
                            if (qa.getQuestionDate() != null) {
                                c.setTime(qa.getQuestionDate());
                                c.set(mYear, mMonth - 1, mDay, mHours, mMinutes, 0);
                                date = c.getTime();
                            } else {
                                date = new Date();
                            }
                            qa.setQ_Text(et.getText().toString());
                            qa.setQuestionDate(date);
                        }
                        // The listener receives the same QA object that was just changed in place.
                        mCallback.onOKPressed(qa);
                    }
                }
        )
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog; the QA keeps its earlier text and
                            // date.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                );
        return ab.create();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Points the three child dialogs' static listeners back at this instance, since a
        // recreated fragment is a new object.
        ListDialogTextBlocks.updateListener(this);
        TimePickerDialog.updateListener(this);
        DatePickerDialog.updateListener(this);

    }

    @Override
    public void onStart() {
        // The buttons exist only once the dialog is shown, which happens in super.onStart, so they
        // are colored here and not in onCreateDialog.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void initialize(OnOKPressedListener mCallback){
        this.mCallback = mCallback;
    }

    @Override
    public void onItemChosen(String txt){
        // Appends the chosen block after a space, so "abc" plus "def" gives "abc def", and an
        // empty field gives " def".
        et.setText(String.format("%s %s", et.getText(), txt));
    }

    @Override
    public void onTimeChanged(int minutes, int hours){
        // Minutes come first, matching the order in which TimePickerDialog calls this.
        mMinutes = minutes;
        mHours = hours;
        TextView timeText = (TextView) view.findViewById(R.id.textTime);
        if (timeText != null) {
            timeText.setText(mHours + ":" + String.format("%02d", mMinutes));
        }
    }

    public void onDateChanged(int day, int month, int year) {
        // The values are stored only when the date view exists; the month is kept as received and
        // shown zero-padded.
        TextView dateText = (TextView) view.findViewById(R.id.textDate);
        if (dateText != null) {
            mYear = year;
            mMonth = month;
            mDay = day;
            dateText.setText(mDay +"." +String.format("%02d",mMonth) +"." +mYear);
        }
    }

    /**
     * A null owner passes the cast and clears the listener; an owner that does not implement the
     * interface raises ClassCastException with a clearer message.
     */
    public static void updateListener(Fragment mOwner) {
        try {
            mCallback = (OnOKPressedListener) mOwner;
        } catch (ClassCastException e) {
            throw new ClassCastException(mOwner.toString() + " must implement OnOKPressedListener");
        }
    }

    private void showListOfTextBlocks(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        String answerOrQuestion = isAnswer? Constants.TEXT_BLOCKS_ANSWER : Constants.TEXT_BLOCKS_QUESTION;
        // Passing this makes the chosen text block arrive at onItemChosen.
        ListDialogTextBlocks listDialog = ListDialogTextBlocks.newInstance(this, urlCare, answerOrQuestion, qa.getExtUserId());
        listDialog.show(fm, "dialog");
    }
}
