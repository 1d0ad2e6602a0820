/*
 * Shows a horizontally swipeable schedule of days, with a top bar for the focused date and a
 * countdown to today's next or current lesson. Only three DayView instances exist, for the day
 * before, the focused day and the day after. When paging settles on an edge page, the view on the
 * far side is re-dated and moved across, and the pager jumps back to the middle page, so index 1
 * always holds the focused day. The pager acts as the DayViewCallback of its DayViews, handles
 * lesson clicks, drags and exits itself, and passes events on to a DayPagerCallback. A Handler
 * drives both the one-second countdown tick and the deferred centring of the pager.
 */
package ua.lanrovia.customviews.daypager;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.customviews.AutoResizeTextView;
import ua.lanrovia.customviews.dayview.DayView;
import ua.lanrovia.customviews.dayview.DayViewCallback;
import ua.lanrovia.customviews.dayview.ViewExitDirection;
import ua.lanrovia.customviews.lessonview.LessonView;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.Student;

/**
 * Acts as the callback of its own DayViews: drag and click events change pager state such as swipe
 * blocking, the cover overlay and the countdown before they reach DayPagerCallback.
 */
public class DayPager extends LinearLayout implements DayViewCallback {

    /**
     * Used without null checks by the deferred centring runnable, by indicator updates and by
     * DayView events, so it must be set before the days are filled.
     */
    private DayPagerCallback callback;
    /**
     * Stays 0 until the first pre-draw records the pager width; createDayView uses whatever value
     * it holds at that moment.
     */
    private int screenWidth;
    private CustomViewPager viewPager;
    /**
     * Set while the pager is dragging or settling and while the day ring is being rotated; callers
     * read it through isAnimationInProgress().
     */
    private boolean isAnimationInProgress;
    private DayPagerAdapter dayPagerAdapter;
    private AutoResizeTextView focusedDateTextView;
    private TextView lessonsCountTextView,
            showAllLessonsTextView;
    /**
     * Index of the page last reported as focused, so scroll callbacks only update the title and
     * callback when the index actually changes.
     */
    private int timeSetForPosition;
    /**
     * Ordered ring of the cached day views, earliest date first; its order must match the
     * adapter's page order, because positions index both.
     */
    private List<DayView> dayViewsList;
    /**
     * Much of the code hard-codes index 1 as the centre page, so it relies on this value being 3.
     */
    private final static int LIST_CACHE_SIZE = 3;
    private RelativeLayout scheduleBlockLayout,
            pointerArrowsLayout;
    /**
     * While an expanded copy of a lesson is shown over the schedule, the original is made
     * invisible and remembered here so it can be restored when the cover is hidden.
     */
    private LessonView clickedLessonView,
            expandedToDisplayLessonView;
    private ImageView setHoursRangeImageView,
            timerImageView;
    /**
     * Optional date that addStartDaysToCache centres the ring on; when it is null, the current
     * moment is used.
     */
    private Calendar startWithDate;
    private TextView countDownTimerTextView;
    private Handler handler;
    /**
     * Clock of the countdown: set from the system time on each restart, then moved forward one
     * interval per tick instead of being read again.
     */
    private long currentTime;
    private static final String
            COUNTDOWN_TIMER_FORMAT = "%02d:%02d:%02d",
            TITLE_DATE_FORMAT = "EEE, d MMMM";
    /**
     * Start and end millis of today's lessons that have not yet ended, in start order; the first
     * pair is the one the countdown describes.
     */
    private List<Pair<Long, Long>> lessonDatesList;
    private View countDownTimerDividerView;
    private int colorAccent,
            colorPrimary;
    /**
     * True only during the synchronous first tick, so that tick shows the freshly read time
     * without adding an interval.
     */
    private boolean initialStart;

    /**
     * Inflation path: the days are not built here, only when setCallback supplies the callback
     * they depend on.
     */
    public DayPager(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.day_pager_layout, this);
        init();
    }

    /**
     * Programmatic path: the callback is known here, so the three days are built and centred right
     * away.
     */
    public DayPager(Context context, DayPagerCallback callback) {
        super(context);
        View.inflate(context, R.layout.day_pager_layout, this);
        this.callback = callback;
        init();
        addStartDaysAndGoToCenterDay();
    }

    /**
     * Fills the three-day ring, then centres on the middle page and forces a title and callback
     * update for it.
     */
    private void addStartDaysAndGoToCenterDay() {
        addStartDaysToCache();
        // Posted to the handler so the page change runs in a later message, after the adapter has
        // taken in the newly added views.
        handler.post(new Runnable() {
            @Override
            public void run() {
                viewPager.setCurrentItem(1);
                updateDayViewIndicators(1, true);
            }
        });
    }

    /**
     * Each day page is as wide as the pager and fills its height.
     */
    private DayView createDayView(Calendar calendar) {
        DayView dayView = new DayView(getContext(), calendar, this);
        dayView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT));
        return dayView;
    }

    /**
     * Splits the millis into whole hours, then the minutes and seconds left over; e.g. 3,725,000
     * ms gives 1 h, 62 − 60 = 2 min and 3725 − 3720 = 5 s, shown as "01:02:05". Hours are not
     * wrapped at 24.
     */
    private String getCountDownTimerText(long timeDiff) {
        return String.format(
                Locale.getDefault(),
                COUNTDOWN_TIMER_FORMAT,
                TimeUnit.MILLISECONDS.toHours(timeDiff),
                TimeUnit.MILLISECONDS.toMinutes(timeDiff) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(timeDiff)),
                TimeUnit.MILLISECONDS.toSeconds(timeDiff) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeDiff))
        );
    }

    /**
     * Hides the whole timer block, icon included; INVISIBLE keeps its space in the top bar.
     */
    private void hideCountDownTimerTextView() {
        findViewById(R.id.count_down_timer_root).setVisibility(INVISIBLE);
    }

    private void hideShowAllLessonsTextView() {
        if (showAllLessonsTextView.isShown()) {
            showAllLessonsTextView.setVisibility(INVISIBLE);
        }
    }

    /**
     * Resolves colours and creates the handler and list before the pager is set up, because pager
     * callbacks and the timer use them.
     */
    private void init() {
        colorAccent = getResources().getColor(R.color.colorAccent);
        colorPrimary = getResources().getColor(R.color.colorPrimary);
        handler = new Handler();
        dayViewsList = new ArrayList<>();
        initViewPager();
        // Replace the pager's scroller via reflection to slow down page transitions
        try {
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Field sInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
            sInterpolator.setAccessible(true);
            // Builds the replacement scroller with ViewPager's own static interpolator; if either
            // field cannot be found or accessed, the error is logged and the default scroller
            // stays.
            CustomScroller scroller = new CustomScroller(getContext(), (Interpolator) sInterpolator.get(null), 800);
            mScroller.set(viewPager, scroller);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        countDownTimerTextView = (TextView) findViewById(R.id.text_view_count_down_timer);
        // The countdown text and the timer icon are always shown one at a time; tapping either one
        // swaps them and stores the choice in settings.
        countDownTimerTextView.setVisibility(LanroViaApplication.getInstance().getSettings().isTimerShown() ? VISIBLE : GONE);
        countDownTimerTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LanroViaApplication.getInstance().getSettings().setIsTimerShown(false);
                countDownTimerTextView.setVisibility(GONE);
                timerImageView.setVisibility(VISIBLE);
            }
        });
        timerImageView = (ImageView) findViewById(R.id.image_view_timer);
        timerImageView.setColorFilter(colorPrimary, PorterDuff.Mode.SRC_ATOP);
        timerImageView.setVisibility(LanroViaApplication.getInstance().getSettings().isTimerShown() ? GONE : VISIBLE);
        timerImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                LanroViaApplication.getInstance().getSettings().setIsTimerShown(true);
                timerImageView.setVisibility(GONE);
                countDownTimerTextView.setVisibility(VISIBLE);
            }
        });
        countDownTimerDividerView = findViewById(R.id.count_down_timer_divider_view);
        focusedDateTextView = (AutoResizeTextView) findViewById(R.id.text_view_current_focused_date);
        lessonsCountTextView = (TextView) findViewById(R.id.text_view_lesson_count);
        showAllLessonsTextView = (TextView) findViewById(R.id.text_view_show_all_lessons);
        setHoursRangeImageView = (ImageView) findViewById(R.id.image_view_range_settings);
        setHoursRangeImageView.setColorFilter(getResources().getColor(R.color.color_hour_text), PorterDuff.Mode.SRC_ATOP);
        setHoursRangeImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        pointerArrowsLayout = (RelativeLayout) findViewById(R.id.pointer_arrows_layout);
        pointerArrowsLayout.setVisibility(GONE);
        ((ImageView) findViewById(R.id.pointer_arrow_right)).setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.pointer_arrow_left)).setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
        ((ImageView) findViewById(R.id.pointer_arrow_up)).setColorFilter(colorAccent, PorterDuff.Mode.SRC_ATOP);
        scheduleBlockLayout = (RelativeLayout) findViewById(R.id.layout_cover_schedule);
        // The cover that hosts an expanded lesson starts hidden; tapping it outside the lesson
        // closes it without animation.
        scheduleBlockLayout.setVisibility(GONE);
        scheduleBlockLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hideScheduleCoverLayout(false);
            }
        });
        lessonDatesList = new ArrayList<>();
    }

    private void initViewPager() {
        viewPager = (CustomViewPager) findViewById(R.id.view_pager);
        // Lets the first pre-draw measure the pager and the top bar.
        viewPager.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        dayPagerAdapter = new DayPagerAdapter();
        viewPager.setAdapter(dayPagerAdapter);
        // A limit of 3 exceeds the two neighbours of any page, so all three day views stay
        // attached while paging.
        viewPager.setOffscreenPageLimit(LIST_CACHE_SIZE);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                // Only IDLE clears the flag, so it stays true from the first drag until the page
                // has fully settled.
                if (state == ViewPager.SCROLL_STATE_DRAGGING || state == ViewPager.SCROLL_STATE_SETTLING) {
                    isAnimationInProgress = true;
                }
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    isAnimationInProgress = false;
                    // Settling on the last page adds the following day, and settling on the first
                    // page adds the preceding one; both re-centre the pager on page 1.
                    if (viewPager.getCurrentItem() == LIST_CACHE_SIZE - 1) {
                        if (!isAnimationInProgress) {
                            addNextDay();
                        }
                    } else if (viewPager.getCurrentItem() == 0) {
                        if (!isAnimationInProgress) {
                            addPreviousDay();
                        }
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Moves the focus once a page is more than half on screen: going forward from page
                // 1 with offset 0.6 focuses page 2, while going back gives position 0, and an
                // offset of 0.3 there focuses page 0.
                if (position == 1) {
                    updateDayViewIndicators(positionOffset >= 0.5f ? 2 : 1, false);
                } else if (position == 0) {
                    updateDayViewIndicators(positionOffset <= 0.5f ? 0 : 1, false);
                }
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("SOme tag", "Page " + position + " was selected");
            }
        });
    }

    private void showCountDownTimerTextView() {
        findViewById(R.id.count_down_timer_root).setVisibility(VISIBLE);
    }

    private void showScheduleCoverLayout() {
        scheduleBlockLayout.setVisibility(VISIBLE);
        findViewById(R.id.shader_view_cover_schedule).
                startAnimation(AnimationUtils
                        .loadAnimation(getContext(), R.anim.animation_fade_in));
    }

    private void showShowAllLessonsTextView() {
        if (!showAllLessonsTextView.isShown()) {
            showAllLessonsTextView.setVisibility(VISIBLE);
        }
    }

    /**
     * Sorts ascending by start date, so index 0 is the earliest lesson of the day.
     */
    private void sortLessonsByDate(List<Lesson> lessonsList) {
        Collections.sort(lessonsList, new Comparator<Lesson>() {
            @Override
            public int compare(Lesson lesson, Lesson lesson2) {
                return lesson.getStartDate().compareTo(lesson2.getStartDate());
            }
        });
    }

    private void updateCountDownTimerTextView(long timeDiff, int timerColor) {
        countDownTimerTextView.setText(getCountDownTimerText(timeDiff));
        countDownTimerTextView.setTextColor(timerColor);
        timerImageView.setColorFilter(timerColor, PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Unless forced, does nothing while the index equals timeSetForPosition, which keeps repeated
     * scroll callbacks from reloading data.
     */
    private void updateDayViewIndicators(int position, boolean force) {
        if (position != timeSetForPosition || force) {
            callback.onFocusedDayChanged(dayViewsList.get(position));
            timeSetForPosition = position;
            DayView dayView = dayViewsList.get(position);
            // The title shows an abbreviated weekday plus the date, formatted for the device
            // locale.
            focusedDateTextView.setText(DateUtils.formatDateTime(getContext(), dayView.getDayViewDate().getTime().getTime(),
                    DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY));
            updateShowAllLessonsTextView(dayView.getDayViewDate());
        }
    }

    /**
     * Shows the "show all" link when the focused day's lessons fall outside the visible timeline
     * hours, and hides it in every other case.
     */
    private void updateShowAllLessonsTextView(Calendar calendar) {
        hideShowAllLessonsTextView();
        List<Lesson> allLessonsForSelectedDay = LanroViaApplication.getInstance().getDataBaseHelper().
                getAllLessonsFor(calendar);
        if (allLessonsForSelectedDay.size() > 0) {
            sortLessonsByDate(allLessonsForSelectedDay);
            final int minStartHour = allLessonsForSelectedDay.get(0).getStartDate()
                    .get(Calendar.HOUR_OF_DAY);
            int endHour = allLessonsForSelectedDay
                    .get(allLessonsForSelectedDay.size() - 1)
                    .getEndDate().get(Calendar.HOUR_OF_DAY);
            // The end hour is rounded up to the next full hour; an end hour of 0 means the lesson
            // ends at midnight, so the limit becomes 24. For example, an end at 20:15 gives 21.
            final int maxEndHour = endHour == 0 ? 24 : endHour + 1;
            final Pair<Integer, Integer> timelineBounds = LanroViaApplication.getInstance().getSettings().getTimelineBounds();
            // With bounds (8, 20), a first start at 7:30 (hour 7) or an end giving 21 triggers the
            // link; a midnight end (24) never does on its own.
            if (minStartHour < timelineBounds.first ||
                    minStartHour > timelineBounds.second ||
                    (maxEndHour != 24 &&
                            maxEndHour > timelineBounds.second)) {
                showShowAllLessonsTextView();
                // The listener is replaced each time the link is shown, so it always holds the
                // hours computed for the day that was shown last.
                showAllLessonsTextView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Widens the bounds only as needed. With bounds (8, 20), a minimum start
                        // of 7 and a maximum end of 21 give new bounds (7, 21).
                        Pair<Integer, Integer> newTimelineBounds = new Pair<>(
                                minStartHour < timelineBounds.first ? minStartHour : timelineBounds.first,
                                maxEndHour > timelineBounds.second ? maxEndHour : timelineBounds.second
                        );
                        LanroViaApplication.getInstance().getSettings().setTimelineBounds(newTimelineBounds);
                        callback.onTimelineRangeChange();
                    }
                });
            }
        }
    }

    /**
     * Rotates the ring forward. With [D−1, D, D+1] on page 2, the D−1 view is re-dated to D+2 and
     * appended, the head is removed, leaving [D, D+1, D+2], and page 1 (D+1) becomes current.
     */
    public void addNextDay() {
        isAnimationInProgress = true;
        // Drops the focused day's instant lesson before its view changes role.
        getFocusedDayView().removeInstantLessonView();
        // The new date is derived from a clone, so the last day's own calendar is not shifted.
        Calendar nextDayCalendar = ua.lanrovia.utils.DateUtils.clone(dayViewsList.get(LIST_CACHE_SIZE - 1).getDayViewDate());
        nextDayCalendar.add(Calendar.DAY_OF_MONTH, 1);
        DayView dayView = dayViewsList.get(0);
        dayView.setDayViewDate(nextDayCalendar);
        dayPagerAdapter.addView(dayView);
        dayViewsList.add(dayView);
        // The re-dated view is, for a moment, in both lists twice; removing index 0 drops its old
        // slot and keeps the appended one.
        dayPagerAdapter.removeView(viewPager, 0);
        dayViewsList.remove(0);
        viewPager.setCurrentItem(1);
        isAnimationInProgress = false;
    }

    /**
     * Rotates the ring backward. With [D−1, D, D+1] on page 0, the D+1 view is re-dated to D−2 and
     * inserted at the front, index 3 is removed, leaving [D−2, D−1, D], and page 1 (D−1) becomes
     * current.
     */
    public void addPreviousDay() {
        isAnimationInProgress = true;
        getFocusedDayView().removeInstantLessonView();
        Calendar startCalendar = ua.lanrovia.utils.DateUtils.clone(dayViewsList.get(0).getDayViewDate());
        startCalendar.add(Calendar.DAY_OF_MONTH, -1);
        DayView dayView = dayViewsList.get(LIST_CACHE_SIZE - 1);
        dayView.setDayViewDate(startCalendar);
        dayViewsList.add(0, dayView);
        dayPagerAdapter.addView(dayView, 0);
        dayViewsList.remove(LIST_CACHE_SIZE);
        dayPagerAdapter.removeView(viewPager, LIST_CACHE_SIZE);
        viewPager.setCurrentItem(1);
        isAnimationInProgress = false;
    }

    /**
     * Rebuilds the adapter from scratch. The first call creates the views, and later calls re-date
     * the existing ones, so DayView instances are reused across refreshes.
     */
    public void addStartDaysToCache() {
        dayPagerAdapter.clearAll();
        boolean viewsCreated = dayViewsList.isEmpty();
        Calendar rangeStartCalendar = startWithDate == null ? Calendar.getInstance() : startWithDate;
        Calendar beginRangeCalendar = ua.lanrovia.utils.DateUtils.clone(rangeStartCalendar);
        beginRangeCalendar.add(Calendar.DAY_OF_MONTH, -1);
        // With 3 views, halfRange is 1: the loop before the centre fills index 0 with the previous
        // day, and the loop after it fills index 2 with the next day.
        final int halfRange = LIST_CACHE_SIZE / 2;
        DayView dayView;
        for (int i = 0; i < halfRange; i++) {
            if (viewsCreated) {
                dayView = createDayView(beginRangeCalendar);
            } else {
                dayView = dayViewsList.get(i);
            }
            if (viewsCreated) {
                dayViewsList.add(dayView);
            } else {
                dayView.setDayViewDate(beginRangeCalendar);
            }
            // Each step clones before advancing, so the calendar already handed to a DayView is
            // never changed afterwards.
            beginRangeCalendar = ua.lanrovia.utils.DateUtils.clone(beginRangeCalendar);
            beginRangeCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        if (viewsCreated) {
            dayView = createDayView(rangeStartCalendar);
        } else {
            dayView = dayViewsList.get(halfRange);
        }
        if (viewsCreated) {
            dayViewsList.add(dayView);
        } else {
            dayView.setDayViewDate(rangeStartCalendar);
        }
        Calendar endRangeCalendar = ua.lanrovia.utils.DateUtils.clone(rangeStartCalendar);
        endRangeCalendar.add(Calendar.DAY_OF_MONTH, 1);
        for (int i = halfRange + 1; i < LIST_CACHE_SIZE; i++) {
            if (viewsCreated) {
                dayView = createDayView(endRangeCalendar);
            } else {
                dayView = dayViewsList.get(i);
            }
            if (viewsCreated) {
                dayViewsList.add(dayView);
            } else {
                dayView.setDayViewDate(endRangeCalendar);
            }
            endRangeCalendar = ua.lanrovia.utils.DateUtils.clone(endRangeCalendar);
            endRangeCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Views go into the adapter in list order, keeping page positions equal to list indices.
        for (DayView cachedDayView : dayViewsList) {
            dayPagerAdapter.addView(cachedDayView);
        }
        dayPagerAdapter.notifyDataSetChanged();
    }

    public void blockSwipe() {
        viewPager.setPagingEnabled(false);
    }

    /**
     * Index 1 is always the centre page; this requires the ring to have been filled first.
     */
    public DayView getFocusedDayView() {
        return dayViewsList.get(1);
    }

    /**
     * Applies to every cached day, not just the focused one.
     */
    public void hideDeleteLessonIcon() {
        if (dayViewsList != null && dayViewsList.size() > 0) {
            for (DayView dayView : dayViewsList) {
                dayView.hideDeleteLessonIcon();
            }
        }
    }

    public void hidePointerArrows() {
        pointerArrowsLayout.setVisibility(GONE);
    }

    /**
     * Does nothing unless an expanded lesson is on display. The animated path restores the
     * original lesson when the fade starts and removes the copy when it ends; the other path does
     * both at once.
     */
    public void hideScheduleCoverLayout(boolean animated) {
        if (expandedToDisplayLessonView != null) {
            if (animated) {
                Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.animation_fade_out);
                fadeOut.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (expandedToDisplayLessonView != null) {
                            try {
                                scheduleBlockLayout.removeView(expandedToDisplayLessonView);
                                expandedToDisplayLessonView = null;
                                // Redraws the focused day now that the overlay no longer covers
                                // it.
                                getFocusedDayView().invalidate();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        scheduleBlockLayout.setVisibility(GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        if (clickedLessonView != null) {
                            clickedLessonView.setVisibility(VISIBLE);
                            clickedLessonView = null;
                        }
                    }
                });
                scheduleBlockLayout.startAnimation(fadeOut);
            } else {
                try {
                    scheduleBlockLayout.removeView(expandedToDisplayLessonView);
                    expandedToDisplayLessonView = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                scheduleBlockLayout.setVisibility(GONE);
                if (clickedLessonView != null) {
                    clickedLessonView.setVisibility(VISIBLE);
                    clickedLessonView = null;
                }
            }
        }
    }

    /**
     * Cancels any pending tick, then rebuilds today's list of lessons that have not yet ended, so
     * calling it again restarts the countdown instead of adding a second one.
     */
    public void initAndStartCountDownTimer() {
        try {
            handler.removeCallbacks(countDownTimer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Calendar todayCalendar = Calendar.getInstance();
        currentTime = todayCalendar.getTimeInMillis();
        lessonDatesList = new ArrayList<>();
        List<Lesson> allLessonsForSelectedDay = LanroViaApplication.getInstance().getDataBaseHelper().
                getAllLessonsFor(todayCalendar);
        if (allLessonsForSelectedDay.size() > 0) {
            // The timer block is shown once today has any lesson; if all of them have ended or
            // been filtered out, the first tick hides it again.
            showCountDownTimerTextView();
            sortLessonsByDate(allLessonsForSelectedDay);
            for (Lesson lesson : allLessonsForSelectedDay) {
                Student student = LanroViaApplication.getInstance().getDataBaseHelper().getStudent(lesson.getStudentId());
                // Keeps only lessons that end after now and whose student exists and is not
                // deleted.
                if (lesson.getEndDate().compareTo(todayCalendar) > 0 && student != null && !student.isDeleted()) {
                    lessonDatesList.add(new Pair<>(
                            lesson.getStartDate().getTimeInMillis(),
                            lesson.getEndDate().getTimeInMillis()
                    ));
                }
            }
            // Runs the first tick at once, without the one-second step; that tick posts the
            // following ticks itself.
            initialStart = true;
            countDownTimer.run();
            initialStart = false;
        } else {
            hideCountDownTimerTextView();
        }
    }

    public boolean isAnimationInProgress() {
        return isAnimationInProgress;
    }

    @Override
    public void onDeleteConfirmationDenied() {
        // Each of these lesson events may change today's lessons, so the countdown is rebuilt.
        restartCountSownTimerIfNeeded();
    }

    @Override
    public void onInstantLessonClick() {
        callback.onInstantLessonInDayViewClicked();
    }

    @Override
    public void onLessonDataChanged(Lesson lesson) {
        callback.onLessonDataChanged(lesson);
        // Refreshes the title and the "show all" link for the centre day even though its index has
        // not changed.
        updateDayViewIndicators(1, true);
        restartCountSownTimerIfNeeded();
    }

    @Override
    public void onLessonDeleted(Lesson lesson) {
        restartCountSownTimerIfNeeded();
    }

    @Override
    public void onLessonViewClick(final LessonView lessonView, boolean saveLessonDirectly, LessonView expandedView) {
        // Direct saves and fully visible lessons go straight to the callback; a lesson with hidden
        // details is first shown as an expanded copy on the cover.
        if (saveLessonDirectly) {
            callback.onLessonViewClick(lessonView);
        } else {
            if (lessonView.isAllElementsVisible()) {
                callback.onLessonViewClick(lessonView);
            } else {
                // The original is hidden while its copy is shown, and hideScheduleCoverLayout
                // makes it visible again.
                clickedLessonView = lessonView;
                clickedLessonView.setVisibility(INVISIBLE);
                expandedToDisplayLessonView = expandedView;
                showScheduleCoverLayout();
                scheduleBlockLayout.addView(expandedToDisplayLessonView);
                expandedToDisplayLessonView.bounce(10);
                expandedToDisplayLessonView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the expanded copy reports the original lesson view, not the
                        // copy.
                        callback.onLessonViewClick(lessonView);
                    }
                });
            }
        }
    }

    @Override
    public void onLessonViewDragLocation() {
    }

    /**
     * While a lesson is dragged, the direction arrows are shown and paging is blocked, so the drag
     * cannot also swipe the day; the move end undoes both.
     */
    @Override
    public void onLessonViewDragStart() {
        pointerArrowsLayout.setVisibility(VISIBLE);
        callback.onLessonViewDragStart();
        blockSwipe();
    }

    @Override
    public void onLessonViewMoveEnd() {
        pointerArrowsLayout.setVisibility(GONE);
        callback.onLessonViewMoveEnd();
        unblockSwipe();
    }

    @Override
    public void onNewInstantLessonAdded(Lesson newLesson) {
        restartCountSownTimerIfNeeded();
    }

    /**
     * When a dragged lesson leaves the focused day, it is removed from that day and from the
     * lesson view cache, and its lesson is handed to the callback.
     */
    @Override
    public void onViewExitingDayRequest(LessonView exitingLessonView, LessonView previewLessonView, ViewExitDirection exitDirection) {
        if (exitingLessonView != null) {
            callback.setDraggedLessonData(exitingLessonView.getLesson());
            // A system drag starts for left and right exits; a top exit goes to
            // onLessonViewExitingTop instead.
            if (exitDirection != ViewExitDirection.EXIT_DIRECTION_TOP) {
                exitingLessonView.startDrag(null, new DragShadowBuilder(exitingLessonView), null, 0);
            }
            getFocusedDayView().removeLessonView(exitingLessonView);
            LanroViaApplication.getInstance().getLessonViewCache().
                    deleteLessonView(exitingLessonView.getLesson().getId());
            getFocusedDayView().clearDraggedLessonView();
        }
        // Stops further dragging and any pending work in the day being left before paging away.
        getFocusedDayView().setAllowLessonDrag(false);
        getFocusedDayView().removeHandlerCallbacks();
        getFocusedDayView().hideDeleteLessonIcon();
        // A right exit pages smoothly to the next day and a left exit to the previous one; once
        // paging settles on that edge page, the ring rotates.
        if (exitDirection == ViewExitDirection.EXIT_DIRECTION_RIGHT) {
            viewPager.setCurrentItem(LIST_CACHE_SIZE - 1, true);
        } else if (exitDirection == ViewExitDirection.EXIT_DIRECTION_LEFT) {
            viewPager.setCurrentItem(0, true);
        } else {
            callback.onLessonViewExitingTop(previewLessonView);
        }
    }

    /**
     * Clears cached lesson views, closes any overlay at once, rebuilds and centres the days, and
     * restarts the countdown.
     */
    public void refresh() {
        LanroViaApplication.getInstance().getLessonViewCache().clearAllLessonViews();
        hideScheduleCoverLayout(false);
        addStartDaysAndGoToCenterDay();
        initAndStartCountDownTimer();
    }

    public void removeAllLessonViews() {
        if (dayViewsList != null && dayViewsList.size() > 0) {
            for (DayView dayView : dayViewsList) {
                dayView.removeAllLessonsFromScheduleLayout();
            }
        }
    }

    /**
     * Always performs a full restart, whatever its name suggests.
     */
    public void restartCountSownTimerIfNeeded() {
        initAndStartCountDownTimer();
    }

    public void setCallback(DayPagerCallback callback) {
        this.callback = callback;
        addStartDaysAndGoToCenterDay();
    }

    public void setStartWithDate(Calendar startDate) {
        startWithDate = startDate;
    }

    /**
     * Resets the clock and drops all pending lesson pairs along with the scheduled tick, so a
     * later restart begins from fresh data.
     */
    public void stopCountDownTimer() {
        if (handler != null) {
            try {
                currentTime = 0;
                lessonDatesList.clear();
                handler.removeCallbacks(countDownTimer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void unblockSwipe() {
        viewPager.setPagingEnabled(true);
    }

    /**
     * Public so callers can refer to the tick; it posts itself again every second while any lesson
     * pair is left.
     */
    public Runnable countDownTimer = new Runnable() {
        @Override
        public void run() {
            if (!initialStart) {
                currentTime = currentTime + DayView.INTERVAL_ONE_SECOND;
            }
            // Every pair that has ended is dropped, so after the last lesson the timer hides.
            while (lessonDatesList.size() > 0 && lessonDatesList.get(0).second < currentTime) {
                lessonDatesList.remove(0);
            }
            if (lessonDatesList.size() > 0) {
                Pair<Long, Long> timePair = lessonDatesList.get(0);
                // A lesson counts as started once its start is before the clock. For example, at
                // 10:00 with a 10:30–11:15 lesson it shows 00:30:00 in the primary colour; at
                // 10:45 it shows the 00:30:00 left until the end, in the accent colour.
                boolean lessonStarted = timePair.first < currentTime;
                int timerColor = lessonStarted ?
                        colorAccent :
                        colorPrimary;
                long timeDiff = !lessonStarted ?
                        timePair.first - currentTime :
                        timePair.second - currentTime;
                updateCountDownTimerTextView(timeDiff, timerColor);
                handler.postDelayed(countDownTimer, DayView.INTERVAL_ONE_SECOND);
            } else {
                // With no lesson left today, the timer hides and stops posting ticks.
                hideCountDownTimerTextView();
                try {
                    handler.removeCallbacks(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Removes itself on its first call, so the measurements run once; the screenWidth check also
     * keeps them from running twice.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

        @Override
        public boolean onPreDraw() {
            viewPager.getViewTreeObserver().removeOnPreDrawListener(this);
            if (screenWidth == 0) {
                screenWidth = viewPager.getWidth();
                int defaultMargin = getResources().getDimensionPixelSize(R.dimen.margin_default);
                // The date title gets the top-bar width minus the "show all" link, the timer block
                // and three default margins, and is centred in the bar.
                int textWidth = findViewById(R.id.top_bar_root).getWidth()
                        - findViewById(R.id.text_view_show_all_lessons).getWidth()
                        - (findViewById(R.id.count_down_timer_root).getWidth() + defaultMargin * 3);
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(textWidth, RelativeLayout.LayoutParams.MATCH_PARENT);
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                findViewById(R.id.text_view_current_focused_date).setLayoutParams(layoutParams);
            }
            // Returning true lets the frame draw normally.
            return true;
        }
    };
}
