package ch.ralratec.lefa.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.PatientToDo;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.data.SyncToDos;
import ch.ralratec.lefa.fragments.dialogs.ToDoCancelDialog;
import ch.ralratec.lefa.fragments.dialogs.ToDoConfirmationDialog;
import ch.ralratec.lefa.itemadapter.ToDoAdapter;

import java.util.ArrayList;
import java.util.Date;

import lefa.ralratec.R;

/**
 * Acts as its own adapter click and date listener, as the listener for both dialogs and as the
 * completion listener of SyncToDos.
 */
public class TodoFragment extends Fragment implements
                    ToDoAdapter.ViewHolder.ClickListener, ToDoAdapter.DateChangedListener,
                    ToDoConfirmationDialog.OnInputChangedListener, ToDoCancelDialog.OnInputChangedListener, SyncToDos.OnTaskCompletedListner {
    private ListView lv;
    RecyclerView recyclerView;
    public String url = "";
    public long userId;
    /**
     * Rows behind the current adapter, held as Objects; click handlers index it by adapter
     * position and act only on PatientToDo entries, so it must match the list the adapter was
     * built from.
     */
    private ArrayList<Object> toDos;
    private Context ctx;
    private ToDoAdapter toDoAdapter;
    private View view;
    private ActionMode actionMode;
    private static Patient patient;
    private static User activeUser;
    private boolean onlineMode;
    private boolean autoSync;
    private SwipeRefreshLayout swipeLayout;

    public static TodoFragment newInstance(Bundle bundle) {
        TodoFragment fragment = new TodoFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Reloads synchronously on the calling thread and replaces the adapter, but only once an
     * adapter exists, which happens after a load returned a non-empty list; with no patient the
     * new adapter is built over null.
     */
    public void syncFinisihed(){
        if(toDoAdapter != null) {
            if (patient != null) {
                toDos = GetData.getPatToDoList(getContext(), patient.getExtCaseId(), activeUser.getParaIds(), "o");
            } else {
                toDos = null;
            }
            toDoAdapter = new ToDoAdapter(this, this, toDos);
            recyclerView.setAdapter(toDoAdapter);
        }
    }

    public void setPatient(Patient selectedPatient) {
        // With a patient and an attached activity the static patient is replaced and a reload
        // starts; otherwise the list is only cleared and the stored patient stays as it was.
        if (selectedPatient != null & getActivity() != null){
            patient = selectedPatient;
            new UpdateContent(this, this).execute();
        }
        else{
            recyclerView.setAdapter(null);
        }
    }

    /**
     * online is unboxed for the comparison, so it must not be null. A reload runs only when the
     * mode actually changes.
     */
    public void setOnlineMode(Boolean online) {
        if (onlineMode != online) {
            onlineMode = online;
            new UpdateContent(this, this).execute();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_list_swipe_new, container, false);
        recyclerView = view.findViewById(R.id.message_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

        TextView t = view.findViewById(R.id.title);
        t.setText(getString(R.string.todo_title));
        // The layout's search bar is hidden; the to-do list offers no search.
        ConstraintLayout searchField = view.findViewById(R.id.search_view);
        searchField.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner shows for 1000 ms, then is hidden and a reload starts; the Handler
                // is created on the main thread, so the Runnable and the AsyncTask.execute call
                // also run there.
                swipeLayout.setRefreshing(true);

                (new Handler()).postDelayed(new Runnable() {
                    @Override public void run() {
                        swipeLayout.setRefreshing(false);
                        new UpdateContent(TodoFragment.this, TodoFragment.this).execute();
                    }
                }, 1000);
            }
        });

        // The application context is kept for the database update and SyncToDos calls made from
        // the dialog callbacks.
        ctx = getActivity().getApplicationContext();

        // Arguments are read and the first load runs on every creation: a fragment recreated from
        // saved state (rotation, or a restore after the process was killed) is a new instance.
        if (getArguments() != null) {
            try {
                // Ids of 0 or less count as absent, so the static patient or user left by an
                // earlier instance stays in place.
                long patId = getArguments().getLong("CaseId",0);
                if (patId > 0){
                    patient = GetData.getPatientDetails(getContext(), patId);
                }
                long aUserId = getArguments().getLong("UserId", 0);
                if (aUserId > 0) {
                    activeUser = GetData.getUser(getContext(), aUserId);
                }
                url = getArguments().getString("UrlLefa","");
                onlineMode = getArguments().getBoolean("OnlineMode", false);
                // Without these keys the fragment starts offline with autoSync switched on.
                autoSync = getArguments().getBoolean("AutoSync", true);
            } catch (Exception e) {}

            // Do first Update
            new UpdateContent(this, this).execute();
        }
    }

    /**
     * Stamps the item with the active user and the current time before deciding, so a to-do whose
     * start lies in the future keeps those stamps even though it only gets a toast. Otherwise the
     * confirmation dialog opens and reports back through onInputChanged. Any exception, such as no
     * active user or a null start date, is shown as a toast.
     */
    private void editPosition(int position) {
        PatientToDo ptd = (PatientToDo) toDos.get(position);
        try {
            ptd.setUserId(activeUser.getUserId());
            ptd.setTimeOfToDo(new Date());
            ptd.setTimeOfDocumentation(new Date());
            if(ptd.getStart().after(new Date())){
                Toast.makeText(getActivity(), R.string.IsFuture, Toast.LENGTH_LONG).show();
            }
            else {
                ToDoConfirmationDialog.newInstance(this, ptd, activeUser).show(getFragmentManager(), "dialog");
            }
        } catch (Exception e) {
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens one confirmation dialog per item, all under the same tag, each stamped like
     * editPosition but without the future-start check; a failure on one item is toasted and the
     * loop goes on.
     */
    private void editPositions(ArrayList<PatientToDo> pts) {
        for(PatientToDo ptd : pts) {
            try {
                ptd.setUserId(activeUser.getUserId());
                ptd.setTimeOfToDo(new Date());
                ptd.setTimeOfDocumentation(new Date());
                ToDoConfirmationDialog.newInstance(this, ptd, activeUser).show(getFragmentManager(), "dialog");
            } catch (Exception e) {
                Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

        private void cancelPositions(ArrayList<PatientToDo> pts) {
            for(PatientToDo ptd : pts) {
                try {
                    ptd.setUserId(activeUser.getUserId());
                    ptd.setTimeOfToDo(new Date());
                    ptd.setTimeOfDocumentation(new Date());
                    ToDoCancelDialog.newInstance(this, ptd, activeUser).show(getFragmentManager(), "dialog");
                } catch (Exception e) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        }

    /**
     * Called by the confirmation dialog with the edited item: stores it, reloads the list, then
     * syncs when autoSync is set, with the sync result delivered to onTaskCompleted.
     */
    @Override
    public void onInputChanged(PatientToDo ptd) {
        GetData.updateToDoRecord(ctx, ptd);
        new UpdateContent(this, this).execute();
        if (autoSync) {
            new SyncToDos(this, ctx).execute();
        }
    }

    @Override
    public void onInputChangedOnCancel(PatientToDo ptd) {
        GetData.updateToDoRecord(ctx, ptd);
        new UpdateContent(this, this).execute();
        if (autoSync) {
            new SyncToDos(this, ctx).execute();
        }
    }



    @Override
    public void onItemClicked(int position) {
        // Rows that are not PatientToDo objects ignore clicks.
        if (toDos.get(position) instanceof  PatientToDo) {
            editPosition(position);
        }
    }


    @Override
    public boolean onItemLongClicked(int position) {
        return true;
    }

    @Override
    public void onDateChanged(String name) {
    }


    private void itemSelected(MenuItem item) {
        ArrayList<PatientToDo> selectedToDos = new ArrayList<>();
        int b;
        SparseBooleanArray c = lv.getCheckedItemPositions();
        int cnt = c == null ? 0 : c.size();
        switch (item.getItemId()) {
            case R.id.cancel:
                for (b = 0; b<cnt; b++) {
                    if (c.valueAt(b) == true) {
                      selectedToDos.add((PatientToDo) toDos.get(c.keyAt(b)));
                    }
                }
                cancelPositions(selectedToDos);
                break;
            case R.id.done:
                for (b = 0; b<cnt; b++) {
                    if (c.valueAt(b) == true) {
                        selectedToDos.add((PatientToDo) toDos.get(c.keyAt(b)));
                    }
                }
                editPositions(selectedToDos);
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends any action mode the host activity still holds so it does not outlast this fragment.
        if (CombinedView.getActionMode() != null) {
            CombinedView.getActionMode().finish();
        }
    }

    @Override
    public void onTaskCompleted(Boolean result) {

    }
    private class UpdateContent extends AsyncTask<Void, Void, ArrayList<Object>> {
        ToDoAdapter.ViewHolder.ClickListener listener;
        ToDoAdapter.DateChangedListener dateListener;

        public UpdateContent(ToDoAdapter.ViewHolder.ClickListener clickListener,
                             ToDoAdapter.DateChangedListener dateChangedListener) {
            listener = clickListener;
            dateListener = dateChangedListener;
        }

        protected ArrayList<Object> doInBackground(Void... params) {
            {
                // Thread policies are per thread: this one applies to the AsyncTask worker thread
                // only.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            if (patient != null) {
                toDos = GetData.getPatToDoList(getContext(), patient.getExtCaseId(), activeUser.getParaIds(), "o");
            } else {
                toDos = null;
            }
            return toDos;
        }

        protected void onCancelled(){
        }

        protected void onPostExecute(ArrayList<Object> result) {
            {
                // Here the permit-all policy is set on the main thread and stays in effect after
                // the task ends.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
                StrictMode.setThreadPolicy(policy);
            }
            // Cleared first, so a null or empty result leaves an empty list instead of stale rows.
            recyclerView.setAdapter(null);
            if (toDos != null && !toDos.isEmpty()) {
                toDoAdapter = new ToDoAdapter(listener, dateListener, result);
                recyclerView.setAdapter(toDoAdapter);
            }
        }
    }
}
