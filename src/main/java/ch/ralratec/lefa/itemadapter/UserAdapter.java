/*
 * Shows a list of User entries in a RecyclerView, one name per row from a single layout. Row
 * selection comes from SelectableAdapter through isSelected, and each bind shows or hides a
 * selection overlay to match. Clicks and long clicks on a row are passed by layout position to the
 * supplied ClickListener. Each user's station id is reported as the view type, though creation
 * inflates the same layout for every type.
 */
package ch.ralratec.lefa.itemadapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ch.ralratec.lefa.classes.User;

import java.util.List;
import java.util.Locale;

import lefa.ralratec.R;

public class UserAdapter extends SelectableAdapter<UserAdapter.ViewHolderUser> {
    private final List<User> users;
    private ViewHolderUser.ClickListener clickListener;

    public UserAdapter(ViewHolderUser.ClickListener clickListener, List<User> userList){
        this.clickListener = clickListener;
        users = userList;
    }

    @Override
    public ViewHolderUser onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType is ignored here, so users from every station share one row layout.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.user_columns_adapter, parent, false);
        return new ViewHolderUser(v, clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolderUser viewHolder, int position) {

        String name = users.get(position).getUserName();
        // With the "%s" pattern a null user name is shown as the text "null".
        viewHolder.name.setText(String.format(Locale.getDefault(), "%s", name));

        ViewGroup.LayoutParams lp = viewHolder.itemView.getLayoutParams();

        if (lp instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams sglp = (StaggeredGridLayoutManager.LayoutParams) lp;
            viewHolder.itemView.setLayoutParams(sglp);
        }
        // The overlay is shown only for selected positions and hidden otherwise, which also resets
        // recycled rows; bringToFront keeps it above the name, and invalidate asks for a redraw.
        viewHolder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);
        viewHolder.selectedOverlay.bringToFront();
        viewHolder.selectedOverlay.invalidate();    }

    @Override
    public int getItemCount() {
        return users != null ? users.size() : 0;
    }

    /**
     * Holds the name cell and selection overlay, and turns clicks on the whole row into
     * ClickListener calls.
     */
    public static class ViewHolderUser extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {
        public TextView name;
        View selectedOverlay;
        private ClickListener listener;

        public interface ClickListener {
            void onItemClicked(int position);

            boolean onItemLongClicked(int position);
        }

        ViewHolderUser(View itemView, ClickListener listener) {
            super(itemView);
            name = (TextView)itemView.findViewById(R.id.NAME);
            this.listener = listener;
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClicked(getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The listener's result decides whether the long click is consumed; without a listener
            // it returns false.
            if (listener != null) {
                return listener.onItemLongClicked(getLayoutPosition());
            }
            return false;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The view type is the user's station id; a null list or a null user gives 0.
        if (users != null) {
            User user = users.get(position);
            if (user != null) {
                return (int) user.getStationId();
            }
        }
        return 0;
    }



}
