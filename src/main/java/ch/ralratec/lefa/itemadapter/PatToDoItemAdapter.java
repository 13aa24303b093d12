/*
 * Binds PatientToDo items to list rows showing name, status code, start and the MO, MI, NA and AB
 * cells. getView reuses the recycled row or inflates the constructor's layout, then sets text on
 * each cell the layout contains. Finally it colours the start cell by comparing the to-do's start
 * with the current time.
 */
package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ralratec.lefa.classes.PatientToDo;

import java.util.ArrayList;
import java.util.Date;

import lefa.ralratec.R;

public class PatToDoItemAdapter extends ArrayAdapter<PatientToDo> {

	private int layoutId;
	private ArrayList<PatientToDo> objects;

	public PatToDoItemAdapter(Context context, int textViewResourceId,
                              ArrayList<PatientToDo> objects) {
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
		PatientToDo patientToDo = objects.get(position);
		if (patientToDo != null) {
			TextView nameTV = (TextView) rowView.findViewById(R.id.NAME_CELL);
			TextView visumCareTV = (TextView) rowView.findViewById(R.id.VISUMCARE_CELL);
			TextView startTV = (TextView) rowView.findViewById(R.id.START_CELL);

			TextView MOTV = (TextView) rowView.findViewById(R.id.MO_CELL);
			TextView MITV = (TextView) rowView.findViewById(R.id.MI_CELL);
			TextView NATV = (TextView) rowView.findViewById(R.id.NA_CELL);
			TextView ABTV = (TextView) rowView.findViewById(R.id.AB_CELL);

			if (nameTV != null)
				nameTV.setText(patientToDo.getToDoName());
			// The cell with the VISUMCARE id shows the to-do's status code.
			if (visumCareTV != null)
				visumCareTV.setText(patientToDo.getStatusCode());
			if (startTV != null)
				startTV.setText(patientToDo.getStartAsString());
			if (MOTV != null)
				MOTV.setText(patientToDo.getMO());
			if (MITV != null)
				MITV.setText(patientToDo.getMI());
			if (NATV != null)
				NATV.setText(patientToDo.getNA());
			if (ABTV != null)
				ABTV.setText(patientToDo.getAB());

			// Highlight to-dos whose start time has already passed
			Date now = new Date();
			// The current time is read on every bind, so the colour reflects the moment the row
			// was last drawn. A row is not recoloured until the list binds it again.
			Date todoDate = patientToDo.getStart();
			// Date.after is strict, so a start exactly equal to now keeps the normal background.
			if (startTV != null && now.after(todoDate)) {
				startTV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.todo_background));
			} else if (startTV != null) {
				startTV.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.backgroundColor));
			}
		}
		return rowView;
	}
}
