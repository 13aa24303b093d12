/*
 * Lists the "StationName" value of each map in a shared station list as a plain item dialog and
 * passes the whole map of the tapped row to the listener. The list and the listener are static,
 * set by newInstance and, for the listener, replaceable through updateListener.
 */
package ch.ralratec.lefa.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import lefa.ralratec.R;

public class StationDialogFragment extends DialogFragment {

    static ArrayList<HashMap<String, String>> catList;
    private static OnOKPressedListener mCallback;

    public interface OnOKPressedListener {
        void onOKPressed(HashMap<String, String> station);
    }

    public static StationDialogFragment newInstance(OnOKPressedListener mCallback, ArrayList<HashMap<String, String>> catList) {
        StationDialogFragment.catList = catList;
        StationDialogFragment stationDialogFragment = new StationDialogFragment();
        StationDialogFragment.mCallback = mCallback;
        return stationDialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // names keeps the same order as catList, so the tapped position indexes both; a map
        // without the key gives a null name.
        String[] names = new String[catList.size()];
        for (int i = 0; i < catList.size(); i++) {
            names[i] = catList.get(i).get("StationName");
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_dialog_station_title)
                .setItems(names, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int pos) {
                        // Tapping an item of a setItems list also dismisses the dialog.
                        mCallback.onOKPressed(catList.get(pos));
                    }
                }).create();
    }

    /**
     * Throws ClassCastException with a message when the owner does not implement the listener; a
     * null owner clears it.
     */
    public static void updateListener(Fragment mOwner) {
        try {
            mCallback = (OnOKPressedListener) mOwner;
        } catch (ClassCastException e) {
            throw new ClassCastException(mOwner.toString() + " must implement AlertDialogFragment");
        }
    }
}
