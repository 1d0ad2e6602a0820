package ua.lanrovia.utils.Billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import ua.lanrovia.R;

/**
 * Stand-in for Google Play billing, which is not part of this build. It answers as if nothing was
 * bought: it never grants the pro version (it does not touch the pro flag in Settings) and never
 * calls {@link BillingHelperCallback#onIabPurchaseFinishedSuccess()}. A purchase request only tells
 * the user that purchases are not available.
 */
public class BillingHelper {

    /**
     * Hears about billing events. The stand-in calls neither method.
     */
    public interface BillingHelperCallback {

        void onIabPurchaseFinishedSuccess();

        void onInventoryQuerySuccess();
    }

    private final Activity activity;
    private final BillingHelperCallback callback;

    public BillingHelper(Activity activity, BillingHelperCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * No activity result belongs to billing here.
     *
     * @return always false, so the caller dispatches the result as usual
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Shows a dialog saying that in-app purchases are not available in this build. Grants nothing.
     */
    public void launchPurchaseFlow() {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_purchases_unavailable)
                .setMessage(R.string.message_purchases_unavailable)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Nothing to release; safe to call at any time, also when the activity finished in onCreate.
     */
    public void onActivityDestroy() {
    }
}
