/*
 * Binds a list of PatientAction objects to table-like rows of an adapter view. A row layout is
 * inflated only when no recycled view is given. Each present cell view is filled from the action
 * at that position: text, VisumCare, formatted start time and the four MO, MI, NA and AB fields.
 * Cells missing from the layout are skipped.
 */
package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ralratec.lefa.classes.PatientAction;

import java.util.ArrayList;

import lefa.ralratec.R;

public class PatActionItemAdapter extends ArrayAdapter<PatientAction> {

	private int layoutId;
	private ArrayList<PatientAction> objects;

	/**
	 * resource: the resource ID for a layout file containing a TextView to use
	 * when instantiating views.
	 */
	public PatActionItemAdapter(Context _context,
			int textViewResourceId, ArrayList<PatientAction> objects) {
		super(_context, textViewResourceId, objects);
		this.layoutId = textViewResourceId;
		// Keeps the same list reference as the superclass, so getView indexes the live list by
		// position.
		this.objects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		PatientAction i;

		View v = convertView;
		if (v == null) {
			LayoutInflater inflater;
			inflater = (LayoutInflater) this.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// A null parent means the row root's layout parameters are not applied against the
			// list.
			v = inflater.inflate(this.layoutId, null);
		}

		i = objects.get(position);
		// A null item leaves a recycled row showing the previous action's values.
		if (i != null) {

			// All seven cells are looked up on every call; nothing is cached on the row.
			TextView nameTV = (TextView) v.findViewById(R.id.NAME_CELL);
			TextView visumCareTV = (TextView) v.findViewById(R.id.VISUMCARE_CELL);
			TextView startTV = (TextView) v.findViewById(R.id.START_CELL);
			TextView MOTV = (TextView) v.findViewById(R.id.MO_CELL);
			TextView MITV = (TextView) v.findViewById(R.id.MI_CELL);
			TextView NATV = (TextView) v.findViewById(R.id.NA_CELL);
			TextView ABTV = (TextView) v.findViewById(R.id.AB_CELL);

			if (nameTV != null) {
				nameTV.setText(i.getActionText());
			}
			if (visumCareTV != null) {
				visumCareTV.setText(i.getVisumCare());
			}
			if (startTV != null) {
				// Shows the start time as formatted text, or blank when it is unset; the stop time
				// is never shown.
				startTV.setText(i.getStartAsString());
			}
			// A null field value is passed straight to setText, which shows an empty cell.
			if(MOTV != null) {
				MOTV.setText(i.getMO());
			}
			if(MITV != null) {
				MITV.setText(i.getMI());
			}
			if(NATV != null) {
				NATV.setText(i.getNA());
			}
			if(ABTV != null) {
				ABTV.setText(i.getAB());
			}

		}
		return v;
	}

}
