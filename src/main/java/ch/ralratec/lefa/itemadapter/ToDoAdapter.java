/*
 * Binds one mixed list to a RecyclerView: PatientToDo entries become to-do rows (view type 0), and
 * every other entry is treated as a date separator string (view type 1). getItemViewType picks the
 * type, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the entry back
 * to PatientToDo or String to fill the cells. Clicks on any row reach the supplied ClickListener
 * with the row's layout position. When a separator row is detached from the window, its date text
 * is passed through onDateChanged to the DateChangedListener.
 */
package ch.ralratec.lefa.itemadapter;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.ralratec.lefa.activities.CombinedView;
import ch.ralratec.lefa.classes.PatientToDo;

import java.util.Date;
import java.util.List;

import lefa.ralratec.R;

public class ToDoAdapter extends SelectableAdapter<ToDoAdapter.ViewHolder> {
    /**
     * Holds PatientToDo and String entries in display order; the adapter reads this list directly,
     * so its contents decide both the rows and where the separators fall.
     */
    private final List<Object> todos;
    private ViewHolder.ClickListener clickListener;
    private DateChangedListener dateListener;

    public interface DateChangedListener {
        void onDateChanged(String date);
    }

    public ToDoAdapter(ViewHolder.ClickListener clickListener, DateChangedListener dateChangedListener, List<Object> items){

        this.clickListener = clickListener;
        this.dateListener = dateChangedListener;
        todos = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v=null;
        // getItemViewType returns only 0 or 1, so one of these two cases inflates a view for every
        // holder.
        switch (viewType) {
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pat_action_multicolumns, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_separator, parent, false);
                v.setVisibility(View.VISIBLE);
                break;
        }
        // Separator holders use the same ViewHolder class; binding a type 1 row touches only
        // nameTV, so the other cell lookups are not used for separators.
        return new ViewHolder(v, clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        switch(viewHolder.getItemViewType()) {
            case 0:
                // The cast matches getItemViewType, which returns 0 only for PatientToDo
                // instances.
                PatientToDo ptd = (PatientToDo)todos.get(position);

                viewHolder.nameTV.setText(ptd.getToDoName());
                viewHolder.visumCareTV.setText(ptd.getStatusCode());
                viewHolder.startTV.setText(ptd.getStartAsString());
                viewHolder.MOTV.setText(ptd.getMO());
                viewHolder.MITV.setText(ptd.getMI());
                viewHolder.NATV.setText(ptd.getNA());
                viewHolder.ABTV.setText(ptd.getAB());

                // A to-do whose start lies before the current time gets the to-do background, for
                // example one starting at 08:00 seen at 09:30. A later start gets the transparent
                // colour, which also clears the highlight left on a recycled row.
                Date now = new Date();
                if (now.after(ptd.getStart())) {
                    viewHolder.rowLayout.setBackgroundColor(ContextCompat.getColor(CombinedView.getContext(), R.color.todo_background));
                } else {
                    viewHolder.rowLayout.setBackgroundColor(ContextCompat.getColor(CombinedView.getContext(), R.color.transparent));

                }
                break;
            case 1:
                // Type 1 entries are the non-PatientToDo items, cast to String and shown as the
                // separator text.
                viewHolder.nameTV.setText((String)todos.get(position));
                break;
        }

        // With a StaggeredGridLayoutManager the holder's existing layout params are set back on
        // the item view unchanged; other layout managers leave them untouched.
        ViewGroup.LayoutParams lp = viewHolder.itemView.getLayoutParams();

        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) lp;
            viewHolder.itemView.setLayoutParams(sglp);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        return todos != null ? todos.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Anything that is not a PatientToDo maps to type 1, and onBindViewHolder then casts it to
        // String.
        if (todos.get(position) instanceof PatientToDo){
            return 0;
        }else {    // => String
            return 1;
        }
    }

    /**
     * Forwards the separator date to the listener given at construction; with no listener the call
     * does nothing.
     */
    public void onDateChanged(String newDate) {
        if (dateListener != null) {
            dateListener.onDateChanged(newDate);
        }
    }

    /**
     * Holds the cells of both row kinds and turns clicks on the whole item view into ClickListener
     * calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {
        public TextView nameTV;
        public TextView visumCareTV;
        public TextView startTV;
        public TextView MOTV;
        public TextView MITV;
        public TextView NATV;
        public TextView ABTV;
        private LinearLayout rowLayout;
        private ClickListener listener;

        public interface ClickListener {
            void onItemClicked(int position);
            boolean onItemLongClicked(int position);
        }

        ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            nameTV = (TextView)itemView.findViewById(R.id.NAME_CELL);
            visumCareTV = (TextView)itemView.findViewById(R.id.VISUMCARE_CELL);
            startTV = (TextView)itemView.findViewById(R.id.START_CELL);
            MOTV = (TextView)itemView.findViewById(R.id.MO_CELL);
            MITV = (TextView)itemView.findViewById(R.id.MI_CELL);
            NATV = (TextView)itemView.findViewById(R.id.NA_CELL);
            ABTV = (TextView)itemView.findViewById(R.id.AB_CELL);
            rowLayout = (LinearLayout)itemView.findViewById(R.id.element);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // getLayoutPosition gives the row's position in the current layout, which is the
                // index the listener receives.
                listener.onItemClicked(getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (listener != null) {
                // The listener's result decides whether the long click is consumed; without a
                // listener it returns false, so the click is not consumed.
                return listener.onItemLongClicked(getLayoutPosition());
            }
            return false;
        }
    }

    @Override
    public void onViewDetachedFromWindow(final ViewHolder holder) {
        // Only separator rows trigger the callback, and only while getOldPosition is NO_POSITION;
        // the date string is read from the list at the holder's layout position before the base
        // class handles the detach.
        if (holder.getItemViewType() == 1 && holder.getOldPosition() == RecyclerView.NO_POSITION){
            onDateChanged((String)todos.get(holder.getLayoutPosition()));
        }
        super.onViewDetachedFromWindow(holder);
    }
}
