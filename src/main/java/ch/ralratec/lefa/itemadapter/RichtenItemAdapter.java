/*
 * Fills ListView rows for MediRichten entries, each pairing a Medication with an optional Patient.
 * A row shows drug, dosage, reserve flag, prescribing visum, start date, four dose cells and
 * optional remark cells. getView reuses a recycled row or inflates the constructor's layout, then
 * looks up every cell by ID and writes only those the layout contains, so shorter and longer
 * layouts share this code. Remark cells are shown only when their text is non-empty and are hidden
 * otherwise.
 */
package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ralratec.lefa.classes.MediRichten;
import ch.ralratec.lefa.classes.Medication;
import ch.ralratec.lefa.classes.Patient;

import java.util.ArrayList;

import lefa.ralratec.R;

public class RichtenItemAdapter extends ArrayAdapter<MediRichten> {

    /**
     * The list given to ArrayAdapter; getView reads entries from it by position.
     */
    private ArrayList<MediRichten> objects;
    private int layoutResource;


    public RichtenItemAdapter(Context context, int layoutViewResourceId,
                              ArrayList<MediRichten> objects) {

        super(context, layoutViewResourceId, objects);

        this.layoutResource = layoutViewResourceId;
        this.objects = objects;
    }  //public RichtenItemAdapter


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;
        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(layoutResource, null);
        }

        MediRichten r = objects.get(position);
        // A null entry leaves the row as inflated or as last recycled.
        if (r != null) {

            // m must be non-null because it is read without a check below. p may be null, in which
            // case the patient name is cleared.
            Medication m = r.getMedi();
            Patient p = r.getPatient();

            // im geziggten Fall muss die Zelle Patientenname eingeblendet werden,
            // im Standardfall nicht

            // normale Zellen auslesen
            TextView patientName = view.findViewById(R.id.PATIENT_NAME);
            TextView drugName = (TextView) view.findViewById(R.id.DRUG_NAME);
            TextView dosage = (TextView) view.findViewById(R.id.DOSAGE_CELL);
            TextView flag = (TextView) view.findViewById(R.id.FLAG_CELL);
            TextView visumPhys = (TextView) view.findViewById(R.id.VISUMPHYS_CELL);
            TextView start = (TextView) view.findViewById(R.id.START_CELL);
            TextView MO = (TextView) view.findViewById(R.id.MO_CELL);
            TextView MI = (TextView) view.findViewById(R.id.MI_CELL);
            TextView NA = (TextView) view.findViewById(R.id.NA_CELL);
            TextView AB = (TextView) view.findViewById(R.id.AB_CELL);
            //      optionale Zellen (wird fuer die gezuggten Tabellen verwendet) auslesen

            try {
                // The remark lookups and texts run inside the try, so an exception there leaves
                // the remarks unset while the cells below are still filled.
                TextView remPhys = view.findViewById(R.id.REMARKS_PHYS_CELL);
                TextView remCare = view.findViewById(R.id.REMARKS_CARE_CELL);
                if (remPhys != null) {
                    // compareTo("") returns 0 only for the empty string, so a non-empty remark is
                    // shown and an empty one hides the cell; both branches set visibility, so
                    // recycled rows stay correct.
                    if (m.getRemarksPhysician().compareTo("") != 0) {
                        remPhys.setText(m.getRemarksPhysician());
                        remPhys.setVisibility(TextView.VISIBLE);
                    } else {
                        remPhys.setVisibility(TextView.GONE);
                    }
                }
                if (remCare != null) {
                    if (m.getRemarksCare().compareTo("") != 0) {
                        remCare.setText(m.getRemarksCare());
                        remCare.setVisibility(TextView.VISIBLE);
                    } else {
                        remCare.setVisibility(TextView.GONE);
                    }
                }

            } catch (Exception error) {

            }

            if (patientName != null) patientName.setText(p != null ? p.getFullName() : "");
            // The drug cell joins name and details with a comma, such as "Name, 10 mg".
            if (drugName != null) drugName.setText(m.getMedicamentName() + ", " + m.getDetails());
            if (dosage != null) dosage.setText(m.getDosage());
            if (flag != null) flag.setText(m.getReserve());
            if (visumPhys != null) visumPhys.setText(m.getVisumPhysician());
            if (start != null) start.setText(m.getStartAsString());
            // The four dose cells show the MO, MI, NA and AB values exactly as stored.
            if (MO != null) MO.setText(m.getMO());
            if (MI != null) MI.setText(m.getMI());
            if (NA != null) NA.setText(m.getNA());
            if (AB != null) AB.setText(m.getAB());

        } //if(r!=null)

        return view;
    } //public View getView(...)

} //class RichtenItemAdapter extends ArrayAdapter<MediRichten>
