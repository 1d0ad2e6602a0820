package ua.lanrovia.customviews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import ua.lanrovia.R;

/**
 * Layout of exactly two children: the main content (first) and a panel (second) that slides up
 * over it from the bottom. Collapsed, only the top app:collapsedPanelHeight of the panel shows at
 * the bottom; expanded, the panel covers the whole layout. The content is laid out above the
 * collapsed strip, the panel always gets the full size of the layout.
 * <p>
 * While touch is enabled, vertical drags that start on the panel move it and on release it
 * settles into the nearer state. Horizontal drags are left to the children. A scrollable child
 * under the finger (see ScrollableViewHelper) scrolls back to its top before a downward drag moves
 * the panel. setPanelState works with touch disabled too; before the first layout it applies at
 * once, later it animates.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    public enum PanelState {
        EXPANDED,
        COLLAPSED
    }

    public interface PanelSlideListener {

        /**
         * Called on every step of a drag or animation. slideOffset runs from 0 (collapsed) to 1
         * (expanded).
         */
        void onPanelSlide(View panel, float slideOffset);

        /**
         * Called once the panel has come to rest in a state other than the one it rested in
         * before.
         */
        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private static final int ANIMATION_DURATION_MS = 300;

    private final int collapsedPanelHeight;
    private final int touchSlop;
    private final List<PanelSlideListener> panelSlideListeners = new ArrayList<>();
    private final ScrollableViewHelper scrollableViewHelper = new ScrollableViewHelper();

    // State the panel last came to rest in, and its position: 0 collapsed, 1 expanded.
    private PanelState panelState = PanelState.COLLAPSED;
    private float slideOffset = 0;
    private boolean isFirstLayout = true;
    private ValueAnimator animator;

    private boolean touchEnabled = true;
    // Touch tracking of the current gesture.
    private boolean isTrackingTouch;
    private boolean isDragging;
    private float downX;
    private float downY;
    private float lastY;
    private View touchedScrollableView;

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
        collapsedPanelHeight = typedArray.getDimensionPixelSize(
                R.styleable.SlidingUpPanelLayout_collapsedPanelHeight, 0);
        typedArray.recycle();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Touches on the panel that no child of it takes must not fall through to the content
        // hidden underneath.
        getChildAt(1).setClickable(true);
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        panelSlideListeners.add(listener);
    }

    public PanelState getPanelState() {
        return panelState;
    }

    /**
     * Moves the panel to the state, with animation once the layout has been laid out. A running
     * animation or drag is replaced.
     */
    public void setPanelState(PanelState state) {
        if (animator != null) {
            animator.cancel();
        }
        isTrackingTouch = false;
        isDragging = false;
        if (isFirstLayout) {
            slideOffset = state == PanelState.EXPANDED ? 1 : 0;
            requestLayout();
            settle(state);
        } else {
            animateTo(state);
        }
    }

    /**
     * Switches user drags of the panel on or off. setPanelState is not affected.
     */
    public void setTouchEnabled(boolean touchEnabled) {
        this.touchEnabled = touchEnabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - collapsedPanelHeight),
                        MeasureSpec.EXACTLY));
        getChildAt(1).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        View content = getChildAt(0);
        content.layout(0, 0, width, content.getMeasuredHeight());
        int panelTop = panelTopFor(slideOffset);
        getChildAt(1).layout(0, panelTop, width, panelTop + getChildAt(1).getMeasuredHeight());
        isFirstLayout = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            isTrackingTouch = false;
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                if (isTrackingTouch && !isDragging) {
                    checkDragStart(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTrackingTouch = false;
                break;
        }
        return isDragging;
    }

    /**
     * Gets the events of a drag that onInterceptTouchEvent took over. The panel itself is
     * clickable, so no other gesture on it arrives here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isDragging) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                // Only whole pixels are used up, the rest carries over to the next move.
                int dy = (int) (ev.getY() - lastY);
                movePanelTo(getChildAt(1).getTop() + dy);
                lastY += dy;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTrackingTouch = false;
                isDragging = false;
                animateTo(slideOffset >= 0.5f ? PanelState.EXPANDED : PanelState.COLLAPSED);
                break;
        }
        return true;
    }

    /**
     * Tracks a gesture only if it starts on the panel and no animation is running.
     */
    private void startTracking(MotionEvent ev) {
        isDragging = false;
        downX = ev.getX();
        downY = ev.getY();
        lastY = downY;
        View panel = getChildAt(1);
        isTrackingTouch = (animator == null || !animator.isRunning())
                          && downY >= panel.getTop() && downY < panel.getBottom();
        touchedScrollableView = isTrackingTouch ? findScrollableView(panel, downX, downY) : null;
    }

    /**
     * Starts a drag once the finger has moved mostly vertically by more than the touch slop and
     * the panel can go that way. Up needs a panel that is not fully expanded. Down needs a panel
     * that is not fully collapsed and a scrollable child under the finger (if any) already at its
     * top.
     */
    private void checkDragStart(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return;
        }
        boolean canMove;
        if (dy < 0) {
            canMove = slideOffset < 1;
        } else {
            canMove = slideOffset > 0
                      && scrollableViewHelper.getScrollableViewScrollPosition(touchedScrollableView, true) <= 0;
        }
        if (canMove) {
            isDragging = true;
            lastY = ev.getY();
            getParent().requestDisallowInterceptTouchEvent(true);
        } else {
            // The gesture belongs to the children.
            isTrackingTouch = false;
        }
    }

    /**
     * The innermost visible ScrollView, ListView or RecyclerView under the point, or null. x and y
     * are in the coordinates of the view's parent.
     */
    private View findScrollableView(View view, float x, float y) {
        if (view.getVisibility() != VISIBLE || x < view.getX() || x >= view.getX() + view.getWidth()
            || y < view.getY() || y >= view.getY() + view.getHeight()) {
            return null;
        }
        if (view instanceof ScrollView || view instanceof ListView || view instanceof RecyclerView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            float localX = x - view.getX() + view.getScrollX();
            float localY = y - view.getY() + view.getScrollY();
            // Topmost children first, as touches are dispatched.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                View found = findScrollableView(group.getChildAt(i), localX, localY);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void animateTo(final PanelState state) {
        if (animator != null) {
            animator.cancel();
        }
        int targetTop = panelTopFor(state == PanelState.EXPANDED ? 1 : 0);
        animator = ValueAnimator.ofInt(getChildAt(1).getTop(), targetTop);
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                movePanelTo((Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A canceled animation was replaced by a newer one, which settles instead.
                if (!canceled) {
                    settle(state);
                }
            }
        });
        animator.start();
    }

    /**
     * Places the panel top at the given Y, kept between expanded (0) and collapsed, and reports
     * the new offset.
     */
    private void movePanelTo(int top) {
        View panel = getChildAt(1);
        int collapsedTop = panelTopFor(0);
        int clampedTop = Math.max(0, Math.min(collapsedTop, top));
        panel.offsetTopAndBottom(clampedTop - panel.getTop());
        slideOffset = collapsedTop > 0 ? (float) (collapsedTop - clampedTop) / collapsedTop : slideOffset;
        for (PanelSlideListener listener : new ArrayList<>(panelSlideListeners)) {
            listener.onPanelSlide(panel, slideOffset);
        }
    }

    /**
     * Records the state the panel rests in and tells the listeners if it differs from the last
     * one.
     */
    private void settle(PanelState state) {
        slideOffset = state == PanelState.EXPANDED ? 1 : 0;
        PanelState previousState = panelState;
        panelState = state;
        if (previousState != state) {
            for (PanelSlideListener listener : new ArrayList<>(panelSlideListeners)) {
                listener.onPanelStateChanged(getChildAt(1), previousState, state);
            }
        }
    }

    /**
     * Panel top for an offset: the collapsed top is the layout height less the collapsed height,
     * e.g. 1000 - 100 = 900 at offset 0, 450 at 0.5 and 0 at 1.
     */
    private int panelTopFor(float offset) {
        int collapsedTop = Math.max(0, getMeasuredHeight() - collapsedPanelHeight);
        return (int) (collapsedTop * (1 - offset));
    }
}
