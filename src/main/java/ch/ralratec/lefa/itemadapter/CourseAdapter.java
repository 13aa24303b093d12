/*
 * Shows a list of course entries mixed with separator rows in a RecyclerView, marking selected
 * rows with an overlay. The list holds Course objects and plain Strings. getItemViewType maps each
 * item to view type 0 or 1, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * renders a Course as HTML-styled text or a String as it is. Selection state comes from
 * SelectableAdapter.isSelected. Clicks and long clicks on a row are forwarded with its position to
 * the ClickListener given to the constructor.
 */
package ch.ralratec.lefa.itemadapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.ralratec.lefa.Constants;
import ch.ralratec.lefa.classes.Course;

import java.util.List;

import lefa.ralratec.R;

public class CourseAdapter
        extends SelectableAdapter<CourseAdapter.ViewHolder> {
    /**
     * Mixed list whose elements must be either Course or String, since any other type fails the
     * String cast in onBindViewHolder; it is kept by reference, not copied.
     */
    private final List<Object> courses;
    private CourseAdapter.ViewHolder.ClickListener clickListener;


    public CourseAdapter(final CourseAdapter.ViewHolder.ClickListener clickListener, final List<Object> courses) {
        this.clickListener = clickListener;
        this.courses = courses;
    }

    @Override
    public CourseAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View v = null;

        // create a new view

        switch (viewType) {
            // Type 0 is a course row and type 1 a separator; getItemViewType returns no other
            // value, so v is always set.
            case 0: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.course_columns, parent, false);
                break;
            }

            case 1: {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_separator_course, parent, false);
                break;
            }
        }

        return new CourseAdapter.ViewHolder(v, clickListener);
    }

    @Override
    public void onBindViewHolder(CourseAdapter.ViewHolder viewHolder, int pos) {
        // Replace the contents of a view (invoked by the layout manager)
        if (getItemViewType(pos) == 0) {
            // Get element from your dataset at this position and replace the contents of the view
            // with that element
            Course co = (Course) courses.get(pos);
            String textHtml = "";
            Boolean isImportant = co.isImportant();
            Boolean isAutoGen = co.isAutoGen();

            if (isAutoGen) {
                textHtml += "<b><i><font color=\"#ff0000\">*  </font></i></b>";
            }
            if (isImportant) {
                textHtml += "<b><i><font color=\"#ff0000\">!  </font></i></b>";
            }

            textHtml += "<b><i>" + Constants.globalDateFormat.format(co.getEventDate());
            textHtml += ", (" + co.getVisumCare() + "): </i></b>";
            textHtml += "<font color=\"#0000ff\">" + co.getTitle() + "</font>";
            textHtml += "<br>";

            if (isAutoGen) {
                textHtml += "<font color=\"#ff0000\">";
            }

            textHtml += co.getText();

            if (isAutoGen) {
                textHtml += "</font>";
            }

            // Html.fromHtml turns the markup into styled text; title and text are inserted as they
            // are, so any tags inside them are interpreted as markup too.
            viewHolder.text.setText(Html.fromHtml(textHtml));
        } else {
            // Get element from your dataset at this position and replace the contents of the view
            // with that element
            viewHolder.text.setText((String) courses.get(pos));
        }

        ViewGroup.LayoutParams lp = viewHolder.itemView.getLayoutParams();
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) lp;
            viewHolder.itemView.setLayoutParams(sglp);
        }

        // Because views are recycled, the overlay is set to VISIBLE or INVISIBLE on every bind;
        // bringToFront and invalidate keep it drawn above the row content.
        viewHolder.selectedOverlay.setVisibility(isSelected(pos) ? View.VISIBLE : View.INVISIBLE);
        viewHolder.selectedOverlay.bringToFront();
        viewHolder.selectedOverlay.invalidate();
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty, so getItemViewType is then never asked for any position.
        return (courses != null ? courses.size() : 0);
    }
    @Override
    public int getItemViewType(int position) {
        // Anything that is not a Course is treated as a separator row.
        if (courses.get(position) instanceof Course)
            return 0;
        else
            return 1;
    }


    /**
     * Holds a row's text and selection overlay and turns row clicks into position callbacks. Both
     * row layouts need views with the ids text and selected_overlay, since onBindViewHolder uses
     * them for every row.
     */
    public static class ViewHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {
        private CourseAdapter.ViewHolder.ClickListener listener;
        public TextView time;
        public TextView text;
        View selectedOverlay;
        private LinearLayout messageLayout;

        ViewHolder(final View view, CourseAdapter.ViewHolder.ClickListener listener) {
            super(view);
            text = (TextView) view.findViewById(R.id.text);
            selectedOverlay = view.findViewById(R.id.selected_overlay);

            messageLayout = (LinearLayout) view.findViewById(R.id.message);
            this.listener = listener;
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getLayoutPosition gives the row's position in the current layout, which is
                // passed on to the listener.
                listener.onItemClicked(getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                // The listener's result decides whether the long click is consumed; without a
                // listener false is returned, leaving the event unconsumed.
                return listener.onItemLongClicked(getLayoutPosition());
            }
            return false;
        }

        public interface ClickListener {
            void onItemClicked(int position);

            boolean onItemLongClicked(int position);
        }
    }
}
