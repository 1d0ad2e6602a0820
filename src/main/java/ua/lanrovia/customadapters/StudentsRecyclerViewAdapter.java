/*
 * Lists students as selectable cards showing name and phone with search matches coloured, an
 * avatar, the balance and lesson progress. The item list and selection handling come from
 * BaseSelectableAdapter. onBindViewHolder runs the base binding first and then fills the card.
 * Each bind asks the DataBaseHelper for the student's lessons and for the debt sum. setSearched
 * only stores the query, which shows once rows are rebound.
 */
package ua.lanrovia.customadapters;

import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.customadapters.baseSelectableAdapter.BaseSelectableAdapter;
import ua.lanrovia.customadapters.baseSelectableAdapter.SelectableAdapterListener;
import ua.lanrovia.database.DataBaseHelper;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.Student;
import ua.lanrovia.utils.AvatarLoader;
import ua.lanrovia.utils.Duration;
import ua.lanrovia.utils.LessonStatisticsUtils;
import ua.lanrovia.utils.StringUtils;

/**
 * Adapter for {@link android.support.v7.widget.RecyclerView} with students list.
 */

public class StudentsRecyclerViewAdapter extends BaseSelectableAdapter<Student, SelectableAdapterListener<Student>, StudentsRecyclerViewAdapter.ViewHolder> {

    /**
     * Extends the base selectable holder; its constructor fills the inherited cardView field that
     * onBindViewHolder uses.
     */
    public static class ViewHolder extends BaseSelectableAdapter.SelectableViewHolder {
        private AvatarView avatarImageView;
        private TextView nameTexView;
        private TextView phoneTextView;
        private TextView debtSumTextView;
        private TextView lessonsCompletedTextView;
        private TextView lessonsPlannedTextView;

        private ImageView checkImageViewActive;
        private ImageView checkImageViewNotActive;

        private View topMarginView;
        private View bottomMarginView;

        private Context context;

        /**
         * Stored so loadAvatar can run without arguments. setStudentParams must be called first,
         * or the values from the previously bound student are used.
         */
        private String avatarPath;
        private String studentName;

        ViewHolder(LinearLayout linearLayout) {
            super(linearLayout);
            context = linearLayout.getContext();

            cardView = (CardView) linearLayout.findViewById(R.id.card_view_student_item);
            avatarImageView = (AvatarView) linearLayout.findViewById(R.id.image_view_student_list_item_avatar);
            nameTexView = (TextView) linearLayout.findViewById(R.id.text_view_student_list_item_name);
            phoneTextView = (TextView) linearLayout.findViewById(R.id.text_view_student_list_item_phone);
            debtSumTextView = (TextView) linearLayout.findViewById(R.id.text_view_student_debt_sum);
            lessonsCompletedTextView = (TextView) linearLayout.findViewById(R.id.text_view_lessons_completed);
            lessonsPlannedTextView = (TextView) linearLayout.findViewById(R.id.text_view_lessons_planned);

            bottomMarginView = linearLayout.findViewById(R.id.student_item_bottom_nav_margin);
            topMarginView = linearLayout.findViewById(R.id.student_item_top_nav_margin);

            checkImageViewActive = (ImageView) linearLayout.findViewById(R.id.image_view_check_active);
            checkImageViewNotActive = (ImageView) linearLayout.findViewById(R.id.image_view_check_not_active);
        }

        public void loadAvatar() {
            AvatarLoader.loadAvatar(nameTexView.getContext(), avatarPath, studentName, AvatarLoader.defaultAvatarDimen(context), avatarImageView);
        }

        public void setStudentParams(String avatarPath, String name) {
            this.studentName = name;
            this.avatarPath = avatarPath;
        }
    }

    /**
     * Taken from the application when the adapter is constructed; used for the debt sum.
     */
    private DataBaseHelper dataBaseHelper = LanroViaApplication.getInstance().getDataBaseHelper();

    private String searched;

    /**
     * When false, the card's long-click listener is cleared after the base binding.
     */
    private boolean deletingEnabled;

    public StudentsRecyclerViewAdapter(Context context, SelectableAdapterListener<Student> studentSelectableAdapterListener, List<Student> students, boolean deletingEnabled) {
        super(context, studentSelectableAdapterListener, students);
        this.deletingEnabled = deletingEnabled;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Student student = itemList.get(position);
        List<Lesson> studentLessons = LanroViaApplication.getInstance().getDataBaseHelper().getAllLessonsFor(student);

        // The long-click reset below must come after this call, so that whatever listener the card
        // has at that point is removed.
        super.onBindViewHolder(holder, position);
        if (!deletingEnabled)
            holder.cardView.setOnLongClickListener(null);


        int colorAccent = context.getResources().getColor(R.color.colorAccent);
        int colorPrimary = context.getResources().getColor(R.color.colorPrimary);

        holder.setStudentParams(student.getAvatarPath(), student.getName());
        holder.loadAvatar();

        // Builds the full name joined with a space, wraps matches of the query in the accent
        // colour, and renders the resulting HTML with Html.fromHtml.
        holder.nameTexView.setText(Html.fromHtml(StringUtils.markFragmentOccurrencesWithColor(student.getFullName(" "), searched, StringUtils.getRgbString(colorAccent))));

        // The phone row is hidden when the number is blank after trimming, so a number made only
        // of spaces takes no room.
        if (!student.getPhoneNumber().trim().isEmpty()) {
            holder.phoneTextView.setVisibility(View.VISIBLE);
            holder.phoneTextView.setText(Html.fromHtml(StringUtils.markFragmentOccurrencesWithColor(student.getPhoneNumber(), searched, StringUtils.getRgbString(colorAccent))));
        }
        else{
            holder.phoneTextView.setVisibility(View.GONE);
        }

        holder.checkImageViewActive.setColorFilter(colorAccent);
        holder.checkImageViewNotActive.setColorFilter(colorPrimary);

        // The sign of the sum picks the style: e.g. 200 shows 200 in the debt colour, -150 shows
        // 150 in the income colour, and 0 hides the field. The amount passed to getCurrencyString
        // is never negative.
        int sum = dataBaseHelper.getStudentDebtSum(student.getId());

        int color = context.getResources().getColor(R.color.colorDebt);

        String currencyStr = LanroViaApplication.getInstance().getCurrencyString(sum < 0 ? Math.abs(sum) : sum, sum > 0);

        if (sum > 0)
            holder.debtSumTextView.setVisibility(View.VISIBLE);
        else if (sum < 0) {
            color = context.getResources().getColor(R.color.colorIncome);
            holder.debtSumTextView.setVisibility(View.VISIBLE);
        } else
            holder.debtSumTextView.setVisibility(View.GONE);

        holder.debtSumTextView.setText(currencyStr);

        holder.debtSumTextView.setTextColor(color);

        // getItemCount comes from the base adapter. The first row gets a top margin and the last
        // row a bottom margin.
        holder.bottomMarginView.setVisibility(position == getItemCount() - 1 ? View.VISIBLE : View.GONE);
        holder.topMarginView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);

        // Completed progress uses the count of passed lessons and the duration from
        // getHoursMinutes with true. Planned progress uses the total lesson count and
        // getHoursMinutes with false, filling the same format string. Both texts are set only when
        // the lesson list is non-null.
        if (studentLessons != null) {
            Duration lessonsCompletedDuration = LessonStatisticsUtils.getHoursMinutes(studentLessons, true);
            holder.lessonsCompletedTextView.setText(context.getResources().getString(R.string.lessons_progress_format_list, LessonStatisticsUtils.getPassedLessonsCount(studentLessons),
                    lessonsCompletedDuration.getHours(), lessonsCompletedDuration.getMinutes()));

            Duration lessonsPlannedDuration = LessonStatisticsUtils.getHoursMinutes(studentLessons, false);
            holder.lessonsPlannedTextView.setText(context.getResources().getString(R.string.lessons_progress_format_list, studentLessons.size(),
                    lessonsPlannedDuration.getHours(), lessonsPlannedDuration.getMinutes()));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout linearLayout = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.student_card_layout, parent, false);
        return new ViewHolder(linearLayout);
    }

    public void setSearched(String searched) {
        this.searched = searched;
    }
}
