/*
 * Shows a list of StudentDebtInfo entries as debt cards, each with a date, lesson cost, amount
 * paid and a balance styled as either a debt or an overpayment. onCreateViewHolder inflates the
 * card, and ViewHolder caches its child views once. onBindViewHolder fills those views from the
 * item at that position and sends taps to the DebtRecycleViewCLickListener together with the bound
 * item. The list is stored by reference, so removeItem also changes the caller's list and then
 * tells the RecyclerView to animate the removal.
 */
package ua.lanrovia.customadapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.structure.StudentDebtInfo;

public class StudentDebtRecyclerAdapter extends RecyclerView.Adapter<StudentDebtRecyclerAdapter.ViewHolder> {

    /**
     * Shared by all rows. The default locale is read once when the class loads, so a later locale
     * change does not change the month names shown.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

    private List<StudentDebtInfo> studentDebtInfoList;

    private Context context;
    private DebtRecycleViewCLickListener clickListener;

    public StudentDebtRecyclerAdapter(Context context, List<StudentDebtInfo> studentDebtInfoList, DebtRecycleViewCLickListener clickListener) {
        this.studentDebtInfoList = studentDebtInfoList;
        this.clickListener = clickListener;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return studentDebtInfoList.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int i) {
        final StudentDebtInfo studentDebt = studentDebtInfoList.get(i);

        // Both colours are resolved on every bind because either branch below may need them.
        final int colorDebt = context.getResources().getColor(R.color.colorDebt);
        final int colorIncome = context.getResources().getColor(R.color.colorIncome);

        holder.lessonDebtDate.setText(simpleDateFormat.format(studentDebt.getStartDate()));
        holder.lessonDebtCost.setText(Integer.toString(studentDebt.getLessonCost()));
        holder.lessonDebtPaid.setText(Integer.toString(studentDebt.getLessonPaid()));
        // The default balance is cost minus paid, e.g. cost 300 and paid 100 show 200. The
        // overpayment branch below replaces this text.
        holder.lessonDebtDebt.setText(LanroViaApplication.getInstance().getCurrencyString(studentDebt.getLessonCost() - studentDebt.getLessonPaid()));

        // A negative debt means an overpayment: e.g. getDebt() of -50 shows 50, colours the
        // balance and paid fields with the income colour, and switches the title. Both branches
        // set the colours and the title, so a recycled holder never keeps the styling of a
        // previous row.
        if (studentDebt.getDebt() < 0) {
            holder.lessonDebtDebt.setText(LanroViaApplication.getInstance().getCurrencyString(-studentDebtInfoList.get(i).getDebt()));
            holder.lessonDebtDebt.setTextColor(colorIncome);
            // The title view is not cached in ViewHolder, so it is looked up in the row on each
            // bind.
            TextView textViewDebtTitle = (TextView) holder.root.findViewById(R.id.text_view_lesson_debt_title);
            textViewDebtTitle.setText(R.string.title_overpay);
            holder.lessonDebtPaid.setTextColor(colorIncome);
        } else {
            holder.lessonDebtDebt.setTextColor(colorDebt);
            holder.lessonDebtPaid.setTextColor(colorDebt);
            TextView textViewDebtTitle = (TextView) holder.root.findViewById(R.id.text_view_lesson_debt_title);
            textViewDebtTitle.setText(R.string.title_debt);
        }

        holder.clickableView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // studentDebt is captured at bind time, so the click reports the item that was
                // bound, not whatever is at that position later.
                clickListener.onItemClick(studentDebt);
            }
        });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.student_info_debt_item, parent, false);
        return new ViewHolder(frameLayout);
    }

    public void removeItem(int index) {
        // The item is removed from the list before notifying, so getItemCount already matches the
        // removal the RecyclerView animates. index must be in range or List.remove throws.
        studentDebtInfoList.remove(index);
        notifyItemRemoved(index);
    }

    public interface DebtRecycleViewCLickListener {
        void onItemClick(StudentDebtInfo studentDebt);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView lessonDebtDate;
        private TextView lessonDebtCost;
        private TextView lessonDebtPaid;
        private TextView lessonDebtDebt;
        public RelativeLayout viewForeground;
        public RelativeLayout viewBackground;
        public RelativeLayout clickableView;

        private FrameLayout root;

        /**
         * Looks up every child view once per inflated card so binding does not repeat the
         * searches. The check-circle icon is tinted white here, once, because its tint never
         * depends on the item.
         */
        ViewHolder(FrameLayout frameLayout) {
            super(frameLayout);
            this.root = frameLayout;
            lessonDebtDate = (TextView) frameLayout.findViewById(R.id.text_view_lesson_debt_date);
            lessonDebtCost = (TextView) frameLayout.findViewById(R.id.text_view_lesson_debt_cost);
            lessonDebtPaid = (TextView) frameLayout.findViewById(R.id.text_view_lesson_debt_paid);
            lessonDebtDebt = (TextView) frameLayout.findViewById(R.id.text_view_lesson_debt_debt);
            viewForeground = (RelativeLayout) frameLayout.findViewById(R.id.debt_item_foreground);
            viewBackground = (RelativeLayout) frameLayout.findViewById(R.id.debt_item_background);
            clickableView = (RelativeLayout) frameLayout.findViewById(R.id.relative_layout_clickable_debt_list_item);
            ImageView checkCircleImageView = (ImageView) frameLayout.findViewById(R.id.image_view_check_circle_debt);
            checkCircleImageView.setColorFilter(root.getContext().getResources().getColor(R.color.color_white), PorterDuff.Mode.SRC_ATOP);
        }
    }
}
