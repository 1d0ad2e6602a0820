package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.DrawableRes;

import java.util.ArrayList;

import droidninja.filepicker.models.sort.SortingTypes;

/**
 * Stands in for the unserved library droidninja.filepicker (FilePicker).
 * Collects the options of one pick (each {@link #getInstance()} starts with fresh ones) and starts
 * {@link FilePickerActivity}, which returns the picked paths to the activity under request code
 * {@link #REQUEST_CODE_DOC}.
 */
public class FilePickerBuilder {

    public static final int REQUEST_CODE_DOC = 234;

    private int maxCount = 1;
    private int theme;
    private SortingTypes sortingType;
    private final ArrayList<String> extensions = new ArrayList<>();
    private final ArrayList<Integer> icons = new ArrayList<>();

    public static FilePickerBuilder getInstance() {
        return new FilePickerBuilder();
    }

    /**
     * At most this many files can be picked.
     */
    public FilePickerBuilder setMaxCount(int maxCount) {
        this.maxCount = maxCount;
        return this;
    }

    public FilePickerBuilder setActivityTheme(int theme) {
        this.theme = theme;
        return this;
    }

    /**
     * Lists files with these extensions (".pdf" or "pdf"), shown with the icon. The title is not
     * shown.
     */
    public FilePickerBuilder addFileSupport(String title, String[] extensions, @DrawableRes int icon) {
        for (String extension : extensions) {
            this.extensions.add(extension);
            icons.add(icon);
        }
        return this;
    }

    /**
     * Lists files with these extensions, shown without an icon.
     */
    public FilePickerBuilder addFileSupport(String title, String[] extensions) {
        return addFileSupport(title, extensions, 0);
    }

    public FilePickerBuilder sortDocumentsBy(SortingTypes sortingType) {
        this.sortingType = sortingType;
        return this;
    }

    /**
     * Opens the picker. The result reaches the activity's onActivityResult with request code 234
     * and the picked paths in the String list extra {@link FilePickerActivity#KEY_SELECTED_DOCS}.
     */
    public void pickFile(Activity activity) {
        Intent intent = new Intent(activity, FilePickerActivity.class);
        intent.putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount);
        intent.putExtra(FilePickerActivity.EXTRA_THEME, theme);
        intent.putExtra(FilePickerActivity.EXTRA_SORT_BY_NAME, sortingType == SortingTypes.name);
        intent.putStringArrayListExtra(FilePickerActivity.EXTRA_EXTENSIONS, extensions);
        intent.putIntegerArrayListExtra(FilePickerActivity.EXTRA_ICONS, icons);
        activity.startActivityForResult(intent, REQUEST_CODE_DOC);
    }
}
