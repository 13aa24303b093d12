package ch.ralratec.lefa.fragments.dialogs;

import android.support.v4.app.Fragment;

import ch.ralratec.lefa.classes.PatService;

import java.util.ArrayList;

/**
 * Asks whether the given patient services shall be deleted. OK hands the list back to the
 * listener, which deletes them. Listener and list are static and shared by every instance.
 */
public class DeletePatServiceDialog extends DeleteDialog {
    private static OnDeleteListener mCallback;
    private static ArrayList<PatService> patServices;

    public interface OnDeleteListener {
        void onDelete(ArrayList<PatService> patServices);
    }

    public static DeletePatServiceDialog newInstance(OnDeleteListener listener,
                                                     ArrayList<PatService> items) {
        DeletePatServiceDialog frag = new DeletePatServiceDialog();
        mCallback = listener;
        patServices = items;
        return frag;
    }

    @Override
    protected String items() {
        StringBuilder text = new StringBuilder();
        for (PatService patService : patServices) {
            text.append("\n").append(patService.getTimeOfServiceAsString()).append(" ")
                    .append(patService.getService().getServiceName());
        }
        return text.toString();
    }

    @Override
    protected void delete() {
        mCallback.onDelete(patServices);
    }

    /**
     * Re-points the shared listener to f. Throws ClassCastException if f does not implement
     * OnDeleteListener.
     */
    public static void updateListener(Fragment f) {
        try {
            mCallback = (OnDeleteListener) f;
        } catch (ClassCastException e) {
            throw new ClassCastException(f.toString() + " must implement OnDeleteListener");
        }
    }
}
