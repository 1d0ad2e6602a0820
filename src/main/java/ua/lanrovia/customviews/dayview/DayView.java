/*
 * Draws one calendar day as a vertical timeline, with hour labels on the left and half-hour
 * dividers and lesson views on the right, each placed by its start time. The constructor reads the
 * day's first and last hour from the settings and registers a pre-draw listener. Once the layout
 * has a size, that listener computes the pixel height of an hour, which every time-to-y and
 * y-to-time conversion depends on. It then builds the labels and dividers and loads the day's
 * lessons from the database. Long-clicking a lesson starts a drag that moves it in five-minute
 * steps, can hand it to a neighbouring day or upward to another view through the callback, or
 * drops it on the delete icon. A single tap on empty space toggles a one-hour placeholder, which
 * becomes a stored lesson once a student is picked.
 */
package ua.lanrovia.customviews.dayview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.customListeners.OnSwipeTouchListener;
import ua.lanrovia.customviews.PassedTimeView;
import ua.lanrovia.customviews.lessonview.LessonView;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.LessonTimelineGroups;
import ua.lanrovia.structure.Student;
import ua.lanrovia.utils.DateUtils;

/**
 * Acts as the touch listener of every lesson view it creates, while touches on the day view itself
 * go to a swipe listener that reports single taps.
 */
public class DayView extends LinearLayout implements View.OnTouchListener {

    /**
     * Milliseconds the finger must stay on a side panel before the dragged lesson is handed to the
     * neighbouring day.
     */
    public static final int DELAY_FOR_EXIT_CONFIRMATION = 1000;
    /**
     * Pixel offset of the first hour line from the top; with bottomMargin it is subtracted from
     * the height before that height is split among the hours.
     */
    private static final int TOP_MARGIN = 20;
    private static final int MINUTES_HALF_HOUR = 30;
    //width of the left and right panels which start flipping to the next/previous page on finger drag
    private static final int SIDE_REACTION_FIELD_WIDTH = 100;
    /**
     * Milliseconds between refreshes of the passed-time overlay while this view shows today.
     */
    public static final int INTERVAL_ONE_MINUTE = 60000;
    /**
     * Base for bounce durations; a tenth of it, 100 ms, is used when a dropped lesson changes
     * group.
     */
    public static final int INTERVAL_ONE_SECOND = 1000;
    /**
     * Starts at 25 and grows by the bottom navigation height in the constructor, so the last hour
     * line sits above that bar.
     */
    private int bottomMargin = 25;
    private int dayStartHour;
    private int dayEndHour;
    /**
     * Pixels per hour; it stays 0 until the pre-draw listener runs, so no time-to-position
     * conversion gives a useful value before the first measurement.
     */
    private float hourHeight;
    /**
     * Distance between the raw finger Y at touch-down and the lesson's top margin, kept so the
     * lesson does not jump under the finger while it moves.
     */
    private int yDelta = 0;
    private LinearLayout scheduleHolderRoot;
    private RelativeLayout scheduleLayout;
    private RelativeLayout hoursLayout;
    private TextView timeIndicatorTextView;
    private Calendar thisDayViewDate;
    private Handler handler;
    /**
     * Re-runs the overlay update, which posts this runnable again a minute later for as long as
     * the date is today.
     */
    private Runnable passedTimeViewUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updatePassedTimeViewProgress();
        }
    };
    /**
     * Fixed label size set in initTimeIndicatorTextView, not measured; it places the label above
     * and to the left of the drag point.
     */
    private int timeIndicatorTextViewWidth;
    private int timeIndicatorTextViewHeight;
    private int hoursPanelWidth;
    private int timerPanelHeight;
    private int marginLarge;
    private View instantLessonView;
    private View leftIndicatorView;
    private View rightIndicatorView;
    private DayViewCallback callback;
    private PassedTimeView passedTimeView;
    /**
     * Equal to cellWidth after measurement; the right flip panel is measured back from it.
     */
    private int scheduleLayoutWidth;
    /**
     * Set on any drag move, so on release the callback hears of a data change only when the lesson
     * actually moved.
     */
    private boolean lessonViewMovedDuringTouch = false;
    /**
     * Keeps the delete-zone colours from being re-applied on every move while the lesson stays
     * over the icon.
     */
    private boolean coloredDeleteZone = false;
    /**
     * Set once the first pre-draw pass has run; before that, setDayViewDate cannot reload lessons
     * in place because no sizes exist.
     */
    private boolean isMeasured = false;
    /**
     * Stops each move event from posting another flip runnable while one is already pending.
     */
    private boolean isExitTimerTicking;
    /**
     * Enabled by a long click; onTouch returns it, so lesson touches are consumed only during a
     * drag.
     */
    private boolean allowLessonDrag;
    /**
     * Chosen each time the finger enters a side panel and read when the delayed flip fires.
     */
    private ViewExitDirection currentDraggedViewExitDirection;
    /**
     * Start time taken from the tap that created the placeholder, used when a student is later
     * picked.
     */
    private Calendar instantLessonStartDate;
    private int cellWidth;
    private int colorAccent;
    private ImageView deleteLessonImageView;
    private int deleteLessonImageViewHeight;
    private int deleteLessonImageViewWidth;

    /**
     * Holds the lesson views placed in the schedule layout. A dragged view is taken out on long
     * click and put back on release, and the return value of that put tells whether it changed
     * group.
     */
    private LessonTimelineGroups lessonTimelineGroups;
    private int deleteColor;
    private int deleteColorAlpha;
    /**
     * Lesson being dragged; it is cleared on release, on a side flip, or through
     * clearDraggedLessonView.
     */
    private LessonView currentDraggedLessonView;

    /**
     * Only the superclass is set up here; the layout inflation and the field setup of the other
     * constructor do not run.
     */
    public DayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);//for preview in XML
    }

    /**
     * Order matters here: the timeline groups must exist before initLayoutComponents hands them
     * the schedule layout, and the indicator views must be found before their alpha is reset.
     */
    public DayView(Context context, Calendar dayViewDate, DayViewCallback callback) {
        super(context);

        View.inflate(context, R.layout.day_view_layout, this);
        this.callback = callback;
        thisDayViewDate = dayViewDate;
        handler = new Handler();
        lessonTimelineGroups = new LessonTimelineGroups();
        hoursPanelWidth = getResources().getDimensionPixelSize(R.dimen.hours_panel_width);
        timerPanelHeight = getResources().getDimensionPixelSize(R.dimen.count_down_timer_panel_height);
        // The bottom navigation height is added to the base 25 pixels of bottom margin.
        bottomMargin += getResources().getDimensionPixelSize(R.dimen.bottom_navigation_height);
        marginLarge = getResources().getDimensionPixelSize(R.dimen.margin_large);
        colorAccent = context.getResources().getColor(R.color.colorAccent);
        deleteColor = context.getResources().getColor(R.color.colorDelete);
        deleteColorAlpha = context.getResources().getColor(R.color.colorDeleteAlpha);
        retrieveTimelineBounds();
        initLayoutComponents();

        // Taps on empty timeline space arrive with their y coordinate and toggle the
        // instant-lesson placeholder.
        setOnTouchListener(new OnSwipeTouchListener(getContext()) {
            @Override
            public void onSingleTap(float yCoordinate) {
                DayView.this.onSingleTapAt(yCoordinate);
            }
        });
    }

    public Calendar getDayViewDate() {
        return thisDayViewDate;
    }

    /**
     * Reads the first and last hour from the settings, stores them, and returns true if either
     * differs from what was stored before. On the first call both fields still hold 0.
     */
    private boolean retrieveTimelineBounds() {
        int dayStartHour = LanroViaApplication.getInstance().getSettings().getDayStartHour();
        int dayEndHour = LanroViaApplication.getInstance().getSettings().getDayEndHour();

        boolean startOrEndChanged = dayStartHour != this.dayStartHour || this.dayEndHour != dayEndHour;

        this.dayStartHour = dayStartHour;
        this.dayEndHour = dayEndHour;

        return startOrEndChanged;
    }

    private void initLayoutComponents() {

        scheduleHolderRoot = (LinearLayout) findViewById(R.id.day_view_root_linear_layout);
        // This listener does the measurement-dependent setup once the root has a size and then
        // removes itself; setDayViewDate and refresh register it again to rebuild.
        scheduleHolderRoot.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        hoursLayout = (RelativeLayout) findViewById(R.id.hours_layout);
        scheduleLayout = (RelativeLayout) findViewById(R.id.schedule_layout);
        lessonTimelineGroups.setScheduleLayout(scheduleLayout);
        rightIndicatorView = findViewById(R.id.day_view_right_indicator);
        leftIndicatorView = findViewById(R.id.day_view_left_indicator);
        passedTimeView = (PassedTimeView) findViewById(R.id.passed_time_view);
        deleteLessonImageView = (ImageView) findViewById(R.id.image_view_delete_lesson);
        removeSideIndicators(); //initialize pages-flipping side indicators
    }

    /**
     * Builds a vertical column holding the hour number and, where needed, an AM/PM marker below
     * it. Its final position is set once it has been measured.
     */
    private LinearLayout createHourIndicatorTextView(final int hour) {
        final TextView textView;
        final TextView marker;

        boolean _12HourFormat = !DateFormat.is24HourFormat(getContext());
        final String text;

        RelativeLayout.LayoutParams relatedLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        final LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setLayoutParams(relatedLayoutParams);

        // Only the hour is set here; the rest of the instance is used only to format the hour and
        // the marker.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);

        textView = new TextView(getContext());
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextColor(getResources().getColor(R.color.color_hour_text));
        // With a 12-hour clock, hour 13 shows as "1" with the marker "PM"; with a 24-hour clock it
        // shows as "13" and the marker text stays empty.
        if (_12HourFormat)
            text = hourFormat.format(calendar.getTime());
        else
            text = Integer.toString(hour);
        textView.setText(text); // e.g. 1 or 5 or 12

        layout.addView(textView);

        // AM / PM
        marker = new TextView(getContext());
        final String markerText = _12HourFormat ? markerFormat.format(calendar.getTime()) : "";
        marker.setText(markerText);
        marker.setGravity(Gravity.CENTER_HORIZONTAL);
        marker.setTextColor(getResources().getColor(R.color.color_marker_text));
        // The marker is drawn at 60 percent of the hour text size.
        marker.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.6f * textView.getTextSize());

        //add marker after hour text for the first hour of the day and for 12 PM
        if (hour == dayStartHour && !markerText.isEmpty())
            layout.addView(marker);
        else if (text.equals("12") && markerText.equalsIgnoreCase("PM"))
            layout.addView(marker);

        // Sizes are known only at the first pre-draw, so the label is moved then and the listener
        // removes itself, which makes it run once.
        layout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() { //in order to do this, wait till layout will be measured
                layout.getViewTreeObserver().removeOnPreDrawListener(this);

                int hourTextHeight = textView.getHeight();
                // Subtracting half the text height centres the hour number on its divider line.
                layout.setY(yCoordinateFrom(hour, 0) - hourTextHeight / 2);

                float nextHourYCoordinate = yCoordinateFrom(hour + 1, 0);
                // If the column, plus half the large margin, would reach the next hour's line, the
                // marker is hidden so it does not overlap the next label.
                if (layout.getY() + layout.getHeight() + marginLarge / 2 >= nextHourYCoordinate)
                    marker.setVisibility(GONE);

                return false;
            }
        });
        // Provisional position used until the measured one is set in the listener above.
        layout.setY(yCoordinateFrom(hour, 0));
        return layout;
    }

    /**
     * Converts a time into a y offset in the schedule. For example, with first hour 8 and
     * hourHeight 120, 9:17 gives 120 + 20 for the hour and 40 for the minutes, so 180. The minute
     * part is truncated to whole pixels.
     */
    private float yCoordinateFrom(int hour, int minute) {
        float yCoordinate = (hour - dayStartHour) * hourHeight + TOP_MARGIN;
        int additionalMarginForMinute = (int) additionalMarginForMinute(minute);

        return yCoordinate + additionalMarginForMinute;
    }

    /**
     * Adds one twelfth of an hour's height for each five-minute block that has started, so minute
     * 0 gives 0, minutes 1 to 5 give one block, minute 6 gives two, and minute 30 gives six, half
     * an hour.
     */
    private float additionalMarginForMinute(int minute) {
        //going through 12 5-minutes intervals defining delta which depends on minute
        float additionalMargin = 0;
        float fiveMinutePartHeight = hourHeight / 12;

        int minuteIteratingIndex = 0;
        while (minuteIteratingIndex < minute) {
            additionalMargin += fiveMinutePartHeight;
            minuteIteratingIndex += 5;
        }
        return additionalMargin;
    }

    /**
     * Measurement-dependent setup. Clearing the schedule layout removes every child, including
     * lessons and the time label, so the groups are cleared too and dividers, overlay and label
     * are rebuilt before the lessons are added again.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            isMeasured = true;
            scheduleHolderRoot.getViewTreeObserver().removeOnPreDrawListener(this);
            int hoursInterval = dayEndHour - dayStartHour;
            // Integer arithmetic: a height of 1000 with a margin sum of 100 over 13 hours gives
            // 69, not 69.2, and the remainder stays unused at the bottom.
            hourHeight = (scheduleHolderRoot.getHeight() - topBottomMarginSum()) / hoursInterval;

            int hoursPanelWidth = getResources().getDimensionPixelSize(R.dimen.hours_panel_width);
            cellWidth = scheduleHolderRoot.getWidth() - hoursPanelWidth;
            lessonTimelineGroups.setCellWidth(cellWidth);
            lessonTimelineGroups.clear();

            scheduleLayoutWidth = cellWidth;
            scheduleLayout.removeAllViews();
            inflateHoursLayout();
            updatePassedTimeViewProgress();
            initTimeIndicatorTextView();

            deleteLessonImageViewHeight = deleteLessonImageView.getHeight();
            deleteLessonImageViewWidth = deleteLessonImageView.getWidth();

            // Lessons are loaded in a later message rather than during this pre-draw pass, after
            // the dividers and labels have been added.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    addDayViewLessons();
                }
            });
            // Returning true lets the current draw go ahead.
            return true;
        }
    };

    /**
     * Adds one label and two dividers for every hour from the first to the last inclusive. From 8
     * to 20 that is 13 labels and 26 dividers, so a half-hour line also appears below the last
     * hour line.
     */
    private void inflateHoursLayout() {
        hoursLayout.removeAllViews();
        for (int hour = dayStartHour; hour <= dayEndHour; hour++) {
            hoursLayout.addView(createHourIndicatorTextView(hour));
            scheduleLayout.addView(createDividerView(hour, 0));
            scheduleLayout.addView(createDividerView(hour, MINUTES_HALF_HOUR));
        }
    }

    /**
     * A one-pixel line across the cell width, coloured by whether it marks a full or a half hour.
     */
    private View createDividerView(int hour, int minute) {
        View dividerView = new View(getContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cellWidth, 1);
        dividerView.setLayoutParams(layoutParams);
        float y = yCoordinateFrom(hour, minute);

        dividerView.setY(y);

        int resId = minute == MINUTES_HALF_HOUR ? R.color.color_divider_half_hour : R.color.color_divider_hour;
        dividerView.setBackgroundColor(getResources().getColor(resId));
        return dividerView;
    }

    private int topBottomMarginSum() {
        return bottomMargin + TOP_MARGIN;
    }

    /**
     * Field initialisers run before the constructor body, so both formats exist before the hour
     * labels are built; "h" gives the hour 1 to 12 and "a" the AM/PM marker in the default locale.
     */
    private SimpleDateFormat hourFormat = new SimpleDateFormat("h", Locale.getDefault());
    private SimpleDateFormat markerFormat = new SimpleDateFormat("a", Locale.getDefault());

    /**
     * Created hidden and added to the schedule layout; it is shown only while a lesson from
     * another view is dragged over this day.
     */
    private void initTimeIndicatorTextView() {
        timeIndicatorTextView = new TextView(getContext());
        timeIndicatorTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_time_indicator));
        timeIndicatorTextView.setTextColor(getResources().getColor(R.color.color_divider_half_hour));
        scheduleLayout.addView(timeIndicatorTextView);
        timeIndicatorTextView.setVisibility(GONE);
        timeIndicatorTextViewWidth = 300;
        timeIndicatorTextViewHeight = 60;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * Sizes the passed-time overlay. For today it reaches down to the current time's y and
     * schedules itself again a minute later. A past day is fully covered and a future day not at
     * all. Today is tested by day, month and year first, so the full-instant comparisons below
     * only decide the other days.
     */
    public void updatePassedTimeViewProgress() {
        Calendar currentDateCalendar = Calendar.getInstance();
        RelativeLayout.LayoutParams passedTimeViewLayoutParams = (RelativeLayout.LayoutParams) passedTimeView.getLayoutParams();
        if (currentDateCalendar.get(Calendar.DAY_OF_MONTH) == thisDayViewDate.get(Calendar.DAY_OF_MONTH) &&
                currentDateCalendar.get(Calendar.YEAR) == thisDayViewDate.get(Calendar.YEAR) &&
                currentDateCalendar.get(Calendar.MONTH) == thisDayViewDate.get(Calendar.MONTH)) {
            int yPosition = (int) yCoordinateFrom(currentDateCalendar.get(Calendar.HOUR_OF_DAY), currentDateCalendar.get(Calendar.MINUTE));
            passedTimeViewLayoutParams.height = yPosition;
            passedTimeView.setLayoutParams(passedTimeViewLayoutParams);
            passedTimeView.showBottomLine();
            handler.postDelayed(passedTimeViewUpdateRunnable, INTERVAL_ONE_MINUTE);
        } else if (thisDayViewDate.compareTo(currentDateCalendar) < 0) {
            passedTimeViewLayoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            passedTimeView.setLayoutParams(passedTimeViewLayoutParams);
            passedTimeView.removeBottomLine();
        } else if (thisDayViewDate.compareTo(currentDateCalendar) > 0) {
            passedTimeViewLayoutParams.height = 0;
            passedTimeView.setLayoutParams(passedTimeViewLayoutParams);
            passedTimeView.removeBottomLine();
        }
    }

    /**
     * Removes the view from the layout, the shared view cache and the timeline groups, so a later
     * addLessonView for that lesson builds a new view.
     */
    public void removeLessonView(LessonView lessonView) {
        scheduleLayout.removeView(lessonView);
        LanroViaApplication.getInstance().getLessonViewCache().deleteLessonView(lessonView);
        lessonTimelineGroups.removeLessonView(lessonView);
    }

    public void clearDraggedLessonView() {
        currentDraggedLessonView = null;
    }

    /**
     * Handles a lesson dragged in from outside this view, using raw screen coordinates. The timer
     * panel height converts raw Y into schedule Y, and half the lesson's pixel height puts the
     * finger at the lesson's middle. For example, rawY 700, a panel of 100 and a lesson 150 pixels
     * tall give a top edge at 525.
     */
    public void onLessonDragOverLocationAction(Lesson draggedLesson, float rawX, float rawY) {
        if (draggedLesson != null) {
            float lessonUpperedgeY = (float) (rawY - timerPanelHeight - DateUtils.durationFromMinutes(draggedLesson.getDurationMinutes()) * hourHeight / 2);
            Calendar startDate = dateFromYCoordinate(lessonUpperedgeY);
            // Only start times on a five-minute mark are stored, so the lesson moves in
            // five-minute steps and positions in between keep the previous start.
            if (startDate.get(Calendar.MINUTE) % 5 == 0)
                draggedLesson.setStartDate(startDate);
            updateDragTimeIndicatorTextView(rawX, lessonUpperedgeY, DateUtils.durationFromMinutes(draggedLesson.getDurationMinutes()));
            // X is shifted by the hours panel width so the side panels are measured inside the
            // schedule area.
            updateIndicatorsAlpha(rawX - hoursPanelWidth);
            startFlipToNextPageTimerIfNeeded(rawX - hoursPanelWidth);
            flipToCalendarViewIfNeeded(rawY - timerPanelHeight, draggedLesson);
        }
    }

    /**
     * Touch handler of each lesson view. Down records the finger offset. Move drags only after a
     * long click. Up either asks to delete or snaps the view back to its lesson's start time.
     * Returning false outside a drag lets the view's own click and long-click handling go on.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        LessonView lessonView = (LessonView) v;
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();
        int xRelative = (int) event.getX();
        // Point used for the delete and top-exit checks: the lesson's top plus half its height.
        float yRelative = lessonView.getY() + (float) DateUtils.durationFromMinutes(lessonView.getLesson().getDurationMinutes()) * hourHeight / 2;

        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) lessonView.getLayoutParams();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                yDelta = Y - lParams.topMargin;
                break;
            case MotionEvent.ACTION_UP:
                removeSideIndicators();
                deleteLessonImageView.setVisibility(INVISIBLE);
                // Requiring an active drag keeps a plain tap that ends over the icon from asking
                // for deletion.
                if (isInDeleteLessonBounds(xRelative, yRelative) && allowLessonDrag) {
                    showDeleteConfirmationAlert(lessonView);
                } else {
                    // The view returns to the y of its stored start time, which the move steps
                    // updated in five-minute steps.
                    positionLessonAtItsTime(lessonView);
                    if (lessonViewMovedDuringTouch)
                        callback.onLessonDataChanged(lessonView.getLesson());
                }

                // Puts the dragged view back into the groups it left on long click; a bounce of
                // 100 ms signals that it joined a different group.
                if (currentDraggedLessonView != null) {
                    boolean changedGroups = lessonTimelineGroups.putLessonView(currentDraggedLessonView);

                    if (changedGroups)
                        currentDraggedLessonView.bounce(INTERVAL_ONE_SECOND / 10);
                }
                allowLessonDrag = false;
                lessonViewMovedDuringTouch = false;
                currentDraggedLessonView = null;

                // The callback hears that the drag ended even when the delete dialog is still
                // open.
                callback.onLessonViewMoveEnd();

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                if (allowLessonDrag) {
                    // The top margin follows the finger by the offset taken at touch-down. A press
                    // at raw Y 600 on a top margin of 400 gives a delta of 200, so a finger at 650
                    // puts the top margin at 450.
                    lParams.topMargin = Y - yDelta;
                    lessonView.setLayoutParams(lParams);
                    callback.onLessonViewDragLocation();
                    // The start time is read from the view's current y and, as with outside drags,
                    // stored only on five-minute marks.
                    Calendar lessonStartDate = dateFromYCoordinate(lessonView.getY());
                    if (lessonStartDate.get(Calendar.MINUTE) % 5 == 0)
                        lessonView.setStartDate(lessonStartDate);

                    lessonViewMovedDuringTouch = true;
                    updateIndicatorsAlpha(xRelative);
                    startFlipToNextPageTimerIfNeeded(xRelative);
                    flipToCalendarViewIfNeeded(yRelative, currentDraggedLessonView.getLesson());
                    activateDeleteIconIfNeeded(xRelative, yRelative);
                }
                break;
        }
        invalidate();
        return allowLessonDrag;
    }

    /**
     * On entering the delete zone it tints the icon and the dragged lesson once. Outside the zone
     * it restores both on every move.
     */
    private void activateDeleteIconIfNeeded(float xRelative, float yRelative) {
        if (currentDraggedLessonView != null) {
            if (isInDeleteLessonBounds(xRelative, yRelative)) {
                if (!coloredDeleteZone) {
                    deleteLessonImageView.setColorFilter(deleteColor, PorterDuff.Mode.SRC_ATOP);
                    coloredDeleteZone = true;
                    currentDraggedLessonView.setBackgroundColor(deleteColorAlpha);
                }
            } else {
                currentDraggedLessonView.setDefaultBackgroundColor(true);
                deleteLessonImageView.setColorFilter(deleteColorAlpha, PorterDuff.Mode.SRC_ATOP);
                coloredDeleteZone = false;
            }
        }
    }

    /**
     * The icon's top edge and its left and right edges bound the zone; there is no lower limit, so
     * any point below the icon top within its width counts.
     */
    private boolean isInDeleteLessonBounds(float xRelative, float yRelative) {
        float deleteImageTop = deleteLessonImageView.getY();
        float rightEdge = deleteLessonImageView.getX() + deleteLessonImageViewWidth;
        float leftEdge = deleteLessonImageView.getX();

        return xRelative >= leftEdge && xRelative <= rightEdge && yRelative >= deleteImageTop;
    }

    /**
     * Places the view at the y of its lesson's stored start time, whatever its current dragged
     * position.
     */
    private void positionLessonAtItsTime(LessonView lessonView) {
        Calendar startDate = lessonView.getLesson().getStartDate();
        float lessonY = yCoordinateFrom(startDate.get(Calendar.HOUR_OF_DAY), startDate.get(Calendar.MINUTE));
        lessonView.setY(lessonY);

        scheduleLayout.invalidate();
    }

    /**
     * Runs after the finger has rested on a side panel for the confirmation delay. The dragged
     * view stops getting this view's touches and its time labels are hidden. The hand-over to the
     * neighbouring day happens in a later message, which then clears the drag state and any queued
     * flips.
     */
    private Runnable flipNextPageRunnable = new Runnable() {
        public void run() {
            if (currentDraggedLessonView != null) {
                currentDraggedLessonView.setOnTouchListener(null);
                currentDraggedLessonView.hideTimeIndicators();
            }
            timeIndicatorTextView.setVisibility(GONE);

            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onViewExitingDayRequest(currentDraggedLessonView, null, currentDraggedViewExitDirection);//flip to the neighbouring day

                    currentDraggedLessonView = null;
                    removeSideIndicators();
                    isExitTimerTicking = false;

                    handler.removeCallbacks(this);
                    handler.removeCallbacks(flipNextPageRunnable);
                }
            });
        }
    };

    /**
     * Both side panels trigger the delayed flip, the right one checked first, and x below 0 also
     * counts as left. With a width of 900 the right panel starts at 800 and the left covers 0 to
     * 100. Leaving the panels cancels a pending flip.
     */
    private void startFlipToNextPageTimerIfNeeded(float xPosition) {
        boolean should;

        if (fingerOnRightFlipPagePanel(xPosition)) {
            should = true;
            currentDraggedViewExitDirection = ViewExitDirection.EXIT_DIRECTION_RIGHT;
        } else if (fingerOnLeftFlipPagePanel(xPosition) || xPosition < 0) {
            should = true;
            currentDraggedViewExitDirection = ViewExitDirection.EXIT_DIRECTION_LEFT;
        } else
            should = false;

        if (should) {
            if (!isExitTimerTicking) {
                handler.postDelayed(flipNextPageRunnable, DELAY_FOR_EXIT_CONFIRMATION);
                isExitTimerTicking = true;
            }
        } else {
            handler.removeCallbacks(flipNextPageRunnable);
            isExitTimerTicking = false;
        }
    }

    private boolean fingerOnLeftFlipPagePanel(float xPosition) {
        return xPosition <= SIDE_REACTION_FIELD_WIDTH && xPosition >= 0;
    }

    private boolean fingerOnRightFlipPagePanel(float xPosition) {
        return xPosition >= scheduleLayoutWidth - SIDE_REACTION_FIELD_WIDTH;
    }

    /**
     * Shows "start - end" above and to the left of the drag point. The end is the start plus the
     * duration in hours times 60 minutes; for example, 9:15 with 1.5 gives 10:45. Off a
     * five-minute mark the previous text is kept, matching the steps in which the start is stored.
     */
    private void updateDragTimeIndicatorTextView(float xPosition, float yPosition, double durationInHour) {
        String textViewText = "";
        if (timeIndicatorTextView != null)
            textViewText = timeIndicatorTextView.getText().toString();

        Date startTime = dateFromYCoordinate(yPosition).getTime();
        Calendar endTimeCalendar = Calendar.getInstance();
        endTimeCalendar.set(Calendar.HOUR_OF_DAY, startTime.getHours());
        endTimeCalendar.set(Calendar.MINUTE, startTime.getMinutes());
        endTimeCalendar.add(Calendar.MINUTE, (int) (durationInHour * 60));
        String startTimeString = DateUtils.timeToLocalString(startTime, getContext());
        String endTimeString = DateUtils.timeToLocalString(endTimeCalendar.getTime(), getContext());

        if (startTime.getMinutes() % 5 == 0)
            timeIndicatorTextView.setText(startTimeString + " - " + endTimeString);
        else
            timeIndicatorTextView.setText(textViewText);
        timeIndicatorTextView.setY(yPosition - timeIndicatorTextViewHeight - marginLarge);
        timeIndicatorTextView.setX(xPosition - timeIndicatorTextViewWidth);
        timeIndicatorTextView.setVisibility(VISIBLE);
    }

    /**
     * Fades a side indicator in as the finger goes deeper into its panel. With width 900, x 850
     * gives an alpha of 50 × 255 / 100 = 127 on the right, and x 20 gives 80 × 255 / 100 = 204 on
     * the left. Left of the schedule the left indicator is fully opaque.
     */
    private void updateIndicatorsAlpha(float dragXPosition) {
        if (fingerOnRightFlipPagePanel(dragXPosition)) {
            int alpha = ((int) dragXPosition - (scheduleLayoutWidth - SIDE_REACTION_FIELD_WIDTH)) * 255 / SIDE_REACTION_FIELD_WIDTH;
            rightIndicatorView.getBackground().setAlpha(alpha);
        } else if (fingerOnLeftFlipPagePanel(dragXPosition)) {
            int alpha = (SIDE_REACTION_FIELD_WIDTH - (int) dragXPosition) * 255 / SIDE_REACTION_FIELD_WIDTH;
            leftIndicatorView.getBackground().setAlpha(alpha);
        } else if (dragXPosition < 0)
            leftIndicatorView.getBackground().setAlpha(255);
        else {
            leftIndicatorView.getBackground().setAlpha(0);
            rightIndicatorView.getBackground().setAlpha(0);
        }
    }

    public void removeSideIndicators() {
        rightIndicatorView.getBackground().setAlpha(0);
        leftIndicatorView.getBackground().setAlpha(0);
    }

    /**
     * Converts a y offset back into a time on this view's date. It steps through hour lines until
     * one lies below y, steps back one hour, and then counts minutes up to the remainder, rounding
     * up. With first hour 8 and hourHeight 120, y 180 passes lines at 20 and 140, giving 9 plus 40
     * / 2 = 20 minutes, so 9:20. A y at or above the top margin gives the first hour with 0
     * minutes.
     */
    private Calendar dateFromYCoordinate(float yPosition) {
        Calendar date = Calendar.getInstance();
        int hour = dayStartHour;
        float yPositionTmp = TOP_MARGIN;
        while ((hour - dayStartHour) * hourHeight + TOP_MARGIN < yPosition) {
            hour++;
            yPositionTmp += hourHeight;
        }
        if (hour > dayStartHour) {
            hour -= 1;
            yPositionTmp -= hourHeight;
        }
        //determining minutes remainder
        int minutes = 0;
        float minuteHeight = hourHeight / 60;
        while (minutes * minuteHeight < yPosition - yPositionTmp)
            minutes++;

        // Only the date, hour and minute are set; seconds and milliseconds keep the current time's
        // values.
        date.set(Calendar.YEAR, thisDayViewDate.get(Calendar.YEAR));
        date.set(Calendar.MONTH, thisDayViewDate.get(Calendar.MONTH));
        date.set(Calendar.DAY_OF_MONTH, thisDayViewDate.get(Calendar.DAY_OF_MONTH));
        date.set(Calendar.HOUR_OF_DAY, hour);
        date.set(Calendar.MINUTE, minutes);

        return date;
    }

    /**
     * Once the finger rises at least half the timer panel height above the schedule top, a fresh
     * lesson view sized to the cell width and the lesson's duration is built and handed to the
     * callback as an exit upward.
     */
    private void flipToCalendarViewIfNeeded(float currentYTouch, Lesson draggedLesson) {
        if (currentYTouch <= -timerPanelHeight / 2) {
            LessonView lessonViewToAdd = new LessonView(getContext(), draggedLesson, cellWidth, true);
            lessonViewToAdd.setArrangedWidth(cellWidth);
            lessonViewToAdd.setArrangedHeight((int) (hourHeight * DateUtils.durationFromMinutes(lessonViewToAdd.getLesson().getDurationMinutes())));
            callback.onViewExitingDayRequest(currentDraggedLessonView, lessonViewToAdd, ViewExitDirection.EXIT_DIRECTION_TOP);
        }

    }

    /**
     * Turns the placeholder into a stored lesson, but only when a placeholder exists and the id is
     * non-negative. A student without a positive base duration gets 60 minutes and one without a
     * positive price gets 0; the id comes from the database insert.
     */
    public void onStudentFromActivityPicked(int id) {
        if (instantLessonView != null && id >= 0) {
            Student student = LanroViaApplication.getInstance().getDataBaseHelper().getStudent(id);
            if (student != null) {
                Lesson instantLesson = new Lesson(instantLessonStartDate, student.getBaseLessonDuration() > 0 ? student.getBaseLessonDuration() : 60);
                instantLesson.setCost(student.getBaseLessonPrice() > 0 ? student.getBaseLessonPrice() : 0);
                instantLesson.setStudentId(id);
                instantLesson.setId(LanroViaApplication.getInstance().getDataBaseHelper().addLesson(instantLesson));
                removeInstantLessonView();
                addLessonView(instantLesson, cellWidth, true);
                callback.onNewInstantLessonAdded(instantLesson);
            }
        }
    }

    /**
     * Reuses the cached view for the lesson id when there is one; the width then applies only to a
     * newly built view. A new view gets drag, click and touch handlers and is stored in the cache.
     */
    public LessonView addLessonView(final Lesson lesson, int width, boolean newlyCreated) {
        LessonView lessonView = LanroViaApplication.getInstance().getLessonViewCache().getLessonView(lesson.getId());
        // A width of 0 or less falls back to the full cell width.
        int lessonWidth = width > 0 ? width : cellWidth;

        if (lessonView == null) {
            final LessonView finalLessonView = lessonView = new LessonView(getContext(), lesson, cellWidth, true);

            // A long click starts a drag and takes the view out of its group, so the other lessons
            // are not arranged around it while it moves.
            lessonView.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    setAllowLessonDrag(true);
                    callback.onLessonViewDragStart();
                    currentDraggedLessonView = finalLessonView;
                    deleteLessonImageView.setVisibility(VISIBLE);

                    lessonTimelineGroups.removeLessonView(currentDraggedLessonView);

                    return true;
                }
            });

            // A click passes a separate highlighted copy, built with the false flag and left
            // invisible, plus whether the original fills the whole cell width.
            lessonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    LessonView lessonView = new LessonView(getContext(), lesson, cellWidth, false);
                    lessonView.setBackgroundColor(getResources().getColor(R.color.colorSelectedLesson));
                    configureLessonViewParams(lessonView, cellWidth);
                    lessonView.setVisibility(INVISIBLE);

                    callback.onLessonViewClick(finalLessonView, finalLessonView.getArrangedWidth() == cellWidth, lessonView);
                }
            });


            setLessonOnTouchListener(lessonView);

            configureLessonViewParams(lessonView, lessonWidth);

            LanroViaApplication.getInstance().getLessonViewCache().putLessonView(lessonView);
        }

        // ViewGroup.addView throws IllegalStateException when the child already has a parent, as a
        // cached view still attached elsewhere would. The stale view leaves the groups, the cache
        // entry is dropped and the call repeated, which builds and returns a fresh view.
        try {
            lessonTimelineGroups.putLessonView(lessonView);

            // New views start invisible and bounce in, over a full second on the app's initial
            // opening and 200 ms otherwise.
            boolean startUpLessons = LanroViaApplication.getInstance().isInitialOpening();
            if (newlyCreated) {
                lessonView.setVisibility(INVISIBLE);
                lessonView.bounce(startUpLessons ? INTERVAL_ONE_SECOND : 200);
            }
            addLessonViewToScheduleLayout(lessonView);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            lessonTimelineGroups.removeLessonView(lessonView);
            LanroViaApplication.getInstance().getLessonViewCache().deleteLessonView(lessonView);
            lessonView = addLessonView(lesson, width, newlyCreated);
        }

        return lessonView;
    }

    public void addLessonViewToScheduleLayout(LessonView lessonView) {
        scheduleLayout.addView(lessonView);
    }

    /**
     * The height is the lesson's duration times hourHeight and the y is its start time's offset,
     * so this gives correct sizes only after measurement.
     */
    public void configureLessonViewParams(LessonView lessonView, int width) {
        int height = (int) (hourHeight * DateUtils.durationFromMinutes(lessonView.getLesson().getDurationMinutes()));
        lessonView.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        lessonView.setY(yCoordinateFrom(lessonView.getLesson().getStartDate().get(Calendar.HOUR_OF_DAY), lessonView.getLesson().getStartDate().get(Calendar.MINUTE)));
        lessonView.setArrangedWidth(width);
        lessonView.setArrangedHeight(height);
    }

    public LessonView firstAddedLessonView() {
        return null;
    }

    /**
     * Loads all of this date's lessons and draws only those whose student still exists. The bounce
     * is used only on the app's initial opening.
     */
    private void addDayViewLessons() {
        removeSideIndicators();

        List<Lesson> lessons = LanroViaApplication.getInstance().getDataBaseHelper().getAllLessonsFor(thisDayViewDate);
        for (Lesson lesson : lessons) {
            if (LanroViaApplication.getInstance().getDataBaseHelper().getStudent(lesson.getStudentId()) != null)//drawing only lessons which have a student
                addLessonView(lesson, cellWidth, LanroViaApplication.getInstance().isInitialOpening());
        }

    }

    /**
     * Sizes the placeholder like a lesson of the given length, with the default margin on both
     * sides.
     */
    private void configureInstantLessonViewParams(View instantLessonView, Calendar startTime, int durationMinutes) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(cellWidth, (int) (hourHeight * DateUtils.durationFromMinutes(durationMinutes)));
        int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.margin_default);
        layoutParams.setMargins(horizontalMargin,0,horizontalMargin,0);
        instantLessonView.setLayoutParams(layoutParams);
        float yCoordinate = yCoordinateFrom(startTime.get(Calendar.HOUR_OF_DAY), startTime.get(Calendar.MINUTE));
        instantLessonView.setY(yCoordinate);
    }

    /**
     * The first tap adds a one-hour placeholder whose start lies half an hour above the tap, so
     * the tap falls in its middle. With first hour 8 and hourHeight 120, y 200 gives 9:00. Any
     * later tap removes the placeholder wherever it lands.
     */
    public void onSingleTapAt(float y) {
        if (instantLessonView == null) {
            // The start is not snapped, so a placeholder can begin at any minute.
            Calendar startTime = dateFromYCoordinate(y - hourHeight / 2);

            instantLessonView = View.inflate(getContext(), R.layout.instant_lesson_layout, null);
            ImageView plusSign = (ImageView) instantLessonView.findViewById(R.id.image_view_instant_lesson_plus);
            plusSign.setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);

            configureInstantLessonViewParams(instantLessonView, startTime, 60);
            scheduleLayout.addView(instantLessonView);
            instantLessonView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onInstantLessonClick();
                }
            });
            instantLessonStartDate = startTime;
        } else {
            scheduleLayout.removeView(instantLessonView);
            instantLessonView = null;
        }
    }

    public void setAllowLessonDrag(boolean allowLessonDrag) {
        this.allowLessonDrag = allowLessonDrag;
    }

    /**
     * Delete removes the lesson from the database, tells the callback and drops the view. Cancel
     * snaps the view back, reports the lesson as changed and restores its background.
     */
    private void showDeleteConfirmationAlert(final LessonView lessonView) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        AlertDialog alertDialog;

        builder.setTitle(R.string.title_confirmation)
                .setMessage(R.string.message_lesson_delete_confirmation)
                .setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        LanroViaApplication.getInstance().getDataBaseHelper().deleteLesson(lessonView.getLesson());

                        callback.onLessonDeleted(lessonView.getLesson());

                        removeLessonView(lessonView);
                    }
                })
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        positionLessonAtItsTime(lessonView);
                        callback.onLessonDataChanged(lessonView.getLesson());
                        callback.onDeleteConfirmationDenied();
                        lessonView.setDefaultBackgroundColor(true);
                    }
                });

        alertDialog = builder.create();

        // The button colours are set when the dialog is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                int color = getResources().getColor(R.color.colorAccent);
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
                ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(color);
            }
        });
        alertDialog.show();
    }

    public void removeInstantLessonView() {
        if (instantLessonView != null) {
            scheduleLayout.removeView(instantLessonView);
            instantLessonView = null;
        }
    }

    /**
     * When already measured and the hour bounds are unchanged, it reloads the new date's lessons
     * in place. Otherwise the pre-draw setup is queued to rebuild everything. When not yet
     * measured, the short-circuit skips re-reading the settings.
     */
    public void setDayViewDate(Calendar currentInstanceDate) {
        thisDayViewDate = currentInstanceDate;
        if (isMeasured && !retrieveTimelineBounds()) {
            removeAllLessonsFromScheduleLayout();
            updatePassedTimeViewProgress();
            lessonTimelineGroups.clear();
            addDayViewLessons();
        } else
            scheduleHolderRoot.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
    }

    public void setLessonOnTouchListener(LessonView lessonView) {
        lessonView.setOnTouchListener(this);
    }

    public void hideTimeIndicatorTextView() {
        timeIndicatorTextView.setVisibility(GONE);
    }

    /**
     * Removes only the lesson views held by the groups; the placeholder, dividers and labels stay.
     */
    public void removeAllLessonsFromScheduleLayout() {
        lessonTimelineGroups.removeAllLessonViewsFromLayout();
    }

    public void hideDeleteLessonIcon() {
        deleteLessonImageView.setVisibility(INVISIBLE);
    }

    /**
     * The reverse test of setDayViewDate: changed hour bounds force a new measurement and full
     * rebuild, and unchanged ones only reload this date's lessons.
     */
    public void refresh() {
        if (retrieveTimelineBounds()) {
            scheduleHolderRoot.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            requestLayout();
        } else {
            removeAllLessonsFromScheduleLayout();
            updatePassedTimeViewProgress();
            lessonTimelineGroups.clear();
            addDayViewLessons();
        }
    }

    /**
     * A null token removes every pending runnable and message, which stops the minute refresh loop
     * and any pending flip.
     */
    public void removeHandlerCallbacks() {
        if (handler != null)
            handler.removeCallbacksAndMessages(null);
    }
}
