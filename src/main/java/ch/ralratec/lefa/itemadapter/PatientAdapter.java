/*
 * Shows Patient entries in a RecyclerView as cards, using one layout for the whole adapter, chosen
 * by the mode passed to the constructor. onCreateViewHolder inflates that layout, and the
 * ViewHolder finds the name, birthday, optional address, image and selection overlay views once.
 * onBindViewHolder then fills those views from the patient at each position. Taps on the image,
 * taps on the rest of the card and long presses go to the ClickListener as three separate
 * callbacks, each carrying the row's layout position.
 */
package ch.ralratec.lefa.itemadapter;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ch.ralratec.lefa.classes.Patient;

import java.util.ArrayList;
import java.util.Locale;

import lefa.ralratec.R;

public class PatientAdapter extends SelectableAdapter<PatientAdapter.ViewHolder> {
    private final ArrayList<Patient> patients;
    /**
     * 0 selects the first multi-column layout and 1 the second; the value is fixed for the
     * adapter's lifetime.
     */
    private int mode;
    private ViewHolder.ClickListener clickListener;

    public PatientAdapter(ViewHolder.ClickListener clickListener, ArrayList<Patient> patients, int mode) {
        this.clickListener = clickListener;
        this.patients = patients;
        this.mode = mode;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;

        // The layout depends on mode, not on viewType, which getItemViewType always reports as 0.
        switch(mode){
            case 0:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.patient_multicolumns_rv, parent, false);
                break;
            case 1:
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.patient_multicolumns2_rv, parent, false);
                break;
        }

        return new ViewHolder(v, clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Patient p = patients.get(position);
        String name = p.getFullName();
        String birthday = p.getBirthdayAsString();
        String address = p.getAddress();

        holder.fullName.setText(String.format(Locale.getDefault(), "%s", name));
        holder.birthday.setText(String.format(Locale.getDefault(), "%s", birthday));
        // address is null when the inflated layout has no ADDRESS view, so only layouts that
        // contain one show the address.
        if (holder.address != null) holder.address.setText((String.format(Locale.getDefault(), "%s", address)));



        ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
        if(lp instanceof StaggeredGridLayoutManager.LayoutParams)
        {
            StaggeredGridLayoutManager.LayoutParams sglm = (StaggeredGridLayoutManager.LayoutParams)lp;
            holder.itemView.setLayoutParams(sglm);
        }

        // The overlay is set on every bind so a recycled card shows only its current item's
        // selection.
        holder.selectedOverlay.setVisibility(isSelected(position) ? View.VISIBLE : View.INVISIBLE);

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return (patients != null ? patients.size() : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener, View.OnLongClickListener{
        public TextView fullName;
        public  TextView birthday;
        public  TextView address;

        /**
         * Must exist in both layouts, since the constructor attaches a click listener to it
         * without a check.
         */
        ImageView imageView;
        private ClickListener listener;
        View selectedOverlay;
        private CardView cardView;

        ViewHolder(View itemView, ViewHolder.ClickListener listener) {
            super(itemView);
            fullName = (TextView)(itemView.findViewById(R.id.FULLNAME));
            birthday = (TextView)(itemView.findViewById(R.id.BIRTHDAY));
            //address only on detailed view:
            try {
                address = (TextView) (itemView.findViewById(R.id.ADDRESS));
            } catch (Exception e) {
                //address not found, leave empty on simple view
            }
            cardView = (CardView) itemView.findViewById(R.id.cardview);
            imageView = (ImageView)(itemView.findViewById(R.id.imageView));

            // The image gets its own click listener, so its taps reach onClick with the image as
            // v, apart from taps on the rest of the card.
            imageView.setOnClickListener(this);

            this.listener = listener;
            selectedOverlay = itemView.findViewById(R.id.selected_overlay);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Comparing IDs sends an image tap to onImageClicked and any other tap to
            // onItemClicked, both with the position from the latest layout pass.
            if(null != listener) {
                // Notify the selected item via listener
                if (v.getId() == imageView.getId()) {
                    listener.onImageClicked(getLayoutPosition());
                } else {
                    listener.onItemClicked(getLayoutPosition());
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if(null != listener) {
                // The listener decides whether the long press is consumed; without a listener it
                // is not consumed.
                return listener.onItemLongClicked(getLayoutPosition());
            }
            return false;
        }

        // make sure the Activity or Fragment implement this interface
        public static interface ClickListener {
            public void onItemClicked(int position);
            /**
             * Called only for taps on the image view.
             */
            public void onImageClicked(int position);
            public boolean onItemLongClicked(int position);
        }

    }

}
