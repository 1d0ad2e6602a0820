package ua.lanrovia.customadapters.baseSelectableAdapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ua.lanrovia.R;

/**
 * Base for selectable (long click for selection, click for normal behavior
 * after selection) adapter for recycler views.
 *
 * @param <O> type of objects in the list to adapt
 * @param <L> type of {@link SelectableAdapterListener} listener for adapter
 * @param <V> type of BaseSelectableAdapter.SelectableViewHolder
 */
public abstract class BaseSelectableAdapter<O, L extends SelectableAdapterListener<O>, V extends BaseSelectableAdapter.SelectableViewHolder> extends RecyclerView.Adapter<V> {
    /**
     * Set by the first selection toggle. Cleared when the last selected item is toggled off or
     * when exitSelectionMode runs.
     */
    protected boolean isInSelectToDeleteMode;
    protected Context context;
    protected L listener;
    protected List<O> itemList;
    /**
     * Membership is checked with contains/remove, so equals() of O decides which item a toggle
     * affects. Toggling removes an item that is already present, so no item is held twice.
     */
    protected List<O> itemsToDelete;

    public BaseSelectableAdapter(Context context, L listener, List<O> itemList) {
        this.context = context;
        this.listener = listener;
        this.itemList = itemList;
        this.itemsToDelete = new ArrayList<>();
    }

    /**
     * Exits selection mode. Clears list of items to delete,
     * sets flags and calls callbacks.
     */
    public void exitSelectionMode() {
        // The list is cleared before the listener is told, so onSelectionModeDeactivated always
        // sees an empty selection.
        getItemsToDelete().clear();
        setInSelectToDeleteMode(false);
        listener.onSelectionModeDeactivated();
        notifyDataSetChanged();    //TODO is really need?
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    public List<O> getItemsToDelete() {
        return itemsToDelete;
    }

    /**
     * @return true if adapter is in selection mode, false otherwise.
     */
    public boolean isInSelectToDeleteMode() {
        return isInSelectToDeleteMode;
    }

    /**
     * Sets click listeners for viewHolders and shows the select view
     * only for a selected item (so never outside selection mode).
     *
     * @param holder   view holder
     * @param position position of item in list
     */
    @Override
    public void onBindViewHolder(final V holder, final int position) {
        // The mark follows the item now bound: a holder recycled in selection mode may still show
        // the mark of the item it held before.
        holder.selectionView.setVisibility(isInSelectToDeleteMode && itemsToDelete.contains(itemList.get(position))
                ? View.VISIBLE : View.GONE);

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isInSelectToDeleteMode) {
                    // In selection mode a plain click toggles selection exactly as a long click
                    // does.
                    onItemLongClick(holder, position);
                } else {
                    listener.onItemClick(itemList.get(position));
                }
            }
        });
        holder.cardView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                onItemLongClick(holder, position);

                // Returning true consumes the long click, so the click listener does not also run
                // for the same press.
                return true;
            }
        });
    }

    protected void onItemLongClick(SelectableViewHolder holder, int position) {
        // Set mode flag to "in selection"
        if (!isInSelectToDeleteMode) {
            isInSelectToDeleteMode = true;
        }

        // The old selection state is read from the view's visibility and flipped here. The
        // itemsToDelete toggle below must stay in step with this flip.
        holder.selectionView.setVisibility(holder.isSelected() ? View.GONE : View.VISIBLE);

        // Update items to delete list
        O item = itemList.get(position);
        if (itemsToDelete.contains(item)) {
            itemsToDelete.remove(item);
        } else {
            itemsToDelete.add(item);
        }

        // If items to delete list is empty - set mode to normal
        if (itemsToDelete.size() == 0) {
            setInSelectToDeleteMode(false);
            listener.onSelectionModeDeactivated();
        } else {
            listener.onSelectionModeActivated();
        }

        // Runs after the mode callbacks on every toggle, deselection included.
        listener.onItemLongClick(itemList.get(position));
    }

    public void setInSelectToDeleteMode(boolean inSelectToDeleteMode) {
        isInSelectToDeleteMode = inSelectToDeleteMode;
    }

    public void setItemList(List<O> itemList) {
        // itemsToDelete is left as is, so selected items survive a list swap.
        this.itemList = itemList;
        notifyDataSetChanged();
    }

    public static class SelectableViewHolder extends RecyclerView.ViewHolder {
        // view that should be shown when item selected
        protected ImageView selectionView;
        // base card view of list item layout
        public CardView cardView;


        public SelectableViewHolder(LinearLayout layout) {
            super(layout);

            // View for selection MUST have id = image_view_selection
            try {
                // A missing view or a view of another type both end in the RuntimeException below,
                // so a bad layout fails when the holder is created.
                selectionView = (ImageView) layout.findViewById(R.id.image_view_selection);
                selectionView.setColorFilter(layout.getContext().getResources().getColor(R.color.colorAccent));
            } catch (Exception exc) {
                throw new RuntimeException("Selectable view holder MUST have a selection view in layout.");
            }

        }

        private boolean isSelected() {
            // isShown is true only if this view and all its ancestors are visible.
            return selectionView.isShown();
        }
    }
}
