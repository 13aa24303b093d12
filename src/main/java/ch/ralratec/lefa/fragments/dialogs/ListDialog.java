/*
 * Lists the patients for the unit given by orgUnitId. When one is tapped, it hands the selected
 * service records and that patient to OnServiceMovedListener and closes. newInstance stores the
 * callback, the records and the unit in static fields. onCreateDialog loads the patients on a
 * fresh create, fills the list and wires the tap, and updateListener can replace the callback
 * later.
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

import ch.ralratec.lefa.classes.PatService;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.itemadapter.PatientItemAdapter;

import java.util.ArrayList;

import lefa.ralratec.R;

public class ListDialog extends DialogFragment {

    /**
     * Static so that after recreation the callback, the patient list and the selection stay set
     * without arguments, while the process lives.
     */
    private static OnServiceMovedListener mCallback;
    public interface OnServiceMovedListener {
        void onServiceMoved(ArrayList<PatService> patServices, Patient patient);
    }
    /**
     * Unit whose patients are loaded; it is read only on a fresh create.
     */
    private static int orgUnitId;

    /**
     * Loaded in onCreateDialog and indexed by list position on a tap.
     */
    private static ArrayList<Patient> patients;
    /**
     * Records handed to the callback on a tap.
     */
    private static ArrayList<PatService> selectedPatServices;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    /**
     * Stores the arguments in the shared static fields before the dialog is shown.
     */
    public static ListDialog newInstance(OnServiceMovedListener callback, ArrayList<PatService> selectedPatServices, int orgUnitId) {
        ListDialog ld = new ListDialog();
        ld.inititialize(callback, selectedPatServices, orgUnitId);
        return ld;
    }
    /**
     * Written through this, but all three fields are static, so a later newInstance replaces them
     * for every instance.
     */
    private void inititialize(OnServiceMovedListener callback, ArrayList<PatService> selectedPatServices,  int orgUnitId) {
        this.mCallback = callback;
        this.orgUnitId = orgUnitId;
        this.selectedPatServices = selectedPatServices;
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {

        // Only a fresh create queries the patients; a recreated dialog reuses the static list from
        // the earlier instance.
        if (savedInstanceState == null) {
            patients = GetData.getPatients(getActivity().getApplicationContext(), orgUnitId, 0, "", 0);
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.list_dialog, null);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        // If the list is missing (restored after the process was killed) or empty, or the
        // adapter cannot be built, the list shows no rows.
        if (patients != null && !patients.isEmpty()) {
            try {
                listView.setAdapter(new PatientItemAdapter(getActivity().getApplicationContext(), R.layout.dialog_multicolumns, patients));
            } catch (Exception e) {
                listView.setAdapter(null);
            }
        } else {
            listView.setAdapter(null);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_title_move_to_other_patient));
        builder.setView(view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View itemClicked, final int position, final long id) {
                // The position indexes the same list the adapter shows, so it picks the tapped
                // patient; with no adapter there are no rows to tap.
                Patient patient = patients.get(position);
                mCallback.onServiceMoved(selectedPatServices, patient);
                dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Replaces the shared callback with the given fragment, which must implement
     * OnServiceMovedListener; a failed cast is thrown again with the fragment's toString in the
     * message.
     */
    static public void updateListener(Fragment callback) {
        try {
            mCallback = (OnServiceMovedListener) callback;
        } catch (ClassCastException e) {
            throw new ClassCastException(callback.toString()
                    + " must implement DialogTestListener");
        }
    }

}
