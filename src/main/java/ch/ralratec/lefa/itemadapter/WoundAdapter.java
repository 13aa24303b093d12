/*
 * Shows a patient's wounds in a RecyclerView, one card per Wound with type, localization, cause,
 * date and an optional remark. All rows use a single layout and view type 0. The selection state
 * from SelectableAdapter is drawn with an overlay on each bind, and clicks and long clicks are
 * passed by layout position to the supplied ClickListener.
 */
package ch.ralratec.lefa.itemadapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.ralratec.lefa.classes.Wound;

import java.util.List;

import lefa.ralratec.R;

public class WoundAdapter extends SelectableAdapter<WoundAdapter.ViewHolder>{

    /**
     * Kept by reference; getItemCount and onBindViewHolder both read it, so it must hold every
     * position the RecyclerView asks for.
     */
    private final List<Wound> wounds;
    private ViewHolder.ClickListener clickListener;

    public WoundAdapter(ViewHolder.ClickListener clickListener, List<Wound> woundList) {
        this.clickListener = clickListener;
        this.wounds=woundList;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return this.wounds != null ? this.wounds.size() : 0;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType returns only 0, so every row uses this one layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.pat_wound_item, parent, false);
        return new ViewHolder(v, this.clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // The wound is read without a null check, so each position must hold a Wound.
        Wound wound = this.wounds.get(position);

        if (viewHolder.remark != null) {
            String remarkString = wound.getRemark();
            // An empty or null remark hides the view with GONE so it takes no space, and a
            // non-empty one shows it again on a recycled holder.
            if (remarkString != null && !remarkString.equals("")) {
                viewHolder.remark.setText(remarkString);
                viewHolder.remark.setVisibility(View.VISIBLE);
            } else {
                viewHolder.remark.setVisibility(View.GONE);
            }
        }
        // Each cell is written only if the layout contains it, so a layout without some of these
        // views still binds.
        if (viewHolder.type != null) {
            viewHolder.type.setText(wound.getType());
        }
        if (viewHolder.localization != null) {
            viewHolder.localization.setText(wound.getLocalization());
        }
        if (viewHolder.cause != null) {
            viewHolder.cause.setText(wound.getCause());
        }
        if (viewHolder.date != null) {
            viewHolder.date.setText(wound.getDateAsString());
        }

        // With a StaggeredGridLayoutManager the existing layout params are set back unchanged;
        // other layout managers leave them untouched.
        ViewGroup.LayoutParams lp = viewHolder.itemView.getLayoutParams();
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) lp;
            viewHolder.itemView.setLayoutParams(sglp);
        }
        // Shown only for selected positions, which also clears a recycled row; bringToFront keeps
        // the overlay above the card content, and invalidate asks for a redraw.
        viewHolder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
        viewHolder.selectedOverlay.bringToFront();
        viewHolder.selectedOverlay.invalidate();
    }

    @Override
    public int getItemViewType(int position) {
        // A single view type, matching the one layout inflated in onCreateViewHolder.
        return 0;
    }

    /**
     * Looks up the row's cells once per holder and turns clicks on the whole item view into
     * ClickListener calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener   {
        View selectedOverlay;
        TextView type;
        TextView date;
        TextView localization;
        TextView cause;
        TextView remark;
        private ClickListener listener;

        public interface ClickListener {
            void onItemClicked(int position);
            boolean onItemLongClicked(int position);
        }

        ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            type = itemView.findViewById(R.id.TYPE);
            localization = itemView.findViewById(R.id.LOCALIZATION);
            cause = itemView.findViewById(R.id.CAUSE);
            date = itemView.findViewById(R.id.DATE);
            remark = itemView.findViewById(R.id.REMARK);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (this.listener != null) {
                // getLayoutPosition passes the row's position in the current layout.
                this.listener.onItemClicked(getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (this.listener != null) {
                // The listener's result decides whether the long click is consumed; without a
                // listener it returns false.
                return this.listener.onItemLongClicked(getLayoutPosition());
            }
            return false;
        }
    }
}
