/*
 * Fills list rows for medications, reusing recycled row views and tinting each row by its state.
 * The background is first reset to transparent. A reserve value then turns it light pink and a
 * stop date turns it grey. The stop check runs later, so a stopped reserve medication ends up
 * grey. Cells are filled only if the layout has them, physician and care remarks are hidden when
 * empty, and the details appear in the name cell rather than in their own cell.
 */
package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ralratec.lefa.classes.Medication;

import java.util.ArrayList;

import lefa.ralratec.R;

public class MediItemAdapter extends ArrayAdapter<Medication> {
    private ArrayList<Medication> objects;

    private int layoutId;


    public MediItemAdapter(Context context, int textViewResourceId, ArrayList<Medication> objects) {
        super(context, textViewResourceId, objects);
        this.layoutId = textViewResourceId;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutId, null);
        }

        Medication p = objects.get(position);

        if (p != null) {
            // The reset comes first because a recycled view still carries the tint of the row it
            // showed before.
            v.setBackgroundColor(Color.TRANSPARENT);
            TextView nameView = (TextView) v.findViewById(R.id.NAME_CELL);
            TextView detailsView = (TextView) v.findViewById(R.id.DETAILS_CELL);
            TextView dosageView = (TextView) v.findViewById(R.id.DOSAGE_CELL);
            TextView checkView = (TextView) v.findViewById(R.id.FLAG_CELL);
            TextView visumView = (TextView) v.findViewById(R.id.VISUMPHYS_CELL);
            TextView startView = (TextView) v.findViewById(R.id.START_CELL);
            TextView stopView = (TextView) v.findViewById(R.id.STOP_CELL);
            TextView moView = (TextView) v.findViewById(R.id.MO_CELL);
            TextView miView = (TextView) v.findViewById(R.id.MI_CELL);
            TextView naView = (TextView) v.findViewById(R.id.NA_CELL);
            TextView abView = (TextView) v.findViewById(R.id.AB_CELL);

            // Any exception in the remarks handling, such as a null remark, is caught so that the
            // rest of the row is still filled.
            try {
                TextView remarksPhysiciansView = (TextView) v.findViewById(R.id.REMARKS_PHYS_CELL);
                TextView remarksCareView = (TextView) v.findViewById(R.id.REMARKS_CARE_CELL);
                if (remarksPhysiciansView != null) {
                    if (p.getRemarksPhysician().compareTo("") != 0) {  // if notes are available
                        remarksPhysiciansView.setText(p.getRemarksPhysician());  // write notes
                        remarksPhysiciansView.setVisibility(View.VISIBLE);  // and make the view visible
                    } else
                        remarksPhysiciansView.setVisibility(View.GONE);  // otherwise make the entire view invisible
                }
                if (remarksCareView != null) {
                    if (p.getRemarksCare().compareTo("") != 0) {  // if notes are available
                        remarksCareView.setText(p.getRemarksCare());  // write notes
                        remarksCareView.setVisibility(View.VISIBLE);  // and make the view visible
                    } else
                        remarksCareView.setVisibility(View.GONE);  // otherwise make the entire view invisible
                }
            }
            catch (Exception ex) {}

            if (nameView != null) {
                // Example: name X and details Y are shown as "X, Y".
                nameView.setText(String.format("%s, %s", p.getMedicamentName(), p.getDetails()));
            }

            if (dosageView != null) {
                dosageView.setText(String.format("%s %s", p.getDosage(), p.getUnit()));
            }

            // details are already shown in the name cell
            detailsView.setVisibility(View.GONE);

            if (checkView != null) {
                checkView.setText(p.getReserve());

                // Any non-empty reserve value tints the row with a translucent pink, alpha 100 of
                // 255.
                if (p.getReserve().length() > 0)
                    v.setBackgroundColor(Color.argb(100, 255, 225, 240));

                // An irregular flag is appended after the reserve text with a space, so reserve X
                // and flag Y give "X Y"; with an empty reserve the text starts with a space.
                if (p.getIsIrregular().length() > 0)
                    checkView.setText(String.format("%s %s", checkView.getText(), p.getIsIrregular()));
            }

            if (visumView != null)
                visumView.setText( p.getVisumPhysician());

            if (visumView != null)
                visumView.setText( p.getVisumPhysician());

            if (startView != null)
                startView.setText(p.getStartAsString());

            if (stopView != null) {
                stopView.setText(p.getStopAsString());

                // A non-empty stop date overrides the reserve tint with translucent grey, alpha
                // 80, because this check comes later.
                if (p.getStopAsString().length() > 0)
                    v.setBackgroundColor(Color.argb(80, 200, 200, 200));
            }

            // Each of these four cells shows the matching string from the medication as it is.
            if (moView != null)
                moView.setText(p.getMO());

            if (miView != null)
                miView.setText(p.getMI());

            if (naView != null)
                naView.setText(p.getNA());

            if (abView != null)
                abView.setText(p.getAB());
        }

        return v;
    }
}
