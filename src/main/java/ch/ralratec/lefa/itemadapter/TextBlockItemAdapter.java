/*
 * Shows one row per TextBlock. getView reuses the recycled row or inflates the constructor's
 * layout, then fills its text view with the block's short text.
 */
package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ralratec.lefa.classes.TextBlock;

import java.util.ArrayList;

import lefa.ralratec.R;

/**
 * Lists text blocks, the short text of each (the text that gets inserted) in the
 * ORGUNIT_NAME_CELL text view of the layout passed in.
 */
public class TextBlockItemAdapter extends ArrayAdapter<TextBlock> {

    /**
     * The layout inflated when no recycled row is passed in; the same id also goes to ArrayAdapter
     * as its text view resource.
     */
    private int layoutId;
    private ArrayList<TextBlock> objects;

    public TextBlockItemAdapter(Context context, int textViewResourceId,
                                ArrayList<TextBlock> objects) {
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
        TextBlock textBlock = objects.get(position);
        // A null block, or a layout without that text view, leaves the row untouched, so a
        // recycled row can keep an earlier text.
        if (textBlock != null) {
            TextView t = (TextView) rowView.findViewById(R.id.ORGUNIT_NAME_CELL);
            if (t != null)
                t.setText(textBlock.getTextShort());
        }
        return rowView;
    }
}
