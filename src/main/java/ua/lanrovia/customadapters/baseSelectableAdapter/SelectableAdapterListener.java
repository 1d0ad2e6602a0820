/*
 * Callbacks an adapter fires for item clicks, long clicks and selection-mode changes.
 */
package ua.lanrovia.customadapters.baseSelectableAdapter;

public interface SelectableAdapterListener<O> {
    void onItemClick(O item);

    void onItemLongClick(O item);

    void onSelectionModeActivated();

    void onSelectionModeDeactivated();
}
