package ch.ralratec.lefa.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.constraint.ConstraintLayout;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.PatientToDo;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.data.DataHandling;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.data.SyncToDos;
import ch.ralratec.lefa.fragments.dialogs.ToDoCancelDialog;
import ch.ralratec.lefa.fragments.dialogs.ToDoConfirmationDialog;
import ch.ralratec.lefa.itemadapter.PatToDoItemAdapter;

import java.util.ArrayList;
import java.util.Date;

import lefa.ralratec.R;

public class PatientTodoFragment
        extends ListFragment
        implements
        ToDoConfirmationDialog.OnInputChangedListener,
        ToDoCancelDialog.OnInputChangedListener,
        SyncToDos.OnTaskCompletedListner
{

    private SwipeRefreshLayout swipeLayout;
    private Context ctx;
    private View view;
    /**
     * Static, so every instance of this fragment shares it and it outlives a recreated fragment;
     * setPatient and onActivityCreated overwrite it.
     */
    private static Patient patient = null;
    /**
     * Filled from the "UrlLefa" argument on first creation; stays empty otherwise.
     */
    public String url = "";
    public long userId;
    /**
     * Static like patient; its user id stamps edited to-dos, its visum decides which rows may be
     * changed, and its para ids filter the loaded list.
     */
    private static User activeUser;
    /**
     * Together with autoSync this decides whether a saved change starts SyncToDos; both must be
     * true.
     */
    private boolean onlineMode = false;
    private boolean autoSync;
    /**
     * Result of the latest load, in the same order as the adapter rows, so a list position is also
     * an index here; null when no patient is set.
     */
    private ArrayList<PatientToDo> toDos;
    private ListView lv;

    public PatientTodoFragment() {
        // Required empty public constructor
    }


    /**
     * The bundle is expected to carry the keys "CaseId", "UserId", "UrlLefa", "OnlineMode" and
     * "AutoSync", which onActivityCreated reads.
     */
    public static PatientTodoFragment newInstance(Bundle bundle) {
        PatientTodoFragment fragment = new PatientTodoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setPatient(Patient selectedPatient) {
        // Both conditions are evaluated because & is used, which gives the same result as &&. When
        // not attached, or given null, the list is cleared but the static patient keeps its old
        // value.
        if((selectedPatient != null) & (getActivity() != null)){
            patient = selectedPatient;
            new PatientTodoFragment.UpdateContent().execute();
        } else {
            setListAdapter(null);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setOnlineMode(Boolean isOnline){
        // A reload happens only when the mode actually changes, so repeated calls with the same
        // value cost nothing.
        if(this.onlineMode != isOnline){
            this.onlineMode = isOnline;
            new PatientTodoFragment.UpdateContent().execute();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_list_swipe, container,
                false);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(this.getString(R.string.todo_title));

        ConstraintLayout layout = (ConstraintLayout) view.findViewById(R.id.search_view);
        // The shared list layout contains a search bar; this list hides it.
        layout.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Looked up here rather than in onCreateView, so it relies on view having been inflated
        // there first.
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);

        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);


        // Implement pull to refresh
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The indicator is shown at once. The Runnable below runs on the main thread 2000
                // ms later, hides it, and only then starts the reload.
                swipeLayout.setRefreshing(true);
                // After a short delay, stop the indicator and reload the list.
                new Handler().postDelayed(new Runnable() {
                    @Override public void run() {
                        swipeLayout.setRefreshing(false);
                        new PatientTodoFragment.UpdateContent().execute();
                    }
                }, 2000);
            }
        });

        // The application context is kept because the background task, the adapter and SyncToDos
        // use ctx, and it does not depend on the activity instance.
        this.ctx = getActivity().getApplicationContext();

        lv = getListView();
        if (lv != null) {
            // In modal multiple choice, a long press starts an action mode and further taps toggle
            // rows; ModeCallback drives that toolbar.
            lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            lv.setMultiChoiceModeListener(new PatientTodoFragment.ModeCallback());
        }

        // Arguments are read, and a load started, only on first creation. After recreation
        // onlineMode and autoSync keep their Java default of false and url stays "", while patient
        // and activeUser keep their static values.
        if (savedInstanceState == null) {
            try{
                long caseId = getArguments().getLong("CaseId", 0);
                // A missing key yields 0, so ids of 0 or less leave the static patient or user
                // untouched.
                if(caseId > 0){
                    patient = GetData.getPatientDetails(getContext(), caseId);
                }

                long userId = getArguments().getLong("UserId", 0);
                if(userId > 0){
                    activeUser = GetData.getUser(getContext(), userId);
                }

                url = getArguments().getString("UrlLefa", "");
                onlineMode = getArguments().getBoolean("OnlineMode", false);
                // When the key is absent, auto sync defaults to true, unlike online mode.
                autoSync = getArguments().getBoolean("AutoSync", true);

            } catch (Exception ignored){

            }

            new PatientTodoFragment.UpdateContent().execute();
        }
    }



    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        editPosition(position);
    }

    private void editPosition(int position){
        PatientToDo toDo = toDos.get(position);
        try{
            // The to-do object in the list is stamped with the user and the current time before
            // any dialog opens, so the change is made in place.
            toDo.setUserId(activeUser.getUserId());
            toDo.setTimeOfToDo(new Date());
            toDo.setTimeOfDocumentation(new Date());

            // A to-do whose start lies in the future gets only a warning toast. Otherwise the
            // confirmation dialog opens and reports back through onInputChanged.
            if(toDo.getStart().after(new Date())){
                Toast.makeText(getActivity(), "Sie sind zu schnell! Die Massnahme liegt in der Zukunft!", Toast.LENGTH_LONG).show();
            } else {
                ToDoConfirmationDialog newFragment = ToDoConfirmationDialog.newInstance(this, toDo, activeUser);
                newFragment.show(getFragmentManager(), "dialog");
            }
        } catch (Exception ex){
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * One confirmation dialog is shown per selected to-do, all under the tag "dialog"; each
     * reports back through onInputChanged separately. No future-start check is made on this path.
     */
    private void editPositions(ArrayList<PatientToDo> toDos){
        for (PatientToDo toDo: toDos) {
            try{
                toDo.setUserId(activeUser.getUserId());
                toDo.setTimeOfToDo(new Date());
                toDo.setTimeOfDocumentation(new Date());

                ToDoConfirmationDialog newFragment = ToDoConfirmationDialog.newInstance(this, toDo, activeUser);
                newFragment.show(getFragmentManager(), "dialog");
            } catch (Exception ex){
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Same as editPositions, but each to-do gets a cancel dialog that reports through
     * onInputChangedOnCancel.
     */
    private void cancelPositions(ArrayList<PatientToDo> toDos){
        for (PatientToDo toDo: toDos) {
            try{
                toDo.setUserId(activeUser.getUserId());
                toDo.setTimeOfToDo(new Date());
                toDo.setTimeOfDocumentation(new Date());

                ToDoCancelDialog newFragment = ToDoCancelDialog.newInstance(this, toDo, activeUser);
                newFragment.show(getFragmentManager(), "dialog");
            } catch (Exception ex){
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onInputChanged(PatientToDo toDo) {
        // The record is saved first so that the reload below reads the updated state. Both the
        // reload and the optional sync run as separate async tasks.
        GetData.updateToDoRecord(ctx, toDo);
        new PatientTodoFragment.UpdateContent().execute();
        if(onlineMode & autoSync) {
            new SyncToDos(this, ctx).execute();
        }
    }

    @Override
    public void onInputChangedOnCancel(PatientToDo toDo) {
        // Same sequence as onInputChanged: save, reload, then sync only when both online mode and
        // auto sync are set.
        GetData.updateToDoRecord(ctx, toDo);
        new PatientTodoFragment.UpdateContent().execute();
        if(onlineMode & autoSync) {
            new SyncToDos(this, ctx).execute();
        }
    }

    @Override
    public void onTaskCompleted(Boolean success) {

    }


    /**
     * An inner {@link AbsListView.MultiChoiceModeListener} that sets the
     * action mode toolbar of the list.
     * <p>The action mode toolbar displays the current number of selected items
     * and enables or greys out the actions depending on the selected items.
     */
    private final class ModeCallback implements ListView.MultiChoiceModeListener {

        /**
         * The mode is kept in CombinedView so that onDestroy can finish it.
         */
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            // We store the ActionMode here to programmatically finish it later
            // if needed.
            CombinedView.setActionMode(mode);

            mode.setTitle(getString(R.string.actionmode_title));

            // Inflates the context menu items
            getActivity().getMenuInflater().inflate(R.menu.pat_todo_context_menu, menu);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        /**
         * Called with the user clicks on any of the
         * items in our toolbar (defined in onCreateActionMode)
         * @param mode The current ActionMode
         * @param item The actual item that was clicked.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            itemSelected(item);
            mode.finish(); // Action picked, so close the CAB
            return true;
        }

        /**
         * Called when the action mode ends; calls finish on the mode.
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mode.finish();
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position,
                                              long id, boolean checked) {
            /* Get the number of checked items on the list */
            final int checkedCount = lv.getCheckedItemCount();

            // finds the menu items to enable or disable
            MenuItem delete = mode.getMenu().findItem(R.id.menu_delete);
            // Either item may be absent from the inflated menu, so both are null-checked before
            // use.
            MenuItem change = mode.getMenu().findItem(R.id.menu_edit);

            // Fresh drawables are fetched on every toggle, and mutate() is called before tinting
            // so that the grey filter is not shared with other drawables from the same resource.
            Drawable editIcon = ContextCompat.getDrawable(getActivity(),android.R.drawable.ic_menu_edit);
            Drawable deleteIcon = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_delete);

            final int menuSize = mode.getMenu().size();

            // This array can also hold positions that were checked and then unchecked, stored as
            // false, so every loop below tests valueAt before using keyAt as a list index.
            SparseBooleanArray checked_list = getListView().getCheckedItemPositions();
            int itemCount;
            if (checked_list != null) {
                itemCount = checked_list.size();
            } else {
                itemCount = 0;
            }

            /* Set the CAB subtitle according to total checked items */
            switch (checkedCount) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setSubtitle(getString(R.string.actionmode_one_selected));
                    PatientToDo td = new PatientToDo();
                    for (int i = 0; i < itemCount; i++) {
                        if (checked_list.valueAt(i)) {
                            td = toDos.get(checked_list.keyAt(i));
                        }
                    }
                    // The single to-do may be changed only when its care visum equals the user's
                    // visum; for example, a row with visum "AB" and a user with visum "AB" enables
                    // every action, while "CD" greys them all out.
                    if(td.getVisumCare().equals(activeUser.getVisum())){
                        // enable all buttons
                        if(change != null) {
                            change.setEnabled(true);
                            change.setIcon(editIcon);
                        }
                        if(delete != null) {
                            delete.setIcon(deleteIcon);
                        }
                        for (int i = 0; i < menuSize; i++) { // all in list
                            mode.getMenu().getItem(i).setEnabled(true);
                        }

                    } else {
                        // no change for not owner of action
                        // disable all buttons
                        for (int i = 0; i < menuSize; i++) { // all in list
                            mode.getMenu().getItem(i).setEnabled(false);
                        }

                        // disable edit
                        if(change != null & editIcon != null) {
                            // SRC_IN keeps the icon's shape and paints it fully grey.
                            editIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            change.setIcon(editIcon);
                        }

                        // disable delete
                        if(delete != null & deleteIcon != null) {
                            deleteIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            delete.setIcon(deleteIcon);
                        }
                    }


                    break;
                default:
                    // For two or more selections the subtitle is the count plus a string, for
                    // example "3 " followed by the resource text.
                    mode.setSubtitle("" + checkedCount + " " +  getString(R.string.actionmode_more_selected));

                    // Counts selected rows owned by another visum; a single such row disables
                    // every action for the whole selection.
                    int notChangebleCount = 0;
                    for (int i = 0; i < itemCount; i++) {
                        if (checked_list.valueAt(i)) {
                            td = toDos.get(checked_list.keyAt(i));
                            if (!td.getVisumCare().equals(activeUser.getVisum())) {
                                notChangebleCount++;
                            }
                        }
                    }
                    if (notChangebleCount > 0){
                        for (int i = 0; i < menuSize; i++) { // all in list
                            mode.getMenu().getItem(i).setEnabled(false);
                        }
                    } else {
                        for (int i = 0; i < menuSize; i++) { // all in list
                            mode.getMenu().getItem(i).setEnabled(true);
                        }
                    }

                    if(delete != null) {
                        delete.setIcon(deleteIcon);
                    }

                    // disable edit
                    if(change != null) {
                        // Edit is always disabled when more than one row is selected, even after
                        // the loop above enabled every item.
                        change.setEnabled(false);
                        change.setIcon(editIcon);
                    }

                    if(editIcon != null){
                        // The tint is applied after setIcon, to the same drawable object that was
                        // passed there.
                        editIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    }

                    if(deleteIcon != null) {
                        deleteIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    }

                    break;
            }
        }
    }

    /**
     * When an item is selected from the mode's toolbar, this method
     * is used to determine which item was selected and perform an action.
     * It uses a switch construct to match the item's id.
     * @param item The item that was selected
     */
    private void itemSelected(MenuItem item) {
        ArrayList<PatientToDo> toDos = new ArrayList<>();

        SparseBooleanArray checked = lv.getCheckedItemPositions();
        int itemCount;
        if (checked == null) {
            itemCount = 0;
        } else {
            itemCount = checked.size();
        }

        switch (item.getItemId()) {
            // "done" opens a confirmation dialog and "cancel" a cancel dialog for each row still
            // checked. Any other item id collects nothing and does nothing.
            case R.id.done:
                for (int i=0; i<itemCount; i++)
                {
                    if (checked.valueAt(i))
                    {
                        PatientToDo toDo = this.toDos.get(checked.keyAt(i));
                        toDos.add(toDo);
                    }
                }
                editPositions(toDos);
                break;
            case R.id.cancel:
                for (int i=0; i<itemCount; i++)
                {
                    if (checked.valueAt(i))
                    {
                        PatientToDo toDo = this.toDos.get(checked.keyAt(i));
                        toDos.add(toDo);
                    }
                }
                cancelPositions(toDos);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the action mode stored in CombinedView so that its toolbar does not outlive the
        // fragment.
        if (CombinedView.getActionMode() != null){
            CombinedView.getActionMode().finish();
        }
    }

    private class UpdateContent extends AsyncTask<Void, Void, ArrayList<PatientToDo>> {


        @Override
        protected ArrayList<PatientToDo> doInBackground(Void... params) {

            // Lifts all StrictMode restrictions for the calling thread before the database access
            // below.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            if(patient != null) {
                DataHandling dataSource = new DataHandling(ctx);
                // Filtered by the patient's external case id, the active user's para ids and the
                // literal "o".
                toDos = (ArrayList) dataSource.getPatToDoList(patient.getExtCaseId(), activeUser.getParaIds(), "o");

            } else {
                // Without a patient the field is set to null, so the list is cleared in
                // onPostExecute.
                toDos = null;
            }
            return toDos;
        }

        @Override
        protected void onPostExecute(ArrayList<PatientToDo> result) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            int layout = R.layout.pat_action_multicolumns;

            // Tests the field rather than result; doInBackground set the field and returned that
            // same list.
            if(toDos != null){
                PatToDoItemAdapter arrayAdapter = new PatToDoItemAdapter(ctx, layout, toDos);
                setListAdapter(arrayAdapter);
            }
            else {
                setListAdapter(null);
            }

        }

        @Override
        protected void onCancelled() {

        }
    }



}
