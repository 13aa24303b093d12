/*
 * Binds a list of Message objects to a RecyclerView, choosing one of two row layouts per message
 * from its author type and marking deleted and selected rows. RecyclerView asks getItemViewType
 * for a position, passes that type to onCreateViewHolder to inflate the left or right layout, then
 * calls onBindViewHolder to fill text, time and colours. The ViewHolder passes taps and long
 * presses, with the row's layout position, to the ClickListener given to the constructor. The
 * adapter stores the caller's list reference, so changes to that list appear only after the caller
 * notifies the adapter.
 */
package ch.ralratec.lefa.itemadapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.ralratec.lefa.classes.Message;

import java.util.List;
import java.util.Locale;

import lefa.ralratec.R;

public class MessagesAdapter extends SelectableAdapter<MessagesAdapter.ViewHolder> {
    /**
     * The caller's list; positions reported to the listener index into it.
     */
    private final List<Message> messages;
    private MessagesAdapter.ViewHolder.ClickListener clickListener;

    public MessagesAdapter(MessagesAdapter.ViewHolder.ClickListener clickListener, List<Message> messages) {
        this.clickListener = clickListener;
        this.messages = messages;
    }


    @Override
    public MessagesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;

        // Type 0 inflates the left-hand layout and type 1 the right-hand one, matching the values
        // getItemViewType returns.
        switch(viewType){
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_line_view, parent, false);
                break;
            case  1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_line_view_right, parent, false);
                break;
        }

        return new MessagesAdapter.ViewHolder(v, clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Message m = messages.get(position);
        String text = m.getContent();
        String time = m.getCreatedShortAsString();
        holder.text.setText(String.format(Locale.getDefault(), "%s", text));
        String timeStr = String.format(Locale.getDefault(), "%s", time);
        // The suffixes act as flags after the time: sent and read gives "10:15 sr", sent only
        // gives "10:15 s", and read only gives "10:15r".
        if (m.isSent()) timeStr = timeStr + " s";
        if (m.isRead()) timeStr = timeStr + "r";
        holder.time.setText(timeStr);

        if (m.isDeleted()) {
            // Color.RED is 0xffff0000, opaque red in ARGB.
            holder.messageLayout.setBackgroundColor(Color.RED);
        } else {
            // The layout's own colour again, for a row recycled from a deleted message.
            holder.messageLayout.setBackgroundResource(getItemViewType(position) == 1 ? android.R.color.holo_blue_light : android.R.color.darker_gray);
        }

        // Only rows laid out by a StaggeredGridLayoutManager have their params set back on the
        // item view; other layout managers skip this block.
        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if(lp instanceof StaggeredGridLayoutManager.LayoutParams)
        {
            StaggeredGridLayoutManager.LayoutParams sglm = (StaggeredGridLayoutManager.LayoutParams)lp;
            holder.itemView.setLayoutParams(sglm);
        }

        // Selection comes from the inherited isSelected, and the overlay is set on every bind so a
        // recycled row never keeps its previous item's state.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
        // Raising the overlay above its siblings and invalidating it makes it draw over the
        // message content at once.
        holder.selectedOverlay.bringToFront();
        holder.selectedOverlay.invalidate();

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        return (messages != null ? messages.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // A null list or a null entry falls back to type 0, the left-hand layout.
        if (messages == null) return 0;
        final Message message = messages.get(position);
        if (message == null) return 0;
        return message.getAuthorType(); //0 = left msg,  1= right msg
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener{

        public TextView text;
        public TextView time;
        /**
         * The bubble whose background onBindViewHolder recolours for deleted and normal messages.
         */
        private LinearLayout messageLayout;
        private ClickListener listener;
        /**
         * Shown over the row while it is selected.
         */
        View selectedOverlay;

        ViewHolder(View itemView, ViewHolder.ClickListener listener) {
            super(itemView);
            text = (TextView)(itemView.findViewById(R.id.message_line_text));
            time = (TextView)(itemView.findViewById(R.id.message_line_time));
            messageLayout = (LinearLayout)(itemView.findViewById(R.id.message));
            this.listener = listener;
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);

            // The holder listens on the whole row, so a tap anywhere in it is reported.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition gives the position from the latest layout pass, which indexes
            // messages as long as the list and the layout agree.
            if(null != listener) {
                // Notify the selected item via listener
                listener.onItemClicked(getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(null != listener) {
                // The listener's answer tells Android whether the long press was consumed; with no
                // listener it is not consumed.
                return listener.onItemLongClicked(getLayoutPosition());
            }
            return false;
        }

        // make sure the Activity or Fragment implement this interface
        public static interface ClickListener {
            /**
             * Receives the position of a tapped row.
             */
            public void onItemClicked(int position);
            public boolean onItemLongClicked(int position);
        }

    }

}
