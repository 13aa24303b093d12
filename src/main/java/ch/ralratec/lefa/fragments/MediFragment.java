/*
 * Lists a patient's medications in a read-only, swipe-refreshable list. Case id, online flag and
 * base URL come from the fragment arguments, and setPatient or a swipe reloads. A background task
 * fetches only when a patient is set and online mode is on; otherwise the list is cleared.
 */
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
import ch.ralratec.lefa.itemadapter.MediItemAdapter;

import java.util.ArrayList;

import lefa.ralratec.R;

public class MediFragment extends ListFragment {

    public long userId;
    /**
     * Static, so it is shared by every instance, and the last instance to read its arguments sets
     * it for all of them.
     */
    public static String urlCare = "";
    private View view;
    private Patient activePatient;
    private boolean onlineMode;
    private SwipeRefreshLayout swipeLayout;
    private Context ctx;

    public MediFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MediFragment.
     */
    public static MediFragment newInstance(Bundle bundle) {
        MediFragment fragment = new MediFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * With a patient and an attached activity, it stores the patient and reloads; otherwise it
     * clears the list and keeps the old patient.
     */
    public void setPatient(Patient patient) {
        if ((patient != null) & (getActivity() != null)) {
            activePatient = patient;
            new UpdateContent().execute();
        } else {
            setListAdapter(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Declares that this fragment contributes to the options menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_list_swipe, container, false);

        ((TextView) view.findViewById(R.id.title)).setText(getString(R.string.medi_title));
        ((ConstraintLayout) view.findViewById(R.id.search_view)).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // SwipeRefreshLayout
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        // Scheme colors for animation
        swipeLayout.setColorSchemeResources(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // implement setOnRefreshListener event on SwipeRefreshLayout
        swipeLayout.setOnRefreshListener(

                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The indicator is shown for two seconds and then hidden before the reload
                        // starts, independent of how long the load takes.
                        swipeLayout.setRefreshing(true);
                        (new Handler()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                swipeLayout.setRefreshing(false);
                                new UpdateContent().execute();
                            }
                        }, 2000);
                    }
                }

        );
        // The application context is kept for building the adapter after the load.
        ctx = getActivity().getApplicationContext();

        // Arguments are read and a load is started on every creation, also when restoring from
        // saved state, since a recreated fragment is a new instance.
        if (getArguments() != null) {
            try {
                // Gets the fragment arguments
                long caseId = getArguments().getLong("CaseId", 0);
                if (caseId > 0) {
                    activePatient = GetData.getPatientDetails(getContext(), caseId);
                }

                // Defaults to false, so without this argument nothing is fetched and the list
                // stays empty.
                onlineMode = getArguments().getBoolean("OnlineMode", false);
                urlCare = getArguments().getString("UrlCare", "");
            } catch (Exception ignored) {
            }
            new UpdateContent().execute();
        }
    }


    /**
     * Returns the loaded list as its result instead of writing a field, so onPostExecute works
     * only with the rows from this run.
     */
    private class UpdateContent extends AsyncTask<Void, Void, ArrayList<Medication>> {
        @Override
        protected ArrayList<Medication> doInBackground(Void... arg0) {
            // Allows every StrictMode action on this thread, so the network fetch below raises no
            // policy violation.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            ArrayList<Medication> medications = null;
            // Both operands are always evaluated; the fetch runs only when a patient exists and
            // online mode is on.
            if ((activePatient != null) & onlineMode) {
                // The URL is the static base, then MediList/, then the patient's external case id.
                medications = GetData.getPatMediList(urlCare + "MediList/" + activePatient.getExtCaseId());
            }
            return medications;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final ArrayList<Medication> result) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            // A null result, whether offline, without a patient or from the fetch, removes the
            // adapter so no rows are shown.
            if (result != null) {
                MediItemAdapter adapter = new MediItemAdapter(ctx, R.layout.pat_medi_multicolumns, result);
                setListAdapter(adapter);
            } else {
                setListAdapter(null);
            }
        }
    }

}
