/*
 * Shows a patient's curves in a list dialog and passes the tapped curve to a listener. newInstance
 * stores the listener and the patient in static fields, so every instance shares them, and the
 * patient must be set before onCreateDialog runs. onCreateDialog loads the curves through
 * DataHandling using the patient's external case id and also keeps that list in a static field.
 * The click handler and any dialog rebuilt from saved state read that same list, and the rebuilt
 * dialog does not load it again. updateListener lets a hosting fragment register itself as the
 * listener, replacing the one newInstance stored.
 */
package ch.ralratec.lefa.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ch.ralratec.lefa.classes.Curve;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.data.DataHandling;
import ch.ralratec.lefa.itemadapter.CurveItemAdapter;

import java.util.ArrayList;

import lefa.ralratec.R;

public class ListDialogCurveCategories extends DialogFragment {
    public static User user;
    /**
     * Shared by all instances; onItemClick indexes it by the tapped row, so it must keep the order
     * the adapter was built from.
     */
    private static ArrayList<Curve> curves;
    private static OnCurveCategoriesChangedListener mCallback;
    private static Patient activePatient;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    public static ListDialogCurveCategories newInstance(OnCurveCategoriesChangedListener mcallback,
                                                        Patient activePatient) {
        ListDialogCurveCategories frag = new ListDialogCurveCategories();
        frag.inititialize(mcallback, activePatient);
        return frag;
    }

    /**
     * These are static writes, so a later newInstance call also changes the patient and listener
     * seen by an earlier instance.
     */
    private void inititialize(OnCurveCategoriesChangedListener mcallback, Patient activePatient) {
        ListDialogCurveCategories.activePatient = activePatient;
        ListDialogCurveCategories.mCallback = mcallback;
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ListView lv;
        View lvlayout = null;
        // Only a fresh creation loads the list; after a configuration change the static list from
        // the earlier load is reused, which relies on the process still holding it.
        if (savedInstanceState == null) {
            curves = new DataHandling(getActivity().getApplicationContext()).
                    getPatCurveList(activePatient.getExtCaseId());
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        lvlayout = inflater.inflate(R.layout.list_dialog, null);
        lv = (ListView) lvlayout.findViewById(R.id.listview);
        // No list (offline or on error), an empty list, or an adapter that throws while being built,
        // leaves the ListView with no adapter, so the dialog shows only its title.
        if (curves != null && !curves.isEmpty()) {
            try {
                lv.setAdapter(new CurveItemAdapter(getActivity().getApplicationContext(),
                        R.layout.list_dialog_orgunits_columns, curves));
            } catch (Exception e) {
                lv.setAdapter(null);
            }
        } else {
            lv.setAdapter(null);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_title_choose_curve));
        builder.setView(lvlayout);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {                   //Adapter View

            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The row position is the list index because the adapter wraps this same list;
                // with no adapter there are no rows, so this handler never runs.
                Curve curve = curves.get(position);

                // The dialog is dismissed before the listener is told, so the listener runs with
                // this dialog already closing.
                ListDialogCurveCategories.this.dismiss();
                mCallback.onCurveChanged(curve);
            }
        });

        return builder.create();
    }


    //Alternatives Initialize der mCallback mit der Parent
    public static void updateListener(Fragment parent) {
        try {
            // If parent does not implement the interface, the cast throws and the exception is
            // rethrown with the parent's description in the message.
            mCallback = (OnCurveCategoriesChangedListener) parent;
        } catch (ClassCastException e) {
            // The hosting fragment doesn't implement the interface, throw exception
            throw new ClassCastException(parent.toString()
                    + " must implement DialogTestListener");
        }
    }

    /**
     * onCurveChanged receives the element taken from the shared curve list.
     */
    public interface OnCurveCategoriesChangedListener {
        void onCurveChanged(Curve curve);
    }
}
