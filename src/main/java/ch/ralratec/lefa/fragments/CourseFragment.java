/*
 * Shows one patient's course entries in a RecyclerView, with a date card above the list that
 * follows the first visible entry, and lets the user add, edit and delete entries. textChanged
 * builds the course list path from urlCare, the active user and the patient, fetches it only in
 * online mode, tells the host activity whether the fetch worked, and rebuilds the adapter. A long
 * click starts an action mode whose edit and delete items are enabled only for entries whose visum
 * matches the active user's. The entry and delete dialogs call back into onOKPressed and onDelete,
 * which save through GetData and reload. The host activity must implement
 * OnOnlineModeChangedListener, and the static patient and activeUser must be set before a load can
 * run.
 */
package ch.ralratec.lefa.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.Course;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.fragments.dialogs.CourseEntryDialog;
import ch.ralratec.lefa.fragments.dialogs.DeleteCourseDialog;
import ch.ralratec.lefa.itemadapter.CourseAdapter;

import java.util.ArrayList;
import java.util.Date;

import lefa.ralratec.R;

public class CourseFragment extends Fragment implements CourseAdapter.ViewHolder.ClickListener, DeleteCourseDialog.OnDeleteListener, CourseEntryDialog.OnOKPressedListener {

    /**
     * Set in onAttach from the host activity; textChanged reports the online fetch result through
     * it.
     */
    OnOnlineModeChangedListener onOnlineModeChangedListener;

    /**
     * The user, patient and base URL are static, so they are shared by every instance and outlive
     * a recreated fragment; with a patient set, textChanged reads activeUser without a null check.
     */
    private static User activeUser;
    private static Patient patient;
    public static String urlCare = "";
    /**
     * Starts false, so nothing is fetched until the arguments or setOnlineMode turn it on.
     */
    private boolean onlineMode;
    /**
     * The application context, set in onActivityCreated and used for saves and toasts.
     */
    private Context ctx;

    RecyclerView recyclerView;
    private SwipeRefreshLayout swipeLayout;

    private CourseAdapter courseAdapter;
    /**
     * Holds Course entries mixed with other items, which is why every use checks instanceof Course
     * before casting.
     */
    private ArrayList<Object> courses;
    private ActionModeCallback actionModeCallback = new ActionModeCallback();
    private ActionMode actionMode;

    public interface OnOnlineModeChangedListener {
        void onCourseOnlineModeChanged(Boolean onlineMode);
    }

    /**
     * The bundle keys read in onActivityCreated are CaseId, UserId, OnlineMode and UrlCare.
     */
    static public CourseFragment newInstance(Bundle params) {
        CourseFragment fragment = new CourseFragment();
        fragment.setArguments(params);
        return fragment;
    }

    /**
     * A null patient, or a fragment not attached to an activity, leaves the current patient in
     * place and skips the reload.
     */
    public void setPatient(Patient patient) {
        boolean canShow = false;
        if (patient != null)
            canShow = true;
        canShow &= (null != getActivity());

        if (canShow) {
            this.patient = patient;
            textChanged();
        }
    }

    /**
     * The list is reloaded only when the mode actually changes, so repeating the same value costs
     * no fetch.
     */
    public void setOnlineMode(Boolean onlineMode) {
        if (this.onlineMode != onlineMode) {
            this.onlineMode = onlineMode;
            textChanged();
        }
    }

    @Override
    public void onOKPressed(Course course) {
        if(GetData.insertOrUpdateCourse(ctx, course)) {
            textChanged();
        }
    }

    @Override
    public void onDelete(ArrayList<Course> courses) {
        if (!courses.isEmpty()) {
            for(Course course: courses) {
                course.setDeleted(true);
                if(GetData.insertOrUpdateCourse(ctx, course)) {
                    textChanged();
                }else {
                    Toast.makeText(ctx, "Nicht gespeichert", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onItemClicked(int position) {
        if (courses.get(position) instanceof Course)
            if (actionMode != null) {
                toggleSelection(position);
            }
    }

    @Override
    public boolean onItemLongClicked(int position) {
        if (courses.get(position) instanceof Course) {
            if (actionMode == null) {
                actionMode = getActivity().startActionMode(actionModeCallback);
            }
            toggleSelection(position);
        }
        return true;
    }

    /**
     * Puts the date of the first visible entry into the separator card. If that item is not a
     * Course, the next item's date is used, e.g. a first visible position of 0 holding a
     * non-Course item shows the date of position 1.
     */
    private void setDateView(Boolean forHide) {
        try {
            LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
            int firstVisiblePosition = lm.findFirstVisibleItemPosition();

            // A detached child passes true, which also accepts a position of -1; an attached child
            // passes false and needs a position of 0 or more.
            if (forHide) {
                if (firstVisiblePosition >= -1) {
                    TextView tv = (TextView) getView().findViewById(R.id.text);
                    CardView cv = (CardView) getView().findViewById(R.id.cardviewSeparator);
                    cv.setVisibility(View.VISIBLE);

                    if (courses.get(firstVisiblePosition) instanceof Course) {
                        tv.setText(Constants.globalDateFormatDateOnly.format(((Course) courses.get(firstVisiblePosition)).getEventDate()));
                    } else {
                        if (firstVisiblePosition < courses.size()) {
                            tv.setText(Constants.globalDateFormatDateOnly.format(((Course) courses.get(firstVisiblePosition + 1)).getEventDate()));
                        }
                    }
                }
            } else {
                if (firstVisiblePosition >= 0) {
                    TextView tv = (TextView) getView().findViewById(R.id.text);
                    CardView cv = (CardView) getView().findViewById(R.id.cardviewSeparator);
                    cv.setVisibility(View.VISIBLE);

                    if (courses.get(firstVisiblePosition) instanceof Course) {
                        tv.setText(Constants.globalDateFormatDateOnly.format(((Course) courses.get(firstVisiblePosition)).getEventDate()));
                    } else {
                        if (firstVisiblePosition < courses.size()) {
                            tv.setText(Constants.globalDateFormatDateOnly.format(((Course) courses.get(firstVisiblePosition + 1)).getEventDate()));
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    // ----------------------------------------------------------------
    // Events

    @Override
    public void onAttach(Context context) {
        // Failing the cast here stops a host without the listener as soon as the fragment
        // attaches, rather than at the first load.
        super.onAttach(context);

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            onOnlineModeChangedListener = (OnOnlineModeChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnOnlineModeChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list_graphic_rv_separator, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.message_view);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        // The date card is refreshed each time a row scrolls into or out of view.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {

            @Override
            public void onChildViewAttachedToWindow(View view) {
                setDateView(false);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
                setDateView(true);
            }
        });

        TextView tv_title = (TextView) view.findViewById(R.id.title);
        ImageButton imageButton = (ImageButton) view.findViewById(R.id.imageButton);
        imageButton.setVisibility(View.VISIBLE);
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes any action mode still open, so a selection does not stay active while a
                // new entry is added.
                if (CombinedView.getActionMode() != null) {
                    CombinedView.getActionMode().finish();
                }
                addCourse();
            }
        });

        // This layout is shared with other lists, so the search view is hidden here.
        view.findViewById(R.id.search_view).setVisibility(View.GONE);

        tv_title.setText(getString(R.string.course_title));

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is kept instead of the activity so that saves and toasts do not
        // hold on to the activity.
        ctx = getActivity().getApplicationContext();

        long caseId;
        long userId;

        // Arguments are read only on first creation. After a restore the static patient, user and
        // URL are kept as they are.
        if (savedInstanceState == null) {
            try {
                caseId = getArguments().getLong("CaseId", 0);
                // An id of 0 or less leaves the static patient unchanged, and the same holds for
                // the user below.
                if (caseId > 0)
                    patient = GetData.getPatientDetails(getContext(), caseId);
                userId = getArguments().getLong("UserId", 0);
                if (userId > 0)
                    activeUser = GetData.getUser(getContext(), userId);
                onlineMode = getArguments().getBoolean("OnlineMode", false);
                // A missing argument bundle throws here and is ignored, keeping the previous
                // values.
                urlCare = getArguments().getString("UrlCare", "");
            } catch (Exception ignored) {
            }
            textChanged();
        }

        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is held for 2000 ms before the reload runs on the main thread.
                swipeLayout.setRefreshing(true);

                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                        // The page may have been left meanwhile; then there is no view to fill.
                        if (getView() != null) {
                            textChanged();
                        }
                    }
                }, 2000);
            }
        });

        // On first creation this loads the list once more, after the refresh listener has been set
        // up.
        if (null == savedInstanceState)
            textChanged();

    }

    private void textChanged() {
        // Starts from an empty list, so offline mode or a failed fetch leaves no entries.
        courses = new ArrayList<>();
        if (null != patient) {
            // With urlCare "X/", external user id 7 and external case id 42, this gives
            // "X/CourseList/7/42".
            String tmpPath = urlCare + "CourseList/" + activeUser.getExtUserId() + "/" + patient.getExtCaseId();
            if (onlineMode) {
                try {
                    courses = GetData.getPatCourseList(tmpPath);
                    // The listener hears about the mode only in online mode: true after a fetch
                    // that returned, false if the fetch threw.
                    onOnlineModeChangedListener.onCourseOnlineModeChanged(true);
                } catch (Exception e) {
                    onOnlineModeChangedListener.onCourseOnlineModeChanged(false);
                }
            }

            // The old adapter is removed first, so a null result leaves the list empty while the
            // date card keeps its last state.
            recyclerView.setAdapter(null);
            if (courses != null) {
                if (!courses.isEmpty()) {
                    courseAdapter = new CourseAdapter(this, courses);
                    recyclerView.setAdapter(courseAdapter);
                    setDateView(false);
                } else
                    ((CardView) getView().findViewById(R.id.cardviewSeparator)).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        CourseEntryDialog.updateListener(this);
    }

    private void addCourse() {
        // A new course belongs to the active user and case, so without a patient nothing opens.
        // Both its documentation time and its event date start at the current moment.
        if (patient == null) {
            return;
        }
        Course thisCourse = new Course();
        thisCourse.setVisumCare(activeUser.getVisum());
        thisCourse.setExtUserId(activeUser.getExtUserId());
        thisCourse.setExtCaseId(patient.getExtCaseId());
        thisCourse.setTimeOfDocumentation(new Date());
        thisCourse.setEventDate(new Date());
        // The new entry is opened in the entry dialog. Nothing is saved until the dialog calls
        // onOKPressed.
        CourseEntryDialog.newInstance(this, urlCare, thisCourse).show(getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * The entry is stamped with the active user's external id before editing, so it is saved under
     * the current user.
     */
    private void editPosition(Course course) {
        course.setExtUserId(activeUser.getExtUserId());
        CourseEntryDialog.newInstance(this, urlCare, course).show(getFragmentManager(), "dialog");
    }

    /**
     * Only opens a confirmation dialog. The entries are marked deleted later, in onDelete.
     */
    private void deleteCourse(ArrayList<Course> selectedCourses) {
        DeleteCourseDialog.newInstance(this, selectedCourses).show(getFragmentManager(), "dialog");
    }

    /**
     * Updates the selection and the action mode menu. Edit and delete stay enabled only when every
     * selected entry has the active user's visum, and edit is always disabled for more than one
     * entry.
     */
    private void toggleSelection(int position) {
        if (courses.get(position) instanceof Course) {
            courseAdapter.toggleSelection(position);
            int count = courseAdapter.getSelectedItemCount();
            MenuItem deleteButtonItem;
            MenuItem editButtonItem;
            Drawable editButtonDrawable;
            Drawable deleteButtonDrawable;

            if (count == 0) {
                // Finishing the mode runs onDestroyActionMode, which clears the selection and
                // resets actionMode.
                actionMode.finish();
            } else {
                deleteButtonItem = actionMode.getMenu().findItem(R.id.menu_delete);
                editButtonItem = actionMode.getMenu().findItem(R.id.menu_edit);
                // The icons are loaded fresh on each toggle and tinted only after mutate, so grey
                // tint from an earlier toggle or another screen is not carried over.
                editButtonDrawable = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_edit);
                deleteButtonDrawable = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_delete);
                int size = actionMode.getMenu().size();

                switch (count) {
                    case 0:
                        actionMode.setSubtitle(null);
                        break;
                    case 1:
                        actionMode.setSubtitle(getString(R.string.actionmode_one_selected));
                        // With one entry selected, its visum decides whether all menu items are
                        // enabled with normal icons, or disabled with grey icons.
                        if (((Course) courses.get(courseAdapter.getSelectedItems().get(0))).getVisumCare().equals(activeUser.getVisum())) {
                            if (editButtonItem != null) {
                                editButtonItem.setEnabled(true);
                                editButtonItem.setIcon(editButtonDrawable);
                            }
                            if (deleteButtonItem != null) {
                                deleteButtonItem.setIcon(deleteButtonDrawable);
                            }
                            for (int i = 0; i < size; i++) {
                                actionMode.getMenu().getItem(i).setEnabled(true);
                            }
                        } else {
                            for (int i = 0; i < size; i++) {
                                actionMode.getMenu().getItem(i).setEnabled(false);
                            }
                            if (null != editButtonDrawable) {
                                editButtonDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                                editButtonItem.setIcon(editButtonDrawable);
                            }
                            if ((null != deleteButtonDrawable) & (null != deleteButtonItem)) {
                                deleteButtonDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                                deleteButtonItem.setIcon(deleteButtonDrawable);
                            }
                        }
                        break;
                    default:
                        actionMode.setSubtitle(count + " " + getString(R.string.actionmode_more_selected));
                        int canNotDelete = 0;
                        // Counts selected entries from other users. For three selected entries
                        // with one foreign visum, canNotDelete is 1 and all items are disabled.
                        for (Integer i : courseAdapter.getSelectedItems()) {
                            if (!((Course) courses.get(i)).getVisumCare().equals(activeUser.getVisum())) {
                                canNotDelete++;
                            }
                        }
                        // if we can't delete we can't edit.
                        if (canNotDelete > 0) {
                            for (int i = 0; i < size; i++) {
                                actionMode.getMenu().getItem(i).setEnabled(false);
                            }
                            if ((null != deleteButtonDrawable) & (null != deleteButtonItem)) {
                                deleteButtonDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                                deleteButtonItem.setIcon(deleteButtonDrawable);
                            }
                            if (null != editButtonDrawable)
                                editButtonDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            if (null != editButtonItem)
                                editButtonItem.setIcon(editButtonDrawable);
                        } else {
                            for (int i = 0; i < size; i++) {
                                actionMode.getMenu().getItem(i).setEnabled(true);
                            }
                            if (deleteButtonItem != null) {
                                deleteButtonItem.setIcon(deleteButtonDrawable);
                            }
                            if (editButtonItem != null) {
                                editButtonItem.setIcon(editButtonDrawable);
                            }
                        }
                        // disable Edit item if more than one is selected
                        if (deleteButtonItem != null) {
                            deleteButtonItem.setIcon(deleteButtonDrawable);
                        }
                        if (editButtonItem != null) {
                            editButtonItem.setEnabled(false);
                        }
                        if (editButtonItem != null) {
                            editButtonItem.setIcon(editButtonDrawable);
                        }
                        if (null != editButtonDrawable)
                            editButtonDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                }
                // invalidate calls onPrepareActionMode, which returns false, so the menu state set
                // here stays as it is.
                actionMode.invalidate();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The action mode is stored in CombinedView, so it is finished here from there as well.
        if (CombinedView.getActionMode() != null) {
            CombinedView.getActionMode().finish();
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            // The mode is registered in CombinedView so that the add button and onDestroy can
            // finish it.
            actionMode.getMenuInflater().inflate(R.menu.pat_curve_context_menu, menu);
            actionMode.setTitle(getString(R.string.actionmode_title));
            CombinedView.setActionMode(actionMode);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Returning false means the menu was not changed here; toggleSelection manages the
            // items itself.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            ArrayList<Course> selectedCourses;
            switch (item.getItemId()) {
                case R.id.menu_edit:
                    // Edit opens only the first selected entry and leaves the action mode open.
                    selectedCourses = new ArrayList<>();
                    for (Integer i : courseAdapter.getSelectedItems()) {
                        selectedCourses.add((Course) courses.get(i));
                    }
                    editPosition(selectedCourses.get(0));
                    return true;

                case R.id.menu_delete:
                    // The selected courses are copied before the mode is finished, because
                    // finishing clears the adapter selection.
                    selectedCourses = new ArrayList<>();
                    for (Integer i : courseAdapter.getSelectedItems()) {
                        selectedCourses.add((Course) courses.get(i));
                    }
                    deleteCourse(selectedCourses);
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    return true;

                default:
                    break;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            // The parameter has the same name as the field, so the field is reset through
            // CourseFragment.this, allowing the next long click to start a new mode.
            courseAdapter.clearSelection();
            CourseFragment.this.actionMode = null;
        }
    }
}
