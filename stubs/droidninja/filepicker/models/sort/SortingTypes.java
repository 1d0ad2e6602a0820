package droidninja.filepicker.models.sort;

/**
 * Stands in for the unserved library droidninja.filepicker (FilePicker).
 * The orders the picker can list files in.
 */
public enum SortingTypes {
    /**
     * By file name, ignoring case.
     */
    name
}
