/*
 * Shows text blocks loaded from a server and returns the short text of the tapped one. newInstance
 * stores the listener, base URL, type and user id in static fields. onCreateDialog appends a
 * TextBlockList path built from type and user id to that URL and loads the list with
 * GetData.getTextBlocks. The loaded list is static and is reused when the dialog is rebuilt from
 * saved state. A null or empty result, or an adapter that throws while being built, leaves the
 * list view without an adapter, so only the title shows.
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

import ch.ralratec.lefa.classes.TextBlock;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.itemadapter.TextBlockItemAdapter;

import java.util.ArrayList;

import lefa.ralratec.R;

public class ListDialogTextBlocks extends DialogFragment {

    private static OnItemChosenListener callback;
    private static ArrayList<TextBlock> textBlocks;
    /**
     * careUrl holds the base URL from newInstance until onCreateDialog extends it in place.
     */
    private static String userId, type, careUrl;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public static ListDialogTextBlocks newInstance(OnItemChosenListener callback, String url,
                                                   String type, String userId) {
        ListDialogTextBlocks frag = new ListDialogTextBlocks();
        frag.inititialize(callback, url, type, userId);
        return frag;
    }

    private void inititialize(OnItemChosenListener callback, String url, String type,
                              String userId) {
        ListDialogTextBlocks.callback = callback;
        ListDialogTextBlocks.userId = userId;
        ListDialogTextBlocks.careUrl = url;
        ListDialogTextBlocks.type = type;
    }

    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        ListView lv;
        View lvlayout = null;
        if (savedInstanceState == null) {
            careUrl += "TextBlockList/" + type + "/" + userId;
            textBlocks = GetData.getTextBlocks(careUrl);
        }

        LayoutInflater inflater = LayoutInflater.from(getActivity().getApplicationContext());
        lvlayout = inflater.inflate(R.layout.list_dialog, null);
        lv = (ListView) lvlayout.findViewById(R.id.listview);
        // A null list (no result from the server call) and an empty list both end with no adapter.
        if (textBlocks != null) {
            if (!textBlocks.isEmpty()) {
                try {
                    lv.setAdapter(new TextBlockItemAdapter(getActivity().getApplicationContext(),
                            R.layout.list_dialog_orgunits_columns, textBlocks));
                } catch (Exception e) {
                    lv.setAdapter(null);
                }
            } else {
                lv.setAdapter(null);
            }
        } else {
            lv.setAdapter(null);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.chooseTextBlock);
        builder.setView(lvlayout);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {                   //Adapter View

            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // The row position indexes the static list, which is the one the adapter wraps.
                TextBlock textBlock = textBlocks.get(position);

                // Only the short text is passed on, not the TextBlock itself; the listener is
                // called before the dialog is dismissed.
                callback.onItemChosen(textBlock.getTextShort());
                ListDialogTextBlocks.this.dismiss();
            }
        });

        return builder.create();
    }

    //Alternatives Initialize der callback mit der Parent
    public static void updateListener(Fragment parent) {
        try {
            // If parent does not implement OnItemChosenListener, the cast throws and the exception
            // is rethrown naming the parent.
            callback = (OnItemChosenListener) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException(parent.toString()
                    + " must implement OnItemChosenListener");
        }
    }

    public interface OnItemChosenListener {
        void onItemChosen(String textBlock);
    }
}
