/*
 * Shows one patient's course entries in a list and lets the user add, edit and delete them. The
 * patient, the user, the mode and the base URL come from the argument bundle in onActivityCreated
 * or from setPatient and setOnlineMode. Each of these paths reloads through textChanged, which
 * fetches from the server only in online mode. New and edited entries go through CourseEntryDialog
 * and deletions through DeleteCourseDialog. These dialogs call back onOKPressed and onDelete,
 * which save with GetData.insertOrUpdateCourse and reload on success. In the multi-select action
 * mode, menu actions are enabled or greyed by comparing each selected entry's visum with the
 * active user's.
 */
package ch.ralratec.lefa.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.Course;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.fragments.dialogs.CourseEntryDialog;
import ch.ralratec.lefa.fragments.dialogs.DeleteCourseDialog;
import ch.ralratec.lefa.itemadapter.CourseItemAdapter;

import java.util.ArrayList;
import java.util.Date;

import lefa.ralratec.R;

public class PatientCourseFragment extends ListFragment implements DeleteCourseDialog.OnDeleteListener, CourseEntryDialog.OnOKPressedListener {
    /**
     * Static fields are shared by every instance of this fragment and outlive recreation, but not
     * the process. onActivityCreated reads them from the arguments on every creation.
     */
    public static String urlCare = "";
    /**
     * Set by setPatient or from the CaseId argument; while it is null textChanged shows no list at
     * all.
     */
    private static Patient patient;
    /**
     * The host activity must implement this; onAttach casts the context to it.
     */
    public interface OnOnlineModeChangedListener {
        void onCourseOnlineModeChanged(Boolean online);
    }
    /**
     * Called with false by textChanged when the online fetch throws, so the host can switch to
     * offline mode.
     */
    OnOnlineModeChangedListener onOnlineModeChangedListener;
    /**
     * Loaded from the UserId argument and used for the URL, the ownership checks and the ids
     * stamped on new entries.
     */
    private static User activeUser;
    /**
     * Defaults to false when the argument is missing; while false textChanged never contacts the
     * server, so the list stays empty.
     */
    private boolean onlineMode;
    /**
     * List positions from the list view index straight into this list, so it must be the list the
     * current adapter was built from. It is null whenever nothing was fetched.
     */
    private ArrayList<Course> courses;
    /**
     * The application context is taken in onActivityCreated and used for saving, building adapters
     * and showing toasts.
     */
    private Context ctx;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Captured in onActivityCreated and used only to show the delete dialog.
     */
    private FragmentManager fm;

    /**
     * onActivityCreated reads the keys CaseId, UserId, OnlineMode and UrlCare from this bundle.
     */
    public static PatientCourseFragment newInstance(Bundle bundle) {
        PatientCourseFragment fragment = new PatientCourseFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Set the patient to show the documentation from
     * @param   Patient to show the documentation from
     */
    public void setPatient(Patient _patient) {
        // Ignored when the patient is null or the fragment is not attached to an activity;
        // otherwise it replaces the shared patient and reloads.
        if( (_patient!=null) & (getActivity()!=null)){
            patient = _patient;
            textChanged();
        }
    }

    /**
     * Set the onlineMode to get the course list from the server
     * @param   True if online mode must be used, False if only offline data are used
     */
    public void setOnlineMode(Boolean _onlineMode) {
        // Reloads only on a real change, so repeated calls with the same value cause no fetch.
        if (onlineMode != _onlineMode) {
            onlineMode = _onlineMode;
            textChanged();
        }
    }

    /**
     * The standard function to save data to the database
     */
    @Override
    public void onOKPressed(Course _newCourse) {
        // Called by CourseEntryDialog on confirm; the list is reloaded only when the save reports
        // success, and a failure shows nothing.
        if (GetData.insertOrUpdateCourse(ctx, _newCourse)) textChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The cast makes a host without the listener fail at attach time, not at the first
            // failed fetch.
            onOnlineModeChangedListener = (OnOnlineModeChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnOnlineModeChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list_graphic, container, false);
        // Click event for adding a course
        ImageButton btnAdd = (ImageButton) view.findViewById(R.id.imageButton);
        // The shared layout's add button is shown here and its search view is hidden further down.
        btnAdd.setVisibility(View.VISIBLE);
        final TextView title = (TextView) view.findViewById(R.id.title);
        btnAdd.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (CombinedView.getActionMode() != null) { // Close an open action mode first
                            CombinedView.getActionMode().finish();
                        }
                        addCourse();
                    }
                }
        );

        View search_field = view.findViewById(R.id.search_view);
        search_field.setVisibility(View.GONE);

        title.setText(getString(R.string.course_title));
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is kept rather than the activity itself.
        ctx = getActivity().getApplicationContext();
        if (getArguments() != null) {
            // Any exception while reading arguments or looking up the patient or user is
            // swallowed, and fields assigned before it keep their new values.
            try {
                long caseId = getArguments().getLong("CaseId", 0);
                // A missing or zero id keeps the static patient from earlier, e.g. CaseId absent
                // gives 0, so the previous patient stays.
                if (caseId > 0) {
                    patient = GetData.getPatientDetails(getContext(), caseId);
                }
                long userId = getArguments().getLong("UserId", 0);
                if (userId > 0) {
                    activeUser = GetData.getUser(getContext(), userId);
                }
                onlineMode = getArguments().getBoolean("OnlineMode", false);
                urlCare = getArguments().getString("UrlCare", "");
            } catch (Exception ex) {
            }
            textChanged();
        }
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The spinner is shown for 2000 ms through a Handler, then stopped, and only then is the
        // list reloaded.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                ( new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                        textChanged();
                    }
                }, 2000);
            }
        });
        if (getArguments() != null) {
            textChanged();
        }
        fm = getFragmentManager();
        // A long press starts the action mode handled by ModeCallback, which lets several rows be
        // checked.
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new ModeCallback());
    }

    /**
     * Builds urlCare + "CourseList/" + extUserId + "/" + extCaseId. For example, "X/" with user 7
     * and case 42 gives "X/CourseList/7/42". activeUser must be set whenever patient is. Offline,
     * or if the fetch fails (the host is then told to go offline), courses stays null and the list
     * is emptied, so no earlier patient's list is left on screen.
     */
    private void textChanged() {
        courses = null;
    // Show list of courses (chart data)
        if( patient!=null) {
            String url = urlCare+"CourseList/"+ activeUser.getExtUserId() +"/"+patient.getExtCaseId();
            if (onlineMode) {
                try {
                    courses = (ArrayList) GetData.getPatCourseList(url);
                } catch (Exception ex) {
                    onOnlineModeChangedListener.onCourseOnlineModeChanged(false);
                }
            }
            CourseItemAdapter arrayAdapter = null;
            // An empty result is treated like null: the adapter is set to null, so the list shows
            // its empty state.
            if( courses!=null && !courses.isEmpty()) { // Show table
                arrayAdapter = new CourseItemAdapter(ctx, R.layout.list_dialog_orgunits_columns, courses);
            }
            setListAdapter(arrayAdapter);
        }
        else {
            setListAdapter(null);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A tap does not edit anything; it only shows a toast when the entry belongs to another
        // user. Editing is done through the action mode.
        Course selectedCourse = courses.get(position);
        if (!selectedCourse.getVisumCare().equals(activeUser.getVisum())) { // Does user have the right to modify the flow chart data?
            Toast.makeText(ctx, R.string.not_modify, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDelete(ArrayList<Course> _selectedCources) {
        // Each course is marked deleted and saved on its own. The list is reloaded after each
        // successful save, and a failed save shows a toast while the loop goes on.
        if (!_selectedCources.isEmpty()) {
            for (Course cTemp : _selectedCources) {
                cTemp.setDeleted(true); // Mark as deleted
                if (GetData.insertOrUpdateCourse(ctx, cTemp))
                    textChanged();
                else
                    Toast.makeText(ctx, "Nicht gespeichert", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * On resume the listener of the entry dialog is set again
     */
    @Override
    public void onResume() {
        super.onResume();
        CourseEntryDialog.updateListener(this);
    }

    private void addCourse() {
        Course course;
        course = new Course();
        // The new entry carries the active user's visum and both external ids, so the ownership
        // checks later match it. Its documentation time and event date are both set to now.
        course.setVisumCare(activeUser.getVisum());
        course.setExtUserId(activeUser.getExtUserId());
        course.setExtCaseId(patient.getExtCaseId());
        course.setTimeOfDocumentation(new Date());
        course.setEventDate(new Date());
        // On confirm the dialog calls back onOKPressed, which saves the entry and reloads the
        // list.
        CourseEntryDialog pd = CourseEntryDialog.newInstance(PatientCourseFragment.this, urlCare, course);
        pd.show(this.getActivity().getSupportFragmentManager(), "dialog");
    }

    /**
     * Handle selected menu items
     */
    private void itemSelected(MenuItem item) {
        Course selectedCourse = new Course();
        ArrayList<Course> selectedCourses = new ArrayList<Course>();
        // The array maps list positions to checked state and may hold unchecked positions with
        // false, so each value is tested before use.
        SparseBooleanArray checkedMatches = getListView().getCheckedItemPositions();
        int selectedItems;
        switch (item.getItemId()) {
            case R.id.menu_delete:
                // A null array is treated as no selection.
                if (checkedMatches == null) selectedItems = 0;
                else selectedItems = checkedMatches.size();
                for (int i = 0; i < selectedItems; i++) {
                    if (checkedMatches.valueAt(i)) {
                        Course selectedDocData = courses.get(checkedMatches.keyAt(i));
                        selectedCourses.add(selectedDocData);
                    }
                }
                deleteCourse(selectedCourses);
                break;
            case R.id.menu_edit:
                if (checkedMatches == null) selectedItems = 0;
                else selectedItems = checkedMatches.size();
                for (int i = 0; i < selectedItems; i++) {
                    if (checkedMatches.valueAt(i)) {
                        // Edit takes the last checked entry in array order, e.g. with positions 1
                        // and 3 checked it edits course 3. With nothing checked, the blank new
                        // Course is passed on.
                        selectedCourse = courses.get(checkedMatches.keyAt(i));
                    }
                }
                editPosition(selectedCourse);
                break;
        }
    }

    private void editPosition(Course _course) {
        // The entry is stamped with the active user's external id before it is edited.
        _course.setExtUserId(activeUser.getExtUserId());
        final CourseEntryDialog courseEntryDialog = CourseEntryDialog.newInstance(PatientCourseFragment.this, urlCare, _course);
        courseEntryDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * delete course data selected
     */
    private void deleteCourse(ArrayList<Course> courses) {
        // The dialog calls back onDelete with this list once the user confirms.
        DeleteCourseDialog delFragment = DeleteCourseDialog.newInstance(PatientCourseFragment.this, courses);
        delFragment.show(fm, "dialog");
    }

    /**
     * ModeCallback to handle call back from context menu
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The mode is stored in CombinedView so the add button and onDestroy can finish it.
            mode.setTitle(getString(R.string.actionmode_title));
            getActivity().getMenuInflater().inflate(R.menu.pat_curve_context_menu, menu);
            CombinedView.setActionMode(mode);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // itemSelected must run before finish, because finishing the modal mode clears the
            // checked positions it reads.
            itemSelected(item);
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        /**
         * set menu items active or inactive
         */
        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            // The checked count picks the subtitle and decides which actions stay enabled.
            int selectCount = getListView().getCheckedItemCount();
            MenuItem delItem = mode.getMenu().findItem(R.id.menu_delete);
            MenuItem chaItem = mode.getMenu().findItem(R.id.menu_edit);
            Drawable editIcon = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_edit);
            Drawable delIcon = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_delete);
            int menuItemCnt = mode.getMenu().size();
            int selectedItems;
            SparseBooleanArray checkedMatches = getListView().getCheckedItemPositions();
            if (checkedMatches == null) selectedItems = 0;
            else selectedItems = checkedMatches.size();
            switch (selectCount) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setSubtitle(getString(R.string.actionmode_one_selected));
                    // The blank Course is a default that the loop replaces with the single checked
                    // entry.
                    Course selectedDocData = new Course();
                    for (int i = 0; i < selectedItems; i++) {
                        if (checkedMatches.valueAt(i)) {
                            selectedDocData = courses.get(checkedMatches.keyAt(i));
                        }
                    }
                    // For the user's own entry all items are enabled with normal icons. Otherwise
                    // all are disabled and the icons are greyed. mutate() keeps the grey filter
                    // off other users of the same drawable.
                    if (selectedDocData.getVisumCare().equals(activeUser.getVisum())) {
                        if (chaItem!=null) {
                            chaItem.setEnabled(true);
                            chaItem.setIcon(editIcon);
                        }
                        if(delItem!=null) delItem.setIcon(delIcon);
                        for (int i = 0; i < menuItemCnt; i++) {
                            mode.getMenu().getItem(i).setEnabled(true);
                        }
                    }
                    else {
                        for (int i = 0; i < menuItemCnt; i++) {
                            mode.getMenu().getItem(i).setEnabled(false);
                        }
                        if (editIcon!=null) {
                            editIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            chaItem.setIcon(editIcon);
                        }
                        if (delItem!=null & delIcon!=null) {
                            delIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            delItem.setIcon(delIcon);
                        }
                    }
                    break;
                default:
                    mode.setSubtitle(selectCount+" "+getString(R.string.actionmode_more_selected));
                    // Counts the checked entries owned by other users; a single one disables every
                    // action.
                    int notChangebleCount =0;
                    for (int i = 0; i < selectedItems; i++) {
                        if (checkedMatches.valueAt(i)) {
                            Course selectedCourse = courses.get(checkedMatches.keyAt(i));
                            if(!selectedCourse.getVisumCare().equals(activeUser.getVisum())) notChangebleCount++;
                        }
                    }
                    if(notChangebleCount>0) {
                        for (int i = 0; i < menuItemCnt; i++) {
                            mode.getMenu().getItem(i).setEnabled(false);
                        }
                        if (delItem!=null & delIcon!=null) {
                            delIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            delItem.setIcon(delIcon);
                        }
                        if (editIcon!=null) editIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                        if (chaItem!=null) chaItem.setIcon(editIcon);
                    }
                    else {
                        for (int i = 0; i < menuItemCnt; i++) {
                            mode.getMenu().getItem(i).setEnabled(true);
                        }
                        if(delItem!=null) delItem.setIcon(delIcon);
                        if(chaItem!=null) chaItem.setIcon(editIcon);
                    }
                    // With two or more checked, edit always ends up disabled with a grey icon,
                    // because edit handles one entry. Delete keeps the state set in the branch
                    // above.
                    if(delItem!=null) delItem.setIcon(delIcon);
                    if(chaItem!=null) chaItem.setEnabled(false);
                    if(chaItem!=null) chaItem.setIcon(editIcon);
                    if(editIcon!=null) editIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Finishes the shared action mode so it does not outlive this fragment.
        if (CombinedView.getActionMode() != null) {
            CombinedView.getActionMode().finish();
        }
    }
}
