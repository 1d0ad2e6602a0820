/*
 * Hosts the schedule screen: a month calendar, a sliding panel holding a pager of day views, and a
 * hint and preview area used while a lesson is moved between days. Dragging a lesson off the top
 * of a day view collapses the panel and keeps the lesson in draggedLessonData. It stays there
 * until the user picks a calendar date, presses today in the toolbar, re-expands the panel or
 * drops it on the pager; the chosen path either writes the lesson to the database or shows the
 * free-version limit alert, then clears the field. Results from the lesson info screen,
 * repeat-group edits and the pager's countdown timer lifecycle also pass through here to the
 * database helper, the day pager and the attached host listener.
 */
package ua.lanrovia.activity.frameactivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;

import java.util.Calendar;
import java.util.Date;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.activity.lessoninfoactivity.LessonInfoActivity;
import ua.lanrovia.customviews.SlidingUpPanelLayout;
import ua.lanrovia.customviews.daypager.DayPager;
import ua.lanrovia.customviews.daypager.DayPagerCallback;
import ua.lanrovia.customviews.dayview.DayView;
import ua.lanrovia.customviews.lessonview.LessonView;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.utils.DateUtils;
import ua.lanrovia.utils.LessonClonerUtils;

import static java.util.Calendar.getInstance;
import static ua.lanrovia.utils.DateUtils.isToaday;

public class ScheduleFragment extends Fragment implements DayPagerCallback, View.OnDragListener {

    /**
     * Free-version cap: forbidLessonAddingForDay blocks adding once a day already holds this many
     * lessons, and the limit alert formats this number into its message.
     */
    public static final int MAX_LESSONS_PER_DAY_LIMIT = 2;

    /**
     * Host activity stored by onAttach(Activity); used as the Context for the lesson info Intent.
     */
    private Activity activity;
    private DayPager dayPager;
    private MaterialCalendarView calendarView;
    private SlidingUpPanelLayout slidingPaneLayout;
    private TextView hintTextView;
    /**
     * Created in onCreateView on the thread that runs it; used to post or delay panel state
     * changes, the pager opening and delivery of a picked student.
     */
    private Handler handler;
    /**
     * Host callbacks, set in onAttach(Context), which throws if the context does not implement the
     * interface.
     */
    private ScheduleFragmentListener listener;
    /**
     * Root of the inflated layout; the preview frame and blocker view are looked up under it each
     * time they are needed.
     */
    private View inflatedView;
    /**
     * Lesson being moved between days, set by the pager through setDraggedLessonData. A non-null
     * value means a move is pending; each handler that consumes it sets it back to null.
     */
    private Lesson draggedLessonData;

    /**
     * Marks today's calendar cell with the accent color; added and removed by the date-selected
     * listener and removed by onTodayInToolbarPressed.
     */
    private DayViewDecorator dayViewDecorator = new DayViewDecorator() {
        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return DateUtils.isToaday(day.getCalendar());
        }

        @Override
        public void decorate(DayViewFacade view) {
            // Each decorated cell gets a foreground span in the accent color.
            view.addSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)));
        }
    };


    /**
     * @return if free version limitation
     */
    private boolean forbidLessonAddingForDay(Calendar desiredDate){
        // Pro users are never limited. For free users, the day's lessons are counted from the
        // database; with the limit of 2, a day holding 2 lessons returns true and a day holding 1
        // returns false.
        if (!LanroViaApplication.getInstance().getSettings().isProVersion()) {
            int lessonsForFreeDay = LanroViaApplication.getInstance().getDataBaseHelper().getAllLessonsFor(desiredDate).size();

            if(lessonsForFreeDay >= MAX_LESSONS_PER_DAY_LIMIT){
                return true;
            }
        }
        return false;
    }


    /**
     * Public no-argument constructor, which the framework needs to recreate the fragment; callers
     * use newInstance.
     */
    public ScheduleFragment() {}

    public static ScheduleFragment newInstance() {
        ScheduleFragment fragment = new ScheduleFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        inflatedView = inflater.inflate(R.layout.fragment_schedule, container, false);
        // The handler must exist before initSlidingUpPanel, which posts delayed runnables on it.
        handler = new Handler();

        hintTextView = (TextView) inflatedView.findViewById(R.id.hint_text_view);

        initCalendarView();
        initDayPager();
        // initSlidingUpPanel runs after initDayPager because its delayed panel listener reads the
        // pager's focused day view.
        initSlidingUpPanel();

        return inflatedView;
    }

    private void initCalendarView(){
        /* init Calendar View */
        calendarView = (MaterialCalendarView)inflatedView.findViewById(R.id.calendar_view);
        // The calendar starts on the current date, matching the pager's start date set in
        // initDayPager.
        calendarView.setSelectedDate(getInstance());
        calendarView.setOnDateChangedListener(new OnDateSelectedListener() {
            @Override
            public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean
                    selected)
            {
                // Only selection events are handled; deselection callbacks have no effect.
                if(selected){
                    Calendar selectedDate = date.getCalendar();
                    // The pager is repositioned first so the refresh below shows the chosen day.
                    dayPager.setStartWithDate(selectedDate);

                    if(draggedLessonData != null){

                        // If the chosen date is at the free limit, the pending lesson's cached
                        // view is deleted and the alert shown, and the lesson keeps its old date
                        // in the database; otherwise the lesson is moved to the chosen date and
                        // saved.
                        if(forbidLessonAddingForDay(selectedDate)){
                            /* hide lesson view and show popup */
                            LanroViaApplication.getInstance().getLessonViewCache().deleteLessonView(draggedLessonData.getId());
                            showLessonsLimitReachedAlert();

                        }else{
                            moveDraggedDataToDate(selectedDate);
                        }

                        // Cleared in both branches so a later expansion of the panel does not move
                        // the same lesson a second time.
                        draggedLessonData = null;
                    }

                    // The pager is refreshed before the panel reopens; the reopening is posted so
                    // it runs in a later message, after this listener returns.
                    dayPager.refresh();

                    /* Postpone pager opening runnable*/
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showDayPager();
                        }
                    });

                    /* add/remove today mark on calendar if needed*/
                    if (!isToaday(date.getCalendar())) {
                        // Selecting a day other than today adds the accent decorator, so today's
                        // cell stays marked while another day is selected.
                        calendarView.addDecorator(dayViewDecorator);
                    } else {
                        // Selecting today removes every decorator, since the selection itself
                        // marks that cell.
                        calendarView.removeDecorators();
                    }
                }
            }
        });
    }

    private void initDayPager(){
        /* init Day Pager */
        dayPager = (DayPager) inflatedView.findViewById(R.id.day_pager);
        // The pager starts on the current date, like the calendar.
        dayPager.setStartWithDate(getInstance());
        // This fragment receives the pager's focus, click, drag and timeline callbacks implemented
        // below.
        dayPager.setCallback(this);
        // Drag events over the pager arrive in onDrag.
        dayPager.setOnDragListener(this);
    }

    private void initSlidingUpPanel(){

        slidingPaneLayout = (SlidingUpPanelLayout) inflatedView.findViewById(R.id.frame_activity_sliding_layout);
        // The panel starts collapsed and is expanded one second later as an opening animation; the
        // state listener is added right after that expansion is requested.
        slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        /* Move panel animation */
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                slidingPaneLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                    @Override
                    public void onPanelSlide(View panel, float slideOffset) {
                    }

                    @Override
                    public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

                        // On expansion, a pending dragged lesson is moved to the focused day
                        // without a free-limit check and added to that day view; then the
                        // drag-mode UI is torn down, with the hint, preview, delete icon and
                        // arrows hidden and panel touch and pager swipes re-enabled.
                        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                            if (draggedLessonData != null) {
                                Calendar focusedCalendar = dayPager.getFocusedDayView().getDayViewDate();
                                /* update dragged lesson data */
                                moveDraggedDataToDate(focusedCalendar);
                                /* add generated lesson view on current day */
                                dayPager.getFocusedDayView().addLessonView(draggedLessonData, 0, true);
                                draggedLessonData = null;
                            }
                            slidingPaneLayout.setTouchEnabled(true);
                            dayPager.unblockSwipe();
                            dayPager.getFocusedDayView().hideDeleteLessonIcon();
                            hideSelectDayHint();
                            hideDraggedLessonPreview();
                            dayPager.hidePointerArrows();
                        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                            // show tutorial on schedule fragment exit
                            if(listener != null){
                                // Collapsing the panel asks the host to show its tutorial.
                                listener.onShowTutorialRequest();
                            }
                        }
                    }
                });
            }
        }, 1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // At 1300 ms, shortly after the 1000 ms expansion, the application's
                // initial-opening flag is cleared.
                LanroViaApplication.getInstance().setIsInitialOpening(false);
            }
        }, 1300);


    }

    /**
     * Keeps the lesson's hour and minute but takes the year, month and day from the target date,
     * then saves the lesson. Example: a lesson at 14:30 dragged onto the 5th becomes the 5th at
     * 14:30. Requires draggedLessonData to be non-null.
     */
    private void moveDraggedDataToDate(Calendar draggedViewDate){
        Calendar newLessonStartDate = DateUtils.clone(draggedViewDate);
        newLessonStartDate.set(Calendar.HOUR_OF_DAY, draggedLessonData.getStartDate().get(Calendar.HOUR_OF_DAY));
        newLessonStartDate.set(Calendar.MINUTE, draggedLessonData.getStartDate().get(Calendar.MINUTE));
        draggedLessonData.setStartDate(newLessonStartDate);
        LanroViaApplication.getInstance().getDataBaseHelper().updateLesson(draggedLessonData);
    }

    @Override
    public void onFocusedDayChanged(DayView dayView) {
        Calendar focusedDayCalendar = dayView.getDayViewDate();
        // The today button and the calendar are updated only while a listener is attached, as the
        // check wraps both.
        if(listener != null){

            /* show-hide today button */
            if (isToaday(focusedDayCalendar)) {
                listener.disableTodayButton();
            } else {
                listener.enableTodayButton();
            }

            /* show-hide calendar mark for selected date */
            calendarView.setSelectedDate(focusedDayCalendar);
            // Besides selecting the date, the calendar is moved so the focused date is displayed.
            calendarView.setCurrentDate(focusedDayCalendar);
        }

    }

    @Override
    public void onTimelineRangeChange() {
        // Delegates to the public onTimelineRangeChanged so the host can trigger the same rebuild.
        onTimelineRangeChanged();
    }

    /**
     * Clears cached lesson views first so the refresh builds them anew for the new range; the
     * pager restarts on the day that was focused.
     */
    public void onTimelineRangeChanged(){
        /* clear all views from cache for refreshing */
        LanroViaApplication.getInstance().getLessonViewCache().clearAllLessonViews();
        /* refresh day view focused on current date */
        dayPager.setStartWithDate(dayPager.getFocusedDayView().getDayViewDate());
        dayPager.refresh();
    }

    /**
     * Jumps to today and reopens the panel; ignored while the pager is animating between days.
     */
    public void onTodayInToolbarPressed(){
        /* Prevent executing this code while animating */
        if (!dayPager.isAnimationInProgress()) {
            dayPager.setStartWithDate(getInstance());

            if(draggedLessonData != null){

                // A pending dragged lesson goes to today, unless today is at the free limit, in
                // which case the alert is shown and its cached view deleted.
                if(forbidLessonAddingForDay(getInstance())){
                    showLessonsLimitReachedAlert();
                    /* remove last generated lesson view */
                    LanroViaApplication.getInstance().getLessonViewCache().deleteLessonView(draggedLessonData.getId());
                }else{
                    moveDraggedDataToDate(getInstance());
                }
                draggedLessonData = null;
            }
            dayPager.hidePointerArrows();
            dayPager.refresh();

            // select today on calendar
            calendarView.setSelectedDate(getInstance());
            // Removing all decorators drops the extra today mark, since today is now the selected
            // date.
            calendarView.removeDecorators();


            // draggedLessonData was already cleared above, so expanding the panel after 150 ms
            // does not move a lesson again.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                }
            }, 150);
        }
    }

    /**
     * Callbacks the host activity must implement; onAttach(Context) throws otherwise.
     */
    public interface ScheduleFragmentListener {

        void startStudentPickerActivity();
        void startLessonInfoActivity(Intent intent);
        void disableTodayButton();
        void enableTodayButton();
        void onShowTutorialRequest();
        void onPurchaseFlowLaunchRequest();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        /* cast exception protection */
        if (context instanceof ScheduleFragmentListener) {
            listener = (ScheduleFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                        + " must implement ScheduleFragmentListener");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Stored for building the lesson info Intent in onLessonViewClick.
        this.activity = activity;
    }

    public void showDayPager(){
        // Only a collapsed panel is expanded; touch is disabled meanwhile and re-enabled by the
        // panel listener when it reaches the expanded state.
        if (slidingPaneLayout.getPanelState().equals(SlidingUpPanelLayout.PanelState.COLLAPSED)) {
            slidingPaneLayout.setTouchEnabled(false);
            slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /* hide day pager functionality */
    private void hideDayPager(){
        // Touch is enabled so the user can drag the collapsed panel back up.
        slidingPaneLayout.setTouchEnabled(true);
        slidingPaneLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }


    @Override
    public void onDetach() {
        super.onDetach();
        if(dayPager != null){
            // Lesson views held by the pager are released when the fragment is detached; the null
            // check covers a fragment whose view was never created.
            dayPager.removeAllLessonViews();
        }
    }

    @Override
    public void onInstantLessonInDayViewClicked() {
        // The free limit is checked against the focused day before the student picker is opened.
        if(forbidLessonAddingForDay(dayPager.getFocusedDayView().getDayViewDate())){
            showLessonsLimitReachedAlert();
        }else{
            listener.startStudentPickerActivity();
        }
    }

    @Override
    public void onLessonViewClick(LessonView view){

        /* lesson info is not opened for lessons of deleted students */
        if(LanroViaApplication.getInstance().getDataBaseHelper().getStudent(view.getLesson().getStudentId()).isDeleted()){
            /* show toast of can not start lesson activity, student does not exists */
            Toast.makeText(getContext(), R.string.message_student_has_been_deleted, Toast.LENGTH_SHORT).show();
        }else{
            Intent intent = new Intent(activity, LessonInfoActivity.class);
            // The extras open the info screen in view mode for the clicked lesson's id.
            intent.putExtra("key_lesson_info_activity_mode", "mode_view");
            intent.putExtra("key_clicked_lesson_id", view.getLesson().getId());
            listener.startLessonInfoActivity(intent);
        }
    }

    /* disable panel touch while a lesson view is dragged */
    @Override
    public void onLessonViewDragStart() {
        slidingPaneLayout.setTouchEnabled(false);
    }

    @Override
    public void onLessonViewExitingTop(LessonView lessonView) {
        // When a dragged lesson leaves the top of the day view, the panel collapses to show the
        // calendar, the select-day hint appears and the lesson view is shown as a preview.
        hideDayPager();
        showSelectDayHint();
        showDraggedLessonPreview(lessonView);
    }

    private void hideDraggedLessonPreview(){
        FrameLayout previewFrameLayout = (FrameLayout)inflatedView.findViewById(R.id.layout_lesson_view_preview_root);
        // Emptying the frame lets the next drag add its own preview.
        previewFrameLayout.removeAllViews();
    }

    private void showDraggedLessonPreview(LessonView previewLessonView) {

        if (previewLessonView != null) {
            final FrameLayout previewFrameLayout = (FrameLayout) inflatedView.findViewById(R.id.layout_lesson_view_preview_root);

			/* add preview layout if it does not exists */
            if (previewFrameLayout.getChildCount() == 0) {
                // The preview fills the whole preview frame.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                previewLessonView.setLayoutParams(params);
                previewLessonView.setVisibility(View.INVISIBLE);
                previewFrameLayout.addView(previewLessonView);
                previewLessonView.bounce(0);
            }
        }
    }

    @Override
    public void setDraggedLessonData(Lesson genData){
        // Called by the pager when a drag carries a lesson; the value stays until a drop, date
        // pick, today press or panel expansion consumes it.
        draggedLessonData = genData;
    }

    @Override
    public void onLessonViewMoveEnd(){
        // Re-enables panel touch disabled in onLessonViewDragStart.
        slidingPaneLayout.setTouchEnabled(true);
    }

    private void showSelectDayHint() {
        hintTextView.setVisibility(View.VISIBLE);
    }

    private void hideSelectDayHint() {
        hintTextView.setVisibility(View.GONE);
    }

    public void onLessonInfoActivityResult(int resultCode, Intent data){
        // The schedule cover is hidden for every result code before the code is examined.
        dayPager.hideScheduleCoverLayout(false);
        // OK results carry the edited lesson as JSON. Deleted or student-changed results rebuild
        // the focused day. Code 124 only shows the limit alert; code 111 handles the lesson like
        // OK and then starts the purchase flow.
        if (resultCode == Activity.RESULT_OK) {
        /* parse result lesson here at Schedule */
            parseLessonFromDataAndUpdate(data);
        } else if (resultCode == LessonInfoActivity.RESULT_LESSON_DELETED || resultCode == LessonInfoActivity.RESULT_STUDENT_INFO_CHANGED) {
        /* refresh current date */
            dayPager.setStartWithDate(dayPager.getFocusedDayView().getDayViewDate());
            dayPager.refresh();
            /* show lessons limit reached alert */
        } else if(resultCode == 124){
            showLessonsLimitReachedAlert();
        } else if(resultCode == 111){
            /* save changes and start purchase flow */
            parseLessonFromDataAndUpdate(data);
            listener.onPurchaseFlowLaunchRequest();
        }
    }

    private void showLessonsLimitReachedAlert(){
        // The message is formatted with the per-day limit; Upgrade starts the host's purchase flow
        // and Cancel only closes the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.title_free_version_limitation)
                .setMessage(getResources().getString(R.string.message_lessons_limit_reached, MAX_LESSONS_PER_DAY_LIMIT))
                .setPositiveButton(R.string.button_upgrade, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPurchaseFlowLaunchRequest();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .create()
                .show();
    }

    private void parseLessonFromDataAndUpdate(Intent data){
        // Missing data or a missing lesson extra leaves the schedule untouched.
        if(data != null && data.hasExtra("key_serialized_lesson")) {
            Gson gson = new Gson();
            try {
                // A parse failure or any other exception in this block is printed and swallowed,
                // leaving the pager as it was.
                Lesson parsedLesson = gson.fromJson(data.getStringExtra("key_serialized_lesson"), Lesson.class);

                /* if user allow changes to whole group - update group instead of item only*/
                boolean applyChangesToGroupAllowed = data.getBooleanExtra("key_possible_change_for_group", false);
                // A non-negative repeat group id marks a grouped lesson; the Only This / All
                // question appears only if the info screen also allowed group changes. Otherwise
                // the pager jumps to the lesson's date.
                if(applyChangesToGroupAllowed && parsedLesson.getLessonRepeatGroup().getId() >= 0){
                    showApplyChangesToAllGroupAlert(parsedLesson);
                }else {
                    dayPager.setStartWithDate(parsedLesson.getStartDate());
                    dayPager.refresh();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * works only for group lessons
     * showing popup confirm dialog with "Only This" and "All" buttons and applying desired action
     * @param updatedLesson new lesson parameters
     */
    private void showApplyChangesToAllGroupAlert(final Lesson updatedLesson){
        // Only This just shows the lesson's day. All deletes the group's lessons from this
        // lesson's start to the group's end date, regenerates them by cloning this lesson over
        // that range, and then shows the day.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.title_confirmation))
                .setMessage(R.string.message_apply_changes_to_group)
                .setPositiveButton(getString(R.string.button_only_this), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dayPager.setStartWithDate(updatedLesson.getStartDate());
                        dayPager.refresh();
                    }
                })
                .setNegativeButton(getString(R.string.button_all), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        /* delete group lessons from this lesson's date until the group's end date */
                        LanroViaApplication.getInstance().getDataBaseHelper().deleteLessonsFromRepeatGroup(updatedLesson.getLessonRepeatGroup().getId(), updatedLesson.getStartDate().getTime(), updatedLesson.getLessonRepeatGroup().getUntilDate());

        /* repeat check and generation for updated lesson repeat group */
                        LessonClonerUtils.cloneLesson(updatedLesson, DateUtils.clone(updatedLesson.getStartDate()), DateUtils.clone(updatedLesson.getLessonRepeatGroup().getUntilDate()));

                        /* refresh day view of the updated lesson */
                        dayPager.setStartWithDate(updatedLesson.getStartDate());
                        dayPager.refresh();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                // Both buttons are recolored in the show listener because AlertDialog provides its
                // buttons only once the dialog is shown.
                int blueColor = getResources().getColor(R.color.colorAccent);
                ((AlertDialog) arg0).getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(blueColor);
                ((AlertDialog) arg0).getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(blueColor);
            }
        });
        dialog.show();
    }

    public void onStudentFromActivityPicked(final int pickedStudentId){
        // Delivery to the focused day view goes through the handler with a 100 ms delay instead of
        // happening immediately.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dayPager.getFocusedDayView().onStudentFromActivityPicked(pickedStudentId);
            }
        }, 100);
    }

    /* Handles lesson drag events over the day pager */
    @Override
    public boolean onDrag(View view, DragEvent dragEvent) {
        // Returning true for handled actions keeps this listener receiving the drag's later
        // events; unknown actions return false.
        boolean handled = true;

        switch (dragEvent.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                // Location updates reach the focused day view only while the pager is visible and
                // not animating between days.
                if(!dayPager.isAnimationInProgress()){
                    if(dayPager.isShown()){
                        dayPager.getFocusedDayView().onLessonDragOverLocationAction(draggedLessonData, dragEvent.getX(), dragEvent.getY());
                    }
                }
                break;

            case DragEvent.ACTION_DRAG_ENTERED:
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            case DragEvent.ACTION_DROP:
                // Drops are handled only while the pager is shown; otherwise the lesson stays
                // pending in draggedLessonData.
                if (dayPager.isShown()) {
                    /* Free limitation case */
                    if(forbidLessonAddingForDay(dayPager.getFocusedDayView().getDayViewDate())){
                        showLessonsLimitReachedAlert();
                        if(draggedLessonData != null){
                            /* reload current day so the dropped lesson view is rebuilt from DB */
                            refreshSavingCurrentDate();
                        }
                    }else{
                           /* Refresh database and data of dragged lesson */
                        onLessonDataChanged(draggedLessonData);
                        // Saving may open the repeat-group question; the countdown timer is then
                        // restarted if needed and the lesson view added to the focused day.
                        dayPager.restartCountSownTimerIfNeeded();
                        /* add dropped lesson view to focused day */
                        dayPager.getFocusedDayView().addLessonView(draggedLessonData, 0, false);
                    }
                    dayPager.getFocusedDayView().hideTimeIndicatorTextView();
                    // Drag state is reset in both branches: pending data cleared, panel touch
                    // restored, arrows and delete icon hidden, swipes unblocked.
                    draggedLessonData = null;
                    onLessonViewMoveEnd();
                    dayPager.hidePointerArrows();
                    dayPager.hideDeleteLessonIcon();
                    dayPager.unblockSwipe();
                }
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                // Drag end arrives whether or not the drop succeeded, so panel touch and arrows
                // are restored here as well.
                if (dayPager.isShown()) {
                    onLessonViewMoveEnd();
                    dayPager.hidePointerArrows();
                }
                break;
            default:
                handled = false;
                break;
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dayPager != null) {
            // The countdown timer runs only while the fragment is resumed: stopped here and
            // restarted in onResume.
            dayPager.stopCountDownTimer();
            Log.d("CDTimer", "timer stopped on pause");

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (dayPager != null) {
            dayPager.initAndStartCountDownTimer();
            Log.d("CDTimer", "timer started on resume");
        }
    }

    /**
     * Saves changed lesson and offers applying changes to its repeat group
     */
    @Override
    public void onLessonDataChanged(Lesson lesson){
        /* Refresh DB */
        LanroViaApplication.getInstance().getDataBaseHelper().updateLesson(lesson);

        /* Update paid values of passed and future lessons */
        LanroViaApplication.getInstance().getDataBaseHelper().updatePaidValuesOfPassedAndFutureLessons();

        /* Question about applying changes for all group lessons */
        if(lesson.getLessonRepeatGroup().getId() >= 0){
            // After the lesson is saved and paid values are recalculated, lessons in a repeat
            // group (id >= 0) get the Only This / All question; other lessons stop here.
            showApplyChangesToAllGroupAlert(lesson);
        }
    }

    public Date getCurrentFocusedDate(){
        // Returns the focused day as a Date; needs the view created, since dayPager is set in
        // onCreateView.
        return dayPager.getFocusedDayView().getDayViewDate().getTime();
    }

    public DayPager getDayPagerView(){
        return dayPager;
    }

    /* hide blocker layer of schedule layout */
    public void hideBlockerView(){
        try {
            // Any exception during the lookup, such as before the layout is inflated, is ignored
            // and the blocker stays as it was.
            inflatedView.findViewById(R.id.schedule_layout_blocker_view).setVisibility(View.GONE);
        } catch (Exception ignored) {}
    }
    /* show blocker layer of schedule layout */
    public void showBlockerView(){
         try {
             inflatedView.findViewById(R.id.schedule_layout_blocker_view).setVisibility(View.VISIBLE);
        } catch (Exception ignored) {}
    }

    /* refresh day pager keeping the focused date */
    public void refreshSavingCurrentDate(){
        // Rebuilds the pager on the day already focused, so the visible day does not change.
        dayPager.setStartWithDate(dayPager.getFocusedDayView().getDayViewDate());
        dayPager.refresh();
    }


}
