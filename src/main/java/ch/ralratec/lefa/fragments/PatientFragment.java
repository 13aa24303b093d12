/*
 * Shows a searchable list of patients for an organisation unit, narrowed to one station, all
 * stations or the user's personal case list, and reports the selected patient, station changes and
 * a size toggle to the hosting activity. Each search edit, station choice or resize runs a
 * TextChanged task that reloads patients through GetData and then rebuilds the adapter,
 * reselecting the row whose caseId is remembered. StationId and two of the listeners are static,
 * so they are shared by every instance. The fragment is retained, so onActivityCreated sets up its
 * state only while the station button is still null.
 */
package ch.ralratec.lefa.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.classes.User;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.fragments.dialogs.StationDialogFragment;
import ch.ralratec.lefa.itemadapter.PatientAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import lefa.ralratec.R;

public class PatientFragment extends Fragment
        implements StationDialogFragment.OnOKPressedListener, View.OnClickListener, PatientAdapter.ViewHolder.ClickListener {
    /**
     * Filter shared by every instance: -1 means all stations, -2 means the user's personal case
     * list, and a non-negative value is a station id taken from stationList.
     */
    private static int StationId;
    /**
     * Set from the host context in onActivityCreated; the host must implement this interface.
     */
    private static OnResizeListener onResizeListener;
    private static OnStationChangedListener onStationChangedListener;
    RecyclerView recyclerView;
    public String url;
    public boolean onlineMode = true;
    private Boolean detailedView;
    private Boolean smallSize = false;
    private int searchMode;
    private String searchString;
    private EditText searchText;
    private OnPatientSelectedListener onPatientSelectedListener;
    private Patient ActivePatient;
    private int organisationUnitId;
    private User activeUser;
    private PatientAdapter patientAdapter;
    private View view;
    /**
     * caseId of the active patient, or -1 when none is selected; getPositionOfPatient uses it to
     * find the row to reselect after a reload.
     */
    private long caseId = 0;
    private ArrayList<Patient> patients;
    /**
     * Entries with "StationId" and "StationName" keys, loaded only when station choice is enabled
     * and handed to the station dialog.
     */
    private ArrayList<HashMap<String, String>> stationList = new ArrayList<>();
    private Button stationButton;

    public interface OnPatientSelectedListener {
        void onPatientSelected(Patient patient);
    }

    public interface OnResizeListener {
        void onResize(Boolean smallSize);
    }

    public interface OnStationChangedListener {
        void onStationChanged(int StationId);
    }

    /**
     * Called by the station dialog. The personal-case-list entry maps to -2, any other entry's
     * StationId is parsed as an int, and the list is reloaded with the current search text so the
     * new filter applies at once.
     */
    @Override
    public void onOKPressed(HashMap<String, String> stationpair) {
        String stationName = stationpair.get("StationName");
        stationButton.setText(stationName);
        if (stationName.equals(Constants.PERSONAL_CASE_LIST))
            setStation(-2);
        else
            setStation(Integer.parseInt(stationpair.get("StationId")));
        textChanged(searchText.getText().toString());
    }


    /**
     * Selects the tapped row in the same way as onItemClicked and also calls getWarnings; any open
     * action mode is finished first.
     */
    @Override
    public void onImageClicked(int position) {
        if (CombinedView.getActionMode() != null) CombinedView.getActionMode().finish();
        this.setActivePatient(patients.get(position));
        patientAdapter.setSingleSelection(position);
        cursorPosition = position;
        getWarnings(patients.get(position));
    }

    /**
     * Index of the selected row in patients; reset to 0 when the station changes and recomputed
     * from caseId after each reload.
     */
    private int cursorPosition = 0;

    @Override
    public void onItemClicked(int position) {

        if (CombinedView.getActionMode() != null) CombinedView.getActionMode().finish();
        if (position <= patients.size()) {
            this.setActivePatient(patients.get(position));
            patientAdapter.setSingleSelection(position);
            cursorPosition = position;
        } else
            cursorPosition = 0;
    }

    @Override
    public boolean onItemLongClicked(int position) {
        // Long clicks are not consumed.
        return false;
    }

    /**
     * Stores the patient, passes it to the patient listener and records its caseId. null clears
     * the selection and sets caseId to -1, which matches no row, so the next reload selects row 0.
     */
    public void setActivePatient(Patient ActivePatient) {
        this.ActivePatient = ActivePatient;
        if (this.ActivePatient == null) {
            onPatientSelectedListener.onPatientSelected(null);
            caseId = -1;
        } else {
            if (onPatientSelectedListener != null)
                onPatientSelectedListener.onPatientSelected(this.ActivePatient);
            caseId = this.ActivePatient.getCaseId();
        }
    }

    /**
     * The id is stored before the listener is called, so the filter changes even if the listener
     * is missing or throws; any such exception is ignored.
     */
    public static void setStation(int StationId) {
        try {
            PatientFragment.StationId = StationId;
            onStationChangedListener.onStationChanged(StationId);
        } catch (Exception ignored) {
        }
    }

    public PatientFragment() {
        // Required empty public constructor
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Fields survive configuration changes. On re-creation only the search string is read back
        // from the bundle, and the retained view is returned. A new instance (also one restored
        // after the process was killed) inflates its view.
        setRetainInstance(true);
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_list_swipe_new, container, false);

            recyclerView = (RecyclerView) view.findViewById(R.id.message_view);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));

            searchText = (EditText) view.findViewById(R.id.search_input);
            // The field and searchString both start empty, so the watcher's equality check treats
            // the first real edit as a change.
            searchText.setText("");
            searchString = "";
        } else {
            searchString = savedInstanceState.getString("SearchString");
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final SharedPreferences shared_pref = PreferenceManager.getDefaultSharedPreferences(getContext());
        url = CombinedView.getUrlLefa();
        // A retained instance has its station button; a new one (also after the process was
        // killed) sets itself up below.
        boolean newInstance = stationButton == null;

        ImageView imageButton = (ImageView) view.findViewById(R.id.imageView1);
        imageButton.setOnClickListener(this);

        if (newInstance) {
            SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            swipeLayout.setEnabled(false);
            onlineMode = CombinedView.getOnlineMode();
            // The search mode is stored as a string preference and parsed here; a non-numeric
            // value throws NumberFormatException.
            searchMode = Integer.parseInt(shared_pref.getString("search_mode", "0"));
            smallSize = false;
            detailedView = shared_pref.getBoolean("pat_view_details", false);
            Boolean chooseStationEnabled = shared_pref.getBoolean("choose_station_enabled", false);

            // If the user cannot be loaded, the exception is swallowed and activeUser keeps its
            // previous value.
            try {
                long UserId = getArguments().getLong("UserId", 0);
                activeUser = GetData.getUser(getContext(), UserId);
            } catch (Exception ignored) {
            }
            // The default argument is evaluated on every call, so activeUser.getOrgUnitId() runs
            // whether or not OrganisationUnitId was passed. The long result is narrowed to int.
            organisationUnitId = (int) getArguments().getLong("OrganisationUnitId", activeUser.getOrgUnitId());

            if (chooseStationEnabled == true) {
                // 6 = station list
                stationList = GetData.getList(getContext(), organisationUnitId, "", Constants.STATION_LIST);
                // For users without a personal case list, the personal-case-list entry is removed.
                // The loop stops at the first match, so the list is not iterated further after the
                // removal.
                if (activeUser.getPersonalCaseList() == null || activeUser.getPersonalCaseList().length() == 0) {
                    int i = 0;
                    for (HashMap<String, String> pair : stationList) {
                        if (pair.get("StationName").equals(Constants.PERSONAL_CASE_LIST)) {
                            stationList.remove(i);
                            break;
                        }
                        i++;
                    }
                }
                // A non-negative shared StationId, for example one left by an earlier instance, is
                // replaced by the user's own station. A negative one is replaced by the first
                // entry of stationList.
                if (StationId >= 0)
                    this.setStation((int) activeUser.getStationId());
                else
                    this.setStation(Integer.parseInt(stationList.get(0).get("StationId")));
            }

            stationButton = (Button) view.findViewById(R.id.button);
            // Without station choice, the button is hidden and the filter is forced to all
            // stations (-1).
            if (chooseStationEnabled == false) {
                stationButton.setVisibility(View.GONE);
                this.setStation(-1);
            }

            // Labels the button with the name of the entry whose id matches StationId; if none
            // matches, the label is left unchanged. Any negative id, including -2, shows the
            // all-stations text.
            if (this.StationId >= 0) {
                for (int i = 0; i < stationList.size(); i++) {
                    HashMap<String, String> stationpair = stationList.get(i);
                    int station_id = Integer.parseInt(stationpair.get("StationId"));
                    if (this.StationId == station_id) {
                        if (!stationButton.getText().toString().equals(stationpair.get("StationName")))
                            stationButton.setText(stationpair.get("StationName"));
                    }
                }
            } else {
                stationButton.setText(getString(R.string.all_stations));
            }
        }
        // A click opens the station dialog and a long click resets to all stations. Both listeners
        // are set on every call, for new and retained instances alike.
        stationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stationButtonClick();
            }
        });
        stationButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                stationLongButtonClick();
                return true;
            }
        });

        // The host context must implement all three listener interfaces; a mismatch is rethrown as
        // a ClassCastException that names the host.
        try {
            onResizeListener = (OnResizeListener) getContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(getContext().toString()
                    + " must implement OnResizeListener");
        }
        TextView title = (TextView) view.findViewById(R.id.title);
        // Tapping the title toggles smallSize, tells the host, and reloads so that the adapter is
        // rebuilt in mode 0 or, when detailedView is set and smallSize is false, in mode 1.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                smallSize = !smallSize;
                onResizeListener.onResize(smallSize);
                textChanged(searchText.getText().toString());
            }
        });

        try {
            onStationChangedListener = (OnStationChangedListener) getContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(getContext().toString()
                    + " must implement OnStationChangedListener");
        }
        // The watcher is added only for a new instance, because the retained EditText still holds
        // the one added earlier.
        if (newInstance) {
            searchText.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        // A reload runs only when the text differs from the last searched string,
                        // so setting the same text again does nothing.
                        if (!searchString.equals(s.toString())) {
                            searchString = s.toString();
                            textChanged(s.toString());
                        }
                    } catch (Exception error) {
                        error.printStackTrace();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Initial load with the field's current text, which is empty for a new instance.
            textChanged(searchText.getText().toString());

            // If a patient is already active, it is announced to the listener again and its
            // station becomes the filter.
            if (ActivePatient != null) {
                this.setActivePatient(ActivePatient);
                this.setStation((int) ActivePatient.getStationId());
            }
        }
        try {
            // Unlike the other two listeners, this one is an instance field, and it is assigned
            // after the initial load and reselection above.
            onPatientSelectedListener = (OnPatientSelectedListener) getContext();
        } catch (ClassCastException e) {
            throw new ClassCastException(getContext().toString()
                    + " must implement OnPatientSelectedListener");
        }
    }

    private void textChanged(String newText) {
        // Each call creates a new task and passes this fragment as the row click listener for the
        // rebuilt adapter.
        TextChanged myTask = new TextChanged(this);
        try {
            // get() blocks the calling thread until doInBackground finishes, so patients is
            // already replaced on return. onPostExecute, which rebuilds the adapter and selection,
            // is posted to the main thread and runs later. The local query runs on the pool, not
            // queued behind a running sync on the serial executor.
            myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newText).get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear search for the row that holds caseId; returns 0 when none matches, for example caseId
     * -1 after clearing, so the first row is chosen.
     */
    public int getPositionOfPatient() {
        for (int i = 0; i < patients.size(); i++) {
            if (patients.get(i).getCaseId() == caseId)
                return i;
        }
        return 0;
    }

    private void getWarnings(Patient curPatient) {
    }

    @Override
    public void onClick(View v) {
        // Clears the search field, and the watcher then reloads with empty text; nothing happens
        // when the field is already empty.
        if (!searchText.getText().toString().equals(""))
            searchText.setText("");
    }

    public void stationButtonClick() {
        // The chosen entry comes back through onOKPressed, since this fragment is passed as the
        // dialog's listener.
        StationDialogFragment myDialogFragment = StationDialogFragment.newInstance(this, stationList);
        myDialogFragment.show(getActivity().getSupportFragmentManager(), "dialog");
        cursorPosition = 0;
    }

    /**
     * Resets to all stations and reloads. Because get() returns before onPostExecute, patients
     * already holds the new result here, but patientAdapter is still the previous one. Selecting
     * row 0 also sets caseId, so the later onPostExecute keeps row 0 selected. An empty result
     * clears the selection instead.
     */
    public void stationLongButtonClick() {
        this.setStation(-1);
        stationButton.setText(getContext().getString(R.string.all_stations));
        textChanged(searchText.getText().toString());
        cursorPosition = 0;
        if (CombinedView.getActionMode() != null) CombinedView.getActionMode().finish();
        if (patients.isEmpty()) {
            this.setActivePatient(null);
            return;
        }
        this.setActivePatient(patients.get(cursorPosition));
        patientAdapter.setSingleSelection(cursorPosition);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the search text; onCreateView reads it back when the retained view already exists.
        outState.putString("SearchString", searchText.getText().toString());
    }


    @Override
    public void onResume() {
        super.onResume();
        // Makes the station dialog report to this instance each time the fragment resumes.
        StationDialogFragment.updateListener(this);
    }


    /**
     * Loads patients for the current filter and search text in doInBackground, then swaps the
     * adapter and reselects in onPostExecute.
     */
    private class TextChanged extends AsyncTask<String, Void, Integer> {
        PatientAdapter.ViewHolder.ClickListener clickListener;

        public TextChanged(PatientAdapter.ViewHolder.ClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        protected Integer doInBackground(String... params) {
            String searchString = params[0];
            // -2 loads the personal case list, and any other id, including -1, goes to
            // getPatients. With -2 and no personal list, patients keeps its previous contents.
            if (StationId != -2) {
                patients = GetData.getPatients(getContext(), organisationUnitId, StationId, searchString, searchMode);
            } else {
                if (activeUser.getPersonalCaseList() != null)
                    patients = GetData.getPatientsOfUser(getContext(), organisationUnitId, activeUser.getPersonalCaseList(), searchString, searchMode);
            }
            // Records the string actually searched, which the watcher compares new text against.
            PatientFragment.this.searchString = searchString;
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Sets a permit-all StrictMode policy on the main thread before the list is rebuilt.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            if (isCancelled())
                return;
            if (CombinedView.getActionMode() != null) CombinedView.getActionMode().finish();
            if (!patients.isEmpty()) {
                try {
                    // A non-short-circuit & on two Booleans: mode 1 only when detailedView is true
                    // and smallSize is false. For example, detailed true and small true gives mode
                    // 0.
                    if (detailedView & !smallSize) {
                        patientAdapter = new PatientAdapter(clickListener, patients, 1);
                    } else {
                        patientAdapter = new PatientAdapter(clickListener, patients, 0);
                    }
                    // cursorPosition is recomputed from caseId before the row is selected, so the
                    // active patient stays selected if it is in the new result, and the first row
                    // is selected otherwise.
                    recyclerView.setAdapter(patientAdapter);
                    cursorPosition = PatientFragment.this.getPositionOfPatient();
                    patientAdapter.setSingleSelection(cursorPosition);
                    setActivePatient(patients.get(cursorPosition));
                } catch (Exception ignored) {
                }
            } else {
                // An empty result removes the adapter and clears the active patient, which sets
                // caseId to -1.
                recyclerView.setAdapter(null);
                setActivePatient(null);
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
