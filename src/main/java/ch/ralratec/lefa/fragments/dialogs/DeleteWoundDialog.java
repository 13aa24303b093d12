package ch.ralratec.lefa.fragments.dialogs;

import ch.ralratec.lefa.classes.Wound;

/**
 * Asks whether the given wound shall be deleted. OK hands it back to the listener, which deletes
 * it. Listener and wound are static and shared by every instance.
 */
public class DeleteWoundDialog extends DeleteDialog {
    private static OnDeleteListener mCallback;
    private static Wound wound;

    public interface OnDeleteListener {
        void onDelete(Wound wound);
    }

    public static DeleteWoundDialog newInstance(OnDeleteListener listener,
                                                Wound item) {
        DeleteWoundDialog frag = new DeleteWoundDialog();
        mCallback = listener;
        wound = item;
        return frag;
    }

    @Override
    protected String items() {
        StringBuilder text = new StringBuilder();
        text.append("\n").append(wound.getType()).append(" / ").append(wound.getLocalization())
                .append(" (").append(wound.getDateAsString()).append(")");
        return text.toString();
    }

    @Override
    protected void delete() {
        mCallback.onDelete(wound);
    }
}
