/*
 * Lets the user pick an organisational unit from a list dialog and hands the chosen OrgUnits entry
 * to a listener. onAttach builds a server base URL from the "ip_address" preference. The list
 * itself comes from GetData.getOrgUnits, filtered by the static user's catalogue settings, so user
 * must be assigned before the dialog is shown. The listener and the loaded list are static and
 * shared by all instances. When the dialog is recreated from saved state, the list is reused
 * without loading it again. onStart recolours the dialog buttons with the accent colour.
 */
package ch.ralratec.lefa.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import ch.ralratec.lefa.classes.OrgUnits;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.itemadapter.OrgUnitsItemAdapter;

import java.util.ArrayList;

import lefa.ralratec.R;

public class ListDialogOrgUnits extends DialogFragment {
    public static User user;
    private static ArrayList<OrgUnits> orgUnits;
    private static OnOrgUnitChangedListener mCallback;
    /**
     * Per-instance base URL, rebuilt on every attach.
     */
    private String url;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                getActivity().getApplicationContext());
        url = sp.getString("ip_address", url);
        url = "http://" + url + "/Lefa/";
    }

    public static ListDialogOrgUnits newInstance(OnOrgUnitChangedListener mcallback) {
        ListDialogOrgUnits frag = new ListDialogOrgUnits();
        frag.inititialize(mcallback);
        return frag;
    }

    private void inititialize(OnOrgUnitChangedListener mcallback) {
        ListDialogOrgUnits.mCallback = mcallback;
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ListView lv;
        View lvlayout = null;
        if (savedInstanceState == null) {
            // user is a static field set from outside and must be non-null here; its two settings
            // choose which catalogues' units are returned.
            orgUnits = GetData.getOrgUnits(getActivity().getApplicationContext(),
                    user.getSeesOnlyPreferedCatalog(), user.getAllowedCatalogIds());
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        lvlayout = inflater.inflate(R.layout.list_dialog, null);
        lv = (ListView) lvlayout.findViewById(R.id.listview);
        // There is no null check here, so getOrgUnits has to return a list, which may be empty.
        if (!orgUnits.isEmpty()) {
            try {
                lv.setAdapter(new OrgUnitsItemAdapter(getActivity().getApplicationContext(),
                        R.layout.list_dialog_orgunits_columns, orgUnits));
            } catch (Exception e) {
                lv.setAdapter(null);
            }
        } else {
            lv.setAdapter(null);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.dialog_title_choose_orgunit));
        builder.setView(lvlayout);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {                   //Adapter View

            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The position indexes the static list directly because the adapter was built from
                // it.
                OrgUnits orgUnit = orgUnits.get(position);

                // The dialog is dismissed first, then the listener gets the chosen unit.
                ListDialogOrgUnits.this.dismiss();
                mCallback.onOrgUnitChanged(orgUnit);
            }
        });

        return builder.create();
    }


    //Alternatives Initialize der mCallback mit der Parent
    public static void updateListener(Fragment parent) {
        try {
            // A parent that does not implement the interface makes the cast fail, and the
            // exception is rethrown naming the parent.
            mCallback = (OnOrgUnitChangedListener) parent;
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
     * onOrgUnitChanged receives the element picked from the shared list.
     */
    public interface OnOrgUnitChangedListener {
        void onOrgUnitChanged(OrgUnits orgUnits);
    }
}
