/*
 * Lists students from the application's database helper in a RecyclerView and lets the host
 * activity pick, filter, sort and delete them. Changes to the query, order type, order direction
 * or graduated filter all go through onSearch, which queries the database with the current state
 * fields and installs a new adapter. The host must implement StudentPickerFragmentListener:
 * onAttach requires it, and clicks, selection-mode changes, deletions and purchase requests are
 * passed to it. onCreateView must run before onSearch, because onSearch uses the recycler view and
 * checkbox created there.
 */
package ua.lanrovia.activity.studentpickeractivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.List;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.customListeners.SelectableItemsFragmentListener;
import ua.lanrovia.customadapters.StudentsRecyclerViewAdapter;
import ua.lanrovia.customadapters.baseSelectableAdapter.SelectableAdapterListener;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.Student;
import ua.lanrovia.utils.DrawableUtils;
import ua.lanrovia.utils.Settings;

public class StudentPickerFragment extends Fragment
        implements SelectableAdapterListener<Student> {

    /**
     * Number shown in the upgrade message; this fragment only formats it into text and does not
     * cap the list with it.
     */
    public static final int LIMITED_STUDENTS_MAX_COUNT = 2;

    /**
     * Key under which newInstance stores the deleting flag and onCreate reads it back.
     */
    private static final String KEY_DELETING_ENABLED = "deleting_enabled";

    private List<Student> students;
    private RecyclerView recyclerView;
    private View inflatedView;
    private LinearLayoutManager layoutManager;
    private StudentsRecyclerViewAdapter adapter;
    private StudentPickerFragmentListener listener;
    /**
     * Text of the last search, reused when the order or filter changes so the current text filter
     * is kept; onCreateView resets it to "".
     */
    private String lastQuerySearch;
    private DataBaseHelper.StudentsOrderType orderType;
    private DataBaseHelper.OrderDirection orderDirection;
    private ImageView orderDirectionImageView;
    private RadioButton orderAlphabeticRadioButton;
    private RadioButton orderDebtsRadioButton;
    private CheckBox onlyGraduatedCheckBox;
    /**
     * Given to every adapter this fragment builds; stays false when the fragment has no arguments.
     */
    private boolean deletingEnabled;
    /**
     * Shared by both order radio buttons; a call with isChecked false leaves orderType unchanged
     * but still re-runs the search.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (buttonView.getId() == R.id.radio_button_order_alphabetic &&
                    isChecked) {
                orderType = DataBaseHelper.StudentsOrderType.ORDER_BY_ALPHABETIC;
            } else if (buttonView.getId() == R.id.radio_button_order_debts &&
                    isChecked) {
                orderType = DataBaseHelper.StudentsOrderType.ORDER_BY_DEBTS;
            }
            onSearch(lastQuerySearch);
        }
    };
    private TextView upgradeTextView;

    public interface StudentPickerFragmentListener extends SelectableItemsFragmentListener {
        void onStudentPicked(Student student);
        void onStudentDeleted();
        void onPurchaseFlowLaunchRequest();
    }

    /**
     * Builds the first adapter from the list onCreateView loaded, so it must run after that query;
     * an empty list switches to the no-results view at once.
     */
    private void configureRecyclerView() {
        recyclerView = (RecyclerView) inflatedView.findViewById(R.id.recycler_view_student_picker);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        adapter = new StudentsRecyclerViewAdapter(getContext(), this, students, deletingEnabled);
        recyclerView.setAdapter(adapter);
        if (students.size() == 0) {
            showNoStudentsView();
        }
    }

    /**
     * Deletes each student the adapter marked, then reloads with an empty query, which also clears
     * lastQuerySearch; exitSelectionMode then runs on the adapter onSearch has just created.
     */
    private void deleteSelectedStudents() {
        for (Student student : adapter.getItemsToDelete()) {
            LanroViaApplication.getInstance()
                    .getDataBaseHelper()
                    .deleteStudent(student);
        }
        onSearch("");
        adapter.exitSelectionMode();
        listener.onSelectionDeactivated();
    }

    private void hideNoStudentsView() {
        inflatedView.findViewById(R.id.text_view_no_results).setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * On a filter change, selection mode on the current adapter ends before the list is reloaded;
     * the null check covers calls made before any adapter exists.
     */
    private void initOnlyGraduatedCheckBox() {
        onlyGraduatedCheckBox = (CheckBox) inflatedView.findViewById(R.id.checkbox_only_graduated);
        onlyGraduatedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (adapter != null) {
                    adapter.exitSelectionMode();
                }
                onSearch(lastQuerySearch);
            }
        });

        // Puts the graduated icon at the end of the checkbox (the third of the left, top, right,
        // bottom slots).
        onlyGraduatedCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, null,
                DrawableUtils.filteredResizedDrawable(getContext(), R.drawable.ic_action_graduated), null);
    }

    private void initOrderLayout() {
        orderAlphabeticRadioButton = (RadioButton) inflatedView
                .findViewById(R.id.radio_button_order_alphabetic);
        orderDebtsRadioButton = (RadioButton) inflatedView
                .findViewById(R.id.radio_button_order_debts);
        orderDirectionImageView = (ImageView) inflatedView
                .findViewById(R.id.image_view_order_direction);

        // Repeats the defaults set in onCreateView; a rotation of 90 marks ascending and -90 marks
        // descending.
        orderAlphabeticRadioButton.setChecked(true);
        orderType = DataBaseHelper.StudentsOrderType.ORDER_BY_ALPHABETIC;

        orderDirectionImageView.setRotation(90);
        orderDirection = DataBaseHelper.OrderDirection.DIRECTION_ASCENDING;

        // Listeners are attached after the initial setChecked, so setting the default does not
        // start a search.
        orderAlphabeticRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);
        orderDebtsRadioButton.setOnCheckedChangeListener(onCheckedChangeListener);

        // Toggles the direction and the arrow rotation together, then reloads with the same query.
        orderDirectionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (orderDirection == DataBaseHelper.OrderDirection.DIRECTION_ASCENDING) {
                    orderDirection = DataBaseHelper.OrderDirection.DIRECTION_DESCENDING;
                    orderDirectionImageView.setRotation(-90);
                } else {
                    orderDirection = DataBaseHelper.OrderDirection.DIRECTION_ASCENDING;
                    orderDirectionImageView.setRotation(90);
                }
                onSearch(lastQuerySearch);
            }
        });
    }

    /**
     * The flag travels in the arguments bundle, which Android keeps when it recreates the
     * fragment.
     */
    public static StudentPickerFragment newInstance(boolean deletingEnabled) {

        Bundle args = new Bundle();
        args.putBoolean(KEY_DELETING_ENABLED, deletingEnabled);

        StudentPickerFragment fragment = new StudentPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Students are deleted only after the positive button is pressed; Cancel just closes the
     * dialog.
     */
    private void showDeleteConfirmationDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_confirmation)
                .setMessage(R.string.delete_selected_students_confirmation_message)
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedStudents();
                        listener.onStudentDeleted();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create()
                .show();
    }

    private void showNoStudentsView() {
        inflatedView.findViewById(R.id.text_view_no_results).setVisibility(View.VISIBLE);
        // INVISIBLE hides the list but keeps its space in the layout, unlike GONE used for the
        // message.
        recyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Clears only the text filter; order and graduated filter stay as they are.
     */
    public void clearSearch() {
        lastQuerySearch = "";
        onSearch(lastQuerySearch);
    }

    /**
     * adapter is set only in onCreateView, so this must not be called before the view exists.
     */
    public void exitSelectionMode() {
        adapter.exitSelectionMode();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws at attach time so a host without the callbacks fails at once rather than on the
        // first click.
        if (context instanceof StudentPickerFragmentListener)  {
            listener = (StudentPickerFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement StudentPickerFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            deletingEnabled = getArguments().getBoolean(KEY_DELETING_ENABLED);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        inflatedView = inflater.inflate(R.layout.fragment_students, container, false);

        // Every new view starts with an empty query, ascending alphabetic order and no graduated
        // filter, since the checkbox does not exist yet.
        lastQuerySearch = "";
        orderType = DataBaseHelper.StudentsOrderType.ORDER_BY_ALPHABETIC;
        orderDirection = DataBaseHelper.OrderDirection.DIRECTION_ASCENDING;

        students = LanroViaApplication.getInstance()
                .getDataBaseHelper()
                .getStudents(lastQuerySearch, orderType,
                        orderDirection, false);

        // The order controls are set up before the recycler view, and the checkbox after it; any
        // search needs both the recycler view and the checkbox.
        initOrderLayout();
        configureRecyclerView();
        initOnlyGraduatedCheckBox();

        Settings settings = new Settings(getContext());

        upgradeTextView = (TextView) inflatedView.findViewById(R.id.text_view_upgrade_to_pro);
        upgradeTextView.setText(
                getResources().
                        getString(R.string.message_upgrade_to_pro_students,
                                LIMITED_STUDENTS_MAX_COUNT));

        // The banner shows only when the settings say this is not the pro version.
        upgradeTextView.setVisibility(settings.isProVersion() ? View.GONE : View.VISIBLE);

        upgradeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onPurchaseFlowLaunchRequest();
            }
        });

        return inflatedView;
    }

    public void onDeletingMenuPressed() {
        showDeleteConfirmationDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, listener is null, so callbacks that use it must only run while the
        // fragment is attached.
        listener = null;
    }

    @Override
    public void onItemClick(Student item) {
        listener.onStudentPicked(item);
    }

    /**
     * Long clicks do nothing here; the adapter reports selection mode through
     * onSelectionModeActivated instead.
     */
    @Override
    public void onItemLongClick(Student item) {

    }

    /**
     * Hides the banner and reloads with the current query, order and filter.
     */
    public void onProVersionPurchased() {
        upgradeTextView.setVisibility(View.GONE);
        retrieveDataAndUpdate();
    }

    /**
     * Stores the query first so later order and filter changes reuse it; reads
     * onlyGraduatedCheckBox without a null check, so the view must exist.
     */
    public void onSearch(String querySearch) {
        lastQuerySearch = querySearch;
        students = LanroViaApplication.getInstance()
                .getDataBaseHelper()
                .getStudents(querySearch, orderType,
                        orderDirection, onlyGraduatedCheckBox.isChecked());

        if (students.size() > 0) {
            hideNoStudentsView();
        } else {
            showNoStudentsView();
        }

        // A new adapter replaces the old one each time, even when the result is empty, and
        // receives the query through setSearched.
        adapter = new StudentsRecyclerViewAdapter(getContext(), this, students, deletingEnabled);
        adapter.setSearched(lastQuerySearch);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onSelectionModeActivated() {
        listener.onSelectionActivated();
    }

    @Override
    public void onSelectionModeDeactivated() {
        listener.onSelectionDeactivated();
    }

    /**
     * Unlike onSearch, this treats a missing checkbox as unchecked, and on an empty result keeps
     * the old adapter and only shows the no-results view.
     */
    public void retrieveDataAndUpdate() {
        boolean onlyGraduated = onlyGraduatedCheckBox != null &&
                onlyGraduatedCheckBox.isChecked();

        students = LanroViaApplication.getInstance()
                .getDataBaseHelper()
                .getStudents(lastQuerySearch, orderType,
                        orderDirection, onlyGraduated);

        if (students.size() > 0) {
            hideNoStudentsView();
            adapter = new StudentsRecyclerViewAdapter(getContext(), this, students, deletingEnabled);
            adapter.setSearched(lastQuerySearch);
            recyclerView.setAdapter(adapter);
        } else {
            showNoStudentsView();
        }
    }

}
