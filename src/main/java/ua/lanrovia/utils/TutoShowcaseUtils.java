package ua.lanrovia.utils;

import android.app.Activity;

import com.github.florent37.tutoshowcase.TutoShowcase;

/**
 * Holds what the showcase tutorials of an activity need: the activity the overlays would cover and
 * the listener that hears about them. The app shows no showcase today, so this builds no overlays.
 */
public class TutoShowcaseUtils {

    /**
     * Hears about showcase overlays of one activity.
     */
    public interface ShowcaseListener {

        /**
         * The showcase with this id was dismissed.
         */
        void onDismissed(String showcaseId);

        /**
         * The highlighted area with this id was tapped on the given showcase.
         */
        void onShowcaseItemCLick(String showcaseAreaId, TutoShowcase showcase);
    }

    private final Activity activity;
    private final ShowcaseListener listener;

    public TutoShowcaseUtils(Activity activity, ShowcaseListener listener) {
        this.activity = activity;
        this.listener = listener;
    }
}
