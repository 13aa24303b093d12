/*
 * Binds Medication items to list rows showing name with details, dosage with unit, reserve and
 * irregular flags, physician visum, start and stop, the MO, MI, NA and AB cells, and two optional
 * remark cells. getView reuses the recycled row or inflates the constructor's layout, then clears
 * the row background. It fills each cell the layout has and tints the whole row according to the
 * reserve flag and the stop value. Cells are looked up by id on every call.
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

public class PatMediItemAdapter extends ArrayAdapter<Medication> {

	private int layoutId;
	private ArrayList<Medication> objects;

	public PatMediItemAdapter(Context context, int textViewResourceId,
			ArrayList<Medication> objects) {
		super(context, textViewResourceId, objects);
		this.layoutId = textViewResourceId;
		this.objects = objects;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			rowView = vi.inflate(layoutId, null);
		}
		Medication medi = objects.get(position);
		if (medi != null) {
			// Clearing first removes any tint a recycled row kept from the medication it showed
			// before. The reserve and stop checks below may set a tint again.
			rowView.setBackgroundColor(Color.TRANSPARENT);
			TextView nameTV = (TextView) rowView.findViewById(R.id.NAME_CELL);
			TextView detailsTV = (TextView) rowView.findViewById(R.id.DETAILS_CELL);
			TextView dosageTV = (TextView) rowView.findViewById(R.id.DOSAGE_CELL);
			TextView flagTV = (TextView) rowView.findViewById(R.id.FLAG_CELL);
			TextView visPhysTV = (TextView) rowView.findViewById(R.id.VISUMPHYS_CELL);

			TextView startTV = (TextView) rowView.findViewById(R.id.START_CELL);
			TextView stopTV = (TextView) rowView.findViewById(R.id.STOP_CELL);
			TextView MOTV = (TextView) rowView.findViewById(R.id.MO_CELL);
			TextView MITV = (TextView) rowView.findViewById(R.id.MI_CELL);
			TextView NATV = (TextView) rowView.findViewById(R.id.NA_CELL);
			TextView ABTV = (TextView) rowView.findViewById(R.id.AB_CELL);

            // An exception while filling either remark cell is ignored, so the remaining cells are
            // still filled. An exception from the physician remark also skips the care remark.
            try  {
                TextView remarksPhysTV = (TextView) rowView.findViewById(R.id.REMARKS_PHYS_CELL);
                TextView remarksCareTV = (TextView) rowView.findViewById(R.id.REMARKS_CARE_CELL);
                if (remarksPhysTV != null) {
                    String remarksPhys = medi.getRemarksPhysician();
                    // compareTo("") is non-zero for any non-empty string; an empty remark hides
                    // the cell with GONE, and a non-empty one shows it again.
                    if (remarksPhys.compareTo("") != 0) {
                        remarksPhysTV.setText(medi.getRemarksPhysician());
                        remarksPhysTV.setVisibility(View.VISIBLE);
                    } else {
                        remarksPhysTV.setVisibility(View.GONE);
                    }
                }
                if (remarksCareTV != null) {
                    String remark = medi.getRemarksCare();
                    if (remark.compareTo("") != 0) {
                        remarksCareTV.setText(medi.getRemarksCare());
                        remarksCareTV.setVisibility(View.VISIBLE);
                    } else {
                        remarksCareTV.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ee) {
            }

            // The name cell carries the details after a comma, e.g. name "A" with details "B"
            // gives "A, B". Dosage "5" with unit "mg" gives "5 mg".
            if (nameTV != null)
                nameTV.setText(String.format("%s, %s", medi.getMedicamentName(), medi.getDetails()));
            if (dosageTV != null)
                dosageTV.setText(String.format("%s %s", medi.getDosage(), medi.getUnit()));

            // The details cell is hidden because the details already appear in the name cell.
            // Unlike the guarded cells, this line needs the layout to contain DETAILS_CELL.
            detailsTV.setVisibility(View.GONE);
            // The flag text starts with the reserve value, and a non-empty reserve tints the row
            // pink at alpha 100. A non-empty irregular value is appended after a space, so reserve
            // "R" and irregular "I" give "R I", while an empty reserve gives " I".
            if (flagTV != null) {
                flagTV.setText(medi.getReserve());
                if (medi.getReserve().length() > 0)
                    rowView.setBackgroundColor(Color.argb(100, 255, 225, 240));
                if (medi.getIsIrregular().length() > 0)
                    flagTV.setText(String.format("%s %s", flagTV.getText(), medi.getIsIrregular()));
            }
            if (visPhysTV != null)
                visPhysTV.setText(medi.getVisumPhysician());
            if (visPhysTV != null)
                visPhysTV.setText(medi.getVisumPhysician());
            if (startTV != null)
                startTV.setText(medi.getStartAsString());
            // This runs after the reserve tint, so a medication with a non-empty stop string ends
            // up with the grey alpha 80 tint even if it is a reserve. Both tints apply only when
            // their cell exists in the layout.
            if (stopTV != null) {
                stopTV.setText(medi.getStopAsString());
                if (medi.getStopAsString().length() > 0)
                    rowView.setBackgroundColor(Color.argb(80, 200, 200, 200));
            }
            if (MOTV != null)
                MOTV.setText(medi.getMO());
            if (MITV != null)
                MITV.setText(medi.getMI());
            if (NATV != null)
                NATV.setText(medi.getNA());
            if (ABTV != null)
                ABTV.setText(medi.getAB());


        }
        return rowView;
	}
}
