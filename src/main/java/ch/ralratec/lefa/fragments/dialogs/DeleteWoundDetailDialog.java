package ch.ralratec.lefa.fragments.dialogs;

import android.support.v4.app.Fragment;

import ch.ralratec.lefa.classes.WoundDetail;

/**
 * Asks whether the given wound history entry shall be deleted. OK hands it back to the listener,
 * which deletes it. Listener and entry are static and shared by every instance.
 */
public class DeleteWoundDetailDialog extends DeleteDialog {
    private static OnDeleteListener mCallback;
    private static WoundDetail woundDetail;

    public interface OnDeleteListener {
        void onDelete(WoundDetail woundDetail);
    }

    public static DeleteWoundDetailDialog newInstance(OnDeleteListener listener,
                                                      WoundDetail item) {
        DeleteWoundDetailDialog frag = new DeleteWoundDetailDialog();
        mCallback = listener;
        woundDetail = item;
        return frag;
    }

    @Override
    protected String items() {
        StringBuilder text = new StringBuilder();
        text.append("\n").append(woundDetail.getDateAsString()).append(" ")
                .append(woundDetail.getStadium());
        return text.toString();
    }

    @Override
    protected void delete() {
        mCallback.onDelete(woundDetail);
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
