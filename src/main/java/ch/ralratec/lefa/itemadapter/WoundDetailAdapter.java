/*
 * Shows the detail entries of a wound in a RecyclerView, one card per WoundDetail with date,
 * severity and stadium. Acute entries get the to-do background colour on the card, others a
 * transparent one. The selection state from SelectableAdapter is drawn with an overlay on each
 * bind, and clicks and long clicks are passed by layout position to the supplied ClickListener.
 */
package ch.ralratec.lefa.itemadapter;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.ralratec.lefa.classes.WoundDetail;

import java.util.List;

import lefa.ralratec.R;

public class WoundDetailAdapter extends SelectableAdapter<WoundDetailAdapter.ViewHolder> {
    /**
     * Kept by reference; the RecyclerView's positions index straight into this list.
     */
    private final List<WoundDetail> woundDetails;
    private ViewHolder.ClickListener clickListener;

    public WoundDetailAdapter(ViewHolder.ClickListener clicklistener, List<WoundDetail> woundDetailList) {
        this.clickListener = clicklistener;
        this.woundDetails=woundDetailList;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // getItemViewType returns only 0, so every row uses this one layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.wounddetails_item, parent, false);
        return new ViewHolder(v, this.clickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        // The entry is read without a null check, so each position must hold a WoundDetail.
        WoundDetail woundDetail = this.woundDetails.get(position);

        // Each cell is written only if the layout contains it, so a layout without some of these
        // views still binds.
        if (viewHolder.date != null) {
            viewHolder.date.setText(woundDetail.getDateAsString());
        }
        if (viewHolder.severity != null) {
            viewHolder.severity.setText(woundDetail.getSeverity());
        }
        if (viewHolder.stadium != null) {
            viewHolder.stadium.setText(woundDetail.getStadium());
        }
        if (viewHolder.date != null) {
            viewHolder.date.setText(woundDetail.getDateAsString());
        }

        // Acute entries get the to-do background; non-acute ones get the transparent colour, which
        // also clears the highlight left on a recycled card.
        if (woundDetail.getAcute()) {
            viewHolder.cardView.setBackgroundColor(ContextCompat.getColor(viewHolder.cardView.getContext(), R.color.todo_background));
        } else {
            viewHolder.cardView.setBackgroundColor(ContextCompat.getColor(viewHolder.cardView.getContext(), R.color.transparent));
        }

        // With a StaggeredGridLayoutManager the existing layout params are set back unchanged;
        // other layout managers leave them untouched.
        ViewGroup.LayoutParams lp = viewHolder.itemView.getLayoutParams();
        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) lp;
            viewHolder.itemView.setLayoutParams(sglp);
        }
        // Shown only for selected positions; bringToFront keeps the overlay above the card, and
        // invalidate asks for a redraw.
        viewHolder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
        viewHolder.selectedOverlay.bringToFront();
        viewHolder.selectedOverlay.invalidate();
    }

    @Override
    public int getItemCount() {
        return this.woundDetails != null ? this.woundDetails.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /**
     * Looks up the card and its cells once per holder and turns clicks on the whole item view into
     * ClickListener calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener   {
        TextView date;
        TextView severity;
        TextView stadium;
        TextView remark;
        View selectedOverlay;
        private CardView cardView;
        private ClickListener listener;

        public interface ClickListener {
            void onItemClicked(int position);
            boolean onItemLongClicked(int position);
        }

        ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            date = itemView.findViewById(R.id.DATE_CELL);
            severity = itemView.findViewById(R.id.SEVERITY);
            stadium = itemView.findViewById(R.id.STADIUM);
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            // The card whose background onBindViewHolder sets from the acute flag.
            cardView = itemView.findViewById(R.id.cardview);
            this.listener = listener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (this.listener != null) {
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
