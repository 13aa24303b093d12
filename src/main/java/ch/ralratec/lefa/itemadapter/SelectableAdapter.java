/*
 * Stores the selection by adapter position. Every change calls notifyItemChanged for each position
 * it affects so those rows bind again and can show their new state.
 */
package ch.ralratec.lefa.itemadapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter that keeps which positions are selected. Rows show the state themselves
 * through isSelected; a new adapter starts with nothing selected.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Holds only selected positions: deselecting deletes the key, so size() is the selected count.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public boolean isSelected(int position) {
        return selectedItems.get(position, false);
    }

    public void toggleSelection(int position) {
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    /**
     * Clearing first leaves exactly one selected position. Example: with 2 and 5 selected,
     * setSingleSelection(3) refreshes 2 and 5, then 3.
     */
    public void setSingleSelection(int position) {
        clearSelection();
        selectedItems.put(position, true);
        notifyItemChanged(position);
    }

    public void clearSelection() {
        // The positions are copied before the clear, so their rows can still be refreshed
        // afterwards.
        List<Integer> selection = getSelectedItems();
        selectedItems.clear();
        for (Integer i : selection) {
            notifyItemChanged(i);
        }
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * Selected positions in ascending order.
     */
    public List<Integer> getSelectedItems() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }
}
