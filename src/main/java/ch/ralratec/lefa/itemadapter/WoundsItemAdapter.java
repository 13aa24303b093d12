package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ralratec.lefa.classes.Wound;

import java.util.ArrayList;

import lefa.ralratec.R;

/**
 * Der Adapter für die Wundenübersicht
 */
public class WoundsItemAdapter extends ArrayAdapter<Wound> {

    /** Das Layout Resource Id. */
    private int layoutResourceId;
    
    /** Die Objekte (Wounds). */
    private ArrayList<Wound> objects;

    /**
     * Instanziiert ein neues WoundsItemAdapter.
     * 
     * Initialisiert den Adapter, definiert das Layout und weist ihm die Daten zu.
     *
     * @param context Das Activity Context
     * @param textViewResourceId Das Layout Resource Id
     * @param objects Die Objekte (Wound)
     */
    public WoundsItemAdapter(Context context, int textViewResourceId,
                             ArrayList<Wound> objects) {
        super(context, textViewResourceId, objects);
        this.layoutResourceId = textViewResourceId;
        this.objects = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a missing convertView is inflated. A recycled row keeps the texts and visibility
        // set for its previous item until they are overwritten below.
        View vi = convertView;
        if (vi == null) {
            LayoutInflater ins = ((LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            vi = ins.inflate(layoutResourceId, null);
        }

        // A null entry returns the row as inflated or recycled, without updating any field.
        Wound o = objects.get(position);
        if (o != null) {
            TextView type = (TextView) vi.findViewById(R.id.TYPE);
            TextView local = (TextView) vi.findViewById(R.id.LOCALIZATION);
            TextView cause = (TextView) vi.findViewById(R.id.CAUSE);
            
            TextView date = (TextView) vi.findViewById(R.id.DATE);
            // A null remark counts as empty. Should anything else throw, the catch leaves the
            // remark view in its recycled state, and the other fields are still filled.
            try {
                //Bemerkung schreiben
                TextView remark = (TextView) vi.findViewById(R.id.REMARK);
                if (remark != null) {
                    String remarksCare = o.getRemark();
                    // Visibility is set in both branches because a recycled row may carry GONE or
                    // another item's remark. An empty remark hides the view entirely.
                    if (remarksCare != null && !remarksCare.equals("")) {
                        remark.setText(remarksCare);
                        remark.setVisibility(View.VISIBLE);
                    } else {
                        remark.setVisibility(View.GONE);
                    }
                }
            } catch (Exception ex) {
                // Fehler beim Anzeigen der Bemerkung werden ignoriert
            }
            // Missing ids are skipped, so layouts without some of these cells still work.
            if (type != null)
                type.setText(o.getType());
            if (local != null)
                local.setText(o.getLocalization());
            if (cause != null)
                cause.setText(o.getCause());
            if (date != null)
                date.setText(o.getDateAsString());


        }
        return vi;
    }
}
