package ch.ralratec.lefa.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.ralratec.lefa.classes.Medication;
import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.data.GetData;
import ch.ralratec.lefa.itemadapter.PatMediItemAdapter;

import java.util.ArrayList;

import lefa.ralratec.R;

/**
 * Shows the medication table of one patient. Data comes only from the server, so in offline mode
 * the list stays empty.
 */
public class PatientMediFragment extends ListFragment {
    public static String urlCare = "";
    public long userId;
    private Context ctx;
    private View view;
    private Patient activePatient;
    private boolean onlineMode;
    private SwipeRefreshLayout swipeLayout;

    public static PatientMediFragment newInstance(Bundle bundle) {
        PatientMediFragment fragment = new PatientMediFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Set the patient for showing the medication table for him
     */
    public void setPatient(Patient _patient) {
        // Both operands are always evaluated. A null patient or a detached fragment clears the
        // list instead of loading it.
        if( (_patient!=null) & (getActivity()!=null)){ // Update only if the fragment is really open (activate)
            activePatient = _patient;
            new UpdateContent().execute();
        }
        else {
            setListAdapter(null);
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
        view = inflater.inflate(R.layout.fragment_list_swipe, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getString(R.string.medi_title));
        // Since in this fragment the search view is not needed, hide it:
        ConstraintLayout search_field = (ConstraintLayout) view.findViewById(R.id.search_view);
        search_field.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Swipe to refresh
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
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
        });
        // Application context for the adapter, so it does not hold the activity.
        ctx = getActivity().getApplicationContext();
        // Arguments are read on every creation, also from saved state, since a recreated fragment
        // is a new instance. Exceptions are swallowed, and any fields not yet read keep their
        // defaults.
        if (getArguments() != null) {
            try {
                long caseId = getArguments().getLong("CaseId", 0);
                if (caseId > 0) {
                    activePatient = GetData.getPatientDetails(getContext(), caseId);
                }
                onlineMode = getArguments().getBoolean("OnlineMode", false);
                urlCare = getArguments().getString("UrlCare", "");
            } catch (Exception ex) {
            }
            new UpdateContent().execute();
        }
    }

    /*
    * In this method the medi items are added and updated to the whole list.
    * */
    private class UpdateContent extends AsyncTask<Void, Void, ArrayList<Medication>> {
        @Override
        protected ArrayList<Medication> doInBackground(Void... voids) {
            // Permit all operations on this thread
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            ArrayList<Medication> medications = null;
            if(activePatient!=null & onlineMode){
                // For example, urlCare "X/" and case 42 give "X/MediList/42".
                String url = urlCare+"MediList/" + activePatient.getExtCaseId();
                medications  = GetData.getPatMediList(url);
            }
            return medications;
        }

        @Override
        protected void onPostExecute(ArrayList<Medication> medications) {
            // This runs on the main thread, so StrictMode checks are lifted there from now on.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // Select the corresponding layout file that will be transfered to the list: Always multicolumn
            int resource = R.layout.pat_medi_multicolumns;
            // Show the list only if data was received
            if(medications!=null){
                PatMediItemAdapter arrayAdapter = new PatMediItemAdapter(ctx,resource,medications);
                setListAdapter(arrayAdapter);
            }
            else setListAdapter(null);
        }

        @Override
        protected void onCancelled() {
        }
    }
}
