/*
 * Offers the services of the same type as a patient's existing service, so the user can pick one
 * to split it into, and hands both to a listener. newInstance stores the listener, the patient
 * service and the org unit id in static fields and also in the fragment arguments. When the static
 * service is null, onCreateDialog restores both values from the arguments and forces a fresh load.
 * The service list comes from GetData.getServicesListOfSameTyp for that service and unit. It is
 * kept static, so the click handler and a rebuilt dialog share it. onSaveInstanceState writes
 * nothing and does not call the superclass.
 */
package ch.ralratec.lefa.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import ch.ralratec.lefa.classes.PatService;
import ch.ralratec.lefa.classes.Service;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.itemadapter.ServiceItemAdapter;

import java.util.ArrayList;

import lefa.ralratec.R;

public class ListDialogSplitServices extends DialogFragment {
    private static ArrayList<Service> services;
    private static OnServiceSplitListener mCallback;
    /**
     * A null value is the signal that the statics were lost and must be restored from the
     * arguments.
     */
    private static PatService selectedPatService;
    /**
     * Static copy of the unit id, read back from the arguments only together with
     * selectedPatService.
     */
    private static int orgUnitId;

    public static ListDialogSplitServices newInstance(OnServiceSplitListener mcallback,
                                                      PatService patService, int orgUnitId) {
        ListDialogSplitServices frag = new ListDialogSplitServices();
        frag.inititialize(mcallback, patService, orgUnitId);
        Bundle args = new Bundle();
        // putSerializable takes a Serializable, so PatService has to implement it; the arguments
        // outlive the process, unlike the static fields.
        args.putSerializable("PatService", patService);
        args.putInt("OrgUnitId", orgUnitId);
        frag.setArguments(args);
        return frag;
    }

    private void inititialize(OnServiceSplitListener mcallback, PatService patService,
                              int orgUnitId) {
        mCallback = mcallback;
        selectedPatService = patService;
        ListDialogSplitServices.orgUnitId = orgUnitId;
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ListView lv;
        View lvlayout = null;
        if (selectedPatService == null) {
            // A new process (after this one was killed) has lost the statics: service and unit come
            // back from the arguments, and the list is fetched as on a fresh start.
            selectedPatService = (PatService) getArguments().getSerializable("PatService");
            orgUnitId = getArguments().getInt("OrgUnitId");
            // The static service list is gone along with the other statics, so clearing the saved
            // state makes the block below load it again.
            savedInstanceState = null;
        }
        // If the statics are intact and there is saved state, the list from the earlier load is
        // reused.
        if (savedInstanceState == null) {
            services = GetData.getServicesListOfSameTyp(getActivity().getApplicationContext(),
                    selectedPatService.getService(), orgUnitId);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        lvlayout = inflater.inflate(R.layout.list_dialog, null);
        lv = (ListView) lvlayout.findViewById(R.id.listview);
        // No null check here, so the GetData call has to return a list, possibly empty.
        if (!services.isEmpty()) {
            try {
                lv.setAdapter(new ServiceItemAdapter(getActivity().getApplicationContext(),
                        R.layout.list_dialog_services_multicolumns, services));
            } catch (Exception e) {
                lv.setAdapter(null);
            }
        } else {
            lv.setAdapter(null);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_title_choose_service));
        builder.setView(lvlayout);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {                   //Adapter View

            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                Service service = services.get(position);
                // Here the listener is called before dismiss, the reverse of the order in the
                // curve and unit dialogs; it gets the original patient service and the chosen one.
                mCallback.onServiceSplit(selectedPatService, service);
                ListDialogSplitServices.this.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // No state is saved here
    }

    //Alternatives Initialize der mCallback mit der Parent
    public static void updateListener(Fragment parent) {
        try {
            // A parent without the interface makes the cast fail, and the exception is rethrown
            // with the parent's description.
            mCallback = (OnServiceSplitListener) parent;
        } catch (ClassCastException e) {
            // The hosting fragment doesn't implement the interface, throw exception
            throw new ClassCastException(parent.toString()
                    + " must implement DialogTestListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        AlertDialog d = (AlertDialog) getDialog();
        Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        Button negativeButton = (d.getButton(Dialog.BUTTON_NEGATIVE));
        negativeButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
    }

    /**
     * splittedService is the service passed to newInstance or restored from the arguments;
     * chosenService is the tapped list entry.
     */
    public interface OnServiceSplitListener {
        void onServiceSplit(PatService splittedService, Service chosenService);
    }
}
