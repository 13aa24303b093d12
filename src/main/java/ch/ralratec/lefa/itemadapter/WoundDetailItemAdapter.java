package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ralratec.lefa.classes.WoundDetail;

import java.util.ArrayList;

import lefa.ralratec.R;

/**
 * Die Klasse WoundDetailItemAdapter.
 */
public class WoundDetailItemAdapter extends ArrayAdapter<WoundDetail> {

    /** Das Layout Resource Id. */
    private int layoutResourceId;
    
    /** Die Objekte (WoundDetail). */
    private ArrayList<WoundDetail> objects;

    /**
     * Instanziiert ein neues WoundDetailItemAdapter.
     * 
     * Initialisiert den Adapter, definiert das Layout und weist ihm die Daten zu.
     *
     * @param context Das Activity Context
     * @param textViewResourceId Das Layout Resource Id
     * @param objects Die Objekte (WoundDetail)
     */
    public WoundDetailItemAdapter(Context context, int textViewResourceId,
                            ArrayList<WoundDetail> objects) {
        super(context, textViewResourceId, objects);
        this.layoutResourceId = textViewResourceId;
        this.objects = objects;
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are recycled. A non-null convertView already holds the inflated layout, so only new
		// rows are inflated.
		View vi = convertView;
		if (vi == null) {
			LayoutInflater ins = ((LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
			vi = ins.inflate(layoutResourceId, null);
		}

		// Reads the list given to the constructor, so position must lie within it. A null entry
		// returns the row unchanged, and a recycled row then keeps its previous texts.
		WoundDetail o = objects.get(position);
		if (o != null) {
			// Each cell is looked up by id and skipped when absent, so the layout may leave out
			// any of these cells.
			TextView date = (TextView) vi.findViewById(R.id.DATE_CELL);
			TextView severity = (TextView) vi.findViewById(R.id.SEVERITY);
			TextView stadium = (TextView) vi.findViewById(R.id.STADIUM);
			if (date != null)
				date.setText(o.getDateAsString());
			if (severity != null)
				severity.setText(o.getSeverity());
			if (stadium != null)
				stadium.setText(o.getStadium());
			if (date != null)
				date.setText(o.getDateAsString());

		}
		return vi;
	}

}
