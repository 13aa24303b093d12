package ch.ralratec.lefa.fragments.dialogs;

import ch.ralratec.lefa.classes.Course;

import java.util.ArrayList;

/**
 * Asks whether the given course entries shall be deleted. OK hands the list back to the listener,
 * which deletes them. Listener and list are static and shared by every instance.
 */
public class DeleteCourseDialog extends DeleteDialog {
    private static OnDeleteListener mCallback;
    private static ArrayList<Course> courses;

    public interface OnDeleteListener {
        void onDelete(ArrayList<Course> courses);
    }

    public static DeleteCourseDialog newInstance(OnDeleteListener listener,
                                                 ArrayList<Course> items) {
        DeleteCourseDialog frag = new DeleteCourseDialog();
        mCallback = listener;
        courses = items;
        return frag;
    }

    @Override
    protected String items() {
        StringBuilder text = new StringBuilder();
        for (Course item : courses) {
            text.append("\n");
            // getEventDateAsString does not accept a missing date.
            if (item.getEventDate() != null) {
                text.append(item.getEventDateAsString()).append(" ");
            }
            text.append(item.getTitle());
        }
        return text.toString();
    }

    @Override
    protected void delete() {
        mCallback.onDelete(courses);
    }
}
