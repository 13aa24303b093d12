/*
 * Shows one patient's curve entries as a list, and draws a line chart of the entries that share
 * the clicked entry's curve. UpdateContent loads the entries in the background into the shared
 * curves field, and its UI-thread step rebuilds the adapter from that same list. Row positions in
 * the list therefore index curves directly. The add button, the contextual edit and delete
 * actions, and the dialog callbacks write changes through GetData and then start a new
 * UpdateContent. The hosting activity must implement OnOnlineModeChangedListener, which is called
 * with false whenever a fetch or a write fails.
 */
package ch.ralratec.lefa.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.Curve;
import ch.ralratec.lefa.classes.CurveData;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.fragments.dialogs.CurveEditDialogTimePick;
import ch.ralratec.lefa.fragments.dialogs.DeletePatCurveDialog;
import ch.ralratec.lefa.fragments.dialogs.ListDialogCurveCategories;
import ch.ralratec.lefa.itemadapter.PatCurveDataItemAdapter;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.util.ArrayList;
import java.util.Date;

import lefa.ralratec.R;

@SuppressWarnings("ALL")

public class PatientCurveFragment extends ListFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        DeletePatCurveDialog.OnDeleteListener,
        CurveEditDialogTimePick.OnInputChangedListener,
        ListDialogCurveCategories.OnCurveCategoriesChangedListener {

    /**
     * Set in onAttach from the hosting context. Called with false after a failed fetch, insert,
     * update or delete.
     */
    OnOnlineModeChangedListener onOnlineModeChangedListener;
    private View view;
    private User activeUser;
    private Patient activePatient;
    public String url = "";
    /**
     * Boxed flag that UpdateContent unboxes whenever a patient is set. It is read from the
     * arguments with a default of true, or set through setOnlineMode.
     */
    private Boolean onlineMode;
    public long userId;
    /**
     * Replaced by UpdateContent and null when no patient is set or the fragment is offline.
     * setGraph, ModeCallback and itemSelected index it by list position, which holds because the
     * adapter is built from this same list.
     */
    ArrayList<CurveData> curves;
    /**
     * Kept so that setPatient and onDestroy can close an open contextual bar.
     */
    private ActionMode actionMode;
    /**
     * Captured in onActivityCreated and used only to show the delete dialog.
     */
    private FragmentManager fm;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Application context, stored once in onActivityCreated. The GetData calls, the list adapter
     * and the chart view use it.
     */
    private Context ctx;

    public PatientCurveFragment() {
    }

    /**
     * The bundle is read in onActivityCreated using the keys "CaseId", "UserId", "OnlineMode" and
     * "UrlLefa".
     */
    public static PatientCurveFragment newInstance(Bundle arguments) {
        PatientCurveFragment fragment = new PatientCurveFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Reloads only when a patient is given and the fragment is attached; otherwise it just clears
     * the list. An open action mode is closed first, because its checked positions refer to the
     * list that is about to be replaced.
     */
    public void setPatient(Patient _patient) {
        boolean patientLoaded = (_patient != null) & (getActivity() != null);

        if (patientLoaded) {
            activePatient = _patient;
            if (actionMode != null) {
                actionMode.finish();
            }
            new UpdateContent().execute();
        } else {
            setListAdapter(null);
        }
    }

    /**
     * Reloads only when the new mode differs from the stored one, so repeated calls with the same
     * value start no fetch.
     */
    public void setOnlineMode(Boolean _onlineMode) {
        if (onlineMode != _onlineMode) {
            onlineMode = _onlineMode;
            new UpdateContent().execute();
        }
    }

    /**
     * Implemented by the hosting activity. This fragment only ever passes false.
     */
    public interface OnOnlineModeChangedListener {
        void onCurveOnlineModeChanged(Boolean onlineMode);
    }

    /**
     * Fails immediately if the host does not implement the listener, rather than failing later on
     * the first error callback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            onOnlineModeChangedListener = (OnOnlineModeChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnOnlineModeChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Reuses a shared list-with-graph layout: it hides the search bar and shows the add button,
     * which opens the category dialog. The inflated view is kept in a field because setGraph and
     * onPostExecute look up the graph container in it.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_list_graphic, container, false);

        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getString(R.string.curve_title));

        LinearLayout searchView = (LinearLayout) view.findViewById(R.id.search_view);
        searchView.setVisibility(View.GONE);
        ImageButton addEntry = (ImageButton) view.findViewById(R.id.imageButton);
        addEntry.setVisibility(View.VISIBLE);
        addEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCurve();
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ctx = getActivity().getApplicationContext();

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeLayout.setOnRefreshListener(this);

        // Arguments are read and a load is started only on first creation. When the fragment is
        // recreated with saved state, these fields start empty and nothing loads until setPatient,
        // setOnlineMode, a refresh or a dialog callback starts UpdateContent.
        if (savedInstanceState == null) {
            try {
                // A missing id or an id of 0 skips the lookup and leaves the patient or user null.
                // Any exception here is swallowed, and the load below still runs with whatever was
                // set.
                long caseId = getArguments().getLong("CaseId", 0);
                if (caseId > 0) {
                    activePatient = GetData.getPatientDetails(getContext(), caseId);
                }
                long userId = getArguments().getLong("UserId", 0);
                if (userId > 0) {
                    activeUser = GetData.getUser(getContext(), userId);
                }
                onlineMode = getArguments().getBoolean("OnlineMode", true);
                url = getArguments().getString("UrlLefa", "");
            } catch (Exception ex) {
            }
            new UpdateContent().execute();
        }

        fm = getFragmentManager();
        // A long press starts a contextual action bar with multi-selection, driven by
        // ModeCallback.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        getListView().setMultiChoiceModeListener(new ModeCallback());
    }

    /**
     * Charts every entry whose curve id matches the clicked entry, but only when that entry is
     * flagged for the chart and at least two entries match. X is the whole number of days from the
     * last matching entry; integer division truncates, so an entry 36 hours away gives x = 1. The
     * loop walks the matches backwards, so data[0] is the last match at x = 0.
     */
    private void setGraph(int position) {
        CurveData curve = curves.get(position);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.graph);
        // Cleared before any branch, so a previous chart never stays visible for a different
        // selection.
        layout.removeAllViews();
        if (curve.isInChart()) {
            long curveId = curve.getCurveId();
            ArrayList<CurveData> curvesToDraw = new ArrayList<>();
            for (CurveData _curve : curves) {
                if (_curve.getCurveId() == curveId) {
                    curvesToDraw.add(_curve);
                }
            }
            // A single matching entry cannot form a line, so the graph area is hidden instead.
            if (curvesToDraw.size() > 1) {
                GraphView.GraphViewData[] data = new GraphView.GraphViewData[curvesToDraw.size()];
                for (int i = 0; i < curvesToDraw.size(); i++) {
                    long diff = (curvesToDraw.get(curvesToDraw.size() - 1 - i).getDate().getTime() - curvesToDraw.get(curvesToDraw.size() - 1).getDate().getTime()) / (1000 * 60 * 60 * 24);
                    data[i] = new GraphView.GraphViewData(diff, curvesToDraw.get(curvesToDraw.size() - 1 - i).getValueNum());
                }
                GraphViewSeries exampleSeries = new GraphViewSeries(data);
                // The chart title is the curve name of the first matching entry.
                GraphView graphView = new LineGraphView(ctx, curvesToDraw.get(0).getCurveName());
                graphView.getGraphViewStyle().setHorizontalLabelsColor(Color.BLACK);
                graphView.getGraphViewStyle().setVerticalLabelsColor(Color.BLACK);
                graphView.getGraphViewStyle().setTextSize(getResources().getDimension(R.dimen.graphic_text));
                ((LineGraphView) graphView).setDrawDataPoints(false);
                ((LineGraphView) graphView).setDataPointsRadius(15f);
                graphView.addSeries(exampleSeries);
                layout.addView(graphView);
                layout.setVisibility(View.VISIBLE);
            } else {
                LinearLayout graph = (LinearLayout) view.findViewById(R.id.graph);
                graph.setVisibility(View.GONE);
            }
        } else {
            LinearLayout graph = (LinearLayout) view.findViewById(R.id.graph);
            graph.setVisibility(View.GONE);
        }

    }

    /**
     * The spinner shows for a fixed 2000 ms and is hidden before the reload starts, so it does not
     * track the load itself.
     */
    @Override
    public void onRefresh() {
        swipeLayout.setRefreshing(true);
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeLayout.setRefreshing(false);
                new UpdateContent().execute();
            }
        }, 2000);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        setGraph(position);
    }

    /**
     * Choosing a category in the dialog calls back onCurveChanged.
     */
    private void addCurve() {
        ListDialogCurveCategories listDialogCurveCategories = ListDialogCurveCategories.newInstance(PatientCurveFragment.this, activePatient);
        listDialogCurveCategories.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onInputChanged(CurveData curveData, Boolean newValue) {
        if (curveData.getValueId() > 0) {
            if (!GetData.updatePatCurve(ctx, curveData)) {
                onOnlineModeChangedListener.onCurveOnlineModeChanged(false);
            }
        } else {
            if (!GetData.insertPatCurve(ctx, curveData)) {
                onOnlineModeChangedListener.onCurveOnlineModeChanged(false);
            }
        }
        new UpdateContent().execute();
    }

    @Override
    public void onCurveChanged(Curve curve) {
        CurveData curveData = new CurveData();
        // New entries start at value 0 and the current time, recorded under the active user's
        // visum, and are completed in the time-pick dialog.
        curveData.setCaseId(activePatient.getCaseId());
        curveData.setCurveName(curve.getCurveName());
        curveData.setCurveUnit(curve.getCurveUnit());
        curveData.setCurveId(curve.getCurveId());
        curveData.setVisumCare(activeUser.getVisum());
        curveData.setValueNum(0.0);
        curveData.setDate(new Date());

        CurveEditDialogTimePick curveEditDialogTimePick = CurveEditDialogTimePick.newInstance(PatientCurveFragment.this, curveData);
        curveEditDialogTimePick.show(getFragmentManager(), "dialog");
    }

    /**
     * doInBackground only writes the curves field; onPostExecute turns it into an adapter on the
     * UI thread. Each caller starts a new instance.
     */
    private class UpdateContent extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // Lifts StrictMode thread checks on this thread before the network fetch below.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            if (activePatient != null) {
                // The address is the care base URL plus "CurveDataList/" plus the external case
                // id, so for external case id 42 it ends in "CurveDataList/42".
                String urlCare = CombinedView.getUrlCare() + "CurveDataList/" + activePatient.getExtCaseId();

                if (onlineMode) {
                    try {
                        curves = GetData.getPatCurveDataList(urlCare);
                    } catch (Exception ex) {
                        onOnlineModeChangedListener.onCurveOnlineModeChanged(false);
                    }
                } else {
                    // When offline there is no local source, so the list is cleared.
                    curves = null;
                }
            } else {
                curves = null;
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer rc) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            try {
                // The chart is hidden on every reload, because the old selection may no longer
                // match the new list.
                LinearLayout graph = (LinearLayout) view.findViewById(R.id.graph);
                graph.setVisibility(View.GONE);

                int resource = R.layout.pat_curve_multicolumns;
                PatCurveDataItemAdapter arrayAdapter;

                if (curves != null) {
                    arrayAdapter = new PatCurveDataItemAdapter(ctx, resource, curves);
                    setListAdapter(arrayAdapter);
                } else {
                    setListAdapter(null);
                }
            } catch (Exception ex) {
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Edit is enabled only when exactly one entry is checked and its visumCare equals the active
     * user's visum. Delete is enabled only when every checked entry has that visum.
     */
    private class ModeCallback implements ListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            actionMode = mode;

            mode.setTitle(getString(R.string.actionmode_title));
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.pat_curve_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The selection is read before mode.finish(), because ending a modal multi-choice mode
            // makes the list clear its checked items.
            itemSelected(item);
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // getCheckedItemPositions can also hold false values for positions that were
            // unchecked, so the loops below test valueAt and not just keyAt.
            int checkedCount = getListView().getCheckedItemCount();
            MenuItem delete = mode.getMenu().findItem(R.id.menu_delete);
            MenuItem change = mode.getMenu().findItem(R.id.menu_edit);
            Drawable editIcon = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_edit);
            Drawable deleteIcon = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_delete);
            int menuSize = mode.getMenu().size();
            int i;
            SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
            int count = (checkedItems == null) ? 0 : checkedItems.size();

            switch (checkedCount) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setSubtitle(getString(R.string.actionmode_one_selected));

                    // The loop leaves cd as the one position whose value is true. This needs
                    // activeUser and that entry's visumCare to be non-null.
                    CurveData cd = new CurveData();
                    for (i = 0; i < count; i++) {
                        if (checkedItems.valueAt(i))
                            cd = curves.get(checkedItems.keyAt(i));
                    }

                    if (cd.getVisumCare().equals(activeUser.getVisum())) {
                        if (change != null) {
                            change.setEnabled(true);
                            change.setIcon(editIcon);
                        }
                        if (delete != null) {
                            delete.setIcon(deleteIcon);
                        }
                        for (i = 0; i < menuSize; i++) {
                            mode.getMenu().getItem(i).setEnabled(true);
                        }
                    } else {//show all disabled
                        for (i = 0; i < menuSize; i++) {
                            mode.getMenu().getItem(i).setEnabled(false);
                        }
                        if (editIcon != null) {
                            // mutate() gives this icon its own state, so the gray filter does not
                            // tint other users of the same system drawable.
                            editIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            change.setIcon(editIcon);
                        }
                        if ((delete != null) & (deleteIcon != null)) {
                            deleteIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            delete.setIcon(deleteIcon);
                        }
                    }
                    break;
                default:
                    // With several items checked, edit is always disabled at the end of this case.
                    // Delete is disabled and its icon grayed when some entry belongs to another
                    // visum.
                    mode.setSubtitle(checkedCount + " " + getString(R.string.actionmode_more_selected));

                    // Counts checked entries recorded under another visum. For example, with three
                    // checked and one foreign, the count is 1 and every item is disabled.
                    int notChangebleCount = 0;
                    for (i = 0; i < count; i++) {
                        if (checkedItems.valueAt(i)) {
                            CurveData _cd = curves.get(checkedItems.keyAt(i));
                            if (!_cd.getVisumCare().equals(activeUser.getVisum())) {
                                notChangebleCount++;
                            }
                        }
                    }

                    if (notChangebleCount > 0) {//show all disabled
                        for (i = 0; i < menuSize; i++) {
                            mode.getMenu().getItem(i).setEnabled(false);
                        }
                        if ((delete != null) & (deleteIcon != null)) {
                            deleteIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            delete.setIcon(deleteIcon);
                        }
                        if (editIcon != null) {
                            editIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                        }
                        if (change != null) {
                            change.setIcon(editIcon);
                        }

                    } else {
                        for (i = 0; i < menuSize; i++) {
                            mode.getMenu().getItem(i).setEnabled(true);
                        }
                        if (delete != null) {
                            delete.setIcon(deleteIcon);
                        }
                        if (change != null) {
                            change.setIcon(editIcon);
                        }
                    }
                    // Runs after either branch: editing always needs exactly one entry, so edit
                    // ends up disabled whenever several are checked.
                    if (change != null) {
                        change.setEnabled(false);
                    }
                    if (editIcon != null) {
                        editIcon.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    }
                    break;
            }
        }
    }

    /**
     * For edit, the last checked position found wins; edit is enabled only with one check, so it
     * is the only one. For delete, every checked entry is collected.
     */
    private void itemSelected(MenuItem item) {
        int i;
        CurveData curveData = new CurveData();
        ArrayList<CurveData> selectedCurveData = new ArrayList<>();
        SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
        int count = (checkedItems == null) ? 0 : checkedItems.size();

        switch (item.getItemId()) {
            case R.id.menu_edit:
                for (i = 0; i < count; i++) {
                    if (checkedItems.valueAt(i)) {
                        curveData = curves.get(checkedItems.keyAt(i));
                    }
                }
                editPosition(curveData);
                break;
            case R.id.menu_delete:
                for (i = 0; i < count; i++) {
                    if (checkedItems.valueAt(i)) {
                        CurveData cData = curves.get(checkedItems.keyAt(i));
                        selectedCurveData.add(cData);
                    }
                }
                deletePatCurves(selectedCurveData);
                break;
        }
    }

    /**
     * Confirming the dialog calls back onInputChanged, which updates the entry because its valueId
     * is above 0, or inserts it otherwise.
     */
    private void editPosition(CurveData curveData) {
        CurveEditDialogTimePick curveEditDialogTimePick = CurveEditDialogTimePick.newInstance(PatientCurveFragment.this, curveData);
        curveEditDialogTimePick.show(getFragmentManager(), "dialog");
    }

    /**
     * Uses the manager captured in onActivityCreated. Confirming the dialog calls back onDelete.
     */
    private void deletePatCurves(ArrayList<CurveData> patCurves) {
        DeletePatCurveDialog delFragment = DeletePatCurveDialog.newInstance(PatientCurveFragment.this, patCurves);
        delFragment.show(fm, "dialog");
    }

    @Override
    public void onDelete(ArrayList<CurveData> selectedPatCurves) {
        if (!selectedPatCurves.isEmpty()) {
            for (CurveData _curveData : selectedPatCurves) {
                _curveData.setDeleted(true);
                if (!GetData.updatePatCurve(ctx, _curveData)) {
                    onOnlineModeChangedListener.onCurveOnlineModeChanged(false);
                }
            }
            new UpdateContent().execute();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (actionMode != null) {
            actionMode.finish();
        }
    }
}
