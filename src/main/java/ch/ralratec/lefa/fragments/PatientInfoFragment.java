/*
 * Shows the active warnings of the selected patient as text and hides the fragment's view when
 * there are none. setPatient loads the warnings through GetData only when it is given a non-null
 * patient that differs from the current one. The text is kept in a static field, so a view created
 * again with saved state can show it without reloading.
 */
package ch.ralratec.lefa.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.ralratec.lefa.classes.Patient;
import ch.ralratec.lefa.data.GetData;

import lefa.ralratec.R;

public class PatientInfoFragment extends Fragment {

    /**
     * Last warnings text, shared by every instance; it is put back into a new view only when saved
     * state exists.
     */
    static String text;
    Patient patient;

    public static PatientInfoFragment newInstance() {
        return new PatientInfoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_patient_info, container, false);
        if (savedInstanceState != null){
            TextView patientInfoText = (TextView) view.findViewById(R.id.patinfotext);
            patientInfoText.setText(text);
        }
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void setPatient(Patient patient) {
        boolean patientSelected = patient != null;
        // Reference comparison: passing the same object again does nothing, and null leaves the
        // previous patient and text on screen.
        boolean newPatient = patient != this.patient;
        if (patientSelected & newPatient) {
            this.patient = patient;
            final TextView patientInfoText = (TextView) getView().findViewById(R.id.patinfotext);
            text= GetData.getActiveWarnings(getContext(), this.patient);
            // An empty warnings string hides the whole view; any text makes it visible again.
            if (text.length()==0)
                getView().setVisibility(View.GONE);
            else
                getView().setVisibility(View.VISIBLE);
            patientInfoText.setText(text);
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
