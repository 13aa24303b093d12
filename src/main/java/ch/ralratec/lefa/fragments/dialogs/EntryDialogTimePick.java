/*
 * Lets the user enter or edit one service record, choosing a quantity picker, a price field or a
 * time-and-date layout from the service's time relevance and unit. newInstance stores the callback
 * and the record in static fields. onCreateDialog reloads the service, picks the entry type and
 * builds the view. The OK button turns the input into a list of records and hands it to
 * OnInputChangedListener, with a flag telling whether the record is new. The time and date pickers
 * write back through onTimeChanged and onDateChanged, and onResume registers this instance with
 * them again. All dialog state is static, so every instance shares it and a recreated dialog
 * reuses the values the earlier one left.
 */
package ch.ralratec.lefa.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.PatService;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.Service;
import ch.ralratec.lefa.data.GetData;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import lefa.ralratec.R;

public class EntryDialogTimePick extends DialogFragment implements NumberPicker.OnValueChangeListener,
        TimePickerDialog.OnTimeChangedListener,DatePickerDialog.OnDateChangedListener {

    /**
     * Receives the finished records and whether they come from a new record; the shown code calls
     * it only from the OK button.
     */
    public interface OnInputChangedListener {
        void onInputChanged(ArrayList<PatService> patServices, Boolean newService);
    }
    /**
     * Static, so it is shared by all instances; newInstance and updateListener both replace it.
     */
    private static OnInputChangedListener mCallback;
    /**
     * One of the Constants entry types or -1, set in onCreateDialog and read again by the OK
     * button to pick how the input is saved.
     */
    private static int entryType;
    /**
     * Picker value; it survives recreation because onCreateDialog reloads it from the record only
     * when savedInstanceState is null.
     */
    private static int quantity = 0;
    /**
     * Chosen time and date; mMonth is 1-based, so January is 1, unlike Calendar.MONTH.
     */
    private static int mHours;
    private static int mMinutes;
    private static int mYear;
    private static int mMonth;
    private static int mDay;
    /**
     * True when the record has no id above zero; on OK a new record with sub-services is replaced
     * by one record per sub-service.
     */
    private static Boolean newService;
    /**
     * Record being edited; the OK button updates it in place.
     */
    private static PatService patService;
    /**
     * Rebuilt on every OK press and handed to the callback.
     */
    private static ArrayList<PatService> patServices = new ArrayList<>();

    /**
     * Value of the price field; it survives recreation in the same way as quantity.
     */
    private static double price = 0;

    /**
     * Per-instance inflated layout; the picker callbacks and the OK button look up their views in
     * it.
     */
    private View view;

    @Override
    public void onDateChanged(int day, int month, int year) {
        TextView textDate = (TextView) view.findViewById(R.id.textDate);
        // Only a layout that contains textDate keeps the chosen date; the month is stored as
        // received and shown with two digits, so 3 shows as "03".
        if (textDate != null) {
            mYear = year;
            mMonth = month;
            mDay = day;
            textDate.setText(mDay + "." + String.format("%02d", mMonth) + "." + mYear);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }
    /**
     * The record and its service must be set, because onCreateDialog reads them at once.
     */
    public static EntryDialogTimePick newInstance(OnInputChangedListener callback, PatService patService) {
        EntryDialogTimePick ef = new EntryDialogTimePick();
        ef.initialize(callback, patService);
        return ef;
    }
    public void initialize(OnInputChangedListener callback, PatService patService) {
        mCallback = callback;
        // Clears the quantity left by an earlier dialog before onCreateDialog loads the record's
        // value.
        quantity = 0;
        // patService is static, so this assignment, though written through this, replaces the
        // record for every instance.
        this.patService = patService;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A service id above zero reloads the full service and ties the record to the active
        // patient and case, or to case -1 and no patient when the service needs no patient.
        long serviceId = patService.getService().getServiceId();
        Service service = null;
        if (serviceId > 0) {
            service = GetData.getService(getActivity().getApplicationContext(), serviceId);
            patService.setService(service);
            if (!service.getNoPatient()) {
                Patient patient = CombinedView.getActivePatient();
                patService.setCaseId(patient.getCaseId());
                patService.setPatient(CombinedView.getActivePatient());
            } else {
                patService.setCaseId(-1L);
                patService.setPatient(null);
            }
        }
        // Time relevance 0 gives a quantity entry when the service has a unit and a price entry
        // when the unit is empty; 1 gives a time entry, 2 a quantity entry and any other value -1.
        switch (service.getTimeRelevant()) {
            case 0:
                if (!service.getUnit().equals("")) {
                    entryType = Constants.QUANTITY_ENTRY;
                } else {
                    entryType = Constants.PRICE_ENTRY;
                }
                break;
            case 1:
                entryType = Constants.TIME_ENTRY;
                break;
            case 2:
                entryType = Constants.QUANTITY_ENTRY;
                break;
            default:
                entryType = -1;
        }
        // Only a record id above zero counts as an existing record.
        if (patService.getPatServiceId() > 0)
            newService = false;
        else
            newService = true;
        final Calendar calendar = Calendar.getInstance();
        String priceStr = "";
        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        switch (entryType) {
            case Constants.QUANTITY_ENTRY:
                view = inflater.inflate(R.layout.dialog_quantity_entry, null);
                NumberPicker np = (NumberPicker) view.findViewById(R.id.numberPicker1);

                if (np != null) {
                    setNumberPickerTextColor(np, ContextCompat.getColor(getContext(), R.color.textColor));
                    // A fresh create takes the quantity from the record, and 0 becomes 1 because
                    // the picker starts at 1; after recreation the static quantity set by
                    // onValueChange is kept.
                    if (savedInstanceState == null)  {
                        quantity = patService.getQuantity();
                        if (quantity == 0) quantity = 1;
                    }
                    np.setMinValue(1);
                    np.setMaxValue(99);
                    np.setValue(quantity);
                    np.setOnValueChangedListener(this);
                }
                // Only the quantity entry fills priceStr, with two decimals in the default locale,
                // so only this entry can show a price in the heading.
                priceStr = String.format("%.2f", patService.getService().getPrice());
                break;
            case 1:

                break;
            case Constants.PRICE_ENTRY:
                view = inflater.inflate(R.layout.dialog_price_entry, null);
                EditText textPrice = (EditText) view.findViewById(R.id.price_edit);
                if (textPrice != null) {
                    if (savedInstanceState == null) price = patService.getPrice();
                    textPrice.setText(String.valueOf(price));
                }
                break;
            case Constants.TIME_ENTRY:
                view = inflater.inflate(R.layout.dialog_time_date_entry, null);
                break;
        }

        // An existing record starts from its own time of service, a new one from the current time.
        Date timeOfService;
        if (newService == false) {
            timeOfService = patService.getTimeOfService();
            calendar.setTime(timeOfService);
        } else {
            timeOfService = new Date();
            calendar.setTime(timeOfService);
        }
        TextView textTime = (TextView) view.findViewById(R.id.textTime);
        if (textTime != null) {
            // Only a fresh create reads the hour and minute from the calendar; after recreation
            // the values last set by onTimeChanged stay.
            if (savedInstanceState == null) {
                mHours = calendar.get(Calendar.HOUR_OF_DAY);
                mMinutes = calendar.get(Calendar.MINUTE);
            }
            textTime.setText( mHours + ":" + String.format("%02d", mMinutes));
            textTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker gets the current hour and minute and reports the choice back
                    // through onTimeChanged.
                    TimePickerDialog.newInstance(EntryDialogTimePick.this,
                            mHours, mMinutes, true).show(getFragmentManager(), "");
                }
            });
        }
        TextView textDate = (TextView) view.findViewById(R.id.textDate);
        if (textDate != null) {
            if (savedInstanceState == null) {
                calendar.setTime(timeOfService);
                mYear = calendar.get(Calendar.YEAR);
                // Calendar.MONTH counts from 0, so adding 1 stores the month as it is shown, for
                // example March as 3.
                mMonth = calendar.get(Calendar.MONTH) + 1;
                mDay = calendar.get(Calendar.DATE);
            }
            textDate.setText(mDay + "." + String.format("%02d", mMonth) + "." + mYear);
            textDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Subtracts 1 again to hand the picker a 0-based month; the choice comes back
                    // through onDateChanged.
                    DatePickerDialog.newInstance(EntryDialogTimePick.this,
                            mDay, mMonth - 1, mYear).show(getFragmentManager(), "");
                }
            });
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppThemeDialog);
        // The title is the active patient's full name when one is set and is left out otherwise.
        if (CombinedView.getActivePatient() != null) builder.setTitle(CombinedView.getActivePatient().getFullName());
        builder.setView(view);
        TextView viewQuantityService = (TextView) view.findViewById(R.id.enter_quantity_view);
        // hasPrice is true only for the quantity entry, the one case that fills priceStr.
        boolean hasPrice = priceStr.length() > 0;
        // The price suffix is added only when the sub-service ids are null or the string "null"
        // (String.valueOf turns null into "null"). A price of 12.5 gives ", 12.50 Fr.".
        boolean hasSubservices = (String.valueOf(patService.getService().getSubServiceIds()).equals("null"));
        if (hasPrice & hasSubservices)
            priceStr = ", " + priceStr + " Fr.";
        else
            priceStr = "";
        if (viewQuantityService != null) viewQuantityService.setText(patService.getService().getServiceName() + priceStr);
        builder.setPositiveButton(R.string.alert_dialog_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A fresh list on each OK press keeps records from an earlier press from
                        // being sent again.
                        patServices = new ArrayList<PatService>();

                        // Starts from the record's time and overwrites the date, hour, minute and
                        // second; the milliseconds stay those of the record's time.
                        calendar.setTime(patService.getTimeOfService());
                        calendar.set(mYear, mMonth - 1, mDay, mHours, mMinutes, 0);
                        Date timeOfService = calendar.getTime();
                        switch (entryType) {
                            case Constants.QUANTITY_ENTRY:
                                // Turning null and empty into "null" lets a single comparison
                                // below decide whether sub-services exist.
                                String subservices = patService.getService().getSubServiceIds();
                                if (subservices == null) subservices = "null";
                                if (subservices.compareTo("") == 0) subservices = "null";
                                NumberPicker np = (NumberPicker) view.findViewById(R.id.numberPicker1);
                                // Reads the picker directly; without a picker the quantity is 1.
                                if (np != null) quantity = np.getValue();
                                else            quantity = 1;
                                // Only a new record with sub-services is split: the record itself
                                // is not sent, and each sub-service becomes its own record with
                                // the parent's case, patient, user and time. An existing record,
                                // or one without sub-services, is updated and sent alone.
                                if (newService & (subservices.compareTo("null") != 0)){
                                    // Each entry has the form "serviceId:price"
                                    String[] services = subservices.split(",");
                                    for (String subService : services) {
                                        String[] idAndPrice = subService.split(":");
                                        // Each entry must hold an integer id and a decimal price,
                                        // separated by a colon.
                                        int serviceId = Integer.parseInt(idAndPrice[0]);
                                        double price = Double.parseDouble(idAndPrice[1]);
                                        PatService subPatService = new PatService(getActivity().getApplicationContext(), serviceId);
                                        int newQuantity;
                                        if (patService.getService().getUnit().length() > 0) {
                                            // The cast applies after the multiplication: for
                                            // price 2.5 and quantity 2 the quantity is 5, as the
                                            // price set below.
                                            newQuantity = (int) (price * quantity);
                                        } else {
                                            // Without a unit, the sub-record counts once whenever
                                            // the quantity is positive.
                                            newQuantity = 0;
                                            if (quantity > 0) newQuantity=1;
                                        }
                                        subPatService.setQuantity(newQuantity);
                                        // The sub-service price is multiplied by the chosen
                                        // quantity: the entry "12:2.5" with quantity 3 gives a
                                        // price of 7.5 and, when there is a unit, a quantity of 7.
                                        subPatService.setPrice(price * quantity);
                                        subPatService.setCaseId(patService.getCaseId());
                                        subPatService.setPatient(patService.getPatient());
                                        // The user is loaded again by the id of the parent
                                        // record's user.
                                        subPatService.setUser(GetData.getUser(getActivity().getApplicationContext(),
                                                patService.getUser().getUserId()));
                                        subPatService.setTimeOfService(timeOfService);
                                        subPatService.setTimeOfDocumentation(new Date());
                                        patServices.add(subPatService);
                                    }
                                }
                                else {
                                    patService.setQuantity(quantity);
                                    patService.setTimeOfService(timeOfService);
                                    patService.setTimeOfDocumentation(new Date());
                                    patServices.add(patService);
                                }
                                // The flag tells the listener whether the list holds new records
                                // or the updated existing one.
                                mCallback.onInputChanged(patServices, newService);
                                break;
                            case 1:
                                break;
                            case Constants.PRICE_ENTRY:
                                // The text is parsed with Float.parseFloat, so "12.5" gives 12.5
                                // while "12,5" fails; AlertDialog closes the dialog after the
                                // handler in both cases.
                                String priceString = ((EditText) view.findViewById(R.id.price_edit)).getText().toString();
                                try {
                                    // If parsing fails a toast is shown and nothing is saved.
                                    price = Float.parseFloat(priceString);
                                } catch (Exception e) {
                                    Toast.makeText(getActivity().getApplicationContext(), "Keine gültige Zahl...", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // A price entry is always saved with quantity 1 and the typed
                                // price.
                                quantity = 1;
                                patService.setQuantity(quantity);
                                patService.setPrice(price);
                                patService.setTimeOfService(timeOfService);
                                patService.setTimeOfDocumentation(new Date());
                                patServices.add(patService);
                                mCallback.onInputChanged(patServices, newService);
                                break;
                            case Constants.TIME_ENTRY:
                                // A time entry saves quantity 1 and the chosen time and leaves the
                                // price as it was.
                                quantity = 1;
                                patService.setQuantity(quantity);
                                patService.setTimeOfService(timeOfService);
                                patService.setTimeOfDocumentation(new Date());
                                patServices.add(patService);
                                mCallback.onInputChanged(patServices, newService);
                                break;
                        }
                    }
                }
        )
                .setNegativeButton(R.string.alert_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            // Cancel calls no listener, so nothing is handed on.
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        }
                );
        return builder.create();
    }

    /**
     * Colours the picker text by reading NumberPicker's private field mSelectorWheelPaint through
     * reflection and setting the text colour of the picker's inner EditText. It stops and returns
     * true at the first EditText child where this works. It returns false when there is no such
     * child or when the field cannot be found or read. getDeclaredField searches only the picker's
     * runtime class.
     */
    public static boolean setNumberPickerTextColor(NumberPicker numberPicker, int color) {
        final int count = numberPicker.getChildCount();
        for(int i = 0; i < count; i++){
            View child = numberPicker.getChildAt(i);
            if(child instanceof EditText) {
                try {
                    Field selectorWheelPaintField = numberPicker.getClass()
                            .getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);
                    ((Paint) selectorWheelPaintField.get(numberPicker)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    // Redraws the picker so the wheel numbers pick up the new paint colour.
                    numberPicker.invalidate();
                    return true;
                }
                catch(NoSuchFieldException e){
                }
                catch(IllegalAccessException e){
                }
                catch(IllegalArgumentException e){
                }
            }
        }
        return false;
    }
    /**
     * Keeps the picked value in the static quantity so a recreated dialog shows it again.
     */
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        quantity = newVal;
    }

    @Override
    public void onTimeChanged(int minutes, int hours) {
        mMinutes = minutes;
        mHours = hours;
        TextView textTime = (TextView) view.findViewById(R.id.textTime);
        if (textTime != null) textTime.setText(mHours + ":" + String.format("%02d", mMinutes));
    }

    @Override
    public void onResume() {
        getResources().getDisplayMetrics();
        // Lets the dialog window size itself to its content.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
        super.onResume();
        // Hands this instance to both picker classes each time the dialog resumes.
        TimePickerDialog.updateListener(this);
        DatePickerDialog.updateListener(this);
    }

    /**
     * Replaces the shared callback with the given fragment, which must implement
     * OnInputChangedListener; a failed cast is thrown again with the fragment's toString in the
     * message.
     */
    static public void updateListener(Fragment callback) {
        try {
            mCallback = (OnInputChangedListener) callback;
        } catch (ClassCastException e) {
            throw new ClassCastException(callback.toString()
                    + " must implement DialogTestListener");
        }
    }

}
