/*
 * Shows the service catalog as a list that is filtered by a category button and a search field.
 * Picking an entry opens a time-pick dialog that records a service for the current patient.
 * onActivityCreated loads the user, patient and default category from the arguments. setPatient
 * and onOKPressed rebuild the category list (updateCatalog) and then the service list
 * (textChanged, through the TextChanged task). serviceCategoryId drives which services are listed,
 * and the list positions index into the shared services list. Dialog results come back in
 * onInputChanged, which writes them through GetData and refreshes the patient services fragment. A
 * multi-choice action mode adds or removes selected services in the patient's favorites string.
 */
package ch.ralratec.lefa.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.PatService;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.Service;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.data.DataHandling;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.fragments.dialogs.AlertDialogFragment;
import ch.ralratec.lefa.fragments.dialogs.EntryDialogTimePick;
import ch.ralratec.lefa.itemadapter.ServiceItemAdapter;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import lefa.ralratec.R;

public class CatalogFragment extends ListFragment implements EntryDialogTimePick.OnInputChangedListener,
        View.OnClickListener, AlertDialogFragment.OnOKPressedListener {

    /**
     * 0 lists all categories in catList, -1 is the "Favoriten" entry added by updateCatalog, and a
     * positive value is a single category. TextChanged branches on this value.
     */
    private int serviceCategoryId = 0;
    private boolean firstLoading = true;
    private View view;
    private EditText mUserText;
    /**
     * Last text searched through the watcher. A watcher callback carrying the same text runs no
     * new query, and a new instance puts this text back into the field.
     */
    private String searchText = "";
    public int organisationUnitId;
    private Button bt;
    private long userId;
    private User user;
    private Patient patient;
    /**
     * Read from the preference prefs_favorites_patient. When set, the favorites category lists the
     * patient's favorites and the action mode offers the favorites menu; otherwise favorites are
     * the user's.
     */
    private boolean patientFavorites;

    /**
     * Maps with the keys CategoryId and CategoryName. The category dialog receives this list, and
     * category 0 joins all of its ids into one filter.
     */
    private ArrayList<HashMap<String, String>> catList = new ArrayList<>();

    OnOnlineModeChangedListener onOnlineModeChangedListener;
    OnFinishedLoadingListener onFinishedLoadingListener;

    /**
     * Result of the last TextChanged run. List positions from clicks and checked items index into
     * it, so it has to match the adapter currently shown.
     */
    private ArrayList<Service> services;

    public interface OnOnlineModeChangedListener {
        void onCatalogOnlineModeChanged(Boolean isOnline);
    }

    @Override
    public void onOKPressed(HashMap<String, String> selSvcCatalog) {
        // Picking "Favoriten" yields -1 here, which selects the favorites branch in TextChanged.
        serviceCategoryId = Integer.parseInt(selSvcCatalog.get("CategoryId"));
        if (!bt.getText().toString().equals(selSvcCatalog.get("CategoryName")))
            bt.setText(selSvcCatalog.get("CategoryName"));

        // Needs patient to be set. The category list is rebuilt first, then the services are
        // searched again with the current text.
        updateCatalog(patient.getCaseId());
        textChanged(mUserText.getText().toString());
    }

    public void setPatient(Patient patient) {
        // Both sides are evaluated. Passing null, or the patient already shown, clears the list
        // instead of reloading it.
        if (patient != this.patient & patient != null) {
            this.patient = patient;
            updateCatalog(this.patient.getCaseId());
            textChanged(mUserText.getText().toString());
        } else
            setListAdapter(null);
    }

    public interface OnFinishedLoadingListener {
        void onCatalogFinishedLoading(CatalogFragment catalogFragment);
    }

    @Override
    public void onInputChanged(ArrayList<PatService> patServices, Boolean insert) {
        if (CombinedView.getActionMode() != null)
            CombinedView.getActionMode().finish();

        for (PatService patS : patServices) {
            if (insert) {
                if (!GetData.insertPatService(getContext(), patS))
                    onOnlineModeChangedListener.onCatalogOnlineModeChanged(false);
            } else {
                if (!GetData.updatePatService(getContext(), patS))
                    onOnlineModeChangedListener.onCatalogOnlineModeChanged(false);
            }
        }

        // Only the first entry's service is checked. A positive time relevance makes DataHandling
        // recalculate this user's times before the patient services view is refreshed.
        if (patServices.get(0).getService().getTimeRelevant() > 0) {
            DataHandling dw = new DataHandling(getContext());
            dw.recalcTimes(userId);
        }

        updatePatServices();
    }

    //region Fragment Functions
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            onOnlineModeChangedListener = (OnOnlineModeChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnOnlineModeChangedListener");
        }

        try {
            onFinishedLoadingListener = (OnFinishedLoadingListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFinishedLoadingListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The instance is retained, so after recreation the stored view is returned as is and not
        // inflated again; the listeners and choice mode set on it below are likewise installed
        // only the first time. A new instance (also one restored after the process was killed)
        // inflates.
        setRetainInstance(true);

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list_swipe, container, false);
            bt = (Button) view.findViewById(R.id.button);
            firstLoading = true;

            mUserText = (EditText) view.findViewById(R.id.search_input);
        }

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Read on every activity creation, so a changed preference applies after recreation.
        patientFavorites = sharedPrefs.getBoolean("prefs_favorites_patient", false);
        // A retained instance has its user; a new one (also after the process was killed) sets
        // itself up below.
        boolean newInstance = user == null;

        if (newInstance) {
            SwipeRefreshLayout swipeView = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            swipeView.setEnabled(false);

            try {
                // The arguments supply UserId, OrganisationUnitId and CaseId. A CaseId of 0 leaves
                // patient null until setPatient is called.
                userId = getArguments().getLong("UserId", 0);
                user = GetData.getUser(getContext(), userId);
                organisationUnitId = (int) getArguments().getLong("OrganisationUnitId", 0);
                long caseId = getArguments().getLong("CaseId", 0);
                if (caseId > 0)
                    patient = GetData.getPatientDetails(getContext(), caseId);

                // The user's preferred catalog becomes the start category only when no category
                // was chosen yet.
                if (serviceCategoryId == 0)
                    serviceCategoryId = user.getPreferedServiceCatalog();

            } catch (Exception ex) {
                String str = ex.getLocalizedMessage();
            }
        }

        // Rebound on every activity creation, unlike the watcher and choice mode below, which stay
        // on the retained view.
        bt = (Button) view.findViewById(R.id.button);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                categoryButtonClick();
            }
        });
        bt.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                categoryLongButtonClick();
                return true;
            }
        });
        TextView tv = (TextView) view.findViewById(R.id.title);
        tv.setText(getResources().getText(R.string.synchronizing_services));

        ImageView iv = (ImageView) view.findViewById(R.id.imageView1);
        iv.setOnClickListener(this);


        if (newInstance) {
            mUserText.setText(searchText);
            mUserText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!searchText.equals(s.toString())) {
                        textChanged(s.toString());
                        // Updated after the query, so the comparison above always sees the
                        // previously searched text.
                        searchText = s.toString();
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            getListView().setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
            getListView().setMultiChoiceModeListener(new ModeCallback());

            // The host is told only once per new instance.
            onFinishedLoadingListener.onCatalogFinishedLoading(this);
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_services, menu);

        // Services that need no patient become overflow menu items. When there are none, the day
        // overview item is removed as well.
        ArrayList<HashMap<String, String>> nightServList = GetData.getList(getContext(), organisationUnitId, "", Constants.SERVICES_LIST_NOPATIENT);
        if (nightServList.size() == 0)
            menu.removeItem(R.id.day_overview);

        for (int i = 0; i < nightServList.size(); i++) {
            // The item id is the negated ServiceId, so onOptionsItemSelected can tell these items
            // apart from resource ids, which are positive. For example, ServiceId 42 becomes id
            // -42 and is turned back into 42 there.
            MenuItem item = menu.add(0, Integer.parseInt(nightServList.get(i).get("ServiceId")) * (-1), i, nightServList.get(i).get("ServiceName"));
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The scan item is recognised by its title, not by its id.
        if (getString(R.string.menu_scan).equals(String.valueOf(item.getTitle()))) {
            IntentIntegrator integrator = new IntentIntegrator(getActivity());
            integrator.initiateScan();
        }

        int itemId = item.getItemId();
        if (itemId < 0) {
            // Builds a service entry with no patient (case id -1) and the current time for both
            // times. The dialog's result then arrives in onInputChanged.
            PatService patSvc = new PatService(getContext(), itemId * (-1));
            patSvc.setPatServiceId(-1);
            patSvc.setUser(GetData.getUser(getContext(), userId));
            patSvc.setCaseId(-1);
            patSvc.setPatient(null);
            patSvc.setTimeOfService(new Date());
            patSvc.setTimeOfDocumentation(new Date());
            EntryDialogTimePick.newInstance(this, patSvc).show(getFragmentManager(), "dialog");

            return true;
        }

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The scan result is only shown as a toast.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        Toast toast = Toast.makeText(getActivity(), scanResult.toString(), Toast.LENGTH_LONG);
        toast.show();
    }
    //endregion

    //region Functions
    private void updateCatalog(long caseId) {
        // Users limited to their preferred catalog only see their allowed catalog ids. A
        // "Favoriten" entry with id -1 is appended when favorites exist, and the button colour
        // shows whether it is there: blue if yes, black if no.
        String allowedCatalogs = user.getAllowedCatalogIds();

        if (user.getSeesOnlyPreferedCatalog())
            catList = GetData.getList(getContext(), organisationUnitId, allowedCatalogs, Constants.CATEGORY_LIST);
        else
            catList = GetData.getList(getContext(), organisationUnitId, "", Constants.CATEGORY_LIST);

        // Add   Patient Favorites
        try {
            ArrayList<Service> favorites;
            if (user.getSeesOnlyPreferedCatalog())
                favorites = GetData.getPatientFavoritesList(getContext(), (int) caseId, "", user.getAllowedCatalogIds());
            else
                favorites = GetData.getPatientFavoritesList(getContext(), (int) caseId, "", "");

            if (patientFavorites) {
                if (favorites.size() > 0) {
                    HashMap<String, String> hm = new HashMap<>();
                    hm.put("CategoryId", "-1");
                    hm.put("CategoryName", "Favoriten");
                    catList.add(hm);
                    bt.setTextColor(Color.BLUE);
                } else
                    bt.setTextColor(Color.BLACK);
            } else {
                ArrayList<Service> uFavorites = GetData.getUserFavoritesList(getContext(), (int) userId, "");
                if (uFavorites.size() > 0) {
                    HashMap<String, String> hm = new HashMap<>();
                    hm.put("CategoryId", "-1");
                    hm.put("CategoryName", "Favoriten");
                    catList.add(hm);
                    bt.setTextColor(Color.BLUE);
                } else
                    bt.setTextColor(Color.BLACK);
            }

            boolean isCurrent = false;
            // There is no break, so the name of the last entry matching serviceCategoryId is the
            // one the button ends up showing.
            for (HashMap<String, String> hm : catList) {
                isCurrent = serviceCategoryId == Integer.parseInt(hm.get("CategoryId"));
                if (isCurrent & !bt.getText().toString().equals(hm.get("CategoryName")))
                    bt.setText(hm.get("CategoryName"));
            }

            // When the button still shows no text, the first catalog entry becomes the current
            // category. An empty catList throws here and is ignored by the catch below.
            if (bt.getText().equals("")) {
                HashMap<String, String> hm = catList.get(0);
                serviceCategoryId = Integer.parseInt(hm.get("CategoryId"));
                bt.setText(hm.get("CategoryName"));
            }
        } catch (Exception ignored) { }
    }

    private void textChanged(String searchText) {
        if (CombinedView.getActionMode() != null)
            CombinedView.getActionMode().finish();

        TextChanged tC = new TextChanged();
        try {
            // get() blocks the calling thread until doInBackground has filled services. The
            // adapter itself is replaced afterwards, when onPostExecute runs on the UI thread.
            tC.execute(searchText).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView lv, View v, int position, long id) {
        if (CombinedView.getActionMode() != null)
            CombinedView.getActionMode().finish();

        editPosition(position);
    }

    private void editPosition(int position) {
        // The position indexes services, so it relies on services matching the shown adapter.
        Service service = services.get(position);
        try {
            // A new entry (id -1) for the current user and patient, with the current time for both
            // service and documentation. A failure, for example a null patient, is shown as a
            // toast.
            PatService patSvc = new PatService(service);
            patSvc.setQuantity(service.getQuantity());
            patSvc.setPatServiceId(-1);
            patSvc.setUser(GetData.getUser(getContext(), userId));
            patSvc.setCaseId(patient.getCaseId());
            patSvc.setPatient(patient);
            patSvc.setTimeOfService(new Date());
            patSvc.setTimeOfDocumentation(new Date());

            EntryDialogTimePick.newInstance(this, patSvc).show(getFragmentManager(), "dialog");
        } catch (Exception ex) {
            Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View v) {
        if (CombinedView.getActionMode() != null)
            CombinedView.getActionMode().finish();

        // Clearing the field fires the text watcher, which runs the search again with empty text.
        if (!mUserText.getText().toString().equals(""))
            mUserText.setText("");
    }

    private void categoryButtonClick() {
        if (CombinedView.getActionMode() != null)
            CombinedView.getActionMode().finish();
        AlertDialogFragment.newInstance(this, catList).show(getFragmentManager(), "dialog");
    }

    private void categoryLongButtonClick() {
        // Selects all catalogs and sets the button label. The list itself is queried again only on
        // the next search or category change.
        serviceCategoryId = 0;
        bt.setText(getString(R.string.all_catalogs));
    }

    private void updatePatServices() {
        // Looks for the patient services fragment in the second content pane first, then in the
        // patient pane. Its search text is set to the case id.
        PatientServicesFragment psf = (PatientServicesFragment) getFragmentManager().findFragmentById(R.id.Content2ndFragment);
        if (psf != null) {
            psf.textChanged(String.valueOf(patient.getCaseId()));
        } else {
            try {
                psf = (PatientServicesFragment) getFragmentManager().findFragmentById(R.id.PatientFragment);
                if (psf != null)
                    psf.textChanged(String.valueOf(patient.getCaseId()));
            } catch (Exception ignored) { }
        }
    }

    /**
     * fav is a semicolon-separated id list. From "3;7", adding 7 leaves "3;7" and adding 9 gives
     * "3;7;9"; from an empty string, adding 9 gives "9".
     */
    private String addToFavorites(String fav, long element) {
        String[] favlist = fav.split(";");
        boolean isInList = false;
        for (String favElement : favlist) {
            // Exact string comparison, so adding 7 to "17" appends it rather than treating it as
            // present.
            isInList = favElement.compareTo(String.valueOf(element)) == 0;

            if (isInList)
                break;
        }

        if (!isInList) {
            if (fav.length() > 0)
                fav += ";";
            fav += String.valueOf(element);
        }
        return fav;
    }

    /**
     * Drops every occurrence of the id and rebuilds the list: "3;7;9" without 7 gives "3;9";
     * removing the only id gives "".
     */
    private String removeFromFavorites(String fav, long element) {
        String[] favlist = fav.split(";");
        String list = "";
        for (String favElement : favlist) {
            // Exact match only. Removing 7 from "17;7" keeps "17".
            boolean isInList = favElement.compareTo(String.valueOf(element)) == 0;

            if (isInList)
                continue;

            if (!list.equals(""))
                list += ";";
            list += favElement;
        }
        return list;
    }
    //endregion

    //region Classes
    private class TextChanged extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... searchText) {
            if (CombinedView.getActionMode() != null)
                CombinedView.getActionMode().finish();

            // Non-negative categories search the service catalog; -1 searches the patient's or the
            // user's favorites, depending on patientFavorites.
            if (serviceCategoryId >= 0) {
                if (serviceCategoryId == 0) {
                    String catIDs = "";
                    // For example, catList ids 3, 5 and -1 give the filter "3, 5, -1". The
                    // Favoriten id is included when that entry exists.
                    for (int i = 0; i < catList.size(); i++) {
                        if (catIDs.length() > 0)
                            catIDs += ", " + catList.get(i).get("CategoryId");
                        else
                            catIDs = catList.get(i).get("CategoryId");
                    }
                    services = GetData
                            .getServiceList(getContext(), organisationUnitId, searchText[0], catIDs);
                } else
                    services = GetData.getServiceList(getContext(), organisationUnitId, searchText[0], String.valueOf(serviceCategoryId));
            } else if (patientFavorites) {
                int caseId = (int) patient.getCaseId();

                if (user.getSeesOnlyPreferedCatalog())
                    services = GetData.getPatientFavoritesList(getContext(), caseId, searchText[0], user.getAllowedCatalogIds());
                else
                    services = GetData.getPatientFavoritesList(getContext(), caseId, searchText[0], "");
            } else
                services = GetData.getUserFavoritesList(getContext(), (int) userId, searchText[0].toLowerCase(Locale.US));
            return 1;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            // Nothing changes when the task was cancelled or services is null. An empty result
            // clears the list.
            if (isCancelled() | services == null) return;

            if (!services.isEmpty()) {
                ServiceItemAdapter svcAdapter = new ServiceItemAdapter(getContext(), R.layout.leva_service_multicolumns, services);
                setListAdapter(svcAdapter);
            } else
                setListAdapter(null);
        }

        @Override
        protected void onCancelled() {

        }
    }

    private class ModeCallback implements ListView.MultiChoiceModeListener {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            CombinedView.setActionMode(mode);
            mode.setTitle(getString(R.string.actionmode_title));
            if (patientFavorites) {
                MenuInflater inflater = getActivity().getMenuInflater();
                inflater.inflate(R.menu.catalog_context_menu, menu);

                if (serviceCategoryId < 0)
                    menu.removeItem(R.id.menu_add_to_favorites);
                else
                    menu.removeItem(R.id.menu_remove_from_favorites);
            }
            return true;
        }

        @Override
        public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
            // The subtitle reflects the current number of checked rows: none, one, or the count
            // followed by a label.
            int count = getListView().getCheckedItemCount();
            switch (count) {
                case 0:
                    mode.setSubtitle(null);
                    break;
                case 1:
                    mode.setSubtitle(getString(R.string.actionmode_one_selected));
                    break;
                default:
                    mode.setSubtitle("" + count + " " + getString(R.string.actionmode_more_selected));
                    break;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // The patient's favorites string is edited for each checked row, and keyAt gives the
            // list position into services. It is then saved, and the favorites view is searched
            // again so removed entries disappear.
            String fav = patient.getFavorites();
            SparseBooleanArray checked = getListView().getCheckedItemPositions();
            ArrayList<Integer> selectedItems = new ArrayList<>();

            int item_id = item.getItemId();
            if (item_id == R.id.menu_add_to_favorites) {
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        Service svc = services.get(checked.keyAt(i));
                        fav = addToFavorites(fav, svc.getServiceId());
                    }
                }
            } else if (item_id == R.id.menu_remove_from_favorites) {
                for (int i = 0; i < checked.size(); i++) {
                    if (checked.valueAt(i)) {
                        Service svc = services.get(checked.keyAt(i));
                        fav = removeFromFavorites(fav, svc.getServiceId());
                    }
                }
            }

            patient.setFavorites(fav);
            GetData.updatePatientFavorites(getContext(), patient);
            if (serviceCategoryId < 0)
                textChanged(mUserText.getText().toString());

            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mode.finish();
        }
    }
    //endregion

    @Override
    public void onResume() {
        super.onResume();
        // This fragment is registered with both dialog classes each time it resumes.
        AlertDialogFragment.updateListener(this);
        EntryDialogTimePick.updateListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // An open selection mode kept in CombinedView is ended together with the fragment.
        if (CombinedView.getActionMode() != null)
            CombinedView.getActionMode().finish();
    }
}
