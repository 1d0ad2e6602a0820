package ua.lanrovia.activity.studentpickeractivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import ua.lanrovia.R;
import ua.lanrovia.structure.Student;

/**
 * An activity holding StudentPickerFragment that lets the user pick a student and sends the
 * picked student ID back to the starting activity. Students are neither added nor deleted here.
 */
public class StudentPickerActivity extends AppCompatActivity implements
        StudentPickerFragment.StudentPickerFragmentListener {

    /**
     * Extra key in the RESULT_OK intent; its value is the ID of the clicked student.
     */
    public static final String KEY_RESULT_PICKED_STUDENT_ID = "key_result_picked_student_id";
    /**
     * Used as a result code: it is returned with no data when the user asks to upgrade.
     */
    public static final int RESULT_LAUNCH_PURCHASE_FLOW_REQUEST = 481;

    private StudentPickerFragment studentPickerFragment;
    private MaterialSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_picker);
        setTitle(getString(R.string.title_pick_student));

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Initializing property views
        searchView = (MaterialSearchView) findViewById(R.id.search_view);

        searchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A blank or whitespace-only query clears the filter instead of searching.
                if (!newText.trim().isEmpty()) {
                    studentPickerFragment.onSearch(newText.trim());
                    return true;
                } else {
                    studentPickerFragment.clearSearch();
                    return false;
                }
            }
        });

        // Deleting is off, so the list has no selection mode.
        studentPickerFragment = StudentPickerFragment.newInstance(false);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_layout_materials_fragment_holder, studentPickerFragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflating and initializing search button
        getMenuInflater().inflate(R.menu.menu_search_add, menu);
        searchView.setMenuItem(menu.findItem(R.id.action_search));
        // Students are only picked here; adding one would bypass the free-version student limit.
        menu.findItem(R.id.action_add).setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPurchaseFlowLaunchRequest() {
        setResult(RESULT_LAUNCH_PURCHASE_FLOW_REQUEST);
        finish();
    }

    @Override
    public void onSelectionActivated() {
    }

    @Override
    public void onSelectionDeactivated() {
    }

    @Override
    public void onStudentDeleted() {
    }

    @Override
    public void onStudentPicked(Student student) {
        // The data is always attached: callers read the extra without a null check.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(KEY_RESULT_PICKED_STUDENT_ID, student.getId());
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Back closes the picker with RESULT_CANCELED.
        onBackPressed();
        return true;
    }
}
