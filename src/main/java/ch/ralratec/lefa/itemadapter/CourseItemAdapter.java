/*
 * Renders each Course as one list row whose single text cell shows HTML markup passed through
 * Html.fromHtml. getView reuses the recycled row the list hands in, or else inflates the layout
 * given to the constructor. It then builds the markup from the course's flags, event date, visum,
 * title and text. Rows are read by position from the list reference kept by the constructor, which
 * is the same list handed to ArrayAdapter.
 */
package ch.ralratec.lefa.itemadapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.classes.Course;

import java.util.ArrayList;

import lefa.ralratec.R;

public class CourseItemAdapter extends ArrayAdapter<Course> {

	/**
	 * Layout resource inflated for new rows; the same id is also given to ArrayAdapter as its text
	 * view resource.
	 */
	private int layoutId;
	private ArrayList<Course> objects;

	public CourseItemAdapter(Context context, int textViewResourceId,
			ArrayList<Course> objects) {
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
			// Inflating with a null parent means the list's layout parameters are not applied to
			// the row root at inflate time.
			rowView = vi.inflate(layoutId, null);
		}
		Course course = objects.get(position);
		if (course != null) {
			TextView t = (TextView) rowView.findViewById(R.id.ORGUNIT_NAME_CELL);
			String courseString = "";
			Boolean important = course.isImportant();
			Boolean autoGen = course.isAutoGen();
			if (autoGen ) {
				courseString += "<b><i><font color=\"#ff0000\">*  </font></i></b>";
			}
			if (important ) {
				courseString += "<b><i><font color=\"#ff0000\">!  </font></i></b>";
			}						
			// The header reads as bold italic date and visum, e.g. "date, (visum): ", followed by
			// the title in blue and a line break before the body text.
			courseString +=		"<b><i>" + Constants.globalDateFormat.format(course.getEventDate());
			courseString += 	", (" + course.getVisumCare() + "): </i></b>";
			courseString +=		"<font color=\"#0000ff\">" + course.getTitle() + "</font>";
			courseString +=		"<br>";
			if (autoGen ) {
				courseString += "<font color=\"#ff0000\">";
			}												
			courseString +=		course.getText();
			
			if (autoGen ) {
				courseString += "</font>";
			}
			// If the layout has no such cell, the row is returned showing whatever it held before.
			if (t != null)
				t.setText(Html.fromHtml(courseString));
		}
		return rowView;
	}
}
