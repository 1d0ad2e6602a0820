/*
 * Callbacks a host receives when a list enters or leaves selection mode.
 */
package ua.lanrovia.customListeners;

public interface SelectableItemsFragmentListener {
    void onSelectionActivated();
    void onSelectionDeactivated();
}
