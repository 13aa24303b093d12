/*
 * Shows a patient's curve measurements in a swipe-refreshable list, draws a line chart for one
 * curve when a row is tapped, and lets the user add, edit or delete entries. Patient, user and
 * online flag come from the fragment arguments on first creation. Each patient change, mode
 * change, swipe, save or delete reloads through the UpdateContent background task, which fills the
 * shared curves list that the adapter, the chart and the selection code all index by row position.
 * Adding runs through the category dialog and then the time-pick dialog, whose callback writes the
 * entry via GetData, and a failed load or write is reported to the host activity as a switch to
 * offline mode.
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
import ch.ralratec.lefa.itemadapter.CurveDataItemAdapter;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;

import java.util.ArrayList;
import java.util.Date;

import lefa.ralratec.R;

/**
 * Implements the refresh and dialog callbacks so that the dialogs it opens, given this instance,
 * report their results straight back here.
 */
public class CurveFragment extends ListFragment implements
        SwipeRefreshLayout.OnRefreshListener,
        DeletePatCurveDialog.OnDeleteListener,
        CurveEditDialogTimePick.OnInputChangedListener,
        ListDialogCurveCategories.OnCurveCategoriesChangedListener {

    /**
     * Host activity, set in onAttach; it is told false whenever a load or write fails.
     */
    OnOnlineModeChangedListener onOnlineModeChangedListener;
    /**
     * Rows from the last successful load; list positions index directly into it, so it must match
     * the adapter currently shown. Null when there is no patient or the mode is offline.
     */
    ArrayList<CurveData> curves;
    public long userId;
    public String url = "";
    private View view;
    private Patient activePatient;
    private User activeUser;
    private Boolean onlineMode;
    private SwipeRefreshLayout swipeLayout;
    private Context ctx;
    /**
     * Set when multi-select starts; it is finished on patient change and on destroy so that
     * checked positions never point into a reloaded list.
     */
    private ActionMode actionMode;
    /**
     * Captured in onActivityCreated and used to show the delete dialog.
     */
    private FragmentManager fm;

    public CurveFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment CurveFragment.
     */
    public static CurveFragment newInstance(Bundle bundle) {
        // The arguments are read later in onActivityCreated under the keys CaseId, UserId,
        // OnlineMode and UrlLefa.
        CurveFragment fragment = new CurveFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * With a patient and an attached activity, any open selection is closed and a reload starts;
     * otherwise the list is cleared and activePatient keeps its previous value.
     */
    public void setPatient(Patient patient) {
        if ((patient != null) & (getActivity() != null)) {
            activePatient = patient;
            if (actionMode != null) {
                actionMode.finish();
            }
            new UpdateContent().execute();
        } else {
            setListAdapter(null);
        }
    }

    /**
     * Stores the mode and reloads only when != finds it different from the one already held, so
     * repeated calls with the same object start no extra load.
     */
    public void setOnlineMode(Boolean mode) {
        if (onlineMode != mode) {
            onlineMode = mode;
            new UpdateContent().execute();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        //Check if the host activity has implemented the OnOnlineModeChangedListener interface.
        try {
            // The cast fails unless the host implements the interface; the exception is rethrown
            // with a message naming the context.
            onOnlineModeChangedListener = (OnOnlineModeChangedListener) context;
        } catch (ClassCastException e) {
            // If the activity has not implemented the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement OnOnlineModeChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_list_graphic, container, false);

        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.curve_title));
        ((LinearLayout) view.findViewById(R.id.search_view)).setVisibility(View.GONE);
        // Tapping the add button opens the curve category dialog through addCurve.
        ImageButton addNewButton = (ImageButton) view.findViewById(R.id.imageButton);
        addNewButton.setVisibility(View.VISIBLE);
        addNewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addCurve();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The application context is used for the adapter, the GetData writes and the chart views.
        ctx = getActivity().getApplicationContext();

        // SwipeRefreshLayout
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Scheme colors for animation
        swipeLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // implement setOnRefreshListener event on SwipeRefreshLayout
        swipeLayout.setOnRefreshListener(this);

        // On a restore nothing is read or loaded here, so the list stays empty until setPatient,
        // setOnlineMode or a swipe starts UpdateContent.
        if (savedInstanceState == null) {
            // Any exception here, such as a missing arguments bundle, is swallowed, and the load
            // below still runs with whatever fields were already set.
            try {
                // Gets the fragment arguments
                long caseId = getArguments().getLong("CaseId", 0);
                // The default 0 means no case id was given, and activePatient is then left as it
                // was.
                if (caseId > 0) {
                    activePatient = GetData.getPatientDetails(getContext(), caseId);
                }
                // This local variable shadows the public userId field, which stays unchanged.
                long userId = getArguments().getLong("UserId", 0);
                if (userId > 0) {
                    activeUser = GetData.getUser(getContext(), userId);
                }

                onlineMode = getArguments().getBoolean("OnlineMode", true);
                url = getArguments().getString("UrlLefa", "");
            } catch (Exception ignored) {
            }
            new UpdateContent().execute();
        }

        fm = getFragmentManager();
        // A long press starts a modal action mode handled by ModeCallback, in which several rows
        // can be checked.
        getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);

        getListView().setMultiChoiceModeListener(new ModeCallback());
    }


    /**
     * Collects, in list order, every row sharing the tapped row's curve id and plots its value
     * against days. The chart is hidden when the row is not flagged for the chart or fewer than
     * two points exist.
     */
    private void setGraph(int position) {
        CurveData curve = curves.get(position);
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.graph);
        // The old chart is removed first so that only one graph is ever shown.
        layout.removeAllViews();
        if (curve.isInChart()) {
            long id = curve.getCurveId();
            ArrayList<CurveData> graph = new ArrayList<>();
            for (CurveData curveData : curves) {
                if (curveData.getCurveId() == id) {
                    graph.add(curveData);
                }
            }
            if (graph.size() > 1) {
                GraphView.GraphViewData[] seriesData = new GraphView.GraphViewData[graph.size()];
                for (int iData = 0; iData < graph.size(); iData++) {
                    // Reads the group from its end, so x is the whole number of days from the
                    // group's last row. For example, if the last row is at time T and the other
                    // two are at T+3 days and T+5 days, x runs 0, 3, 5; integer division
                    // truncates, so 36 hours gives 1.
                    long val = (graph.get(graph.size() - 1 - iData).getDate().getTime() - graph.get(graph.size() - 1).getDate().getTime()) / (24 * 60 * 60 * 1000);
                    seriesData[iData] = new GraphView.GraphViewData(val, graph.get(graph.size() - 1 - iData).getValueNum());
                }
                GraphViewSeries curveSeries = new GraphViewSeries(seriesData);
                // The chart title is taken from the first collected row's curve name.
                GraphView graphView = new LineGraphView(ctx, graph.get(0).getCurveName());
                graphView.getGraphViewStyle().setHorizontalLabelsColor(Color.BLACK);
                graphView.getGraphViewStyle().setVerticalLabelsColor(Color.BLACK);
                graphView.getGraphViewStyle().setTextSize(getResources().getDimension(R.dimen.graphic_text));
                ((LineGraphView) graphView).setDrawDataPoints(false);
                ((LineGraphView) graphView).setDataPointsRadius(15f);
                graphView.addSeries(curveSeries); // data
                layout.addView(graphView);
                layout.setVisibility(View.VISIBLE);
            } else {
                layout = (LinearLayout) view.findViewById(R.id.graph);
                layout.setVisibility(View.GONE);
            }
        } else {
            layout = (LinearLayout) view.findViewById(R.id.graph);
            layout.setVisibility(View.GONE);
        }

    }

    @Override
    public void onRefresh() {

        // The indicator is shown for a fixed two seconds and then hidden before the reload starts,
        // so it does not track the load itself.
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
        // Draws the chart for the tapped row's curve; it is hidden again on the next reload.
        setGraph(position);
    }

    private void addCurve() {
        // The curve dialog lists the patient's curves, so without a patient nothing opens.
        if (activePatient == null) {
            return;
        }
        ListDialogCurveCategories editDialogFragment = ListDialogCurveCategories.newInstance(this, activePatient);
        editDialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
    }

    @Override
    public void onInputChanged(CurveData input, Boolean isnew) {
        Boolean success;
        if (input.getValueId() > 0) {
            success = GetData.updatePatCurve(ctx, input);
            if (!success) {
                onOnlineModeChangedListener.onCurveOnlineModeChanged(false);
            }
        } else {
            success = GetData.insertPatCurve(ctx, input);
            if (!success) {
                onOnlineModeChangedListener.onCurveOnlineModeChanged(false);
            }
        }
        new UpdateContent().execute();
    }


    @Override
    public void onCurveChanged(Curve curve) {
        //input new Value
        CurveData input = new CurveData();
        input.setCaseId(activePatient.getCaseId());
        input.setCurveName(curve.getCurveName());
        input.setCurveUnit(curve.getCurveUnit());
        input.setCurveId(curve.getCurveId());
        input.setVisumCare(activeUser.getVisum());
        input.setValueNum(0.0);
        input.setDate(new Date());
        CurveEditDialogTimePick calertDialog = CurveEditDialogTimePick.newInstance(this, input);
        calertDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Takes an action for the item which was selected in the action mode menu.
     *
     * @param item the item which was selected
     */
    private void itemSelected(MenuItem item) {
        // Stays an empty placeholder when no row is checked.
        CurveData editEntry = new CurveData();
        ArrayList<CurveData> deleteEntryList = new ArrayList<>();
        SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
        int checkedItemsCount = (checkedItems == null) ? 0 : checkedItems.size();
        switch (item.getItemId()) {
            case R.id.menu_edit:
                // If several rows are checked, the last checked position wins; the action mode
                // disables edit for more than one row.
                for (int iItem = 0; iItem < checkedItemsCount; iItem++) {
                    if (checkedItems.valueAt(iItem)) {
                        editEntry = curves.get(checkedItems.keyAt(iItem));
                    }
                }
                editPosition(editEntry);
                break;
            case R.id.menu_delete:
                // Every checked row goes into one list, so a single dialog confirms all deletions.
                for (int iItem = 0; iItem < checkedItemsCount; iItem++) {
                    if (checkedItems.valueAt(iItem)) {
                        deleteEntryList.add(curves.get(checkedItems.keyAt(iItem)));
                    }
                }
                deletePatCurves(deleteEntryList);
                break;
        }
    }

    /**
     * Starts the CurveEditDialogTimePick for the given item.
     *
     * @param item item which is added / edited
     */
    private void editPosition(CurveData item) {
        // The same dialog used for new entries, so the changes also return through onInputChanged.
        CurveEditDialogTimePick calertDialog = CurveEditDialogTimePick.newInstance(this, item);
        calertDialog.show(getFragmentManager(), "dialog");
    }

    /**
     * Opens the DeletePatCurveDialog for the given items.
     *
     * @param deletes items which are removed from the list
     */
    private void deletePatCurves(ArrayList<CurveData> deletes) {
        DeletePatCurveDialog dialog = DeletePatCurveDialog.newInstance(this, deletes);
        dialog.show(fm, "dialog");
    }

    @Override
    public void onDelete(ArrayList<CurveData> deletes) {
        // Entries are not removed; each is flagged deleted and written as an update. Each failure
        // reports offline, but the remaining entries are still written, and the list reloads once
        // at the end. An empty list does nothing and starts no reload.
        if (!deletes.isEmpty()) {
            for (CurveData deleteEntry : deletes) {
                deleteEntry.setDeleted(true);
                boolean success = GetData.updatePatCurve(ctx, deleteEntry);
                if (!success) {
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


    /**
     * Implemented by the host activity, which is checked in onAttach.
     */
    public interface OnOnlineModeChangedListener {
        void onCurveOnlineModeChanged(Boolean onlineMode);
    }

    /**
     * Loads the curve rows off the UI thread into the shared curves field and then rebuilds the
     * adapter on the UI thread. The integer result is always 1.
     */
    private class UpdateContent extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... arg0) {
            // Allows every StrictMode action on this thread, so the network fetch here raises no
            // policy violation.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            if (activePatient != null) {
                // The request URL is the base from CombinedView, then CurveDataList/, then the
                // patient's external case id.
                String caseUrl = CombinedView.getUrlCare() + "CurveDataList/" + activePatient.getExtCaseId();
                if (onlineMode) {
                    try {
                        curves = GetData.getPatCurveDataList(caseUrl);
                    } catch (Exception ignored) {
                        onOnlineModeChangedListener.onCurveOnlineModeChanged(false);
                    }
                } else {
                    curves = null;
                }
            } else {
                curves = null;
            }
            return 1;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Integer result) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            try {
                // The chart is hidden on every reload because row positions may have changed.
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.graph);
                layout.setVisibility(View.GONE);
                // A null list leaves the fragment with no adapter, so it shows no rows.
                if (curves != null) {
                    CurveDataItemAdapter adapter = new CurveDataItemAdapter(ctx, R.layout.pat_curve_multicolumns, curves);
                    setListAdapter(adapter);
                } else {
                    setListAdapter(null);
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Drives the multi-select action bar: it inflates the edit and delete menu and enables or
     * greys out its items as rows are checked.
     */
    private class ModeCallback implements AbsListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Kept so that setPatient and onDestroy can close the mode.
            actionMode = mode;
            mode.setTitle(getString(R.string.actionmode_title));
            getActivity().getMenuInflater().inflate(R.menu.pat_curve_context_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        /**
         * Runs the action and then finishes the mode, which clears the selection.
         */
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            itemSelected(item);
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            int selectedCount = getListView().getCheckedItemCount();
            MenuItem deleteItem = mode.getMenu().findItem(R.id.menu_delete);
            MenuItem editItem = mode.getMenu().findItem(R.id.menu_edit);
            Drawable editDrawable = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_edit);
            Drawable deleteDrawable = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_delete);
            int menuSize = mode.getMenu().size();
            SparseBooleanArray checkedItems = getListView().getCheckedItemPositions();
            int checkedItemsCount = (checkedItems == null) ? 0 : checkedItems.size();
            switch (selectedCount) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setSubtitle(getString(R.string.actionmode_one_selected));
                    // Placeholder until the loop finds the one checked position.
                    CurveData selectedItem = new CurveData();
                    for (int iItem = 0; iItem < checkedItemsCount; iItem++) {
                        if (checkedItems.valueAt(iItem)) {
                            selectedItem = curves.get(checkedItems.keyAt(iItem));
                        }
                    }
                    // A row entered under the current user's visum enables all items and restores
                    // the normal icons.
                    if (selectedItem.getVisumCare().equals(activeUser.getVisum())){
                        if (editItem != null) {
                            editItem.setEnabled(true);
                            editItem.setIcon(editDrawable);
                        }
                        if (deleteItem != null) {
                            deleteItem.setIcon(deleteDrawable);
                        }
                        for (int iItem = 0; iItem < menuSize; iItem++) {
                            mode.getMenu().getItem(iItem).setEnabled(true);
                        }
                    } else {
                        // A row from another visum disables every item and tints both icons grey;
                        // mutate keeps the tint from reaching other users of the same drawable.
                        for (int iItem = 0; iItem < menuSize; iItem++) {
                            mode.getMenu().getItem(iItem).setEnabled(false);
                        }
                        if (editDrawable != null) {
                            editDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            editItem.setIcon(editDrawable);
                        }
                        if ((deleteDrawable != null) & (deleteItem != null)) {
                            deleteDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            deleteItem.setIcon(deleteDrawable);
                        }

                    }
                    break;
                default:
                    // With several rows checked, edit is always disabled below. Delete is disabled
                    // and grey if any checked row has another visum.
                    mode.setSubtitle(selectedCount + " " + getString(R.string.actionmode_more_selected));
                    // Counts the checked rows entered under another visum. For example, with three
                    // rows checked and one from another user, the count is 1 and every item is
                    // disabled.
                    int otherVisane = 0;
                    for (int iItem = 0; iItem < checkedItemsCount; iItem++) {
                        if (checkedItems.valueAt(iItem)) {
                            if (!curves.get(checkedItems.keyAt(iItem)).getVisumCare().equals(activeUser.getVisum())) {
                                otherVisane++;
                            }
                        }
                    }
                    if (otherVisane > 0) {
                        for (int iItem = 0; iItem < menuSize; iItem++) {
                            mode.getMenu().getItem(iItem).setEnabled(false);
                        }
                        if ((deleteDrawable != null) & (deleteItem != null)) {
                            deleteDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                            deleteItem.setIcon(deleteDrawable);
                        }
                        if (editDrawable != null)
                            editDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                        if (editItem != null) {
                            editItem.setIcon(editDrawable);
                        }
                    } else {
                        for (int iItem = 0; iItem < menuSize; iItem++) {
                            mode.getMenu().getItem(iItem).setEnabled(true);
                        }
                        if (deleteItem != null) {
                            deleteItem.setIcon(deleteDrawable);
                        }
                        if (editItem != null) {
                            editItem.setIcon(editDrawable);
                        }
                    }
                    // Applied after both branches, so with more than one row edit ends up disabled
                    // even when every row is the user's own.
                    if (editItem != null) {
                        editItem.setEnabled(false);
                    }
                    if (editDrawable != null)
                        editDrawable.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

}
