/*
 * Supplies one row per OrgUnits entry. getView reuses the recycled row or inflates the
 * constructor's layout, then sets the unit's name into that row's text view.
 */
package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ralratec.lefa.classes.OrgUnits;

import java.util.ArrayList;

import lefa.ralratec.R;

/**
 * Lists organisation units, the name of each in the ORGUNIT_NAME_CELL text view of the layout
 * passed in.
 */
public class OrgUnitsItemAdapter extends ArrayAdapter<OrgUnits> {

    /**
     * The layout inflated when no recycled row is passed in; the same id also goes to ArrayAdapter
     * as its text view resource.
     */
    private int layoutId;
    private ArrayList<OrgUnits> objects;

    public OrgUnitsItemAdapter(Context context, int textViewResourceId,
                               ArrayList<OrgUnits> objects) {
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
        OrgUnits orgUnit = objects.get(position);
        // A null entry, or a layout without that text view, leaves the row unchanged, so a
        // recycled row can still show an earlier name.
        if (orgUnit != null) {
            TextView t = (TextView) rowView.findViewById(R.id.ORGUNIT_NAME_CELL);
            if (t != null)
                t.setText(orgUnit.getOrgUnitName());
        }
        return rowView;
    }
}
