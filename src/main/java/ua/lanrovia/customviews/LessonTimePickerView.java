/*
 * A compound view that shows a lesson's start time, end time and duration, and lets the user
 * change them. setStartValues stores the start and duration, derives the end as start plus
 * duration, and fills the labels. Tapping the start or end opens a 24-hour time dialog. Setting
 * the start recomputes the end, and setting the end recomputes the start, while the duration stays
 * fixed; both then report start and duration to the callback. Tapping the duration opens a
 * DurationSelectionDialog on activityContext, which reports the chosen total. setStartValues,
 * setCallBack and setActivityContext must all run before the user taps, because the handlers use
 * those values without null checks.
 */
package ua.lanrovia.customviews;

import android.app.TimePickerDialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import ua.lanrovia.R;
import ua.lanrovia.customviews.lessonview.DurationSelectionDialog;
import ua.lanrovia.utils.DateUtils;

public class LessonTimePickerView extends LinearLayout {

    /**
     * Tags telling showTimePickerView and its dialog listener which of the two calendars is being
     * edited.
     */
    private static final int FOCUSED_START_DATE = 0;
    private static final int FOCUSED_END_DATE = 1;

    private AutoResizeTextView startTimeTextView, endDateTextView;
    private TextView durationHoursTextView, durationMinutesTextView;

    /**
     * setStartValues keeps the caller's Calendar object as startDate, so picking a start time
     * changes that object in place. Picking an end time instead replaces startDate with a new
     * clone.
     */
    private Calendar startDate, endDate;
    /**
     * Lesson length in minutes. Neither time dialog changes it; of the code here, only
     * setStartValues assigns it.
     */
    private int durationMinutes;
    private TimePickerCallBack callBack;
    private Context activityContext;

    public LessonTimePickerView(Context context) {
        this(context, null);
    }

    public LessonTimePickerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated with this view as its root, so the findViewById calls in
        // initComponents resolve against it.
        inflate(context, R.layout.lesson_time_picker_view, this);
        ((ImageView) findViewById(R.id.time_picker_clock_image_view)).setColorFilter(getResources().getColor
                (R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        initComponents();
    }

    /**
     * Cloning leaves startDate untouched while the copy is shifted. For example, a 09:30 start
     * with 90 minutes gives 11:00, and 23:30 with 60 minutes rolls over to 00:30 on the next day.
     */
    private void configureEndDate() {
        endDate = DateUtils.clone(startDate);
        endDate.add(Calendar.MINUTE, durationMinutes);
    }

    /**
     * Mirror of configureEndDate. For example, a 10:00 end with 45 minutes gives a 09:15 start on
     * a fresh clone.
     */
    private void configureStartDate() {
        startDate = DateUtils.clone(endDate);
        startDate.add(Calendar.MINUTE, -durationMinutes);
    }

    private void initComponents() {
        startTimeTextView = ((AutoResizeTextView) findViewById(R.id.text_view_start_time));
        findViewById(R.id.linear_layout_start_time).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerView(FOCUSED_START_DATE);
            }
        });

        endDateTextView = ((AutoResizeTextView) findViewById(R.id.text_view_end_time));
        findViewById(R.id.linear_layout_end_time).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePickerView(FOCUSED_END_DATE);
            }
        });

        durationHoursTextView = ((TextView) findViewById(R.id.text_view_duration_time_hours));
        durationMinutesTextView = ((TextView) findViewById(R.id.text_view_duration_time_minutes));

        findViewById(R.id.linear_layout_time_picker_duration).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built on activityContext rather than getContext(). It is seeded
                // with DateUtils.hoursFromMinutes and minutesRestFrom of the current duration.
                DurationSelectionDialog dialog = new DurationSelectionDialog(activityContext,
                                                                             DateUtils.hoursFromMinutes(durationMinutes),
                                                                             DateUtils.minutesRestFrom
                                                                                     (durationMinutes),
                                                                             new DurationSelectionDialog
                                                                                     .DurationPickedListener() {
                                                                                 @Override
                                                                                 public void onDurationPicked(int hours,
                                                                                                              int minutes) {
                                                                                     // Converts the picked pair to minutes, so 1 hour 30
                                                                                     // gives 90. Only the callback receives this total;
                                                                                     // the field of the same name, endDate and the labels
                                                                                     // keep their old values here.
                                                                                     int durationMinutes = (hours * 60)
                                                                                                           + minutes;
                                                                                     callBack.onTimePicked(startDate,
                                                                                                           durationMinutes);
                                                                                 }
                                                                             });
                dialog.show();
            }
        });

        final LinearLayout root = ((LinearLayout) findViewById(R.id.layout_time_picker_root));
        // Shrinks the time text views once so they don't overlap the centered duration block
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // The listener removes itself first so the shrink is applied only on the first
                // draw.
                root.getViewTreeObserver().removeOnPreDrawListener( this);
                int expLineWidth = findViewById(R.id.linear_layout_time_picker_duration).getWidth();
                int padding = getResources().getDimensionPixelSize(R.dimen.margin_default);
                // Left edge the duration block would have if centred in root. For example, a root
                // 1000 px wide and a block 200 px wide give 400.
                int centerScreenX = root.getWidth() / 2 - expLineWidth / 2;
                int widthToCenter = (int) (centerScreenX - root.getX());
                // Leaves four default margins between the time text and the block. For example,
                // 400 px to the centre with a 16 px margin gives 336.
                int textWith = widthToCenter - 4*padding;
                // Shrinks only when the start text reaches the block's edge. The same params
                // object is then applied to the end text as well, so both labels get the same
                // width.
                if (startTimeTextView.getWidth() >= centerScreenX) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) startTimeTextView
                            .getLayoutParams();
                    params.width = textWith;
                    startTimeTextView.setLayoutParams(params);
                    endDateTextView.setLayoutParams(params);
                }
                // Returning false cancels this draw pass, so the next frame is drawn with the new
                // widths.
                return false;
            }
        });
    }

    private void showTimePickerView(final int currentFocused) {

        // The chosen calendar must be non-null, which requires setStartValues to have run.
        Calendar chosedDate = currentFocused == FOCUSED_START_DATE ? startDate : endDate;
        int hourOfDay = chosedDate.get(Calendar.HOUR_OF_DAY);
        int minute = chosedDate.get(Calendar.MINUTE);

        // The final true argument puts the dialog in 24-hour mode, and it opens at the chosen
        // calendar's current hour and minute.
        TimePickerDialog timePicker = new TimePickerDialog(getContext(), R.style.TimePicker, new TimePickerDialog
                .OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (currentFocused == FOCUSED_START_DATE) {
                    // Only the hour and minute change; the calendar's date is kept, and
                    // configureEndDate then moves the end by the fixed duration.
                    startDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    startDate.set(Calendar.MINUTE, minute);
                    configureEndDate();
                    updateTextViews();

                } else if (currentFocused == FOCUSED_END_DATE) {
                    endDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    endDate.set(Calendar.MINUTE, minute);
                    configureStartDate();
                    updateTextViews();
                }
                // The start is reported in both branches, including after an end-time edit.
                callBack.onTimePicked(startDate, durationMinutes);
            }
        }, hourOfDay, minute, true);

        timePicker.setTitle(" ");
        timePicker.show();
    }

    private void updateTextViews() {
        startTimeTextView.setText(DateUtils.timeToLocalString(startDate.getTime(), getContext()));

        durationHoursTextView.setText(getResources().getString(R.string.hours_formatted, DateUtils.hoursFromMinutes
                (durationMinutes)));

        int minutes = DateUtils.minutesRestFrom(durationMinutes);
        // The minutes label is hidden for whole hours. For example, 120 minutes shows only the
        // hours label, while 135 shows the hours label and 15 minutes.
        if (minutes > 0) {
            durationMinutesTextView.setVisibility(VISIBLE);
            durationMinutesTextView.setText(getResources().getString(R.string.minutes_formatted, minutes));
        } else {
            durationMinutesTextView.setVisibility(GONE);
        }

        endDateTextView.setText(DateUtils.timeToLocalString(endDate.getTime(), getContext()));
    }

    public void setCallBack(TimePickerCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Entry point that sets the start and duration, derives the end and fills all the labels.
     */
    public void setStartValues(Calendar startDate, int durationMinutes) {
        this.startDate = startDate;
        this.durationMinutes = durationMinutes;
        configureEndDate();
        updateTextViews();
    }

    public void setActivityContext(Context activityContext) {
        this.activityContext = activityContext;
    }

    public interface TimePickerCallBack {
        void onTimePicked(Calendar pickedTimeCalendar, int durationMinutes);
    }
}
