/*
 * Shows a patient's prescriptions as HTML text fetched by GetData.getPatPrescriptionList when
 * online mode is on. The patient, the URL and the mode come from the arguments in
 * onActivityCreated, and setPatient, setOnlineMode and swipe refresh each reload through
 * textChanged. The host activity must implement OnOnlineModeChangedListener. It is told false when
 * the fetch throws, and also whenever textChanged runs without a patient or with online mode off.
 * textChanged reads from the view built in onCreateView, so it relies on that view already
 * existing.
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

public class PatientPrescriptionFragment extends Fragment {
    /**
     * This instance's view; textChanged and onActivityCreated write into it.
     */
    private View view;
    private Context ctx;
    /**
     * Static, so it is shared by every instance and kept when a new instance gets no CaseId.
     */
    private static Patient activePatient;
    private String urlCare;
    /**
     * Defaults to false; textChanged then clears the text and reports offline.
     */
    private boolean onlineMode;
    SwipeRefreshLayout swipeLayout;

    public interface OnOnlineModeChangedListener {
        void onPrescriptionOnlineModeChanged(Boolean online);
    }
    /**
     * Set in onAttach from the host context.
     */
    OnOnlineModeChangedListener onOnlineModeChangedListener;

    public  static  PatientPrescriptionFragment newInstance(Bundle bundle){
        PatientPrescriptionFragment fragment = new PatientPrescriptionFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Set the patient whose prescriptions are shown
     */
    public void setPatient(Patient _patient) {
        // Ignored when the patient is null or the fragment is not attached to an activity.
        if( (_patient!=null) & (getActivity()!=null)){
            activePatient = _patient;
            textChanged();
        }
    }

    /**
     * Set the onlineMode to get the prescriptions from the server
     * @param   True if online mode must be used, False if only offline data are used
     */
    public void setOnlineMode(Boolean _onlineMode) {
        // Reloads only on an actual change of mode.
        if (onlineMode != _onlineMode) {
            onlineMode = _onlineMode;
            textChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host without the listener fails here at attach time.
            onOnlineModeChangedListener = (OnOnlineModeChangedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnOnlineModeChangedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ctx = getActivity().getApplicationContext();
        // Swipe to refresh
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // The spinner is shown for 2000 ms, then stopped, and then the text is reloaded.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeLayout.setRefreshing(true);
                ( new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeLayout.setRefreshing(false);
                        textChanged();
                    }
                }, 2000);
            }
        });
        // Arguments are read on every creation, also from saved state, since a recreated fragment
        // is a new instance. Exceptions are swallowed, and any fields not yet read keep their
        // defaults.
        if(getArguments() != null ) {
            try {
                long caseId = getArguments().getLong("CaseId", 0);
                // A missing or zero id keeps the earlier static patient.
                if (caseId > 0) {
                    activePatient = GetData.getPatientDetails(getContext(), caseId);
                }
                urlCare = getArguments().getString("UrlCare", "");
                onlineMode = getArguments().getBoolean("OnlineMode", false);
            } catch (Exception ex) {
            }
            textChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_details, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getString(R.string.prescription_title));
        setHasOptionsMenu(true);
        return view;
    }

    // Show the prescriptions of the active patient
    private void textChanged() {
        // If the layout has no text_details view, nothing is shown and the listener is not called.
        TextView textDetails = (TextView) view.findViewById(R.id.text_details);
        if (textDetails != null) {
            textDetails.setMovementMethod(new ScrollingMovementMethod());
            if(activePatient!=null & onlineMode){
                String textString;
                textString = "";
                // For example, urlCare "X/" and case 42 give "X/PrescriptionList/42".
                String url = urlCare + "PrescriptionList/"+ activePatient.getExtCaseId();
                try {
                    // If this throws, textString stays empty, so the old text is replaced with
                    // nothing.
                    textString =  GetData.getPatPrescriptionList(url);
                } catch (Exception ex) {
                    onOnlineModeChangedListener.onPrescriptionOnlineModeChanged(false);
                }
                textDetails.setText(Html.fromHtml(textString));
            }
            else {
                // Reports offline even when the only cause is a missing patient.
                onOnlineModeChangedListener.onPrescriptionOnlineModeChanged(false);
                textDetails.setText("");
            }
            // Scrolls back to the top so new content is shown from its start.
            textDetails.scrollTo(0,0);
        }
    }
}
