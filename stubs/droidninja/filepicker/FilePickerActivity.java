/*
 * Finds matching files by walking every folder under external storage and shows them in one plain
 * list with an OK button when several may be picked, unlike the FilePicker library, which finds
 * documents through a MediaStore query and shows them in its own tabbed screens.
 */
package droidninja.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Stands in for the unserved library droidninja.filepicker (FilePicker).
 * Lists the files under external storage (all folders below it) whose names end with one of the
 * asked extensions, or with a common document extension when none was asked, and returns the
 * picked paths as the String list extra {@link #KEY_SELECTED_DOCS} with RESULT_OK. With a
 * maximum of one file a tap picks it; otherwise files are checked and OK returns them.
 */
public class FilePickerActivity extends AppCompatActivity {

    public static final String KEY_SELECTED_DOCS = "SELECTED_DOCS";

    static final String EXTRA_MAX_COUNT = "MAX_COUNT";
    static final String EXTRA_THEME = "THEME";
    static final String EXTRA_SORT_BY_NAME = "SORT_BY_NAME";
    static final String EXTRA_EXTENSIONS = "EXTENSIONS";
    static final String EXTRA_ICONS = "ICONS";

    private static final String[] DOCUMENT_EXTENSIONS = {
            ".pdf", ".doc", ".docx", ".ppt", ".pptx", ".xls", ".xlsx", ".txt"
    };

    private final List<File> files = new ArrayList<>();
    private final List<String> extensions = new ArrayList<>();
    private List<Integer> icons;
    private int maxCount;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        int theme = intent.getIntExtra(EXTRA_THEME, 0);
        if (theme != 0) {
            setTheme(theme);
        }
        super.onCreate(savedInstanceState);
        maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, 1);
        icons = intent.getIntegerArrayListExtra(EXTRA_ICONS);
        List<String> asked = intent.getStringArrayListExtra(EXTRA_EXTENSIONS);
        if (asked == null || asked.isEmpty()) {
            asked = new ArrayList<>();
            Collections.addAll(asked, DOCUMENT_EXTENSIONS);
            icons = null;
        }
        for (String extension : asked) {
            extension = extension.toLowerCase();
            extensions.add(extension.startsWith(".") ? extension : "." + extension);
        }

        collectFiles(Environment.getExternalStorageDirectory());
        if (intent.getBooleanExtra(EXTRA_SORT_BY_NAME, false)) {
            Collections.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
        }
        setContentView(buildLayout());
    }

    /**
     * Adds the matching files in the folder and all folders below it.
     */
    private void collectFiles(File folder) {
        File[] children = folder.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child);
            } else if (extensionIndex(child) >= 0) {
                files.add(child);
            }
        }
    }

    /**
     * Index of the file's extension in the asked list, or -1.
     */
    private int extensionIndex(File file) {
        String name = file.getName().toLowerCase();
        for (int i = 0; i < extensions.size(); i++) {
            if (name.endsWith(extensions.get(i))) {
                return i;
            }
        }
        return -1;
    }

    private View buildLayout() {
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        final boolean single = maxCount <= 1;
        listView = new ListView(this);
        listView.setChoiceMode(single ? ListView.CHOICE_MODE_NONE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<File>(this, single
                ? android.R.layout.simple_list_item_1
                : android.R.layout.simple_list_item_multiple_choice, files) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                File file = getItem(position);
                view.setText(file.getName() + "\n" + file.getParent());
                int index = extensionIndex(file);
                int icon = icons != null && index < icons.size() ? icons.get(index) : 0;
                view.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
                view.setCompoundDrawablePadding(view.getPaddingLeft());
                return view;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (single) {
                    ArrayList<String> picked = new ArrayList<>();
                    picked.add(files.get(position).getAbsolutePath());
                    finishWith(picked);
                } else if (listView.getCheckedItemCount() > maxCount) {
                    listView.setItemChecked(position, false);
                }
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView empty = new TextView(this);
        empty.setText("No files found");
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        empty.setPadding(padding, padding, padding, padding);
        root.addView(empty, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        listView.setEmptyView(empty);

        if (!single) {
            Button done = new Button(this);
            done.setText(android.R.string.ok);
            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<String> picked = new ArrayList<>();
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    for (int i = 0; i < files.size(); i++) {
                        if (checked.get(i)) {
                            picked.add(files.get(i).getAbsolutePath());
                        }
                    }
                    finishWith(picked);
                }
            });
            root.addView(done, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    private void finishWith(ArrayList<String> picked) {
        Intent data = new Intent();
        data.putStringArrayListExtra(KEY_SELECTED_DOCS, picked);
        setResult(Activity.RESULT_OK, data);
        finish();
    }
}
