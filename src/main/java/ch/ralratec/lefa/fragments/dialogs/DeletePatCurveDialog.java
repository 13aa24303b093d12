package ch.ralratec.lefa.fragments.dialogs;

import ch.ralratec.lefa.classes.CurveData;

import java.util.ArrayList;

/**
 * Asks whether the given curve values shall be deleted. OK hands the list back to the listener,
 * which deletes them. Listener and list are static and shared by every instance.
 */
public class DeletePatCurveDialog extends DeleteDialog {
    private static OnDeleteListener mCallback;
    private static ArrayList<CurveData> curveDatas;

    public interface OnDeleteListener {
        void onDelete(ArrayList<CurveData> curveDatas);
    }

    public static DeletePatCurveDialog newInstance(OnDeleteListener listener,
                                                   ArrayList<CurveData> items) {
        DeletePatCurveDialog frag = new DeletePatCurveDialog();
        mCallback = listener;
        curveDatas = items;
        return frag;
    }

    @Override
    protected String items() {
        StringBuilder text = new StringBuilder();
        for (CurveData item : curveDatas) {
            text.append("\n").append(item.getCurveName()).append(": ")
                    .append(item.getValueAsString()).append(" (").append(item.getDateAsString())
                    .append(")");
        }
        return text.toString();
    }

    @Override
    protected void delete() {
        mCallback.onDelete(curveDatas);
    }
}
