/*
 * Lets the user replace the service of one record with one of the services
 * GetData.getServicesListOfSameTyp returns for that record's service and unit. onCreateDialog
 * loads and lists these services, and a tap hands the record and the chosen service to
 * OnServiceChangedListener and closes. newInstance keeps the callback, the record and the unit in
 * static fields and also puts the record and the unit into the arguments. onCreateDialog falls
 * back on the arguments when the static record is null.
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
import ch.ralratec.lefa.classes.Service;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.itemadapter.ServiceItemAdapter;

import java.util.ArrayList;

import lefa.ralratec.R;

public class ListDialogChangeService extends DialogFragment {

    /**
     * Static so that after recreation the callback, the service list and the record stay set
     * while the process lives; record and unit are also kept in the arguments for a new process.
     */
    private static OnServiceChangedListener mCallback;
    public interface OnServiceChangedListener {
        void onServiceChanged(PatService patService, Service newService);
    }
    /**
     * Unit passed to the service query; restored from the arguments when the statics are lost.
     */
    private static int orgUnitId;

    /**
     * Loaded on a fresh create and indexed by list position on a tap.
     */
    private static ArrayList<Service> services;
    /**
     * A null value here signals that the statics were lost and the arguments must be read.
     */
    private static PatService selectedPatService;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }
    /**
     * putSerializable needs PatService to be Serializable; the callback is not stored in the
     * arguments and must be set again through updateListener.
     */
    public static ListDialogChangeService newInstance(OnServiceChangedListener callback, PatService selectedPatService, int orgUnitId) {
        ListDialogChangeService ld = new ListDialogChangeService();
        ld.inititialize(callback, selectedPatService, orgUnitId);
        Bundle args = new Bundle();
        args.putSerializable("PatService", selectedPatService);
        args.putInt("OrgUnitId", orgUnitId);
        ld.setArguments(args);
        return ld;
    }
    /**
     * Written through this, but the fields are static, so a later newInstance replaces them for
     * every instance.
     */
    private void inititialize(OnServiceChangedListener callback, PatService selectedPatService,  int orgUnitId) {
        this.mCallback = callback;
        this.orgUnitId = orgUnitId;
        this.selectedPatService = selectedPatService;
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(Bundle savedInstanceState) {
        if (selectedPatService == null) {
            // A new process (after this one was killed) has lost the statics: record and unit come
            // back from the arguments, and the services are loaded as on a fresh create.
            selectedPatService = (PatService) getArguments().getSerializable("PatService");
            orgUnitId = getArguments().getInt("OrgUnitId");
            savedInstanceState = null;
        }
        // A fresh create, or a restore into a new process, queries the services for the record's
        // service and unit; a recreation in the same process reuses the static list.
        if (savedInstanceState == null) {
            services = GetData.getServicesListOfSameTyp(getActivity().getApplicationContext(),
                    selectedPatService.getService(), orgUnitId);
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        View view = inflater.inflate(R.layout.list_dialog, null);
        ListView listView = (ListView) view.findViewById(R.id.listview);
        // The list must be set by this point; an empty list leaves the view without an adapter.
        if (!services.isEmpty()) {
            try {
                listView.setAdapter(new ServiceItemAdapter(getActivity().getApplicationContext(), R.layout.list_dialog_services_multicolumns, services));
            } catch (Exception e) {
                listView.setAdapter(null);
            }
        } else {
            listView.setAdapter(null);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_title_choose_service));
        builder.setView(view);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, View itemClicked, final int position, final long id) {
                // The position indexes the list the adapter shows, so the chosen service is the
                // tapped row.
                Service service = services.get(position);
                mCallback.onServiceChanged(selectedPatService, service);
                dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Replaces the shared callback with the given fragment, which must implement
     * OnServiceChangedListener; a failed cast is thrown again with the fragment's toString in the
     * message.
     */
    static public void updateListener(Fragment callback) {
        try {
            mCallback = (OnServiceChangedListener) callback;
        } catch (ClassCastException e) {
            throw new ClassCastException(callback.toString()
                    + " must implement DialogTestListener");
        }
    }

}
