/*
 * Shows lesson plans grouped by student; each row has the student's name, an avatar or a template
 * icon, the number of plans, and a collapsible nested list of those plans. onBindViewHolder builds
 * a fresh PlansRecyclerViewAdapter for each group and gives it the shared
 * SelectableAdapterListener, so selections of a LessonPlan in every group go to one listener. A
 * search string set with setSearched forces each bound group open and is passed down to the nested
 * adapter. It only takes effect once rows are rebound, for example through setItemList.
 */
package ua.lanrovia.customadapters;

import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ua.lanrovia.R;
import ua.lanrovia.customadapters.baseSelectableAdapter.SelectableAdapterListener;
import ua.lanrovia.customviews.NonScrollRecyclerView;
import ua.lanrovia.customviews.UnscrollableLayoutManager;
import ua.lanrovia.structure.LessonPlan;
import ua.lanrovia.structure.StudentPlanGroup;
import ua.lanrovia.utils.AvatarLoader;

public class StudentPlanGroupsRecyclerViewAdapter extends RecyclerView.Adapter<StudentPlanGroupsRecyclerViewAdapter.StudentPlansViewHolder> {

    private Context context;
    private List<StudentPlanGroup> studentPlanGroups;

    private String searched;

    private SelectableAdapterListener<LessonPlan> lessonPlanSelectableAdapterListener;

    /**
     * This class is non-static so its constructor can use the adapter's context for tinting and
     * for the nested list's layout manager.
     */
    public class StudentPlansViewHolder extends RecyclerView.ViewHolder {
        private TextView nameTextView;
        private TextView plansCountTextView;
        private AvatarView avatarView;
        private ImageView templateView;

        private NonScrollRecyclerView plansRecyclerView;

        private View topMarginView;
        private View bottomMarginView;

        public StudentPlansViewHolder(View itemView) {
            super(itemView);

            nameTextView = (TextView) itemView.findViewById(R.id.student_name_text_view);
            templateView = (ImageView) itemView.findViewById(R.id.image_view_template);
            plansCountTextView = (TextView)itemView.findViewById(R.id.text_view_plans_count);

            templateView.setColorFilter(context.getResources().getColor(R.color.colorPrimaryDark));

            avatarView = (AvatarView) itemView.findViewById(R.id.circle_image_view_student_plan);

            plansRecyclerView = (NonScrollRecyclerView) itemView.findViewById(R.id.student_plans_recycler_view);

            // UnscrollableLayoutManager on a NonScrollRecyclerView lets the nested plans list sit
            // inside the outer list without scrolling on its own.
            plansRecyclerView.setLayoutManager(new UnscrollableLayoutManager(context));

            final ImageView arrowView = (ImageView) itemView.findViewById(R.id.image_view_arrow);
            arrowView.setColorFilter(context.getResources().getColor(R.color.colorPrimaryDark));

            // Tapping the header toggles the nested list. isShown is true only when the list and
            // all its ancestors are visible, so a shown list is hidden and a hidden one is shown.
            // The arrow's rotation is negated on each tap, flipping between an angle and its
            // mirror.
            itemView.findViewById(R.id.student_plan_group_info_holder).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    plansRecyclerView.setVisibility(plansRecyclerView.isShown() ? View.GONE : View.VISIBLE);
                    arrowView.setRotation(-arrowView.getRotation());
                }
            });

            // Both margin views start hidden; onBindViewHolder turns them on only for the first
            // and last rows.
            topMarginView = itemView.findViewById(R.id.top_bar_margin_view);
            topMarginView.setVisibility(View.GONE);
            bottomMarginView = itemView.findViewById(R.id.bottom_bar_margin_view);
            bottomMarginView.setVisibility(View.GONE);
        }
    }

    public StudentPlanGroupsRecyclerViewAdapter(Context context, List<StudentPlanGroup> studentPlanGroups, SelectableAdapterListener<LessonPlan> lessonPlanSelectableAdapterListener) {
        this.context = context;
        this.studentPlanGroups = studentPlanGroups;
        this.lessonPlanSelectableAdapterListener = lessonPlanSelectableAdapterListener;
    }

    @Override
    public int getItemCount() {
        return studentPlanGroups.size();
    }

    @Override
    public void onBindViewHolder(StudentPlansViewHolder holder, int position) {
        StudentPlanGroup studentPlanGroup = studentPlanGroups.get(position);

        holder.nameTextView.setText(studentPlanGroup.getStudentInfo().getName());

        // A new nested adapter is created on every bind, so a recycled holder always shows the
        // current group's plans.
        PlansRecyclerViewAdapter plansRecyclerViewAdapter = new PlansRecyclerViewAdapter(context, lessonPlanSelectableAdapterListener, studentPlanGroup.getLessonPlans(), false, false);
        holder.plansRecyclerView.setAdapter(plansRecyclerViewAdapter);
        int size = context.getResources().getDimensionPixelSize(R.dimen.circle_avatar_dimension);

        AvatarLoader.loadAvatar(context, studentPlanGroup.getStudentInfo().getUri(), studentPlanGroup.getStudentInfo().getName(), size, holder.avatarView);

        // Extra spacing appears above the first row and below the last one. With a single group,
        // both spacers show.
        holder.topMarginView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
        holder.bottomMarginView.setVisibility(position == (studentPlanGroups.size() - 1) ? View.VISIBLE : View.GONE);

        // Template groups show the template icon in place of the avatar, so exactly one of the two
        // is visible.
        boolean isTemplate = studentPlanGroup.getStudentInfo().isTemplate();

        holder.avatarView.setVisibility(isTemplate ? View.GONE : View.VISIBLE);

        holder.templateView.setVisibility(isTemplate ? View.VISIBLE : View.GONE);

        holder.plansCountTextView.setText(Integer.toString(studentPlanGroup.getLessonPlans().size()));

        // With a non-empty query the group is expanded and the nested adapter receives the query.
        // With null or empty text the nested list keeps whatever expanded state the holder already
        // had.
        if (searched != null && !searched.isEmpty()) {
            holder.plansRecyclerView.setVisibility(View.VISIBLE);
            plansRecyclerViewAdapter.setSearched(searched);
            plansRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public StudentPlansViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RelativeLayout relativeLayout = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.student_plans_view_holder, parent, false);
        return new StudentPlansViewHolder(relativeLayout);
    }

    /**
     * Replaces the list reference and rebinds every row, which is also how a query stored by
     * setSearched gets applied.
     */
    public void setItemList(List<StudentPlanGroup> studentPlanGroups) {
        this.studentPlanGroups = studentPlanGroups;
        notifyDataSetChanged();
    }

    public void setSearched(String searched) {
        this.searched = searched;
    }
}
