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

/**
 * Prompts the user to select an option from a list of given categories.
 *
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * catList is static, so every instance shares the list passed to the most recent newInstance
     * call. It is read both when the dialog is built and when a row is tapped.
     */
    static ArrayList<HashMap<String,String>> catList;

    /**
     * Use this factory method to create a new instance of this fragment using
     * the provided parameters.
     *
     * @param catList
     * @return A new instance of fragment AlertDialogFragment.
     */
    public static AlertDialogFragment newInstance(AlertDialogFragment.OnOKPressedListener listener, ArrayList<HashMap<String,String>> catList) {
        AlertDialogFragment.catList = catList;
        AlertDialogFragment fragment = new AlertDialogFragment();
        // The callback is static and shared by all instances. updateListener can replace it later.
        mCallback = listener;
        return fragment;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        String[] s = new String[catList.size()];
        for(int i=0;i<catList.size();i++){
            // Each map's "CategoryName" value becomes a row label. Rows keep list order, so the
            // tapped index maps straight back to the same map.
            s[i] = catList.get(i).get("CategoryName");

        }

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_dialog_category_title)

                .setItems(s, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        mCallback.onOKPressed(catList.get(which));
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Re-points the shared callback to f. Throws ClassCastException if f does not implement
     * OnOKPressedListener.
     */
    public static void updateListener(Fragment f){
        try {
            mCallback = (OnOKPressedListener) f;
        } catch (ClassCastException e) {
            throw new ClassCastException(f.toString() + " must implement AlertDialogFragment");
        }
    }

    private static OnOKPressedListener mCallback;


    public interface OnOKPressedListener {
        void onOKPressed(HashMap<String,String> cat);
    }
}
