/*
 * Binds a list of DrawerItem objects to rows of an adapter view. Each row view is inflated from
 * the given layout only when no recycled view is passed in. Its NAME_CELL text and IMAGE_CELL
 * image are then set from the item at that position.
 */
package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.ralratec.lefa.classes.DrawerItem;

import java.util.ArrayList;

import lefa.ralratec.R;

public class DrawerItemAdapter extends ArrayAdapter<DrawerItem> {

	private int layoutId;
	/**
	 * The same list reference is handed to the superclass, so getView reads whatever that list
	 * holds at call time.
	 */
	private ArrayList<DrawerItem> objects;

	/**
	 * resource: the resource ID for a layout file containing a TextView to use
	 * when instantiating views.
	 */
	public DrawerItemAdapter(Context _context, int textViewResourceId,
			ArrayList<DrawerItem> objects) {
		super(_context, textViewResourceId, objects);
		this.layoutId = textViewResourceId;
		this.objects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		DrawerItem i;

		View v = convertView;
		if (v == null) {
			LayoutInflater inflater;
			inflater = (LayoutInflater) this.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// A null parent means the row root's layout parameters are not resolved against the
			// list.
			v = inflater.inflate(this.layoutId, null);
		}

		i = objects.get(position);
		// For a null item the view is returned untouched, so a recycled row keeps its previous
		// contents.
		if (i != null) {

			TextView nameTV = (TextView) v.findViewById(R.id.NAME_CELL);
			ImageView imageView = (ImageView) v.findViewById(R.id.IMAGE_CELL);

			if (nameTV != null) {
				nameTV.setText(i.getItemText());
			}

			// Layouts without an image cell are tolerated; only the text is set.
			if (imageView != null)
				imageView.setImageResource(i.getImageRessource());
		}
		return v;
	}

}
