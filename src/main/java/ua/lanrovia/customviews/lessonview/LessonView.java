/*
 * Draws one lesson as a colored block with the student's name and avatar, start and end time, cost
 * and a repeat icon, fitted into the width and height its owner arranges. The four-argument
 * constructor loads the student, fills the labels and registers a one-shot pre-draw pass that
 * sizes the avatar and hides what does not fit. The arranged sizes and cell width that pass reads
 * must be set before the first draw. bounce and startBounce make the block appear with a spring
 * scale pulse, and attaching to a window loads the avatar after a delay.
 */
package ua.lanrovia.customviews.lessonview;

import agency.tango.android.avatarview.views.AvatarView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringSystem;

import java.util.Calendar;

import ua.lanrovia.R;
import ua.lanrovia.LanroViaApplication;
import ua.lanrovia.customviews.dayview.DayView;
import ua.lanrovia.structure.Lesson;
import ua.lanrovia.structure.Student;
import ua.lanrovia.utils.AvatarLoader;
import ua.lanrovia.utils.DateUtils;

public class LessonView extends LinearLayout {
    /**
     * Alpha, out of 255, applied to the accent color for lessons on past dates.
     */
    private static final int CELL_TRANSPARENCY = 155;

    private AvatarView avatarView;
    /**
     * true if all the necessary UI elements are visible on the LessonView
     */
    boolean allElementsVisible = true;
    private Spring scaleSpring;
    private RelativeLayout root;
    private TextView studentNameTextView, endDateTextView, startDateTextView;
    /**
     * The width of the timeline view cell
     */
    int cellWidth;
    /**
     * width arranged for this view
     */
    int arrangedWidth;
    /**
     * height arranged for this view
     */
    int arrangedHeight;
    private Student student;
    private int color;
    /**
     * Bound to the thread that builds the view; posts the delayed bounce steps.
     */
    private Handler handler;
    private Lesson lesson;

    public LessonView(Context context, @Nullable AttributeSet attrs) {
        // Inflates nothing and sets none of the fields, so only the four-argument constructor
        // prepares the view for the methods below.
        super(context, attrs);
    }

    public LessonView(Context context, Lesson lesson, int cellWidth, boolean isPastDate) {
        super(context);
        inflate(context, R.layout.lesson_schedule_view_layout, this);
        color = getResources().getColor(R.color.colorAccent);
        this.cellWidth = cellWidth;
        this.lesson = lesson;
        initLayoutComponents();
        setDefaultBackgroundColor(isPastDate);
        handler = new Handler();
        SpringSystem springSystem = SpringSystem.create();
        this.scaleSpring = springSystem.createSpring();
    }

    private void initLayoutComponents() {
        // The student is kept because the avatar loader reads its path and name later.
        student = LanroViaApplication.getInstance().getDataBaseHelper().getStudent(lesson.getStudentId());
        root = (RelativeLayout) findViewById(R.id.linear_layout_lesson_view_root);
        studentNameTextView = (TextView) findViewById(R.id.text_view_student_name);
        // Registered before the date labels are assigned; the pre-draw work relies only on the
        // name label and root fetched above.
        addPreDrawListener();
        startDateTextView = (TextView) findViewById(R.id.text_view_lesson_start_date);
        endDateTextView = (TextView) findViewById(R.id.text_view_lesson_view_end_date);
        updateDateTextViews();
        studentNameTextView.setText(student.getFullName(" "));
        // A deleted student is still shown, with the name struck through.
        if (student.isDeleted()) {
            studentNameTextView.setPaintFlags(studentNameTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
        avatarView = (AvatarView) findViewById(R.id.avatar_circle_lesson_view);
        ImageView repeatLessonImageView = (ImageView) findViewById(R.id.image_view_repeat_lesson);
        repeatLessonImageView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        // A negative repeat-group id hides the repeat icon.
        repeatLessonImageView.setVisibility(lesson.getLessonRepeatGroup().getId() >= 0 ? VISIBLE : GONE);
        TextView costTextView = (TextView) findViewById(R.id.text_view_lesson_view_cost);
        costTextView.setText(LanroViaApplication.getInstance().getCurrencyString(lesson.getCost()));
    }

    private void updateDateTextViews() {
        startDateTextView.setText(DateUtils.timeToLocalString(lesson.getStartDate().getTime(),getContext()));
        endDateTextView.setText(DateUtils.timeToLocalString(lesson.getEndDate().getTime(),getContext()));
    }

    /**
     * will add pre draw listener for the view and will handle the process of arranging the layout elements properly.
     * The elements will be hidden if there is not enough space for them to fit.
     */
    public void addPreDrawListener() {
        // Restores the date/cost block, the cost and the flag before rearranging, because a
        // previous pass may have hidden them.
        findViewById(R.id.lesson_view_date_cost_layout).setVisibility(VISIBLE);
        findViewById(R.id.text_view_lesson_view_cost).setVisibility(VISIBLE);
        studentNameTextView.setMaxWidth(cellWidth);
        allElementsVisible = true;
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once so the arrangement runs only on the next draw; calling
                // addPreDrawListener again schedules another pass.
                root.getViewTreeObserver().removeOnPreDrawListener(this);
                int avatarMaxSize = getResources().getDimensionPixelSize(R.dimen.lesson_view_avatar_max_dimension);

                int defaultMargin = getResources().getDimensionPixelSize(R.dimen.margin_default);
                int smallMargin = getResources().getDimensionPixelSize(R.dimen.margin_small);
                // Avatar side is the arranged height minus top and bottom margins, capped at the
                // maximum, e.g. height 60 with margin 4 and maximum 48 gives min(52, 48) = 48.
                int height = arrangedHeight - 2 * smallMargin;

                int avatarDim = Math.min(height, avatarMaxSize);

                LinearLayout.LayoutParams avatarViewLP =
                        new LinearLayout.LayoutParams(avatarDim, avatarDim);
                avatarViewLP.gravity = Gravity.CENTER_VERTICAL;
                avatarViewLP.setMargins(defaultMargin, smallMargin, defaultMargin, smallMargin);
                avatarView.setLayoutParams(avatarViewLP);
                View dateCostLayout = findViewById(R.id.lesson_view_date_cost_layout);
                dateCostLayout.setVisibility(VISIBLE); //make sure this is not gone
                View studentLayoutRoot = findViewById(R.id.student_layout_root);
                int freeWidth = arrangedWidth - dateCostLayout.getWidth();
                // A lesson one cell wide keeps the date and cost block, and the name gets what is
                // left after that block, the avatar and three default margins.
                if (arrangedWidth == cellWidth) {
                    studentNameTextView.setMaxWidth(freeWidth - avatarDim - defaultMargin * 3);
                } else {
                    // In wider layouts, a student block starting before the right edge of the date
                    // and cost block overlaps it, so that block is hidden.
                    if (studentLayoutRoot.getX() < dateCostLayout.getX() + dateCostLayout.getWidth()) {
                        dateCostLayout.setVisibility(GONE);
                        allElementsVisible = false;
                    }
                    studentNameTextView.setMaxWidth(root.getWidth() - avatarDim - defaultMargin * 3);
                    // A width of zero or less means the name cannot show, which also clears
                    // allElementsVisible.
                    if (studentNameTextView.getMaxWidth() <= 0) {
                        allElementsVisible = false;
                    }
                }
                TextView costTextView = (TextView) findViewById(R.id.text_view_lesson_view_cost);
                View dateLayout = findViewById(R.id.lesson_view_date_layout);
                // Cost is dropped when it and the date block, plus a margin, are taller than the
                // arranged height.
                if (costTextView.getHeight() + dateLayout.getHeight() + defaultMargin > arrangedHeight) {
                    costTextView.setVisibility(GONE);
                }
                // Returning false cancels the current drawing pass, so the frame using the old
                // sizes is not drawn.
                return false;
            }
        });
    }

    public void bounce(int delayMillis) {
        try {
            // A positive delay gets 0 to 99 ms of random jitter, e.g. 300 posts the bounce 300 to
            // 399 ms later; zero or less bounces at once.
            if (delayMillis > 0) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(VISIBLE);
                        startBounce();
                    }
                }, LanroViaApplication.getInstance().getRandom().nextInt(100) + delayMillis);
            } else {
                setVisibility(VISIBLE);
                startBounce();
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public int getArrangedWidth() {
        return arrangedWidth;
    }

    public Lesson getLesson() {
        return lesson;
    }

    public void hideTimeIndicators() {
        findViewById(R.id.lesson_view_date_layout).setVisibility(INVISIBLE);
    }

    public boolean isAllElementsVisible() {
        return allElementsVisible;
    }

    private class ExampleSpringListener extends SimpleSpringListener {

        private LessonView view;

        public ExampleSpringListener(LessonView view) {
            this.view = view;
        }

        @Override
        public void onSpringUpdate(Spring spring) {
            float mappedValue = (float) spring.getCurrentValue();
            // Maps the spring value to scale, 0 to full size and 1 to half, e.g. 0.4 gives 0.8.
            float scale = 1f - (mappedValue * 0.5f);
            view.setScaleX(scale);
            view.setScaleY(scale);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        boolean initialOpening = LanroViaApplication.getInstance().isInitialOpening();
        // getHandler is available here because the view is attached; avatar loading waits
        // DayView.INTERVAL_ONE_SECOND on the app's initial opening and 200 ms otherwise.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                int circleAvatarDimension = getResources().getDimensionPixelSize(R.dimen.circle_avatar_dimension);
                AvatarLoader.loadAvatar(getContext(),
                        student.getAvatarPath(), student.getName(), circleAvatarDimension, avatarView);
            }
        }, initialOpening ? DayView.INTERVAL_ONE_SECOND : 200);
    }

    /**
     * set the height arranged for this LessonView
     */
    public void setArrangedHeight(int arrangedHeight) {
        this.arrangedHeight = arrangedHeight;
    }

    /**
     * set the width arranged for this LessonView
     */
    public void setArrangedWidth(int arrangedWidth) {
        this.arrangedWidth = arrangedWidth;
    }

    public void setDefaultBackgroundColor(boolean isTransparent) {
        if (isTransparent) {
            // Keeps the accent color's RGB and replaces only its alpha.
            setBackgroundColor(Color.argb(CELL_TRANSPARENCY, Color.red(color), Color.green(color), Color.blue(color)));
        } else {
            setBackgroundColor(color);
        }
    }

    /**
     * Sets the start date of the lesson and updates the date labels.
     */
    public void setStartDate(Calendar startDate) {
        // Changes the Lesson given to the constructor itself, then refreshes both labels.
        lesson.setStartDate(startDate);
        updateDateTextViews();
    }

    public void startBounce() {
        // One listener at a time, however often the view bounces.
        scaleSpring.removeAllListeners();
        scaleSpring.addListener(new LessonView.ExampleSpringListener(this));
        // Rebound SpringConfig takes tension 150 and friction 9. The spring heads to 1, shrinking
        // the view toward half size, and after 100 ms is sent back to 0, so the view springs back
        // to full size.
        scaleSpring.setSpringConfig(new SpringConfig(150, 9));
        scaleSpring.setEndValue(1f);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scaleSpring.setEndValue(0f);
            }
        }, 100);
    }
}
