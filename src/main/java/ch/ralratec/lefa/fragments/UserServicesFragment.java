/*
 * Shows one user's recorded patient services as a list, filtered by the tab the host activity
 * opened it with, and lets the user add, edit, delete, move, change or split their own entries.
 * Menu actions and row clicks open dialogs. Those dialogs call back into the listener methods
 * here, which write through GetData or DataHandling, recalculate times when needed and rebuild the
 * list through textChanged. Every list action looks up entries in patServices by list position, so
 * that list must always be the same list the adapter shows. Failed writes are reported to the host
 * activity as a switch to offline mode.
 */
package ch.ralratec.lefa.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.PatService;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.Service;
import ch.ralratec.lefa.data.DataHandling;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.fragments.dialogs.DeletePatServiceDialog;
import ch.ralratec.lefa.fragments.dialogs.EntryDialogTimePick;
import ch.ralratec.lefa.fragments.dialogs.ListDialog;
import ch.ralratec.lefa.fragments.dialogs.ListDialogChangeService;
import ch.ralratec.lefa.fragments.dialogs.ListDialogSplitServices;
import ch.ralratec.lefa.itemadapter.UserServiceItemAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import lefa.ralratec.R;

/**
 * Each implemented listener interface is a callback from one of the dialogs this fragment opens,
 * with the fragment itself as the target.
 */
public class UserServicesFragment extends ListFragment implements EntryDialogTimePick.OnInputChangedListener,
        DeletePatServiceDialog.OnDeleteListener, ListDialog.OnServiceMovedListener, ListDialogChangeService.OnServiceChangedListener, ListDialogSplitServices.OnServiceSplitListener {
    /**
     * Static, so it is shared by every instance and set again from CombinedView each time a view
     * is created; onServiceMoved passes it to the remote move call.
     */
    public static String url = "";

    View view;
    /**
     * Entries in list order: index i is row i of the adapter, and the selection code and
     * editPosition depend on that.
     */
    private ArrayList<PatService> patServices;
    public long userId;
    public int organisationUnitId;
    /**
     * Static like url, so the most recently created view decides which filter textChanged applies
     * for all instances.
     */
    public static int tabPosition;
    private Context ctx;
    private FragmentManager fm;
    private ListView lv;
    /**
     * The host activity, set in onAttach; used only to report that a write failed and the fragment
     * switched to offline mode.
     */
    OnOnlineModeChangedListener onOnlineModeChangedListener;

    public interface OnOnlineModeChangedListener {
        void onUserServiceOnlineModeChanged(Boolean on);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement the interface; otherwise the cast fails and is
            // rethrown with a message naming the context.
            onOnlineModeChangedListener = (OnOnlineModeChangedListener) context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnOnlineModeChangedListener");
        }
    }

    /**
     * create the view with the adequate list of fields
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.user_services_list, container, false);
        // The activity's intent must carry extras, because b is used without a null check.
        Bundle b = getActivity().getIntent().getExtras();
        tabPosition = b.getInt("TAB_IDENTIFIER");
        organisationUnitId = b.getInt("ORGANISATION_UNIT");
        userId = b.getLong("USERID");
        this.url = CombinedView.getUrlLefa();
        // tell the fragment, that it has an menu
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstance) {
        super.onActivityCreated(savedInstance);
        // The application context outlives this fragment's activity and is the one used for all
        // data access and toasts here.
        ctx = getActivity().getApplicationContext();

        if (ctx != null) {
            SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx);
            mySharedPreferences.getBoolean("prefs_show_date",false);
        }

        lv = getListView();
        if (lv != null) {
            // Multiple modal choice starts a contextual action bar on long press, and ModeCallback
            // manages its items while rows are checked.
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            getListView().setMultiChoiceModeListener(new ModeCallback());
        }

        fm = getFragmentManager();
        // Runs last because textChanged needs ctx, which is set just above, and a list view that
        // already exists.
        textChanged();
    }

    /**
     * add menu (menu for day overview is removed, not needed here)
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.removeItem(R.id.day_overview);
        // one menu item per service of the organisation unit, the negated service id is the item id
        ArrayList<HashMap<String, String>> list = GetData.getList(ctx, organisationUnitId, "", Constants.SERVICES_LIST_NOPATIENT);
        for (int i = 0; i < list.size(); i++) {
            // For example, a row with ServiceId "7" becomes menu item id -7 at position i;
            // onOptionsItemSelected later turns -7 back into service 7.
            MenuItem addservice = menu.add(0, Integer.parseInt(list.get(i).get("ServiceId")) * -1, i, list.get(i).get("ServiceName"));
            addservice.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    /**
     * opens the entry dialog for a new service chosen from the menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only the service items added above have negative ids, so positive ids return false and
        // are left to other handlers.
        if (id < 0) {
            // The -1 ids and the null patient mark a new entry with no patient or case, and the
            // time of service and time of documentation both start as now.
            PatService patService = new PatService(ctx, id * -1);
            patService.setPatServiceId(-1L);
            patService.setUser(GetData.getUser(ctx, userId));
            patService.setCaseId(-1L);
            patService.setPatient(null);
            patService.setTimeOfService(new Date());
            patService.setTimeOfDocumentation(new Date());
            EntryDialogTimePick inputDialog = EntryDialogTimePick.newInstance(this, patService);
            inputDialog.show(fm, "dialog");
            return true;
        }
        return false;
    }

    /**
     * Keeps the action bar items in line with the selection: the items are enabled only when every
     * checked entry belongs to userId, and edit and split only for a single selection.
     */
    private class ModeCallback implements ListView.MultiChoiceModeListener {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.setTitle(getString(R.string.actionmode_title));
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.pat_service_context_menu, menu);
            // hide the moving items
            MenuItem moveServiceItem = menu.findItem(R.id.move_service);
            // Moving is hidden from this action bar, although itemSelected still handles the
            // move_service id.
            moveServiceItem.setVisible(false);
            return true;
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The selection has to be read before mode.finish(), since ending the action mode
            // clears the checked rows.
            itemSelected(item);
            // Action picked, so close the CAB
            mode.finish();
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            final int checkedCount = lv.getCheckedItemCount();
            MenuItem splitServiceItem = mode.getMenu().findItem(R.id.split_service);
            MenuItem editServiceItem = mode.getMenu().findItem(R.id.menu_edit);
            MenuItem deleteServiceItem = mode.getMenu().findItem(R.id.delete);

            // Fresh drawables are loaded on every selection change, so a grey filter from an
            // earlier call does not carry over to the enabled state.
            Drawable unlockedEdit = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_edit);
            Drawable unlockedDelete = ContextCompat.getDrawable(getActivity(), android.R.drawable.ic_menu_delete);

            final int menuSize = mode.getMenu().size();
            // This array can also hold positions with a false value, for example rows checked and
            // then unchecked, so each loop below tests valueAt before using keyAt.
            SparseBooleanArray checkedPositions = lv.getCheckedItemPositions();
            switch (checkedCount) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setSubtitle(getString(R.string.actionmode_one_selected));
                    PatService patService = new PatService();
                    // With exactly one row checked, only one position has a true value, so
                    // patService ends up as that row's entry.
                    for (int i = 0; i < checkedPositions.size(); i++) {
                        if (checkedPositions.valueAt(i)) {
                            patService = patServices.get(checkedPositions.keyAt(i));
                        }
                    }
                    if (patService.getUser().getUserId() == userId) {
                        editServiceItem.setEnabled(true);
                        editServiceItem.setIcon(unlockedEdit);
                        deleteServiceItem.setIcon(unlockedDelete);
                        // all items are active for a service of the user
                        for (int i = 0; i < menuSize; i++) {
                            mode.getMenu().getItem(i).setEnabled(true);
                        }
                        // split is only possible for services with time relevance 1
                        long serviceId = patService.getService().getServiceId();
                        // The service time relevance is read again through GetData by service id,
                        // not from the cached Service object.
                        if (GetData.getServiceTimeRelevant(ctx, serviceId) == 1 ) {
                            splitServiceItem.setEnabled(true);
                        } else {
                            splitServiceItem.setEnabled(false);
                        }
                    } else {
                        // all items are disabled because user has no rights to modify services of other users
                        int i;
                        for (i = 0; i < menuSize; i++) {
                            mode.getMenu().getItem(i).setEnabled(false);
                        }
                        // mutate() gives this drawable its own state, so the grey filter does not
                        // tint other uses of the same system icon.
                        unlockedDelete.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                        deleteServiceItem.setIcon(unlockedDelete);
                        unlockedEdit.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                        editServiceItem.setIcon(unlockedEdit);
                    }
                    break;
                default:
                    mode.setSubtitle(checkedCount + " " + getString(R.string.actionmode_more_selected));
                    PatService pat;
                    // Counts checked entries owned by someone else. For example, three checked
                    // rows with one of them foreign gives userFails 1, and every item is disabled.
                    int userFails = 0;
                    for (int i = 0; i < checkedPositions.size(); i++) {
                        if (checkedPositions.valueAt(i)) {
                            pat = patServices.get(checkedPositions.keyAt(i));
                            if (userId != pat.getUser().getUserId()) {
                                userFails++;
                            }
                        }
                    }
                    // all items are disabled if any selected service belongs to another user
                    if (userFails > 0) {
                        int i;
                        for (i = 0; i < menuSize; i++) {
                            mode.getMenu().getItem(i).setEnabled(false);
                        }
                        unlockedDelete.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                        deleteServiceItem.setIcon(unlockedDelete);
                        unlockedEdit.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                        editServiceItem.setIcon(unlockedEdit);
                    } else {
                        for (int i = 0; i < menuSize; i++) {
                            mode.getMenu().getItem(i).setEnabled(true);
                        }
                        deleteServiceItem.setIcon(unlockedDelete);
                        editServiceItem.setIcon(unlockedEdit);
                    }
                    // cannot split services in multiple view
                    splitServiceItem.setEnabled(false);
                    editServiceItem.setEnabled(false);                              // cannot edit services in multiple view
                    // This runs in both branches, so with two or more rows checked the edit icon
                    // is always grey, even for the user's own entries.
                    unlockedEdit.mutate().setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
                    editServiceItem.setIcon(unlockedEdit);
            }
        }
    }

    /**
     * Carries out the chosen action on the checked rows. Delete and move act on the whole
     * selection, but only when no entry is foreign. Edit and split each act on a single entry.
     */
    private void itemSelected(MenuItem item) {
        PatService patService = new PatService();
        SparseBooleanArray checkedPositions = lv.getCheckedItemPositions();
        // Set only when split is chosen with more than one row checked.
        Boolean wrong = false;
        // Despite its name, this list also collects the entries to move.
        ArrayList<PatService> patServiceListDelete = new ArrayList<>();
        final int checkedCount = lv.getCheckedItemCount();

        switch (item.getItemId()) {
            case R.id.delete:
                int userFailsDel = 0;
                for (int i = 0; i < checkedPositions.size(); i++) {
                    if (checkedPositions.valueAt(i)) {
                        PatService pat = patServices.get(checkedPositions.keyAt(i));
                        if (userId == pat.getUser().getUserId()) {
                            patServiceListDelete.add(pat);
                        } else {
                            userFailsDel++;
                        }
                    }
                }
                // If any entry is foreign, nothing is deleted, not even the user's own ones, and
                // the toast text depends on whether one or several rows were checked.
                if (userFailsDel != 0) {
                    if (checkedCount == 1) {
                        Toast.makeText(ctx, R.string.not_delete, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ctx, R.string.items_not_delete, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    deletePatServices(patServiceListDelete);
                }
                break;
            case R.id.move_service:
                int userFailsMov = 0;
                for (int i = 0; i < checkedPositions.size(); i++) {
                    if (checkedPositions.valueAt(i)) {
                        PatService patServ = patServices.get(checkedPositions.keyAt(i));
                        if (userId == patServ.getUser().getUserId()) {
                            patServiceListDelete.add(patServ);
                        } else {
                            userFailsMov++;
                        }
                    }
                }
                // As with delete, one foreign entry blocks the whole move.
                if (userFailsMov != 0) {
                    if (checkedCount == 1) {
                        Toast.makeText(ctx, R.string.not_modify, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(ctx, R.string.items_not_modify, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    ListDialog listDialog = ListDialog.newInstance(this, patServiceListDelete, organisationUnitId);
                    listDialog.show(fm, "dialog");
                }
                break;
            case R.id.menu_edit:
                // If several rows are checked, the last checked position wins. The action bar
                // disables edit in that case, but this loop does not check the count.
                for (int i = 0; i < checkedPositions.size(); i++) {
                    if (checkedPositions.valueAt(i)) {
                        patService = patServices.get(checkedPositions.keyAt(i));
                    }
                }
                if (userId == patService.getUser().getUserId()) {
                    ListDialogChangeService changeService = ListDialogChangeService.newInstance(this, patService, organisationUnitId);
                    changeService.show(fm, "dialog");
                } else {
                    Toast.makeText(ctx, R.string.not_modify, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.split_service:
                // only a single service can be split
                if (checkedCount == 1) {
                    for (int i = 0; i < checkedPositions.size(); i++) {
                        if (checkedPositions.valueAt(i)) {
                            patService = patServices.get(checkedPositions.keyAt(i));
                        }
                    }
                    if (userId == patService.getUser().getUserId()) {
                        ListDialogSplitServices splitService = ListDialogSplitServices.newInstance(this, patService, organisationUnitId);
                        splitService.show(fm, "dialog");
                    } else {
                        Toast.makeText(ctx, R.string.not_modify, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    wrong = true;
                }
                if (wrong) {
                    Toast.makeText(ctx, "Kein teilen möglich!!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * deletes all services marked in List
     */
    private void deletePatServices(ArrayList<PatService> patServiceListDelete) {
        // Nothing is deleted here; the dialog confirms the deletion and then calls onDelete with
        // the same list.
        DeletePatServiceDialog inputDialog = DeletePatServiceDialog.newInstance(this, patServiceListDelete);
        inputDialog.show(fm, "dialog");
    }

    /**
     * method to update user services
     */
    public void textChanged() {
        // A new list replaces the old one on every call, so positions line up again with the new
        // adapter.
        patServices = new ArrayList<>();
        int layout = R.layout.fragment_user_services_item;

        // A tabPosition that matches no case leaves the list empty, so no adapter is set.
        switch (tabPosition) {

            // all services of the user
            case Constants.TAB_USERSERVICES:
                // The first three tabs load the same full service list of the user and differ only
                // in how they filter it by the service's time relevance.
                DataHandling dataHandling = new DataHandling(ctx);
                ArrayList<PatService> allServices = dataHandling.getAllUserServiceList(userId);
                for (PatService patService : allServices) {
                    patServices.add(patService);
                }
                break;

            // time relevant services and services without patient
            case Constants.TAB_TIME_USERSERVICES:
                DataHandling dataHand = new DataHandling(ctx);
                ArrayList<PatService> allUserServicesTime = dataHand.getAllUserServiceList(userId);
                for (PatService pat : allUserServicesTime) {
                    // Accepted: relevance 1, or relevance 0 with noPatient set. For example,
                    // relevance 0 with a patient and relevance 2 are both left out. The
                    // non-short-circuit operators give the same result here because the operands
                    // have no side effects.
                    boolean relevantServices = (pat.getService().getTimeRelevant() == 1);
                    boolean patientNotRelevant = (pat.getService().getTimeRelevant() == 0);
                    if (relevantServices | (patientNotRelevant & pat.getService().getNoPatient())) { // zeigt Zeitrelevante oder nicht auf einen Patienten bezogene Leistungen an (= Dienstl.) aber keine ZEitlenkungsleistungen (= nicht zeitrel. und auf einen Patienten bezogen)
                        patServices.add(pat);
                    }
                }
                break;

            // services with time relevance 2
            case Constants.TAB_MATERIAL_USERSERVICES:
                DataHandling dataHandling2 = new DataHandling(ctx);
                ArrayList<PatService> patientRelatedServices = dataHandling2.getAllUserServiceList(userId);
                for (PatService patService : patientRelatedServices) {
                    if (patService.getService().getTimeRelevant() == 2) {
                        patServices.add(patService);
                    }
                }
                break;

            case Constants.TAB_ALL_SERVICES:
                // When the user sees only the preferred catalog, that user's service category is
                // passed as a string; otherwise the category argument is an empty string.
                Boolean showSlave = GetData.getSeesOnlyPreferedCatalog(ctx, userId);
                String srvCat = "";
                if(showSlave) {
                    srvCat =  String.valueOf(GetData.getServiceCategory(ctx,userId));
                }
                // Loads the entries of all users (id -1L), so this tab uses a row layout that also
                // shows the user, and rows of other users can then show up in the selection.
                patServices = GetData.getPatServiceList(getActivity(), -1L, srvCat);
                layout = R.layout.user_services_item_with_user;
                break;
        }
        ListAdapter listAdapter = null;
        // An empty list sets a null adapter instead of an adapter with no rows.
        if (!patServices.isEmpty()) {
            listAdapter = new UserServiceItemAdapter(ctx, layout, patServices);
        }
        setListAdapter(listAdapter);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // A short tap edits one entry directly; a long press starts the multi-choice action bar.
        editPosition(position);
    }

    /**
     * opens the entry dialog for the service at the given position if it belongs to the user
     */
    private void editPosition(int position) {
        PatService patService = patServices.get(position);
        // Only the user's own entries open; the user object is reloaded through GetData before the
        // dialog gets the entry.
        if (userId == patService.getUser().getUserId()) {
            patService.setUser(GetData.getUser(ctx, userId));
            EntryDialogTimePick inputDialog = EntryDialogTimePick.newInstance(this, patService);
            inputDialog.show(fm, "dialog");
        } else {
            Toast.makeText(ctx, R.string.not_modify, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onDelete(ArrayList<PatService> patServiceToDelete) {
        Boolean oneServiceRelevant = false;
        for (PatService pat : patServiceToDelete) {
            // Any deleted entry with time relevance above 0 triggers a single recalculation of the
            // user's times after the loop.
            if (pat.getService().getTimeRelevant() > 0) {
                oneServiceRelevant = true;
            }
            if (!GetData.deletePatService(ctx, pat)) {
                onOnlineModeChangedListener.onUserServiceOnlineModeChanged(false);
            }
        }
        if (oneServiceRelevant) {
            DataHandling recalc = new DataHandling(ctx);
            recalc.recalcTimes(userId);
        }
        updateUserServices();
    }


    @Override
    public void onServiceMoved(ArrayList<PatService> services, Patient patient) {
        for (PatService pat : services) {
            // The case id and patient are set on the entry object before it is written, so both
            // the remote and the local move store the new patient.
            pat.setCaseId(patient.getCaseId());
            pat.setPatient(patient);
            // Remote moves happen only with both online mode and auto sync on; offline, auto sync
            // is not asked (it is unset in a process that has not started the main screen).
            if (CombinedView.getOnlineMode() && CombinedView.getAutoSync()) {
                if (!GetData.moveServiceRecord(url, pat)) {
                    onOnlineModeChangedListener.onUserServiceOnlineModeChanged(false);
                    // After a failed remote move the entry is stored locally, so the move is still
                    // kept while offline.
                    GetData.moveServiceRecord(ctx, pat);
                    Toast.makeText(ctx, R.string.lost_connection, Toast.LENGTH_SHORT).show();
                }
            } else {
                GetData.moveServiceRecord(ctx, pat);
            }
        }
        updateUserServices();
    }

    private void updateUserServices() {
        // The refresh goes to whichever fragment the manager holds under this id; if none is
        // found, no list is rebuilt.
        UserServicesFragment list = (UserServicesFragment) fm.findFragmentById(R.id.UserServicesFragment);
        if (list != null) {
            list.textChanged();
        }
    }


    @Override  // changes the service itself
    public void onServiceChanged(PatService changeService, Service selectedService) {
        // The service change is stored by deleting the entry and inserting it again with the new
        // service and its unit; each failed step reports offline mode separately.
        changeService.setService(selectedService);
        changeService.setUnit(selectedService.getUnit());
        boolean isChangeOk = GetData.deletePatService(ctx, changeService);
        if (!isChangeOk) {
            onOnlineModeChangedListener.onUserServiceOnlineModeChanged(false);
        }
        isChangeOk = GetData.insertPatService(ctx, changeService);
        if (!isChangeOk) {
            onOnlineModeChangedListener.onUserServiceOnlineModeChanged(false);
        }
        DataHandling recalc = new DataHandling(ctx);
        // Times are always recalculated here, whatever the time relevance of the old or new
        // service.
        recalc.recalcTimes(userId);
        updateUserServices();
    }

    @Override
    public void onServiceSplit(PatService serviceToSplit, Service targetService) {
        DataHandling dataHandling = new DataHandling(ctx);
        // The list is rebuilt only when the split succeeds; on failure the list stays as it was.
        Boolean splitSuccess = dataHandling.splitPatService(serviceToSplit, targetService);

        if (splitSuccess) {
            updateUserServices();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passes this instance to each dialog's static updateListener, so dialogs that are still
        // open send their callbacks to the fragment that is resumed now.
        DeletePatServiceDialog.updateListener(this);
        ListDialog.updateListener(this);
        ListDialogChangeService.updateListener(this);
        ListDialogSplitServices.updateListener(this);
        EntryDialogTimePick.updateListener(this);
    }

    @Override
    public void onInputChanged(ArrayList<PatService> input, Boolean newService) {
        // newService tells the loop whether to insert or update; every entry in input gets the
        // same treatment.
        for (PatService pat : input) {
            if (newService) {
                if (!GetData.insertPatService(ctx, pat)) {
                    onOnlineModeChangedListener.onUserServiceOnlineModeChanged(false);
                }
            } else {
                if (!GetData.updatePatService(ctx, pat)) {
                    onOnlineModeChangedListener.onUserServiceOnlineModeChanged(false);
                }
            }
        }
        // input must not be empty. Whether times are recalculated depends only on the first
        // entry's service, so the entries of one call are taken to share that setting.
        if (input.get(0).getService().getTimeRelevant() > 0) {
            DataHandling recalc = new DataHandling(ctx);
            recalc.recalcTimes(userId);
        }
        updateUserServices();
    }
}
