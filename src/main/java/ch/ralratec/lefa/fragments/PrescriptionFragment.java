/*
 * Shows one patient's prescription list in a scrolling text view inside a swipe-to-refresh layout,
 * rendering the fetched text as HTML. onCreateView inflates the layout into a static view field.
 * onActivityCreated then reads the case id, care URL and online mode from the arguments and
 * renders once. setPatient, setOnlineMode and a swipe refresh all end in textChanged, which
 * fetches only when a patient is set and online mode is on, and otherwise clears the text. A
 * failed fetch is reported to the hosting activity through OnOnlineModeChangedListener, which
 * onAttach requires the activity to implement.
 */
package ch.ralratec.lefa.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.data.GetData;

import lefa.ralratec.R;

public class PrescriptionFragment extends Fragment {

    /**
     * Static, so every instance shares the most recently inflated layout. onCreateView must have
     * set it before textChanged runs, because textChanged looks up its text view here.
     */
    private static View view;
    SwipeRefreshLayout swipeLayout;
    private Context ctx;
    private String urlCare;
    private boolean onlineMode;
    /**
     * Static, so the selected patient is shared by all instances and outlives any single fragment.
     */
    private static Patient activePatient;

    OnOnlineModeChangedListener onOnlineModeChangedListener;

    public interface OnOnlineModeChangedListener {
        /**
         * Only false is passed in this file, after a failed prescription fetch.
         */
        void onPrescriptionOnlineModeChanged(Boolean online);
    }

    public PrescriptionFragment() {
    }

    public static PrescriptionFragment newInstance(Bundle extras) {
        PrescriptionFragment fragment = new PrescriptionFragment();
        fragment.setArguments(extras);
        return fragment;
    }

    public void setPatient(Patient patient) {
        // A null patient is ignored and the previous one stays active. A patient passed while the
        // fragment has no activity is dropped and not rendered.
        Boolean isPatientSelected = false;
        if (patient != null) {
            isPatientSelected = true;
        }
        if (getActivity() != null & isPatientSelected) {
            activePatient = patient;
            textChanged();
        }
    }

    public void setOnlineMode(Boolean onlineMode) {
        // The fragment re-renders only on a real change, so repeating the same mode does not
        // trigger another fetch.
        if (this.onlineMode != onlineMode) {
            this.onlineMode = onlineMode;
            textChanged();
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        try {
            onOnlineModeChangedListener = (OnOnlineModeChangedListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnOnlineModeChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ctx = this.getActivity().getApplicationContext();

        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays for 2000 ms and then textChanged reloads. The reload itself
                // runs on the thread that created the Handler, after the delay.
                swipeLayout.setRefreshing(true);
                (new Handler()).postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                        textChanged();
                    }
                }, 2000);
            }
        });
        // Arguments are read on every creation, also from saved state, since a recreated fragment
        // is a new instance. If one is missing, the exception is swallowed and the fields keep
        // their defaults.
        if (getArguments() != null) {
            try {
                // A missing or zero case id leaves the shared activePatient as it was.
                long caseId = getArguments().getLong("CaseId", 0);
                if (caseId > 0) {
                    activePatient = GetData.getPatientDetails(getContext(), caseId);
                }
                urlCare = getArguments().getString("UrlCare", "");
                onlineMode = getArguments().getBoolean("OnlineMode", false);
            } catch (Exception e) {
            }
            textChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_details, container, false);
        TextView titleText = (TextView) view.findViewById(R.id.title);
        titleText.setText(getString(R.string.prescription_title));
        setHasOptionsMenu(true);
        return view;
    }

    private void textChanged() {
        // prescriptionList starts empty, so a failed fetch still shows empty text after the host
        // is told. The URL is concatenated directly, so urlCare must end with its separator:
        // "base/" and case 42 give "base/PrescriptionList/42".
        TextView tv = (TextView) view.findViewById(R.id.text_details);
        if (tv != null) {
            tv.setMovementMethod(new ScrollingMovementMethod());
            String prescriptionList = "";
            if (activePatient != null & onlineMode) {
                String url = urlCare + "PrescriptionList/" + activePatient.getExtCaseId();
                try {
                    prescriptionList = GetData.getPatPrescriptionList(url);
                } catch (Exception e) {
                    onOnlineModeChangedListener.onPrescriptionOnlineModeChanged(false);
                }
                tv.setText(Html.fromHtml(prescriptionList));
            } else {
                tv.setText("");
            }
            // New content starts at the top instead of the old scroll offset.
            tv.scrollTo(0, 0);
        }
    }
}
