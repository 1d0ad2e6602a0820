package me.bendik.simplerangeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stands in for the unserved library me.bendik.simplerangeview (SimpleRangeView).
 * A bar of whole steps 0..count-1 (count from the XML attribute app:count, 10 by default) with
 * two thumbs, start and end, that the user drags; they snap to steps and end stays at least one
 * step after start. Changes made by dragging are reported to the {@link OnTrackRangeListener}.
 */
public class SimpleRangeView extends View {

    private static final String RES_AUTO = "http://schemas.android.com/apk/res-auto";

    private final int count;
    private int start;
    private int end;
    private OnTrackRangeListener onTrackRangeListener;

    /**
     * The thumb being dragged: 0 none, 1 start, 2 end.
     */
    private int draggedThumb;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius;

    public SimpleRangeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        count = attrs != null ? attrs.getAttributeIntValue(RES_AUTO, "count", 10) : 10;
        start = 0;
        end = count - 1;

        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        trackPaint.setColor(Color.LTGRAY);
        trackPaint.setStrokeWidth(2 * density);
        TypedValue accent = new TypedValue();
        boolean hasAccent = context.getTheme().resolveAttribute(
                android.support.v7.appcompat.R.attr.colorAccent, accent, true);
        activePaint.setColor(hasAccent ? accent.data : Color.BLUE);
        activePaint.setStrokeWidth(4 * density);
    }

    public int getStart() {
        return start;
    }

    public int getEnd() {
        return end;
    }

    /**
     * Sets the start step, kept between 0 and end - 1. Not reported to the listener.
     */
    public void setStart(int start) {
        this.start = Math.max(0, Math.min(start, end - 1));
        invalidate();
    }

    /**
     * Sets the end step, kept between start + 1 and count - 1. Not reported to the listener.
     */
    public void setEnd(int end) {
        this.end = Math.max(start + 1, Math.min(end, count - 1));
        invalidate();
    }

    public void setOnTrackRangeListener(OnTrackRangeListener listener) {
        onTrackRangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (thumbRadius * 4) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    private float left() {
        return getPaddingLeft() + thumbRadius;
    }

    private float stepWidth() {
        float width = getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbRadius;
        return width / (count - 1);
    }

    private float xOf(int step) {
        return left() + step * stepWidth();
    }

    /**
     * The step nearest to the x coordinate.
     */
    private int stepAt(float x) {
        int step = Math.round((x - left()) / stepWidth());
        return Math.max(0, Math.min(step, count - 1));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(xOf(0), y, xOf(count - 1), y, trackPaint);
        for (int step = 0; step < count; step++) {
            canvas.drawCircle(xOf(step), y, thumbRadius / 4, trackPaint);
        }
        canvas.drawLine(xOf(start), y, xOf(end), y, activePaint);
        canvas.drawCircle(xOf(start), y, thumbRadius, activePaint);
        canvas.drawCircle(xOf(end), y, thumbRadius, activePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int step = stepAt(event.getX());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; at equal distance, start when the touch is at or
                // before it, otherwise end.
                draggedThumb = Math.abs(step - start) < Math.abs(step - end)
                        || (Math.abs(step - start) == Math.abs(step - end) && step <= start)
                        ? 1 : 2;
                getParent().requestDisallowInterceptTouchEvent(true);
                moveThumb(step);
                return true;
            case MotionEvent.ACTION_MOVE:
                moveThumb(step);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedThumb = 0;
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Moves the dragged thumb to the step, within its bounds, and reports a change.
     */
    private void moveThumb(int step) {
        if (draggedThumb == 1) {
            int newStart = Math.max(0, Math.min(step, end - 1));
            if (newStart != start) {
                start = newStart;
                invalidate();
                if (onTrackRangeListener != null) {
                    onTrackRangeListener.onStartRangeChanged(this, start);
                }
            }
        } else if (draggedThumb == 2) {
            int newEnd = Math.max(start + 1, Math.min(step, count - 1));
            if (newEnd != end) {
                end = newEnd;
                invalidate();
                if (onTrackRangeListener != null) {
                    onTrackRangeListener.onEndRangeChanged(this, end);
                }
            }
        }
    }

    /**
     * Hears the thumbs move while the user drags them.
     */
    public interface OnTrackRangeListener {
        void onStartRangeChanged(SimpleRangeView rangeView, int start);

        void onEndRangeChanged(SimpleRangeView rangeView, int end);
    }
}
