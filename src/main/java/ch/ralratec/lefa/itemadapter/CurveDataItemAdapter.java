/*
 * Fills list rows for curve data values, one CurveData per position, reusing recycled row views.
 * Each cell is looked up by id and filled only if the layout has it, so the same adapter serves
 * layouts with fewer columns. Care remarks are shown only when they are non-empty and hidden
 * otherwise.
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

public class CurveDataItemAdapter extends ArrayAdapter<CurveData> {

    private ArrayList<CurveData> objects;
    /**
     * Row layout that is inflated whenever no recycled view is available.
     */
    private int layoutId;


    public CurveDataItemAdapter(Context context, int textViewResourceId, ArrayList<CurveData> objects) {
        super(context, textViewResourceId, objects);
        this.layoutId = textViewResourceId;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        // Only a missing convertView triggers inflation; a recycled one still shows the previous
        // row, which is why each present cell is overwritten below.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutId, null);
        }

        CurveData p = objects.get(position);

        // A null entry leaves the view as it is.
        if (p != null) {
            TextView nameView = (TextView) v.findViewById(R.id.NAME_CELL);
            TextView unitView = (TextView) v.findViewById(R.id.UNIT_CELL);
            TextView dateView = (TextView) v.findViewById(R.id.DATE_CELL);
            TextView valueView = (TextView) v.findViewById(R.id.VALUE_CELL);
            TextView visumCare = (TextView) v.findViewById(R.id.VISUMCARE_CELL);

            // Any exception while handling the remarks, such as a null remarks string, is caught
            // so that the remaining cells are still filled.
            try {
                TextView remarksCare = (TextView) v.findViewById(R.id.REMARKS_CARE_CELL);
                if (remarksCare != null) {
                    String remarks = p.getRemarksCare();
                    if (!remarks.equals("")) {
                        remarksCare.setText(remarks);
                        // GONE removes the view from the layout, so rows without remarks take up
                        // no extra space.
                        remarksCare.setVisibility(View.VISIBLE);
                    } else
                        remarksCare.setVisibility(View.GONE);
                }
            }
            catch (Exception ex) {}

            if (nameView != null) {
                nameView.setText(p.getCurveName());
            }

            if (unitView != null) {
                unitView.setText(p.getCurveUnit());
            }

            if (dateView != null) {
                dateView.setText(p.getDateAsString());
            }

            if (valueView != null) {
                valueView.setText(p.getValueAsString());
            }

            if (visumCare != null) {
                visumCare.setText(p.getVisumCare());
            }
        }

        return v;
    }
}
