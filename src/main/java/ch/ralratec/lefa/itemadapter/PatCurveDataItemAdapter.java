/*
 * Binds CurveData items to list rows showing name, unit, date, value, visum and an optional care
 * remark. getView reuses the recycled row or inflates the constructor's layout, then looks up each
 * cell by id. Text is set only on cells the layout actually contains, so layouts that lack some of
 * these cells work with the same adapter.
 */
package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ralratec.lefa.classes.CurveData;

import java.util.ArrayList;

import lefa.ralratec.R;

public class PatCurveDataItemAdapter extends ArrayAdapter<CurveData> {

	private int layoutId;
	private ArrayList<CurveData> objects;

	public PatCurveDataItemAdapter(Context context, int textViewResourceId,
			ArrayList<CurveData> objects) {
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
		CurveData curveData = objects.get(position);
		if (curveData != null) {
			TextView nameTV = (TextView) rowView.findViewById(R.id.NAME_CELL);
			TextView unitTV = (TextView) rowView.findViewById(R.id.UNIT_CELL);
			TextView dateTV = (TextView) rowView.findViewById(R.id.DATE_CELL);
			TextView valueTV = (TextView) rowView.findViewById(R.id.VALUE_CELL);
			TextView visCareTV = (TextView) rowView.findViewById(R.id.VISUMCARE_CELL);

            // Any exception while filling the remark cell, such as equals being called on a null
            // remark, is ignored so the other cells are still filled.
            try  {
				TextView remarksCareTV = (TextView) rowView.findViewById(R.id.REMARKS_CARE_CELL);
				if (remarksCareTV != null) {
					String curveDataRemarksCare = curveData.getRemarksCare();
					// An empty remark hides the cell with GONE so it takes no space. A non-empty
					// remark sets the text and makes the cell visible again, which a recycled row
					// that was hidden earlier needs.
					if (!curveDataRemarksCare.equals("")) {
						remarksCareTV.setText(curveDataRemarksCare);
						remarksCareTV.setVisibility(View.VISIBLE);
					} else {
						remarksCareTV.setVisibility(View.GONE);
					}
				}
			} catch (Exception ee) {}

			// Each setter is guarded so a layout without that cell is skipped rather than failing.
			if (nameTV != null)
				nameTV.setText(curveData.getCurveName());
			if (unitTV != null)
				unitTV.setText(curveData.getCurveUnit());
			if (dateTV != null)
				dateTV.setText(curveData.getDateAsString());
			if (valueTV != null)
				valueTV.setText(curveData.getValueAsString());
			if (visCareTV != null)
				visCareTV.setText(curveData.getVisumCare());

		}
		return rowView;
	}
}
