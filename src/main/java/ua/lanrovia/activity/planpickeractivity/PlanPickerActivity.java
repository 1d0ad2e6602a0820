package ua.lanrovia.activity.planpickeractivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.miguelcatalan.materialsearchview.MaterialSearchView;

import ua.lanrovia.R;
import ua.lanrovia.activity.frameactivity.PlansFragment;

/**
 * An activity holding PlansFragment that lets the user pick a lesson plan and sends the picked
 * plan ID back to the starting activity. Plans can also be searched and deleted here.
 */
public class PlanPickerActivity extends AppCompatActivity implements PlansFragment.PlansFragmentListener {

    /**
     * Extra key in the RESULT_OK intent; its value is the ID of the clicked plan.
     */
    public static final String KEY_PICKED_PLAN_ID = "key_picked_plan_id";

    private PlansFragment plansFragment;
    private MaterialSearchView searchView;
    private boolean isInDeleteSelectionMode = false;

    @Override
    public void onBackPressed() {
        // Back first leaves delete selection mode; otherwise it closes the picker with
        // RESULT_CANCELED.
        if (isInDeleteSelectionMode) {
            plansFragment.exitSelectionMode();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_material_picker);
        setTitle(getString(R.string.title_pick_plan));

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
                    plansFragment.onSearch(newText.trim());
                    return true;
                } else {
                    plansFragment.clearSearch();
                    return false;
                }
            }
        });

        plansFragment = PlansFragment.newInstance();

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame_layout_materials_fragment_holder, plansFragment)
                .commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu depends on the mode; onSelectionActivated/Deactivated call
        // invalidateOptionsMenu() to rebuild it.
        if (!isInDeleteSelectionMode) {
            // Inflating and initializing search button
            getMenuInflater().inflate(R.menu.menu_search_add, menu);
            // The search view must be rebound every time the menu is inflated again.
            searchView.setMenuItem(menu.findItem(R.id.action_search));
            // Plans are only picked here, not added.
            menu.findItem(R.id.action_add).setVisible(false);
        } else {
            // Inflating and initializing deletion confirmation button
            getMenuInflater().inflate(R.menu.menu_delete_selection, menu);
            // Setting selection action listener
            MenuItem deleteItem = menu.findItem(R.id.action_delete);

            deleteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    plansFragment.onDeletingMenuPressed();
                    return true;
                }
            });
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onPlanInPickerClicked(int planId) {
        Intent resultIntent = new Intent();
        resultIntent.putExtra(KEY_PICKED_PLAN_ID, planId);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onSelectionActivated() {
        isInDeleteSelectionMode = true;
        // Recreating options menu to show deletion confirmation button
        invalidateOptionsMenu();
    }

    @Override
    public void onSelectionDeactivated() {
        isInDeleteSelectionMode = false;
        // Recreating options menu to show search button
        invalidateOptionsMenu();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed(), so it also leaves delete selection mode.
        onBackPressed();
        return true;
    }
}
