/*
 * Turns each Curve of the list into one row text. getView reuses the recycled row or inflates the
 * layout id given to the constructor, then writes the curve's name, with its unit in brackets when
 * there is one, into that row's text view.
 */
package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ralratec.lefa.classes.Curve;

import java.util.ArrayList;

import lefa.ralratec.R;

/**
 * Lists curves as "name (unit)" in the ORGUNIT_NAME_CELL text view of the layout passed in; the
 * unit is left out when it is empty or "null".
 */
public class CurveItemAdapter extends ArrayAdapter<Curve> {

    /**
     * The layout inflated for rows that come without a recycled view; the same id is handed to
     * ArrayAdapter as its text view resource.
     */
    private int layoutId;
    private ArrayList<Curve> objects;

    public CurveItemAdapter(Context context, int textViewResourceId,
                            ArrayList<Curve> objects) {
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
        // A null entry leaves the row as inflated or recycled, so a reused row keeps whatever text
        // it showed before.
        Curve curve = objects.get(position);
        if (curve != null) {
            TextView t = (TextView) rowView.findViewById(R.id.ORGUNIT_NAME_CELL);
            String unit = curve.getCurveUnit();
            String text = curve.getCurveName();
            // Example: name "Puls" with unit "/min" gives "Puls (/min)"; a null or empty unit, or
            // the text "null", gives just "Puls".
            if (unit != null && !unit.isEmpty() && !unit.equals("null"))
                text += " (" + unit + ")";
            if (t != null)
                t.setText(text);
        }
        return rowView;
    }
}
