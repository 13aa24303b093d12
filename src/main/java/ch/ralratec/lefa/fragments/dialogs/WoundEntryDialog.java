/*
 * Edits one wound record (type, location, cause, remarks, and the wound's date and time), and on
 * OK writes them into the wound and passes it to an OnOKPressedListener. newInstance stores the
 * wound and care URL both in static fields and in the fragment arguments. onCreateDialog uses the
 * statics and falls back to the arguments when the wound is null. The type can be chosen from
 * ListDialogTextBlocks, and time and date from TimePickerDialog and DatePickerDialog; their
 * callbacks update the static picked values and the labels. onResume registers this instance again
 * with all three helper dialogs.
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
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.classes.Wound;

import java.util.Calendar;
import java.util.Date;

import lefa.ralratec.R;

public class WoundEntryDialog extends DialogFragment implements
        ListDialogTextBlocks.OnItemChosenListener,
        TimePickerDialog.OnTimeChangedListener,
        DatePickerDialog.OnDateChangedListener
{
    /**
     * Static callback, set by initialize or updateListener and called from the OK handler.
     */
    private static OnOKPressedListener mCallback;
    /**
     * Hour (0-23) and minute of the wound time, static so they outlive a rebuilt dialog.
     */
    private static int mHours, mMinutes;
    /**
     * Wound date, with mMonth held 1-based; one is subtracted for Calendar and for the date
     * picker.
     */
    private static int mYear, mMonth, mDay;
    /**
     * Wound being edited, changed in place on OK.
     */
    private static Wound wound;
    /**
     * Passed to ListDialogTextBlocks.newInstance when the type list is opened.
     */
    private static String urlCare;
    /**
     * The four text fields are bound in onCreateDialog and read on OK; onItemChosen also writes
     * into type.
     */
    private EditText type;
    private EditText location;
    private EditText cause;
    private EditText remarks;
    private View view;

    /**
     * The statics serve the normal path. The Bundle copies let onCreateDialog rebuild the wound
     * and URL when the statics are empty; the wound goes in as a Serializable.
     */
    public static WoundEntryDialog newInstance(OnOKPressedListener listener, String urlCare,
                                               Wound wound)
    {
        WoundEntryDialog dialog = new WoundEntryDialog();
        WoundEntryDialog.wound = wound;
        WoundEntryDialog.urlCare = urlCare;
        dialog.initialize(listener);
        Bundle args = new Bundle();
        args.putSerializable("Wound", wound);
        args.putString("UrlCare", urlCare);
        dialog.setArguments(args);
        return dialog;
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
        if (wound == null)
        {
            // A new process (after this one was killed) has lost the statics: wound and URL come
            // back from the arguments, and time and date are read from the wound as on a fresh start.
            wound = (Wound) getArguments().getSerializable("Wound");
            urlCare = getArguments().getString("UrlCare");
            savedInstanceState = null;
        }
        // Inflated with the application context and no parent view.
        view = LayoutInflater.from(getActivity().getApplicationContext()).inflate
                (R.layout.dialog_wound_edit, null);
        type = (EditText) view.findViewById(R.id.text_edit_type);
        type.setText(wound.getType());
        Button button = (Button) view.findViewById(R.id.buttonType);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The chosen text block comes back through onItemChosen and replaces the type.
                showListOfTextBlocks();
            }
        });

        location = (EditText) view.findViewById(R.id.text_edit_location);
        location.setText(wound.getLocalization());
        // Lets the field scroll its own text inside the outer ScrollView.
        location.setMovementMethod(new ScrollingMovementMethod());
        ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollView1);
        // Each text field uses a pair of listeners. Touching the field tells its parent not to
        // intercept, so the field scrolls rather than the ScrollView; touching the ScrollView
        // allows interception again. Both return false, so normal touch handling goes on.
        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                location.getParent().requestDisallowInterceptTouchEvent(false); //allow scroll
                return false;
            }
        });
        location.setOnTouchListener(new View.OnTouchListener()
        {
            @Override // user touches textview, no scroll on parent view allowed
            public boolean onTouch(View v, MotionEvent event)
            {
                location.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });


        cause = (EditText) view.findViewById(R.id.text_edit_cause);
        cause.setText(wound.getCause());
        cause.setMovementMethod(new ScrollingMovementMethod());
        // A View keeps a single touch listener, so this replaces the one set for location, and the
        // later one for remarks replaces this.
        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                cause.getParent().requestDisallowInterceptTouchEvent(false); //allow scroll
                return false;
            }
        });
        cause.setOnTouchListener(new View.OnTouchListener()
        {
            @Override // user touches textview, no scroll on parent view allowed
            public boolean onTouch(View v, MotionEvent event)
            {
                cause.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        remarks = (EditText) view.findViewById(R.id.text_edit_remarks);
        remarks.setText(wound.getRemark());
        remarks.setMovementMethod(new ScrollingMovementMethod());
        scrollView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                remarks.getParent().requestDisallowInterceptTouchEvent(false); //allow scroll
                return false;
            }
        });
        remarks.setOnTouchListener(new View.OnTouchListener()
        {
            @Override // user touches textview, no scroll on parent view allowed
            public boolean onTouch(View v, MotionEvent event)
            {
                remarks.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Final so the OK handler can reuse it to build the new date.
        final Calendar calendar = Calendar.getInstance();

        //TIME--------------------------------------------------------------------------------
        calendar.setTime(wound.getWoundDate());
        // On a fresh start, hour and minute come from the wound date: a wound at 8:30 gives mHours
        // 8 and mMinutes 30. After recreation the static values are kept.
        TextView textView = (TextView) view.findViewById(R.id.textTime);
        if (textView != null)
        {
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
                    // Opens the time picker on the current values through this fragment's fragment
                    // manager.
                    TimePickerDialog.newInstance(
                            WoundEntryDialog.this,
                            mHours, mMinutes, true).show(getFragmentManager(), "");
                }
            });
        }

        //DATE-----------------------------------------------------------------------------------------
        Date date = wound.getWoundDate();
        calendar.setTime(date);
        textView = (TextView) view.findViewById(R.id.textDate);
        if (textView != null)
        {
            // Calendar.MONTH is 0-based, so the increment turns March's 2 into 3.
            if (savedInstanceState == null)
            {
                calendar.setTime(date);
                mYear = calendar.get(Calendar.YEAR);
                mMonth = calendar.get(Calendar.MONTH);
                mMonth++;
                mDay = calendar.get(Calendar.DAY_OF_MONTH);
            }
            // Shows day, zero-padded month and year, such as 7.03 followed by the year, in the
            // same form onDateChanged uses.
            textView.setText(String.format("%d.%s.%d", mDay, String.format("%02d", mMonth), mYear));
            textView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Passes the month minus one, the 0-based form Calendar uses.
                    DatePickerDialog.newInstance(
                            WoundEntryDialog.this,
                            mDay, mMonth - 1, mYear)
                            .show(getFragmentManager(), "");
                }
            });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(R.drawable.ic_action_edit);
        builder.setTitle("Wunde");
        builder.setView(view);
        builder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Starts from the stored wound date so milliseconds carry over. Year,
                        // month (back to 0-based), day, hour, minute and seconds (zero) are all
                        // replaced.
                        calendar.setTime(wound.getWoundDate());
                        calendar.set(mYear, mMonth - 1, mDay, mHours, mMinutes, 0);
                        Date nDate = calendar.getTime();
                        wound.setType(type.getText().toString());
                        wound.setLocalization(location.getText().toString());
                        wound.setCause(cause.getText().toString());
                        wound.setRemark(remarks.getText().toString());
                        wound.setWoundDate(nDate);
                        // The listener receives the same Wound object, now holding all edited
                        // fields.
                        mCallback.onOKPressed(wound);
                    }
                });
        // The empty handler means Cancel just closes the dialog and leaves the wound untouched.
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
        // Registers this instance with each helper dialog, so their results reach the instance
        // that owns the current view and fields.
        ListDialogTextBlocks.updateListener(this);
        TimePickerDialog.updateListener(this);
        DatePickerDialog.updateListener(this);
    }

    @Override
    public void onStart()
    {
        // The AlertDialog creates its buttons when it is shown, which happens inside
        // super.onStart, so they are looked up only after it.
        super.onStart();

        Button positiveButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));

        Button negativeButton = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /**
     * Stores the listener statically, so the latest call applies to every instance.
     */
    public void initialize(OnOKPressedListener callback)
    {
        WoundEntryDialog.mCallback = callback;
    }


    /**
     * Called with the text block chosen in ListDialogTextBlocks; it replaces whatever type text
     * was there.
     */
    @Override
    public void onItemChosen(String text)
    {
        type.setText(text);
    }

    /**
     * Receives minutes before hours. Both values are stored even when the time label is missing;
     * the label then shows, for example, 9:05.
     */
    @Override
    public void onTimeChanged(int mMinutes, int mHours)
    {
        WoundEntryDialog.mMinutes = mMinutes;
        WoundEntryDialog.mHours = mHours;
        TextView textView = (TextView) view.findViewById(R.id.textTime);
        if (textView != null)
        {
            textView.setText(mHours + ":" + String.format("%02d", mMinutes));
        }
    }

    /**
     * Stores the date only if the date label exists. The month is kept as received and reduced by
     * one on OK, so it is treated as 1-based.
     */
    @Override
    public void onDateChanged(int mDay, int mMonth, int mYear)
    {
        TextView textView = (TextView) view.findViewById(R.id.textDate);
        if (textView != null)
        {
            WoundEntryDialog.mYear = mYear;
            WoundEntryDialog.mMonth = mMonth;
            WoundEntryDialog.mDay = mDay;
            textView.setText(mDay + "." + String.format("%02d", mMonth) + "." +
                    mYear);
        }
    }

    /**
     * Lets a host fragment become the callback. One that does not implement OnOKPressedListener
     * causes a ClassCastException naming it.
     */
    public static void updateListener(Fragment fragment)
    {
        try
        {
            mCallback = (WoundEntryDialog.OnOKPressedListener) fragment;
        } catch (ClassCastException e)
        {
            // The fragment doesn't implement the interface, throw exception
            throw new ClassCastException(fragment.toString()
                    + " must implement OnOKPressedListener");
        }
    }

    /**
     * Receives the wound after OK has written type, location, cause, remark and date into it.
     */
    public interface OnOKPressedListener
    {
        void onOKPressed(Wound wound);
    }

    /**
     * Passes this dialog as the listener, together with the care URL, the wound text-block kind
     * and the wound's external user id. The list is shown on the activity's support fragment
     * manager under the tag "dialog".
     */
    private void showListOfTextBlocks()
    {
        ListDialogTextBlocks dialogFragment = ListDialogTextBlocks.
                newInstance(this, urlCare, Constants.TEXT_BLOCKS_WOUND_TYPE,
                        wound.getExtUserId());
        dialogFragment.show(getActivity().
                getSupportFragmentManager(), "dialog");
    }


}
