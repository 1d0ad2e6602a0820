/*
 * Binds lessons into cards that show the weekday and date, a start–end time range, the cost and,
 * for lessons that have ended, the amount paid. onBindViewHolder runs the base adapter's binding
 * first, then reads one Lesson and sets text, tints and visibility on the ViewHolder's views. Each
 * visibility it touches is set on both branches, so a recycled row carries nothing over. Money
 * strings come from LanroViaApplication's currency formatter.
 */
package ua.lanrovia.customadapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.customadapters.baseSelectableAdapter.BaseSelectableAdapter;
import ua.lanrovia.customadapters.baseSelectableAdapter.SelectableAdapterListener;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.utils.DateUtils;

public class LessonsRecyclerViewAdapter
        extends BaseSelectableAdapter<Lesson, LessonsRecyclerViewAdapter.LessonsAdapterListener, LessonsRecyclerViewAdapter.ViewHolder> {

    public LessonsRecyclerViewAdapter(Context context, LessonsAdapterListener listener, List<Lesson> itemList) {
        super(context, listener, itemList);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        Lesson lesson = itemList.get(position);

        // The pattern gives the full weekday name, the day of month without a leading zero, the
        // abbreviated month followed by a literal dot, and a four-digit year, all in the device's
        // default locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, d MMM. yyyy", Locale.getDefault());
        holder.textViewLessonDate.setText(dateFormat.format(lesson.getStartDate().getTime()));

        String time1 = DateUtils.timeToLocalString(lesson.getStartDate().getTime(), context);
        String time2 = DateUtils.timeToLocalString(lesson.getEndDate().getTime(), context);

        // Start and end are formatted separately by DateUtils and joined with a spaced hyphen.
        holder.textViewLessonTime.setText(String.format("%s - %s", time1, time2));

        holder.imageViewCompleted.setColorFilter(context.getResources().getColor(R.color.colorAccent));
        holder.textViewLessonPrice.setText(LanroViaApplication.getInstance().getCurrencyString(lesson.getCost()));

        // A negative paid value is shown and compared as 0, so a paid value of -5 against a cost
        // of 100 displays 0 in the debt colour.
        int lessonPaid = Math.max(lesson.getPaid(), 0);

        holder.textViewLessonPaid.setText(LanroViaApplication.getInstance().getCurrencyString(lessonPaid));

        int colorIncome = context.getResources().getColor(R.color.colorIncome);
        int colorDebt = context.getResources().getColor(R.color.colorDebt);
        int colorAccent = context.getResources().getColor(R.color.colorAccent);
        int colorDisabled = context.getResources().getColor(R.color.button_disabled);

        holder.imageViewRepeat.setColorFilter(colorAccent);
        // The repeat icon appears only when the lesson has a repeat group whose id is 0 or more; a
        // null group or a negative id hides it.
        holder.imageViewRepeat.setVisibility(lesson.getLessonRepeatGroup() != null && lesson.getLessonRepeatGroup().getId() >= 0 ? View.VISIBLE : View.GONE);
        holder.imageViewCost.setColorFilter(colorIncome);
        // The icon and the paid text use the debt colour while the clamped paid amount is below
        // the cost, for example 40 of 100; paying 100 or more switches both to the income colour.
        holder.imageViewPaid.setColorFilter(lessonPaid < lesson.getCost() ? colorDebt : colorIncome);
        holder.textViewLessonPaid.setTextColor(lessonPaid < lesson.getCost() ? colorDebt : colorIncome);

        // A lesson whose end time is before the current moment counts as finished, so the
        // completed icon gets the accent tint and the paid amount is shown. Upcoming or ongoing
        // lessons get the disabled tint and no paid line, which overrides the tint set earlier on
        // the completed icon.
        if (lesson.getEndDate().compareTo(Calendar.getInstance()) < 0) {
            holder.imageViewCompleted.setColorFilter(colorAccent);
            holder.textViewLessonPaid.setVisibility(View.VISIBLE);
            holder.imageViewPaid.setVisibility(View.VISIBLE);
        } else {
            holder.imageViewCompleted.setColorFilter(colorDisabled);
            holder.textViewLessonPaid.setVisibility(View.GONE);
            holder.imageViewPaid.setVisibility(View.GONE);
        }

        // Only the first row shows the top spacer.
        holder.topMarginView.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public LessonsRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_item_view_lesson, parent, false);
        return new ViewHolder(layout);
    }

    public interface LessonsAdapterListener extends SelectableAdapterListener<Lesson> {
    }

    public static class ViewHolder extends BaseSelectableAdapter.SelectableViewHolder {
        private TextView textViewLessonDate;
        private TextView textViewLessonTime;
        private TextView textViewLessonPrice;
        private TextView textViewLessonPaid;
        private ImageView imageViewCompleted;
        private ImageView imageViewPaid;
        private ImageView imageViewCost;
        private ImageView imageViewRepeat;
        private View topMarginView;

        /**
         * cardView is the inherited SelectableViewHolder field and is assigned here from the
         * lesson layout; the other views are looked up once and reused on every bind.
         */
        public ViewHolder(LinearLayout v) {
            super(v);
            cardView = (CardView) v.findViewById(R.id.card_view_lesson);
            textViewLessonDate = (TextView) v.findViewById(R.id.text_view_lesson_date);
            textViewLessonTime = (TextView) v.findViewById(R.id.text_view_lesson_time);
            textViewLessonPaid = (TextView) v.findViewById(R.id.text_view_lesson_paid);
            textViewLessonPrice = (TextView) v.findViewById(R.id.text_view_lesson_price);
            imageViewCompleted = (ImageView) v.findViewById(R.id.image_view_lesson_completed);
            imageViewPaid = (ImageView) v.findViewById(R.id.image_view_lesson_paid);
            imageViewCost = (ImageView) v.findViewById(R.id.image_view_lesson_cost);
            imageViewRepeat = (ImageView) v.findViewById(R.id.image_view_lesson_repeat);
            topMarginView = v.findViewById(R.id.top_bar_margin_view);
        }

        public void setLesson(Lesson lesson) {
        }
    }

}
