package ua.lanrovia.customListeners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that feeds a GestureDetector and reports single taps through onSingleTap. Every
 * gesture is taken from its first touch, so the view it is set on consumes the touch.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * Called when the finger is lifted after a tap. y is the tap's Y in the touched view's own
     * coordinates. Does nothing unless overridden.
     */
    public void onSingleTap(float y) {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Without accepting the down event no further events, and so no tap, would arrive.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onSingleTap(e.getY());
            return true;
        }
    }
}
