/*
 * Lists the teacher's lesson plans from the database, filtered by a search query and a favourites
 * checkbox, either as a flat list or grouped by student. Two adapters hold the two views, and a
 * switch whose state is saved in the app settings picks which one the RecyclerView shows. Every
 * reload goes through onSearch, which queries the database again through retrieveLessonPlans and
 * hands the fresh list to the visible adapter. Selection and deletion work through the flat
 * adapter, and selection changes and plan clicks are passed on to the host activity.
 */
package ua.lanrovia.activity.frameactivity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.customListeners.SelectableItemsFragmentListener;
import ua.lanrovia.customadapters.PlansRecyclerViewAdapter;
import ua.lanrovia.customadapters.StudentPlanGroupsRecyclerViewAdapter;
import ua.lanrovia.customadapters.baseSelectableAdapter.SelectableAdapterListener;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.LessonPlan;
import ua.lanrovia.structure.PlanStudentInfo;
import ua.lanrovia.structure.StudentPlanGroup;
import ua.lanrovia.utils.DrawableUtils;
import ua.lanrovia.utils.Settings;

/**
 * A fragment with list of teacher's created plans. Plans can be selected for deletion.
 * Activities that contain this fragment must implement the
 * {@link PlansFragment.PlansFragmentListener} interface.
 */
public class PlansFragment extends Fragment implements SelectableAdapterListener<LessonPlan> {
	/**
	 * The last query is kept so that toggles and data changes reload with the same filter;
	 * onCreateView and clearSearch reset it to empty.
	 */
	private String lastQuerySearch;
	private PlansRecyclerViewAdapter allPlansAdapter;
	private StudentPlanGroupsRecyclerViewAdapter studentPlansAdapter;

	private View inflatedView;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView recyclerView;
	private CheckBox isFavouriteCheckBox;
	private Switch groupByStudentsCheckBox;

	/**
	 * The flat result of the last query, which also includes plans that have no student info.
	 */
	private List<LessonPlan> allLessonPlans;
	/**
	 * Holds only plans that have student info, with one group for each distinct PlanStudentInfo.
	 */
	private List<StudentPlanGroup> studentPlanGroups;

	private PlansFragmentListener listener;
	
	/**
	 * Starts a group with a one-element list for a student not yet in the map.
	 */
	private void addNewPlansListWithPlan(Map<PlanStudentInfo, List<LessonPlan>> studentMapPlans, PlanStudentInfo info, LessonPlan plan) {
		List<LessonPlan> studentPlans = new ArrayList<>();
		studentPlans.add(plan);
		studentMapPlans.put(info, studentPlans);
	}
	
	private void hideNoPlansView(){
		inflatedView.findViewById(R.id.text_view_no_results).setVisibility(View.GONE);
		recyclerView.setVisibility(View.VISIBLE);
	}

	private void initIsFavouriteCheckBox(){
		isFavouriteCheckBox = (CheckBox) inflatedView.findViewById(R.id.checkbox_is_favourite);
		isFavouriteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				// Leaves selection mode first, since selected items may drop out of the new list,
				// then runs the current query again, which reads this checkbox.
				allPlansAdapter.exitSelectionMode();
				onSearch(lastQuerySearch);
			}
		});
		isFavouriteCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, null, DrawableUtils.filteredResizedDrawable(getContext(),
				R.drawable.ic_star_white_24dp), null);
	}
	
	private void initLayoutComponents(){
		// Must come first, because retrieveLessonPlans below reads the favourites checkbox.
		initIsFavouriteCheckBox();
		//RecyclerView
		recyclerView = (RecyclerView) inflatedView.findViewById(R.id.recycler_view_plans);
		layoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(layoutManager);
		//Group by students checkbox
		groupByStudentsCheckBox = (Switch) inflatedView.findViewById(R.id.check_box_group_by_students);
		groupByStudentsCheckBox.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
		// The saved state is applied before the listener is attached, so this call does not fire
		// it.
		groupByStudentsCheckBox.setChecked(LanroViaApplication.getInstance().getSettings().isGroupByStudents());
		groupByStudentsCheckBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkBox, boolean b) {
				exitSelectionMode();
				Settings appSettings = LanroViaApplication.getInstance().getSettings();
				// Flips the stored flag instead of writing b. It stays in step with the switch
				// because the switch started from the stored value.
				appSettings.setIsGroupPlansByStudents(!appSettings.isGroupByStudents());
				// The adapter is swapped before onSearch, which fills only the adapter that is now
				// shown.
				setNeededRecyclerViewAdapter();
				onSearch(lastQuerySearch);
			}
		});
		//make checkbox text view clickable manually
		inflatedView.findViewById(R.id.text_view_group_by_students).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggling the switch fires its change listener, so tapping the label behaves
				// exactly like tapping the switch.
				groupByStudentsCheckBox.setChecked(!groupByStudentsCheckBox.isChecked());
			}
		});
		//Adapters and list initializing
		retrieveLessonPlans();
		allPlansAdapter = new PlansRecyclerViewAdapter(getContext(), this, allLessonPlans, true, true);
		studentPlansAdapter = new StudentPlanGroupsRecyclerViewAdapter(getContext(), studentPlanGroups, this);
		setNeededRecyclerViewAdapter();
		
		//Show hide no plans text view
		boolean isEmpty = groupByStudentsCheckBox.isChecked()
				? studentPlanGroups.size() == 0
				: allLessonPlans.size() == 0;
		if (isEmpty)
			showNoPlansView();
		else
			hideNoPlansView();
	}
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment.
	 *
	 * @return A new instance of fragment PlansFragment.
	 */
	public static PlansFragment newInstance() {
		return new PlansFragment();
	}
	
	private void retrieveLessonPlans(){
		studentPlanGroups = new ArrayList<>();
		DataBaseHelper dataBaseHelper = LanroViaApplication.getInstance().getDataBaseHelper();

		List<LessonPlan> lessonPlans = dataBaseHelper.getLessonPlans(lastQuerySearch, isFavouriteCheckBox.isChecked());
		// The query result is copied, so the flat list is separate from the list iterated for
		// grouping.
		allLessonPlans = new ArrayList<>(lessonPlans);
		
		Map<PlanStudentInfo, List<LessonPlan>> studentMapPlans = new HashMap<>();
		// For example, plans A and B for student S and plan C with no info give allLessonPlans [A,
		// B, C] and one group S: [A, B]. Grouping depends on PlanStudentInfo equality as a HashMap
		// key, and group order follows HashMap iteration, not plan order.
		for (LessonPlan plan : lessonPlans) {
			PlanStudentInfo info = dataBaseHelper.planStudentInfoForPlan(getContext(), plan.getId());
			if (info != null) {
				if (studentMapPlans.containsKey(info)){
					try {
						studentMapPlans.get(info).add(plan);
					} catch (NullPointerException e){
						addNewPlansListWithPlan(studentMapPlans, info, plan);
					}
				}
				else
					addNewPlansListWithPlan(studentMapPlans, info, plan);
			}
		}
		for (PlanStudentInfo key : studentMapPlans.keySet()) {
			studentPlanGroups.add(new StudentPlanGroup(key, studentMapPlans.get(key)));
		}
	}
	
	private void setNeededRecyclerViewAdapter(){
		if (!groupByStudentsCheckBox.isChecked())
			recyclerView.setAdapter(allPlansAdapter);
		else
			recyclerView.setAdapter(studentPlansAdapter);
	}
	
	private void showDeleteConfirmationAlert(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
		alertDialogBuilder.setTitle(R.string.title_confirmation)
						.setMessage(getResources().getString(R.string.message_items_delete_confirmation, getString(R.string.message_part_selected_plans)))
						.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Only items selected in the flat adapter are deleted.
								for (LessonPlan plan : allPlansAdapter.getItemsToDelete()){
									LanroViaApplication.getInstance().getDataBaseHelper().deleteLessonPLan(plan);
								}
								// Reloads with an empty query, so any active search is cleared
								// after deletion.
								onSearch("");
								allPlansAdapter.exitSelectionMode();
								listener.onSelectionDeactivated();
							}
						})
						.setNegativeButton(R.string.button_cancel, null)
						.create()
						.show();
	}
	
	private void showNoPlansView(){
		inflatedView.findViewById(R.id.text_view_no_results).setVisibility(View.VISIBLE);
		recyclerView.setVisibility(View.GONE);
	}
	
	/**
	 * Removes results of search, shows all list
	 */
	public void clearSearch(){
		lastQuerySearch = "";
		onSearch(lastQuerySearch);
	}
	
	public void exitSelectionMode(){
		allPlansAdapter.exitSelectionMode();
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof PlansFragmentListener) {
			listener = (PlansFragmentListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement PlansFragmentListener");
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
		
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		inflatedView = inflater.inflate(R.layout.fragment_plans, container, false);
		// Must be set before initLayoutComponents, which passes it to the database query.
		lastQuerySearch = "";
		initLayoutComponents();
		return inflatedView;
	}
	
	/**
	 * Asks for confirmation to delete the selected plans
	 */
	public void onDeletingMenuPressed(){
		showDeleteConfirmationAlert();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	
	@Override
	public void onItemClick(LessonPlan item) {
		listener.onPlanInPickerClicked(item.getId());
	}
	
	@Override
	public void onItemLongClick(LessonPlan item) {
	}
	
	/**
	 * Shows plans matching the query
	 *
	 * @param query text to search plans by
	 */
	public void onSearch(String query){
		lastQuerySearch = query;
		// Both adapters get the query even though only one is shown, so switching views keeps it.
		allPlansAdapter.setSearched(lastQuerySearch);
		studentPlansAdapter.setSearched(lastQuerySearch);
		
		// Rebuilds both lists, but only the adapter on screen receives its new list. The other one
		// is refreshed when the switch triggers onSearch again.
		retrieveLessonPlans();
		boolean isEmpty = true;
		if (!groupByStudentsCheckBox.isChecked()){
			allPlansAdapter.setItemList(allLessonPlans);
			isEmpty = (allLessonPlans.size() == 0);
		}
		else {
			studentPlansAdapter.setItemList(studentPlanGroups);
			isEmpty = (studentPlanGroups.size() == 0);
		}

		// The empty-results text replaces the list when the view currently shown has nothing to
		// display.
		if (isEmpty)
			showNoPlansView();
		else
			hideNoPlansView();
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
	 * Reloads with the current query and favourites filter after plans change elsewhere.
	 */
	public void onSomePlanDataChanged() {
		onSearch(lastQuerySearch);
	}

	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow this fragment to cooperate with that activity.
	 */
	public interface PlansFragmentListener extends SelectableItemsFragmentListener {
		/**
		 * Receives the id of the tapped plan.
		 */
		void onPlanInPickerClicked(int planId);
	}
}
