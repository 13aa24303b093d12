/*
 * Holds the active patient, either set by the host through setPatient or loaded from the local
 * database by the CaseId kept in the arguments. textChanged renders that patient as HTML lines of
 * a bold label and an escaped value into one scrollable text view. onActivityCreated loads from
 * the arguments only when no patient was set before the view existed, while pull to refresh always
 * reloads from the database and redraws.
 */
package ch.ralratec.lefa.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.data.GetData;

import lefa.ralratec.R;

/**
 * Shows the master data of the active patient from the local database. Works offline; the host
 * needs no listener.
 */
public class PatientDetailsFragment extends Fragment {
    private View view;
    private Patient activePatient;
    SwipeRefreshLayout swipeLayout;

    /**
     * loadPatient reads CaseId from this bundle, so a bundle without it shows an empty page until
     * setPatient is called.
     */
    public static PatientDetailsFragment newInstance(Bundle bundle) {
        PatientDetailsFragment fragment = new PatientDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Shows the given patient; null empties the page. The CaseId is kept in the arguments, so a
     * recreated fragment loads the same patient.
     */
    public void setPatient(Patient patient) {
        activePatient = patient;
        // Without arguments the id is not kept, and a recreated fragment would show an empty page.
        if (getArguments() != null) {
            getArguments().putLong("CaseId", patient != null ? patient.getCaseId() : 0);
        }
        // Before onCreateView there is no view to draw into; onActivityCreated then draws the
        // patient set here.
        if (view != null) {
            textChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_details, container, false);
        TextView title = (TextView) view.findViewById(R.id.title);
        title.setText(getString(R.string.patient_details_title));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPatient();
                textChanged();
                swipeLayout.setRefreshing(false);
            }
        });
        // A patient set before the view existed takes precedence over the arguments and spares the
        // database read.
        if (activePatient == null) {
            loadPatient();
        }
        textChanged();
    }

    /**
     * Reads the patient of the argument CaseId from the local database; 0 or an unknown case
     * leaves no patient.
     */
    private void loadPatient() {
        // Cleared first, so a case id of 0 or a failed read never leaves the previous patient in
        // place.
        activePatient = null;
        // The catch also covers missing arguments, where getArguments returns null and the lookup
        // throws; the page then stays empty.
        try {
            long caseId = getArguments().getLong("CaseId", 0);
            if (caseId > 0) {
                activePatient = GetData.getPatientDetails(getContext(), caseId);
            }
        } catch (Exception e) {
        }
    }

    private void textChanged() {
        TextView textDetails = (TextView) view.findViewById(R.id.text_details);
        // A layout without text_details leaves the page as it is.
        if (textDetails != null) {
            textDetails.setMovementMethod(new ScrollingMovementMethod());
            // Stays empty when there is no patient, which clears any earlier text.
            String textString = "";
            if (activePatient != null) {
                textString = line("Name", activePatient.getFullName())
                        + line("Geburtsdatum", activePatient.getBirthdayAsString())
                        + line("Adresse", activePatient.getAddress())
                        + line("PLZ", activePatient.getPostalCode())
                        + line("Ort", activePatient.getCity())
                        + line("Telefon", activePatient.getPhone())
                        + line("Station", activePatient.getStation())
                        + line("Zimmer", activePatient.getRoomNumber())
                        + line("Patientennummer", activePatient.getPatientNumber())
                        + line("Fallnummer", activePatient.getExtCaseId())
                        + line("Eintritt", activePatient.getEntryDateAsString())
                        + line("Austritt", activePatient.getLeaveDateAsString());
            }
            // Html.fromHtml turns the b and br tags into bold text and line breaks; scrollTo
            // resets a view that was scrolled for an earlier patient.
            textDetails.setText(Html.fromHtml(textString));
            textDetails.scrollTo(0, 0);
        }
    }

    /**
     * One "label: value" line; a missing value shows as empty.
     */
    private static String line(String label, String value) {
        // htmlEncode escapes characters such as < and & in the value, so "A & B" shows as written
        // and a value cannot add markup; the labels are fixed text and are not escaped.
        return "<b>" + label + ":</b> "
                + (value != null ? TextUtils.htmlEncode(value) : "") + "<br>";
    }
}
